/*
 * Shows a titled, one-message alert on the watch with back handling and an optional action button.
 * mBtnCount decides what the user can do: 0 blocks back, 1 allows back, and 2 or more also makes
 * the action button retry CupAllSafe.SendSos. A positive mAutofinish closes the dialog after that
 * many seconds, unless back or destroy came first.
 */
package com.galreria.allsafeF.cup;

import android.content.Context;
import android.os.Handler;

import com.samsung.android.sdk.cup.ScupDialog;
import com.samsung.android.sdk.cup.ScupLabel;

public class CupAllSafeAlertDialog extends ScupDialog {

	private Context mContext;
	private final CupAllSafe mApp;
			
	private String mAlertTitle = "알림";
	private String mAlertMessage ;
	private int mAutofinish=0;
	private int mBtnCount=1; //버튼 갯수, 0이면 뒤로가기로 닫을 수 없음

	/**
	 * Set on back or on destroy, so the delayed auto-close skips finish on a dialog that is
	 * already closed.
	 */
	boolean isBack=false; 
	
	public CupAllSafeAlertDialog(Context context,CupAllSafe app,String Message) {
		super(context);
		mContext = context;
		mApp = app;
		mAlertMessage=Message;
	}
	
	public CupAllSafeAlertDialog(Context context,CupAllSafe app,String Message,int autofinish) {
		super(context);
		mContext = context;
		mApp = app;
		mAlertMessage=Message;
		mAutofinish=autofinish;
	}

	public CupAllSafeAlertDialog(Context context,CupAllSafe app,String title,String Message,int autofinish,int btncount) {
		super(context);
		mContext = context;
		mApp = app;
		mAlertTitle=title;
		mAlertMessage=Message;
		mAutofinish=autofinish;
		mBtnCount=btncount;
	}
	
	@Override
	protected void onCreate() {
		super.onCreate();
		setWidgetGap(0);
		setWidgetAlignment(2);
		setTitle(mAlertTitle);
		
		ScupLabel messageLabel = new ScupLabel(this);
		
		messageLabel.setText(mAlertMessage);
		messageLabel.setTextSize(8);
		messageLabel.setTextColor(0xFFFFFF00);
		messageLabel.setBackgroundColor(0xFF000000);
		messageLabel.setAlignment(192);
		messageLabel.setWidth(-1);
		messageLabel.setHeight(-2);
		messageLabel.show();
		
		update();
		
		setBackPressedListener(new BackPressedListener() {
			
			@Override
			public void onBackPressed(ScupDialog dialog) {
				if(mBtnCount>0){
					isBack=true;
					CupAllSafeAlertDialog.this.finish();
				}
			}
		});
		
		if(mBtnCount>1){
			setActionButtonClickListener(new ActionButtonClickListener() {
				
				@Override
				public void onClick(ScupDialog dialog) {
					mApp.SendSos();
					CupAllSafeAlertDialog.this.finish();
				}
			});
			
		}
		
		// Example: mAutofinish 3 posts the close 3000 ms after creation; the Handler runs it on
		// the thread that created the dialog.
		if(mAutofinish>0){
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if(!isBack)
						finish();
				}
			}, mAutofinish*1000);
		}
		
	}
	
	@Override
	protected void onDestroy() {
		isBack=true;
		super.onDestroy();
	}

}
