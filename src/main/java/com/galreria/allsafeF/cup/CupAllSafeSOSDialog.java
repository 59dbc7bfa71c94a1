/*
 * Counts down ten seconds on the watch, then asks CupAllSafe to send an SOS. A Handler re-posts
 * itself once a second, and each tick updates the timer picture and the number shown. The action
 * button sends at once; back cancels and leaves a "cancelled" alert registered with CupAllSafe.
 * isCancel is set by both buttons and by onDestroy, and it stops the chain from firing after the
 * dialog is gone.
 */
package com.galreria.allsafeF.cup;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galreria.allsafeF.R;
import com.samsung.android.sdk.cup.ScupDialog;
import com.samsung.android.sdk.cup.ScupLabel;

public class CupAllSafeSOSDialog extends ScupDialog{
	
	private Context mContext;
    private final CupAllSafe mApp;
	
    private ScupLabel timeImage;
    private ScupLabel timeText;
    
    private boolean isCancel=false;
    /**
     * Ticks done so far; the pending handler message always carries it as its what value, which is
     * how removeMessages finds it.
     */
    int CountTime=0;
    Handler handler;
    
	public CupAllSafeSOSDialog(Context context,CupAllSafe app) {
		super(context);
		mContext = context;
		mApp = app;
		// 1초마다 카운트다운, 10초가 지나면 SOS 전송
		handler = new Handler() {
			 @Override
	         public void handleMessage(Message msg) {
				 if(!isCancel){
					 // Trace: the ticks at CountTime 0 through 10 show 10 down to 0, a second
					 // apart. The tick that shows 0 raises CountTime to 11 and schedules the next
					 // message after 100 ms, and that message sends.
					 if(CountTime>10){
						mApp.SendSos();
		                finish();
					 }else{
						setTime();
						sendEmptyMessageDelayed(CountTime, CountTime>10 ? 100 : 1000);
					 }
				 }
			 }
		};
	}
	
	private void setTime(){		
		Log.d("TAG", String.format("timer_%02d",CountTime));
		// Resolves timer_00 to timer_10 by name; getIdentifier returns 0 when no drawable of that
		// name exists.
		int TimeRes = getContext().getResources().getIdentifier(String.format("timer_%02d",CountTime), "drawable", getContext().getPackageName());
		timeImage.setIcon(TimeRes);
		timeText.setText(""+(10-CountTime));
		update();
		CountTime++;
	}
	
	@Override
	protected void onCreate() {
		super.onCreate();
		setBackgroundColor(0xFFFECA3D);
		setWidgetGap(2);
		setWidgetAlignment(2);
		
		setActionButtonClickListener(new ActionButtonClickListener() {
			
			@Override
			public void onClick(ScupDialog dialog) {
				handler.removeMessages(CountTime);
				isCancel=true;
				mApp.SendSos();
				CupAllSafeSOSDialog.this.finish();
			}
		});
		
		timeImage = new ScupLabel(this);
		timeImage.setWidth(-2);
		timeImage.setHeight(-1);
		timeImage.setAlignment(48);
		timeImage.setIcon(R.drawable.timer_00);
		timeImage.setMargin(3, 0, 0, 0);
		timeImage.show();
		
		timeText = new ScupLabel(this);
		timeText.setWidth(25);
		timeText.setHeight(-1);
		timeText.setAlignment(240);
		timeText.setText("10");
		timeText.setTextSize(18);
		timeText.setTextColor(0xFFE05B49);
		timeText.show();
		
		ScupLabel SOSMSG=new ScupLabel(this);
		SOSMSG.setWidth(-2);
		SOSMSG.setHeight(-1);
		SOSMSG.setAlignment(240);
		SOSMSG.setTextSize(8);
		SOSMSG.setText("SOS\n메시지전송");
		SOSMSG.setTextColor(0xFF545668);
		SOSMSG.setTapListener(new ScupLabel.TapListener() {
			
			@Override
			public void onSingleTap(ScupLabel label, float x, float y) {
			}
		});
		SOSMSG.show();
		
		update();
		
		setBackPressedListener(new BackPressedListener() {
			@Override
			public void onBackPressed(ScupDialog dialog) {
				handler.removeMessages(CountTime);
				isCancel=true;
				// The alert is handed to CupAllSafe so destroyDialog can close it later.
				mApp.setAlertDailog(new CupAllSafeAlertDialog(mContext,mApp, "발송이 취소되었습니다."));
				CupAllSafeSOSDialog.this.finish();
			}
		});
		
		handler.sendEmptyMessage(CountTime);		
	}

	@Override
	protected void onDestroy() {
		// Closing the dialog from outside (CupAllSafe.destroyDialog) also stops the countdown.
		isCancel=true;
		super.onDestroy();
	}

	private void sendSOS() {
		String title="알림";
		int res=mApp.SendSos();
		String message="";
		int autofinish=0;
		int buttonCount=1;

		if (res==2){
			message="All Safe 서비스가 정상적으로 동작할 수 없습니다.\n가입 및 인증을 확인하시기 바랍니다.\n";
		} else if (res==1){
			message="현재 위치가 정확하지 않아서 사용할수 없습니다.";
			buttonCount=2;
		}else{
			title="위치전송";
			message="위치를 확인하는데 다소시간이 소요될 수 있습니다";
			buttonCount=0;
		}
		mApp.setAlertDailog(new CupAllSafeAlertDialog(mContext,mApp, title,message,autofinish,buttonCount));
	}
}
