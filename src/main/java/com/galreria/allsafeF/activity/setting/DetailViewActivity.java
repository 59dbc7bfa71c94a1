/*
 * Shows a titled help page in one of two ways, chosen by the download flag in the starting intent.
 * Without the flag, the detail extra is a raw resource id: its text goes into a TextView and the
 * WebView is hidden. With the flag, the extra is a URL fetched through NetworkController, and the
 * HTML reply reaches the WebView through the handler callbacks. Loading starts on the first window
 * focus rather than in onCreate, and the loading indicator stays up until a response, error or
 * not-logged-on callback hides it.
 */
package com.galreria.allsafeF.activity.setting;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.galreria.allsafeF.R;
import com.galreria.allsafeF.base.BaseActivity;
import com.galreria.allsafeF.base.BaseHandler;
import com.galreria.allsafeF.network.controller.NetworkController;
import com.galreria.allsafeF.network.response.BaseResponse;
import com.galreria.allsafeF.network.response.HelpResponse;
import com.galreria.allsafeF.util.DialogHelper;
import com.galreria.allsafeF.util.ResourceHelper;

import org.apache.http.HttpStatus;

public class DetailViewActivity extends BaseActivity implements BaseHandler.HandlerCallback {
    public static final String EXTRA_TITLE = "com.galreria.allsafeF.DetailViewActivity.extra.TITLE";
    public static final String EXTRA_RESID = "com.galreria.allsafeF.DetailViewActivity.extra.RESID";
    public static final String EXTRA_DOWNLOAD = "com.galreria.allsafeF.DetailViewActivity.extra.DOWNLOAD";

    private static final int ID_DIALOG_ERROR = 1;

    private WebView xWebView_Detail;
    private TextView xTextView_Detail;

    /**
     * Starts as Integer 0 and is replaced in onCreate by the EXTRA_RESID extra. Its runtime type
     * must match isDownload, since onWindowFocusChanged casts it to Integer when the flag is false
     * and to String when it is true.
     */
    private Object detail = 0;
    private boolean isDownload = false;
    /**
     * Makes the load run once; later focus gains skip it.
     */
    private boolean isFirst = true;

    /**
     * Built with this activity as its callback; getHtml passes it to NetworkController, so replies
     * come back to the three callback methods below.
     */
    private BaseHandler mBaseHandler = new BaseHandler(this);

    @Override
    public void onNetworkResponse(BaseResponse response) {
        if (response instanceof HelpResponse) {
            HelpResponse xResponse = (HelpResponse) response;
            // loadDataWithBaseURL takes the HTML as it is, so '#' and '%' in it are not read as URL
            // syntax. On API 16 and above the charset goes in the MIME type and the encoding is
            // null. Older versions pass it as the encoding argument.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                xWebView_Detail.loadDataWithBaseURL(null, xResponse.data, "text/html; charset=UTF-8", null, null);
            } else {
                xWebView_Detail.loadDataWithBaseURL(null, xResponse.data, "text/html", "UTF-8", null);
            }
        }
        // Hides the indicator for any response type, even one that is not a HelpResponse.
        hideIndicator();
    }

    @Override
    public void onNotLogon(int status, int result, BaseResponse response) {
        showNotLogonDialog(response.mesg);
        hideIndicator();
    }

    @Override
    public void onNetworkError(int status, int result, BaseResponse response) {
        // Status 200 shows the server's own message in a confirm dialog, and any other status gets
        // the generic network error dialog.
        switch (status) {
            case HttpStatus.SC_OK: {
                Bundle xArg = new Bundle();
                xArg.putInt(DialogHelper.BUNDLE_DIALOG_TYPE, DialogHelper.TYPE.CONFIRM);
                xArg.putString(DialogHelper.BUNDLE_MESSAGE, response.mesg);
                showDialog(ID_DIALOG_ERROR, xArg);
                break;
            }

            default: {
                showNetworkErrorDialog();
                break;
            }
        }
        hideIndicator();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent xIntent = getIntent();

        String title = xIntent.getStringExtra(EXTRA_TITLE);

        // raw resource id (Integer) or page url (String)
        Bundle extras = getIntent().getExtras();
        detail = extras.get(EXTRA_RESID);

        //다운로드 여부
        isDownload = xIntent.getBooleanExtra(EXTRA_DOWNLOAD, false);

        setContentView(R.layout.activity_detailview);



        setTitle(title);
        setLeftIcon(R.drawable.common_back);

        xWebView_Detail = (WebView) findViewById(R.id.WebView);
        xTextView_Detail = (TextView) findViewById(R.id.TextView_Detail);

        // Sets UTF-8 as the WebView's default encoding for content that names no charset of its
        // own.
        xWebView_Detail.getSettings().setDefaultTextEncodingName("UTF-8");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Window focus arrives once the screen is shown, so the indicator and the load start with
        // the layout already visible.
        if (hasFocus && isFirst) {
            isFirst = false;
            if (isDownload == false) {
                // The runnable given to runThread only posts its work back with runOnUiThread, so
                // the raw resource is read and the views are changed on the UI thread, where view
                // changes must happen.
                runThread(new Runnable() {

                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                showIndicator();
                                // This branch requires detail to be an Integer holding a raw
                                // resource id.
                                int xResID = ((Integer) detail).intValue();
                                xWebView_Detail.setVisibility(View.GONE);
                                xTextView_Detail.setText(ResourceHelper.getRawResourceFileValue(getResources(), xResID));
                                hideIndicator();
                            }
                        });
                    }
                });
            } else {
                String url = (String) detail;
                getHtml(url);
            }
        }
    }

    /**
     * Shows the indicator, then requests the URL and expects a HelpResponse. The reply returns
     * through mBaseHandler to onNetworkResponse or to an error callback, and each of these hides
     * the indicator.
     */
    private void getHtml(String url) {
        showIndicator();
        NetworkController xNetworkController = new NetworkController(getApplicationContext(), HelpResponse.class);
        xNetworkController.request(url, mBaseHandler);
    }

    @Override
    public void onClickTopBarButton(int resId_Button) {
        switch (resId_Button) {
            case R.id.top_left: {
                finish();
                break;
            }
            default:
                break;
        }
    }
}
