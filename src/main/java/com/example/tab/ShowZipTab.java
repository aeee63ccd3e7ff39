/*
 * Hosts a ViewPager whose pages come from AdrTabList and mirrors them as two action-bar tabs,
 * keeping both in step: swiping to a page selects the matching tab, and selecting a tab moves the
 * pager. onCreate inflates the layout, adds the activity to PublicWay.activityList, then calls
 * initView, which has to run after setContentView so the pager view can be found.
 */
package com.example.tab;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import ws.galvatro.zx0jl.PublicWay;
import ws.galvatro.zx0jl.R;

public class ShowZipTab extends SherlockFragmentActivity implements
		ActionBar.TabListener {
	public ViewPager mPager;
	public Context _context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_showziptab);
		_context = this;
		PublicWay.activityList.add(this);
		initView();
	}

	private void initView() { 
		mPager = (ViewPager) findViewById(R.id.pager);
		final FragmentManager FragManager = getSupportFragmentManager();
		// Page changes drive the tab selection; the reverse direction is handled in onTabSelected.
		SimpleOnPageChangeListener viewPagerListener = new SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// on changing the page
				// make respected tab selected
				getSupportActionBar().setSelectedNavigationItem(position);
			}
		};
		mPager.setOnPageChangeListener(viewPagerListener);

		final AdrTabList viewpageradapter = new AdrTabList(FragManager);
		mPager.setAdapter(viewpageradapter);

		// Set Tabs inside the action bar
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Create choose tab
		ActionBar.Tab choose = getSupportActionBar().newTab();
		choose.setText(R.string.choose);
		choose.setTabListener(this);
		// Tabs are added in the same order as the adapter's pages, so tab position equals page
		// index: choose maps to page 0 and browse to page 1.
		actionBar.addTab(choose);
		
		ActionBar.Tab browse = getSupportActionBar().newTab();
		browse.setText(R.string.file_scan);
		browse.setTabListener(this);
		actionBar.addTab(browse);
	}

	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Uses the tab position directly as the page index, which only holds while the tab order
		// above matches AdrTabList.
		Integer tab_pos = tab.getPosition();
		mPager.setCurrentItem(tab_pos);
	}

	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
