/*
 * Shows help entries as a list of title rows. The constructor copies the given list into the
 * adapter's own list, so adding to or removing from the caller's list afterwards does not change
 * what is shown. Each row inflates row_help when no recycled view is passed in and sets only the
 * title.
 */
package com.galreria.allsafeF.activity.setting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galreria.allsafeF.R;
import com.galreria.allsafeF.activity.bean.HelpBean;

import java.util.ArrayList;

public class HelpAdapter extends BaseAdapter
{
	private Context xContext;
	private ArrayList<HelpBean> xArrayList_Help = new ArrayList<HelpBean>();
	
	public HelpAdapter(Context context, ArrayList<HelpBean> helpList)
	{
		// Rows are inflated with the application context, not the one passed in.
		xContext = context.getApplicationContext();
		xArrayList_Help.clear();
		xArrayList_Help.addAll(helpList);
	}
	
	private Context getApplicationContext()
	{
		return xContext;
	}
	
	public int getChildrenCount(int groupPosition)
	{
		return 1;
	}
	
	@Override
	public boolean isEmpty()
	{
		return xArrayList_Help != null ? xArrayList_Help.isEmpty() : true;
	}
	
	@Override
	public boolean hasStableIds()
	{
		return false;
	}
	
	@Override
	public int getCount()
	{
		// Returns 0 instead of throwing when the list is null.
		return xArrayList_Help == null ? 0 : xArrayList_Help.size();
	}
	
	@Override
	public HelpBean getItem(int position)
	{
		return xArrayList_Help.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		// The item id is just the position, which fits hasStableIds returning false.
		return position;
	}
	
	@Override
	public View getView(int position, View contentView, ViewGroup parent)
	{
		// A recycled row is reused as is, and its title is overwritten for the new position.
		if (contentView == null)
		{
			contentView = View.inflate(getApplicationContext(), R.layout.row_help, null);
		}
		
		HelpBean helpBean = getItem(position);
		TextView textView_Title = (TextView)contentView.findViewById(R.id.TextView_Title);
		textView_Title.setText(helpBean.title);

		return contentView;
	}
}
