package com.galreria.allsafeF.activity.setting.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.galreria.allsafeF.R;
import com.galreria.allsafeF.activity.MapViewActivity;
import com.galreria.allsafeF.activity.setting.adapter.LocationRecordAdapter;
import com.galreria.allsafeF.base.BaseActivity;
import com.galreria.allsafeF.base.BaseHandler;
import com.galreria.allsafeF.network.Network;
import com.galreria.allsafeF.network.controller.NetworkController;
import com.galreria.allsafeF.network.response.BaseResponse;
import com.galreria.allsafeF.network.response.HistoryRequestResponse;
import com.galreria.allsafeF.network.response.HistorySOSResponse;
import com.galreria.allsafeF.util.DialogHelper;

import org.apache.http.HttpStatus;

/**
 * 위치 기록, SOS 기록을 해주는 공통 프래그먼트
 * 
 */
public class LocationRecordFragment extends Fragment implements AdapterView.OnItemClickListener, BaseHandler.HandlerCallback
{
	public static final int TYPE_LOCATION = 0;	// 위치 기록 타입
	public static final int TYPE_SOS = 1;		// SOS 기록 타입
	private static final int ID_DIALOG_ERROR = 1001;	// 에러
	private static final String ARG_TYPE = "type";		// 기록 타입 인자

	private ListView xListView;							// 위치,SOS 기록창
	private ImageView xImageView_Empty;					// 데이터가 없는 경우 보여주는 이미지
	private LocationRecordAdapter xLocationRecordAdapter;// 위치,SOS 기록 아답터

	private int iType = TYPE_LOCATION;	// 기록 타입
	/**
	 * The handler holds this fragment only weakly, so a response that arrives after the fragment
	 * is collected is dropped.
	 */
	private BaseHandler mBaseHandler = new BaseHandler(this); // 타입별 핸들러

	/**
	 * The system recreates the fragment through this constructor; onCreate reads the type back
	 * from the arguments.
	 */
	public LocationRecordFragment()
	{
	}

	/**
	 * 생성자
	 * @param nType			위치 or SOS 기록
	 */
	public LocationRecordFragment(int nType)
	{
		iType = nType;
		Bundle xBundle = new Bundle();
		xBundle.putInt(ARG_TYPE, nType);
		setArguments(xBundle);
	}

	/**
	 * Called only when the handler saw status 200 with result code 1. Both branches replace the
	 * adapter list with the received data.
	 */
	@Override
	public void onNetworkResponse(BaseResponse xBaseResponse)
	{
		// A reply that arrives after the fragment left its activity is dropped.
		if (getActivity() == null) return;

		if (xBaseResponse instanceof HistoryRequestResponse)
		{
			HistoryRequestResponse data = (HistoryRequestResponse) xBaseResponse;

			xLocationRecordAdapter.setList(data.data);
		}
		// SOS 기록
		else if (xBaseResponse instanceof HistorySOSResponse)
		{
			HistorySOSResponse data = (HistorySOSResponse) xBaseResponse;

			xLocationRecordAdapter.setList(data.data);
		}

		// This runs after setList so that isEmpty reflects the new data. Only then is the list
		// redrawn.
		setEmptyViewVisible(xLocationRecordAdapter.isEmpty());
		xLocationRecordAdapter.notifyDataSetChanged();

		((BaseActivity) getActivity()).hideIndicator();
	}

	@Override
	public void onNotLogon(int nStatusCode, int nResultCode, BaseResponse xBaseResponse)
	{
		if (getActivity() == null) return;
		((BaseActivity) getActivity()).showNotLogonDialog(xBaseResponse.mesg);
		((BaseActivity) getActivity()).hideIndicator();
	}

