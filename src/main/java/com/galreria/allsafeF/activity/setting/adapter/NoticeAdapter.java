/*
 * Backs an expandable list of notices. Each group row shows a title, a date and a "new" marker
 * decided by storage, and each group has exactly one child showing the notice's detail text. When
 * a child is drawn and its detail is empty, the adapter leaves the text blank and asks the
 * listener to download that notice, passing the group position and the notice idx. setList also
 * keeps the highest numeric idx seen, which getLastIdx returns as a string.
 */
package com.galreria.allsafeF.activity.setting.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galreria.allsafeF.R;
import com.galreria.allsafeF.activity.bean.NoticeBean;
import com.galreria.allsafeF.storage.AllSafeStorage;
import com.galreria.allsafeF.util.StringHelper;

import java.util.ArrayList;

public class NoticeAdapter extends BaseExpandableListAdapter
{
	private Context xContext;
	private ArrayList<NoticeBean> xArrayList_Notice = new ArrayList<NoticeBean>();
	private OnDownLoadListener xOnDownLoadListener;
	
	/**
	 * The highest idx parsed so far. It starts at 0, only grows, and is kept across setList calls:
	 * lists with idx 3 and 7, then a list with idx 5, leave 7.
	 */
	private int lastIdx;
	
	public interface OnDownLoadListener
	{
		/**
		 * Called with the group position and that notice's idx string whenever a child row is
		 * drawn with empty detail.
		 */
		void onDownload(int groupPosition, String idx);
	}
	
	public NoticeAdapter(Context context, OnDownLoadListener onDownLoadListener)
	{
		xContext = context.getApplicationContext();
		xOnDownLoadListener = onDownLoadListener;
	}
	
	public void setList(ArrayList<NoticeBean> noticeList)
	{
		xArrayList_Notice.clear();
		xArrayList_Notice.addAll(noticeList);
		// A null or non-numeric idx throws inside parseInt and is skipped by the catch. For
		// example, "12" raises lastIdx to 12 if it was lower, and "abc" is ignored.
		for (NoticeBean item : noticeList)
		{
			try
			{
				int intIdx = Integer.parseInt(item.idx);
				if (intIdx > lastIdx)
				{
					lastIdx = intIdx;
				}
			}
			catch (Exception e) {}
		}
	}

	public String getLastIdx()
	{
		// Gives "0" when no numeric idx has been seen.
		return String.valueOf(lastIdx);
	}

	private Context getApplicationContext()
	{
		return xContext;
	}
	
	@Override
	public String getChild(int groupPosition, int childId)
	{
		// Each group has exactly one child, so childId is not used and the group's detail is the
		// child.
		return xArrayList_Notice.get(groupPosition).detail;
	}
	
	@Override
	public long getChildId(int groupPosition, int childId)
	{
		return childId;
	}
	
	@Override
	public View getChildView(int groupPosition, int childId, boolean isLastChild, View contentView, ViewGroup parent)
	{
		if (contentView == null)
		{
			contentView = View.inflate(getApplicationContext(), R.layout.row_notice_child, null);
		}

		String noticeDetail = getChild(groupPosition, childId);
		TextView textView_Detail = (TextView)contentView.findViewById(R.id.TextView_Detail);
		// A null or empty detail triggers the listener each time this child is drawn while the
		// detail is still empty.
		if (TextUtils.isEmpty(noticeDetail))
		{
			textView_Detail.setText("");
			if (xOnDownLoadListener != null)
			{
				xOnDownLoadListener.onDownload(groupPosition, getGroup(groupPosition).idx);
			}
		}
		else
		{
			textView_Detail.setText(noticeDetail);
		}

		return contentView;
	}
	
	@Override
	public int getChildrenCount(int groupPosition)
	{
		return 1;
	}
	
	@Override
	public NoticeBean getGroup(int groupPosition)
	{
		return xArrayList_Notice.get(groupPosition);
	}
	
	@Override
	public int getGroupCount()
	{
		return xArrayList_Notice.size();
	}
	
	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View contentView, ViewGroup parent)
	{
		if (contentView == null)
		{
			contentView = View.inflate(getApplicationContext(), R.layout.row_notice, null);
		}

		NoticeBean notice = getGroup(groupPosition);
		TextView textView_Title = (TextView)contentView.findViewById(R.id.TextView_Title);
		TextView textView_Date = (TextView)contentView.findViewById(R.id.TextView_Date);
		ImageView imageView_New = (ImageView)contentView.findViewById(R.id.ImageView_New);
		
		textView_Title.setText(notice.title);
		textView_Date.setText(StringHelper.getStringToDate(notice.datetime));
		// Whether a notice counts as new is decided by storage for each idx.
		if (AllSafeStorage.getInstance().isNewNotice(getApplicationContext(), notice.idx))
		{
			imageView_New.setVisibility(View.VISIBLE);
		}
		else
		{
			// INVISIBLE rather than GONE keeps the marker's space in the row layout.
			imageView_New.setVisibility(View.INVISIBLE);
		}
		
		return contentView;
	}
	
	@Override
	public boolean isEmpty()
	{
		return xArrayList_Notice != null ? xArrayList_Notice.isEmpty() : true;
	}
	
	@Override
	public boolean hasStableIds()
	{
		return false;
	}
	
	@Override
	public boolean areAllItemsEnabled()
	{
		return true;
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childId)
	{
		// Child rows with the detail text cannot be selected.
		return false;
	}
}
