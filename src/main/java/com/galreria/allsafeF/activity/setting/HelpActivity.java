/*
 * Lists four help topics and opens DetailViewActivity for the one tapped. The first two entries
 * point at bundled raw text resources and the last two at server URLs from Network.IF, and
 * isDownload tells the detail screen which kind it gets. onItemClick copies the entry's title,
 * detail and flag into intent extras.
 */
package com.galreria.allsafeF.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galreria.allsafeF.R;
import com.galreria.allsafeF.activity.bean.HelpBean;
import com.galreria.allsafeF.activity.setting.adapter.HelpAdapter;
import com.galreria.allsafeF.base.BaseActivity;
import com.galreria.allsafeF.network.Network;

import java.util.ArrayList;

public class HelpActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private ListView xListView;
    private HelpAdapter xHelpAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setTitle(R.string.Help_Title);
        setLeftIcon(R.drawable.common_back);

        xListView = (ListView) findViewById(R.id.ExpandableListView);
        xHelpAdapter = new HelpAdapter(getApplicationContext(), getList());
        xListView.setAdapter(xHelpAdapter);
        xListView.setOnItemClickListener(this);
    }

    /**
     * Builds a new list on each call and makes a new HelpBean for each entry, so no two rows share
     * one object.
     */
    private ArrayList<HelpBean> getList() {
        ArrayList<HelpBean> xList = new ArrayList<HelpBean>();
        HelpBean xBean = new HelpBean();

        xBean.title = getString(R.string.Help_Help1);
        // Boxed so that detail holds an Integer, which onItemClick tells apart from a String URL.
        xBean.detail = Integer.valueOf(R.raw.allsafa);
        xBean.isDownload = false;
        xList.add(xBean);

        xBean = new HelpBean();
        xBean.title = getString(R.string.Help_Help2);
        xBean.detail = Integer.valueOf(R.raw.allsafa_use);
        xBean.isDownload = false;
        xList.add(xBean);

        xBean = new HelpBean();
        xBean.title = getString(R.string.Help_Help3);
        // A String detail together with isDownload true makes the detail screen fetch this URL
        // instead of reading a raw resource.
        xBean.detail = Network.IF.USE;
        xBean.isDownload = true;
        xList.add(xBean);

        xBean = new HelpBean();
        xBean.title = getString(R.string.Help_Help4);
        xBean.detail = Network.IF.PERSONAL;
        xBean.isDownload = true;
        xList.add(xBean);

        return xList;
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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HelpBean xBean = xHelpAdapter.getItem(position);
        Intent xIntent = new Intent(getApplicationContext(), DetailViewActivity.class);
        xIntent.putExtra(DetailViewActivity.EXTRA_TITLE, xBean.title);
        // Puts the extra with its matching type so that DetailViewActivity's cast succeeds. A
        // String goes in for a URL entry and an Integer for a raw resource.
        if (xBean.detail instanceof String) {
            xIntent.putExtra(DetailViewActivity.EXTRA_RESID, (String) xBean.detail);
        } else {
            xIntent.putExtra(DetailViewActivity.EXTRA_RESID, (Integer) xBean.detail);
        }
        // The flag must agree with the detail type, because DetailViewActivity chooses its cast
        // from this flag.
        xIntent.putExtra(DetailViewActivity.EXTRA_DOWNLOAD, xBean.isDownload);
        startActivity(xIntent);
    }
}