	@Override
	public void onNetworkError(int nStatusCode, int nResultCode, BaseResponse xBaseResponse)
	{
		if (getActivity() == null) return;
		switch (nStatusCode)
		{
		// Status 200 here means the call returned but the result code was not 1 and the message
		// was not "Not logon". The server's message is shown in a confirm dialog.
		case HttpStatus.SC_OK:
		{
			Bundle xBundle = new Bundle();
			// CONFIRM is the single-button dialog built by BaseActivity.onCreateDialog.
			xBundle.putInt(DialogHelper.BUNDLE_DIALOG_TYPE, DialogHelper.TYPE.CONFIRM);
			xBundle.putString(DialogHelper.BUNDLE_MESSAGE, xBaseResponse.mesg);
			
			// Repeated errors reuse the dialog with this id, and onPrepareDialog replaces its
			// message each time.
			getActivity().showDialog(ID_DIALOG_ERROR, xBundle);
			break;
		}
		default:
			((BaseActivity) getActivity()).showNetworkErrorDialog();
			break;
		}

		((BaseActivity) getActivity()).hideIndicator();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{			
		super.onCreate(savedInstanceState);
		if (getArguments() != null) iType = getArguments().getInt(ARG_TYPE, TYPE_LOCATION);
	}

	@Override
	public View onCreateView(LayoutInflater xLayoutInflater, ViewGroup xViewGroup, Bundle savedInstanceState)
	{
		// With a null parent, the root layout params from the XML are not applied.
		View xView = xLayoutInflater.inflate(R.layout.fragment_location_record, null);

		xListView = (ListView) xView.findViewById(R.id.ListView);//위치,SOS 기록창
		xImageView_Empty = (ImageView) xView.findViewById(R.id.ImageView_Empty);

		// The adapter gets the application context, so it does not retain the activity.
		xLocationRecordAdapter = new LocationRecordAdapter(getActivity().getApplicationContext());
		xListView.setAdapter(xLocationRecordAdapter);
		xListView.setOnItemClickListener(this);

		return xView;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The list is requested again every time the fragment resumes, and the loading indicator
		// is shown each time.
		requestList();
	}

	/**
	 * 기록을 요청한다.
	 */
	private void requestList()
	{
		((BaseActivity) getActivity()).showIndicator();

		// Only TYPE_LOCATION and TYPE_SOS send a request.
		switch (iType)
		{
		case TYPE_LOCATION:// 위치 기록
		{
			final NetworkController xNetworkController = new NetworkController(getActivity().getApplicationContext(), HistoryRequestResponse.class);
			xNetworkController.request(Network.IF.HISTORY_REQUEST, mBaseHandler);
			break;
		}
		// SOS 기록
		case TYPE_SOS:
		{
			final NetworkController xNetworkController = new NetworkController(getActivity().getApplicationContext(), HistorySOSResponse.class);
			xNetworkController.request(Network.IF.HISTORY_SOS, mBaseHandler);
			break;
		}
		}
	}

	/**
	 * 아답터가 비어 있으면, 이미지를 설정하고 비어있지 않으면 list를 설정한다.
	 * 
	 * @param bIsEmpty			비어 있는지 여부
	 */
	private void setEmptyViewVisible(boolean bIsEmpty)
	{
		if (bIsEmpty)
		{
			xListView.setVisibility(View.GONE);
			xImageView_Empty.setVisibility(View.VISIBLE);
		}
		else
		{
			xListView.setVisibility(View.VISIBLE);
			xImageView_Empty.setVisibility(View.GONE);
		}
	}

	/**
	 * 아이템을 클릭한 경우, 위치지도 액티비티(MapViewActivity)를 디스플레이 한다.
	 */
	@Override
	public void onItemClick(AdapterView<?> xParent, View xView, int nPosition, long nId)
	{
		Intent xIntent = new Intent(getActivity().getApplicationContext(), MapViewActivity.class);
		// MapViewActivity receives TYPE_VIEW_NORMAL for location records and TYPE_VIEW_SOS for SOS
		// records.
		xIntent.putExtra(MapViewActivity.EXTRA_TYPE, iType == TYPE_LOCATION ? MapViewActivity.TYPE_VIEW_NORMAL : MapViewActivity.TYPE_VIEW_SOS);
		xIntent.putExtra(MapViewActivity.EXTRA_LOCATION_BEAN, xLocationRecordAdapter.getItem(nPosition));
		getActivity().startActivity(xIntent);
	}
}
