/*
 * Shows location records and SOS records on two tabs kept in step with a two-page ViewPager. Tab
 * ids are the strings "0" and "1", so a tab change can parse its id into a page index, and a page
 * swipe selects the tab at the same index. Each page is a LocationRecordFragment, built for
 * location or SOS according to its position.
 */
package com.galreria.allsafeF.activity.setting;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.galreria.allsafeF.R;
import com.galreria.allsafeF.activity.setting.fragment.LocationRecordFragment;
import com.galreria.allsafeF.base.BaseActivity;

public class LocationSOSRecordActivity extends BaseActivity implements View.OnClickListener {
    private TabHost xTabHost;
    private ViewPager xViewPager;
    private SectionsPagerAdapter xSectionsPagerAdapter;

    /**
     * Tab ids double as page numbers, so they must stay parseable integers that match the pager
     * positions 0 and 1.
     */
    private static final String ID_TAB_LOCATION = "0";
    private static final String ID_TAB_SOS = "1";

    private final TabHost.OnTabChangeListener mOnTabChangeListener = new TabHost.OnTabChangeListener() {

        @Override
        public void onTabChanged(String tabId) {
            // For example, tapping the SOS tab gives tabId "1", so page 1 is shown.
            final int pageNumber = Integer.parseInt(tabId);
            xViewPager.setCurrentItem(pageNumber);
        }
    };

    private final ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(final int pageNumber) {
            // Selecting the tab fires onTabChanged, which asks the pager for the page it already
            // shows.
            xTabHost.setCurrentTab(pageNumber);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_sos_record);
        setTitle(R.string.LocationSOSRecord_Title);
        setLeftIcon(R.drawable.common_back);

        xSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        xViewPager = (ViewPager) findViewById(R.id.pager);
        xTabHost = (TabHost) findViewById(R.id.tabHost);

        // setup() must run before addTab when the TabHost is found by id rather than hosted by a
        // TabActivity.
        xTabHost.setup();

        // Tab order sets the index: the location tab is index 0 and the SOS tab is index 1,
        // matching the pager positions.
        xTabHost.addTab(xTabHost.newTabSpec(ID_TAB_LOCATION)
                .setContent(R.id.tab1)
                .setIndicator(createIndicator(getString(R.string.LocationSOSRecord_Tab1))));

        xTabHost.addTab(xTabHost.newTabSpec(ID_TAB_SOS)
                .setContent(R.id.tab2)
                .setIndicator(createIndicator(getString(R.string.LocationSOSRecord_Tab2))));

        xViewPager.setAdapter(xSectionsPagerAdapter);
        xViewPager.setOnPageChangeListener(mOnPageChangeListener);

        // Set last, after the tabs and adapter are in place, so a tab change event raised while
        // tabs are added cannot reach the pager before it has an adapter.
        xTabHost.setOnTabChangedListener(mOnTabChangeListener);
    }

    /**
     * Inflates a fresh view on each call; each tab needs its own view, since a view can have only
     * one parent.
     */
    protected View createIndicator(String title) {

        final View tab = View.inflate(getApplicationContext(), R.layout.view_location_sos_record_tab, null);

        final TextView text = (TextView) tab.findViewById(R.id.title);

        text.setText(title);

        return tab;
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
     * FragmentPagerAdapter calls getItem only when its fragment manager has no fragment for a
     * position, so each page is built once and then reused.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // 0: location record, 1: SOS record
            return position == 0
                    ? new LocationRecordFragment(LocationRecordFragment.TYPE_LOCATION)
                    : new LocationRecordFragment(LocationRecordFragment.TYPE_SOS);
        }

        @Override
        public int getCount() {
            // Must match the tab count, because onPageSelected selects the tab with the same index
            // as the page.
            return 2;
        }

    }

    @Override
    public void onClick(View v) {

    }

}
