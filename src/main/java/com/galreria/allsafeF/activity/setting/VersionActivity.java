/*
 * Shows the installed app version and asks the server for the latest version each time the screen
 * resumes, showing the update button only when PackageHelper reports an update is needed. The
 * request goes out through NetworkController with mBaseHandler. Its callbacks land in
 * onNetworkResponse, onNetworkError or onNotLogon, and each of these hides the indicator that
 * requestVersion showed. The update button opens DEFINE.MARKET_URI, and the two document rows open
 * DetailViewActivity with a title and a network resource.
 */
package com.galreria.allsafeF.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galreria.allsafeF.DEFINE;
import com.galreria.allsafeF.R;
import com.galreria.allsafeF.base.BaseActivity;
import com.galreria.allsafeF.base.BaseHandler;
import com.galreria.allsafeF.network.Network;
import com.galreria.allsafeF.network.controller.NetworkController;
import com.galreria.allsafeF.network.response.BaseResponse;
import com.galreria.allsafeF.network.response.VersionResponse;
import com.galreria.allsafeF.util.DialogHelper;
import com.galreria.allsafeF.util.PackageHelper;

import org.apache.http.HttpStatus;

public class VersionActivity extends BaseActivity implements
		View.OnClickListener, BaseHandler.HandlerCallback 
	{

	/** 서버와 통신간 에러가 발생할경우 기본적으로 보여지는 Dialog */
	private static final int ID_DIALOG_ERROR = 1;

	/** Handler */
	private BaseHandler mBaseHandler = new BaseHandler( this );
	
	private TextView xTextView_NowVersion;
	private Button xButton_Update;
	private View xLinearLayout_AccessTerm, xLinearLayout_Policy;
	
	@Override
	public void onNetworkResponse(BaseResponse response)
		{
		if ( response instanceof VersionResponse )
			{
			VersionResponse versionResponse = (VersionResponse) response;
			// isUpdateNeed compares the installed version with data.android.version from the
			// reply. INVISIBLE rather than GONE keeps the button's space in the layout, so nothing
			// shifts when it appears.
			boolean isUpdateNeed = new PackageHelper(getApplicationContext()).isUpdateNeed(versionResponse.data.android.version);
			if ( isUpdateNeed == true )
				{
				xButton_Update.setVisibility(View.VISIBLE);
				}
			else 
				{
				xButton_Update.setVisibility(View.INVISIBLE);
				}
			}
	
		hideIndicator();
		}

	@Override
	public void onNetworkError(int code, int resultCode,BaseResponse objResponse) 
		{
		switch ( code )
			{
			// An error reply with HTTP SC_OK carries the server's text in mesg and gets a confirm
			// dialog. Any other status gets the shared network error dialog.
			case HttpStatus.SC_OK:
				Bundle bundle = new Bundle();
				bundle.putInt(DialogHelper.BUNDLE_DIALOG_TYPE, DialogHelper.TYPE.CONFIRM);
				bundle.putString(DialogHelper.BUNDLE_MESSAGE, objResponse.mesg);
				showDialog(ID_DIALOG_ERROR, bundle);
				break;
			
			default:
				showNetworkErrorDialog();
				break;
			}
		
		hideIndicator();
		}

	@Override
	public void onNotLogon(int code, int resultCode, BaseResponse objResponse) 
		{
		showNotLogonDialog(objResponse.mesg);			
		hideIndicator();
		}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
		{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_version);
		setTitle(R.string.Version_Title);
		setLeftIcon(R.drawable.common_back);
		
		xTextView_NowVersion = (TextView) findViewById(R.id.TextView_NowVersion);
		xButton_Update = (Button) findViewById(R.id.Button_Update);
		xLinearLayout_AccessTerm = findViewById(R.id.LinearLayout_AccessTerm);
		xLinearLayout_Policy = findViewById(R.id.LinearLayout_Policy);
		
		String format = getString(R.string.Version_TextView_NowVersion_Format);
		String version = (new PackageHelper(getApplicationContext())).getAppVersion();
		xTextView_NowVersion.setText(String.format(format, version));

		xButton_Update.setOnClickListener(this);
		xLinearLayout_AccessTerm.setOnClickListener(this);
		xLinearLayout_Policy.setOnClickListener(this);
		}
	
	@Override
	protected void onResume() 
		{
		super.onResume();
		
		// Requesting here rather than in onCreate re-checks the version each time the user comes
		// back, for example after visiting the store through the update button.
		requestVersion();
		}
	
	/**
	 * 서버로 최신 버전 정보를 요청한다.
	 */
	private void requestVersion() 
		{
		showIndicator();

		NetworkController network = new NetworkController(getApplicationContext(), VersionResponse.class);
		// Unlike a request built with a BaseRequest, no parameters are passed here. The reply is
		// parsed as VersionResponse and delivered through mBaseHandler.
		network.request(Network.IF.VERSION, mBaseHandler);
		}

	@Override
	public void onClick(View v) 
		{
		switch ( v.getId() )
			{
			case R.id.Button_Update:
				// intent is declared in this case and reused by the next one, since all cases
				// share the switch block's scope.
				Intent intent = new Intent(Intent.ACTION_VIEW, DEFINE.MARKET_URI);
				startActivity(intent);
				break;

			case R.id.LinearLayout_AccessTerm:
			case R.id.LinearLayout_Policy:
				// Opens the use or personal page the way the sign-up screen's links do.
				boolean isTerm = v.getId() == R.id.LinearLayout_AccessTerm;
				intent = new Intent(getApplicationContext(), DetailViewActivity.class);
				intent.putExtra(DetailViewActivity.EXTRA_TITLE, getString(isTerm ? R.string.Help_Help3 : R.string.Help_Help4));
				intent.putExtra(DetailViewActivity.EXTRA_RESID, isTerm ? Network.IF.USE : Network.IF.PERSONAL);
				intent.putExtra(DetailViewActivity.EXTRA_DOWNLOAD, true);
				startActivity(intent);
				break;
		
			default:
				break;
			}
		}

	@Override
	public void onClickTopBarButton(int id) 
		{
		// Only the left top-bar icon, the back arrow set in onCreate, is handled; it closes the
		// screen.
		switch ( id )
			{
			case R.id.top_left:
				finish();
				break;

			default:
				break;
			}		
		}
	}
