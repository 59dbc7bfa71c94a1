/*
 * Shows a full-screen translucent dialog with a centered spinner over a dimmed background while
 * work runs. A back press or a cancel closes it and also sends a back press to the owning
 * activity, so leaving the spinner usually leaves the screen too.
 */
package com.galreria.allsafeF.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class Indicator extends Dialog implements DialogInterface.OnCancelListener {
	/**
	 * ARGB color: partly transparent black laid over the screen behind the spinner.
	 */
	private static final int BACK_GROUND = Color.parseColor("#A0000000");

	public Indicator(Activity activity) {
		super(activity, android.R.style.Theme_Translucent_NoTitleBar);

		setOwnerActivity(activity);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(makeView());

		setCancelable(true);
		// Touches outside the spinner do not close it, so it keeps blocking the screen.
		setCanceledOnTouchOutside(false);
		setOnCancelListener(this);
	}

	private RelativeLayout makeView() {
		RelativeLayout lRootLayout = new RelativeLayout(getContext());
		lRootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		lRootLayout.setBackgroundColor(BACK_GROUND);

		RelativeLayout.LayoutParams paramsLoadingBar = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		paramsLoadingBar.addRule(RelativeLayout.CENTER_IN_PARENT);

        ProgressBar mProgress = new ProgressBar(getContext());
        mProgress.setLayoutParams(paramsLoadingBar);
        mProgress.setBackgroundColor(Color.TRANSPARENT);


		lRootLayout.addView(mProgress);
		return lRootLayout;
	}

	/**
	 * Replaces the default cancel-on-back: the back press goes to the owner first and the dialog
	 * is dismissed afterwards, so onCancel does not run on this path.
	 */
	@Override
	public void onBackPressed() {
		if (getOwnerActivity() != null)
			getOwnerActivity().onBackPressed();
		dismiss();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();

		// The isFinishing check keeps a second back press from reaching an activity that is
		// already closing.
		if (getOwnerActivity() != null && !getOwnerActivity().isFinishing())
			getOwnerActivity().onBackPressed();
	}
}
