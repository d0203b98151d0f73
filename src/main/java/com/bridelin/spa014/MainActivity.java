/*
 * Shows three pages in a ViewPager and keeps them in step with three action-bar tabs. Swiping
 * fires onPageSelected, which selects the matching tab; selecting a tab fires onTabSelected, which
 * moves the pager. Page positions and tab positions must line up, so getItem's order, getCount and
 * the title array have to change together.
 */
package com.bridelin.spa014;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.bridelin.spa014.fragment.AziendaFragment;
import com.bridelin.spa014.fragment.ContattiFragment;
import com.bridelin.spa014.fragment.NewsFragment;

/**
 * Main screen: the pages Azienda, News and Contatti, chosen by the action bar's tabs or by swiping.
 */
public class MainActivity extends FragmentActivity implements ActionBar.TabListener {

	private ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// The pager is assigned before any tab is added, because onTabSelected reads it and adding
		// the first tab to an empty tab bar selects that tab.
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				switch (position) {
				case 0:
					return new AziendaFragment();
				case 1:
					return new NewsFragment();
				// Any position other than 0 and 1 yields the contacts page; with getCount at 3
				// that is only position 2.
				default:
					return new ContattiFragment();
				}
			}

			@Override
			public int getCount() {
				return 3;
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});

		for (String titolo : new String[] { "Azienda", "News", "Contatti" }) {
			actionBar.addTab(actionBar.newTab().setText(titolo).setTabListener(this));
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		pager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
