/*
 * Shows a notification banner on the watch with an alert icon and a message, then vibrates three
 * times. Tapping the action button starts the intent given to the constructor, if there is one,
 * and closes the banner; back only closes it.
 */
package com.galreria.allsafeF.cup;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.galreria.allsafeF.R;
import com.samsung.android.sdk.cup.ScupDialog;
import com.samsung.android.sdk.cup.ScupLabel;

public class CupAllSafeNotiDialog extends ScupDialog{
	
	private Context mContext;
    
    private String NotiMessage="";
    /**
     * Null when built with the message-only constructor; the action button then just closes the
     * dialog.
     */
    private Intent mIntent=null;
		
	public CupAllSafeNotiDialog(Context context,String msg) {
		super(context);
		mContext = context;
		NotiMessage=msg;
	}
	
	public CupAllSafeNotiDialog(Context context,String msg,Intent intent) {
		super(context);
		mContext = context;
		NotiMessage=msg;
		mIntent=intent;
	}
	
	@Override
	protected void onCreate() {
		super.onCreate();
		setWidgetGap(2);
		setWidgetAlignment(2);
		setBackgroundColor(0xFFFD3547);
		
		setActionButtonClickListener(new ActionButtonClickListener() {
			
			@Override
			public void onClick(ScupDialog dialog) {
				if(mIntent!=null){
					// The stored context is not known to be an activity, and starting an activity
					// from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
					mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(mIntent);
				}
				CupAllSafeNotiDialog.this.finish();
			}
		});
		
		ScupLabel NotiImageLabel = new ScupLabel(this);
		NotiImageLabel.setWidth(-2);
		NotiImageLabel.setHeight(-1);
		NotiImageLabel.setAlignment(48);
		NotiImageLabel.setIcon(R.drawable.ico_alert);
		NotiImageLabel.setMargin(5, 0, 0, 0);
		NotiImageLabel.setBackgroundColor(0xFFFD3547);
		NotiImageLabel.show();
		
		ScupLabel NotiMSGLabel = new ScupLabel(this);
		NotiMSGLabel.setWidth(-2);
		NotiMSGLabel.setHeight(-1);
		NotiMSGLabel.setAlignment(64);
		NotiMSGLabel.setText(NotiMessage);
		NotiMSGLabel.setTextSize(8);
		NotiMSGLabel.setTextColor(0xFFFFFFFF);
		NotiMSGLabel.setBackgroundColor(0xFFFD3547);
		NotiMSGLabel.show();
		
		update();
		
		setBackPressedListener(new BackPressedListener() {
			@Override
			public void onBackPressed(ScupDialog dialog) {
				CupAllSafeNotiDialog.this.finish();
			}
		});
		
		// 800ms 간격으로 3번 진동
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Each message's what value counts vibrations: 0, 1 and 2 vibrate and schedule the
				// next, at 0, 800 and 1600 ms; message 3 arrives at 2400 ms and ends the chain.
				if(msg.what<3){
					vibrate(8);
					sendEmptyMessageDelayed(msg.what+1, 800);
				}
			}
		};
		handler.sendEmptyMessage(0);
	}
}
