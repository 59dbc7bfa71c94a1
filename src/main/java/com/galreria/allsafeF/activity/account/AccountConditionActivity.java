/*
 * Shows a result screen after account creation or a failed certification, chosen by
 * EXTRA_CONDITION. The confirm button opens ServiceCertificationActivity and closes this screen.
 * The close icon just closes it.
 */
package com.galreria.allsafeF.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galreria.allsafeF.R;
import com.galreria.allsafeF.base.BaseActivity;

public class AccountConditionActivity extends BaseActivity implements View.OnClickListener
{
	public static final int CREATE_COMPLETE = 1;
	public static final int NO_CERTIFICATION = 2;

	public static final String EXTRA_CONDITION = "com.galreria.allsafeFAccountConditionActivity.extra.condition";

	private int iCondition;
	private Button xButton_Confirm;

	public AccountConditionActivity()
	{
		// Default before onCreate. The Intent extra below overwrites it with the same fallback.
		iCondition = CREATE_COMPLETE;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		iCondition = intent.getIntExtra(EXTRA_CONDITION, CREATE_COMPLETE);
		
		setContentView(R.layout.activity_account_condition);
		
		setRightIcon(R.drawable.common_close);

		xButton_Confirm = (Button)findViewById(R.id.Button_Confirm);
		xButton_Confirm.setOnClickListener(this);
		
		// A condition that matches neither case sets no title and keeps the layout's default logo
		// and texts.
		switch(iCondition)
		{
		case CREATE_COMPLETE:
			setTitle(R.string.AccountCreateComplete_Title);
			break;
		
		case NO_CERTIFICATION:
			setTitle(R.string.ServiceCertificationNo_Title);
			ImageView logo = (ImageView)findViewById(R.id.ImageView_Logo);
			// NO_CERTIFICATION swaps the logo and both information texts for the failure versions.
			logo.setBackgroundResource(R.drawable.common_logofail);
			TextView info1 = (TextView)findViewById(R.id.TextView_Information1);
			info1.setText(R.string.ServiceCertificationNo_TextView_Information1);
			TextView info2 = (TextView)findViewById(R.id.TextView_Information2);
			info2.setText(R.string.ServiceCertificationNo_TextView_Information2);
			break;
		}
		setPartExit(true);
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.Button_Confirm:
			Intent intent = new Intent(getApplicationContext(), ServiceCertificationActivity.class);
			startActivity(intent);
			// Finishes, so Back from the certification screen does not return here.
			finish();
			break;
		}
	}

	@Override
	public void onClickTopBarButton(int id)
	{
		switch(id)
		{
		case R.id.top_right:
			finish();
			break;
		}
	}
}
