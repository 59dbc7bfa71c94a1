/*
 * Lists location records, one row per HistoryBean, showing a phone number, a formatted date and an
 * address. setList replaces the contents with a copy of the given list. Rows keep a ViewHolder in
 * their tag, so the three findViewById lookups run only when a row is first inflated.
 */
package com.galreria.allsafeF.activity.setting.adapter;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galreria.allsafeF.R;
import com.galreria.allsafeF.activity.bean.HistoryBean;
import com.galreria.allsafeF.storage.AllSafeStorage;
import com.galreria.allsafeF.util.StringHelper;

import java.util.ArrayList;

public class LocationRecordAdapter extends BaseAdapter
{
	private Context xContext;
	private ArrayList<HistoryBean> xArrayList_RecordList = new ArrayList<HistoryBean>();
	/**
	 * Holds the views of whichever row is being bound, and is reassigned on every getView call.
	 */
	private ViewHolder xViewHolder;
	
	public LocationRecordAdapter(Context context)
	{
		xContext = context.getApplicationContext();
	}
	
	private Context getApplicationContext()
	{
		return xContext;
	}
	
	public void setList(ArrayList<HistoryBean> item)
	{
		xArrayList_RecordList.clear();
		xArrayList_RecordList.addAll(item);
	}
	
	public int getCount()
	{
		return xArrayList_RecordList != null ? xArrayList_RecordList.size() : 0;
	}
	
	@Override
	public HistoryBean getItem(int position)
	{
		return xArrayList_RecordList.get(position);
	}

	public long getItemId(int idx)
	{
		return idx;
	}

	public View getView(int idx, View listViewItem, ViewGroup parent)
	{
		// A new row gets a fresh holder stored as its tag, and a recycled row gets its holder back
		// from that tag.
		if (listViewItem == null)
		{
			listViewItem = View.inflate(getApplicationContext(), R.layout.row_location_sos_record, null);
			xViewHolder = new ViewHolder();
			
			xViewHolder.phoneNumber = (TextView)listViewItem.findViewById(R.id.TextView_PhoneNumber);
			xViewHolder.date = (TextView)listViewItem.findViewById(R.id.TextView_Date);
			xViewHolder.address = (TextView)listViewItem.findViewById(R.id.TextView_Address);

			listViewItem.setTag(xViewHolder);
		}
		else
		{
			xViewHolder = (ViewHolder)listViewItem.getTag();
		}
		
		HistoryBean bean = getItem(idx);
		// The number shown is the stored couple number, read from storage on each call and the
		// same for every row. It is not taken from the record.
		String toNumber = AllSafeStorage.getInstance().getCoupleNumber(getApplicationContext());
			
		// formatNumber(String) applies Android's phone-number formatting rules to the stored
		// number.
		xViewHolder.phoneNumber.setText(PhoneNumberUtils.formatNumber(toNumber));
		// The record's datetime text is turned into display form by StringHelper.getStringToDate.
		xViewHolder.date.setText(StringHelper.getStringToDate(bean.datetime));
		xViewHolder.address.setText(bean.addr);

		return listViewItem;
	}
	/**
	 * Caches the three text views of one row.
	 */
	private class ViewHolder
	{
		public TextView phoneNumber;
		public TextView date;
		public TextView address;
	}
}
