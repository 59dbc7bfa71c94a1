/*
 * Shows the list of notices in an expandable list and fetches each notice's body on demand.
 * onCreate requests the board list, and its reply fills the adapter. When the adapter asks for a
 * body through onDownload, the row position is kept in a field, a board read request is sent, and
 * the reply is stored in that row's NoticeBean detail. Both replies arrive through the same
 * handler callbacks, which refresh the list and hide the indicator. On close, the adapter's last
 * index is stored with setLastNotice.
 */
package com.galreria.allsafeF.activity.setting;

import android.os.Bundle;
import android.widget.ExpandableListView;

import com.galreria.allsafeF.R;
import com.galreria.allsafeF.activity.bean.NoticeBean;
import com.galreria.allsafeF.activity.setting.adapter.NoticeAdapter;
import com.galreria.allsafeF.base.BaseActivity;
import com.galreria.allsafeF.base.BaseHandler;
import com.galreria.allsafeF.network.Network;
import com.galreria.allsafeF.network.controller.NetworkController;
import com.galreria.allsafeF.network.request.BaseRequest;
import com.galreria.allsafeF.network.response.BaseResponse;
import com.galreria.allsafeF.network.response.BoardListResponse;
import com.galreria.allsafeF.network.response.BoardReadResponse;
import com.galreria.allsafeF.storage.AllSafeStorage;
import com.galreria.allsafeF.util.DialogHelper;

import org.apache.http.HttpStatus;

public class NoticeActivity extends BaseActivity implements BaseHandler.HandlerCallback, NoticeAdapter.OnDownLoadListener {
    private static final int ID_DIALOG_ERROR = 1;

    private ExpandableListView xExpandableListView;
    private NoticeAdapter xNoticeAdapter;

    /**
     * Group index of the notice whose body was last requested. Only one read is tracked at a time,
     * so a reply goes to whatever row this holds when it arrives.
     */
    private int position;

    private BaseHandler mBaseHandler = new BaseHandler(this);

    @Override
    public void onNetworkResponse(BaseResponse response) {
        if (response instanceof BoardListResponse) {
            BoardListResponse xResponse = (BoardListResponse) response;
            // Hands the server's list to the adapter; the refresh after the if-else redraws the
            // rows.
            xNoticeAdapter.setList(xResponse.data);
        } else if (response instanceof BoardReadResponse) {
            BoardReadResponse xResponse = (BoardReadResponse) response;
            NoticeBean xBean = xNoticeAdapter.getGroup(position);
            // Writes the body into the bean the adapter returns for the stored position.
            xBean.detail = xResponse.data.content;
        }
        // Runs for both reply types, and also for any other response type.
        xNoticeAdapter.notifyDataSetChanged();

        hideIndicator();
    }

    @Override
    public void onNotLogon(int status, int result, BaseResponse response) {
        showNotLogonDialog(response.mesg);
        hideIndicator();
    }

    @Override
    public void onNetworkError(int status, int result, BaseResponse response) {
        switch (status) {
            // Status 200 with a failed result shows the server's own message.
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
        setContentView(R.layout.activity_notice);
        setTitle(R.string.Notive_Title);
        setLeftIcon(R.drawable.common_back);

        xNoticeAdapter = new NoticeAdapter(getApplicationContext(), NoticeActivity.this );
        xExpandableListView = (ExpandableListView) findViewById(R.id.ExpandableListView);
        xExpandableListView.setAdapter(xNoticeAdapter);

        requestNotice();
    }

    @Override
    protected void onDestroy() {
        // Runs on every close, whether or not the list request succeeded.
        AllSafeStorage.getInstance().setLastNotice(getApplicationContext(), xNoticeAdapter.getLastIdx());
        super.onDestroy();
    }

    private void requestNotice() {
        showIndicator();

        BaseRequest xRequest = new BaseRequest();
        // The same "type" value "1" goes with the read request in onDownload.
        xRequest.put("type", "1");

        NetworkController xNetworkController = new NetworkController(getApplicationContext(), BoardListResponse.class);
        xNetworkController.request(Network.IF.BOARD_LIST, xRequest, mBaseHandler);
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

    /**
     * Called by the adapter, which got this activity as its listener in onCreate, with a group
     * position and that notice's idx. The idx is sent as "seq", and the reply comes back to
     * onNetworkResponse as a BoardReadResponse.
     */
    @Override
    public void onDownload(int p, String idx) {
        showIndicator();

        // Must be stored before the request is sent, since onNetworkResponse reads it to find the
        // row.
        position = p;

        BaseRequest xRequest = new BaseRequest();
        xRequest.put("type", "1");
        xRequest.put("seq", idx);

        NetworkController xNetworkController = new NetworkController(getApplicationContext(), BoardReadResponse.class);
        xNetworkController.request(Network.IF.BOARDREAD, xRequest, mBaseHandler);
    }
}
