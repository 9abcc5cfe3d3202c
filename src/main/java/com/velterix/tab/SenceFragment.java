/*
 * Hosts two child pages, design and space, in a custom pager with two radio tabs kept in step: a
 * tab click moves the pager, and a page change checks the matching tab. The pager adapter is built
 * lazily on the first visible show, and each show asks both pages to refresh their lists.
 * refreshPages swaps in fresh page fragments, and hasPendingChanges lets the host ask the pages to
 * close what they have open.
 */
package com.velterix.tab;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.velterix.common.BaseFragment;
import com.velterix.scene3d.R;
import com.velterix.view.sliding.Main_Custom_Pager;

import java.util.ArrayList;
import java.util.List;

/**
 * 空间场景界面
 */
public class SenceFragment extends BaseFragment implements android.view.View.OnClickListener {

	private RadioButton designTab;
	private RadioButton spaceTab;
	private Main_Custom_Pager pager;
	/**
	 * Index 0 holds FragmentSenceDesign and index 1 holds SpaceDesignFragment; the casts in
	 * setUserVisibleHint and hasPendingChanges depend on this order.
	 */
	private ArrayList<Fragment> pages;
	/**
	 * Stays null until the page is first shown with its view created.
	 */
	private SenceFragmentPagerAdapter pagerAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sence, null);
		initViews(view);
		// A parent pager may report this page visible before its view exists; the adapter is built now.
		if(getUserVisibleHint()) setUserVisibleHint(true);
		return view;
	}

	@Override
	public void setUserVisibleHint(boolean visible) {
		super.setUserVisibleHint(visible);
		// The pager adapter is built on first show once the view exists. It is kept after that.
		if(pagerAdapter==null && visible && pager!=null){
			// Uses the child fragment manager, so the pages belong to this fragment rather than to
			// the activity.
			pagerAdapter = new SenceFragmentPagerAdapter(getChildFragmentManager(), pages);
			pager.setAdapter(pagerAdapter);
		}
		// pages is null before initViews, so a visibility call that comes earlier skips the
		// refresh.
		if(pages!=null && visible){
			((FragmentSenceDesign)pages.get(0)).refreshList();
			((SpaceDesignFragment)pages.get(1)).refreshDesignList();
		}
	}
	
	/**
	 * Every fragment returned by getFragments() is removed in one transaction. Fresh pages then
	 * replace the list and the first tab is checked. Nothing happens when getFragments() is null.
	 */
	public void refreshPages(){
		FragmentManager manager = getChildFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		// getFragments() can return null when no child fragment has been added.
		if(manager.getFragments()!=null){
			@SuppressWarnings("unchecked")
			List<Fragment> fragments = manager.getFragments();
			for(Fragment f : fragments){
				transaction.remove(f);
			}
			// commit() only schedules the removals; the new pages are set up right after, in the
			// same call.
			transaction.commit();
			FragmentSenceDesign design = new FragmentSenceDesign();
			SpaceDesignFragment space = new SpaceDesignFragment();
			pages.clear();
			pages.add(design);
			pages.add(space);
			// A new adapter over the refilled list makes the pager build its pages again.
			pagerAdapter = new SenceFragmentPagerAdapter(getChildFragmentManager(), pages);
			pager.setAdapter(pagerAdapter);
			designTab.setChecked(true);
		}
		
	}

	private void initViews(View view) {
		pages = new ArrayList<Fragment>();
		pager = (Main_Custom_Pager) view.findViewById(R.id.fragment_sence_viewPager);
		designTab = (RadioButton) view.findViewById(R.id.radio0);
		spaceTab = (RadioButton) view.findViewById(R.id.radio1);
		designTab.setOnClickListener(this);
		spaceTab.setOnClickListener(this);
		FragmentSenceDesign design = new FragmentSenceDesign();
		SpaceDesignFragment space = new SpaceDesignFragment();
		pages.add(design);
		pages.add(space);
		// Keeps the radio tabs in step when the user swipes between pages.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int pos) {
				switch (pos) {
				case 0:
					designTab.setChecked(true);
					break;
				case 1:
					spaceTab.setChecked(true);
					break;
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
	}
	
	/**
	 * The || short-circuits: when the design page's call returns true, the space page's call is
	 * not made. Returns false before initViews has run.
	 */
	public boolean hasPendingChanges(){
		if(pages!=null){
			return ((FragmentSenceDesign)pages.get(0)).dismissPopupIfShowing() || ((SpaceDesignFragment)pages.get(1)).dismissFilterMenu();
		}
		return false;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.radio0:
			pager.setCurrentItem(0);
			break;
		case R.id.radio1:
			pager.setCurrentItem(1);
			break;
		}
	}
	
	/**
	 * Holds the fragment's pages list by reference, so getCount follows whatever the list holds.
	 */
	class SenceFragmentPagerAdapter extends FragmentPagerAdapter{
		private ArrayList<Fragment> fragments;
		public SenceFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}
		@Override
		public Fragment getItem(int pos) {
			return fragments!=null?fragments.get(pos):null;
		}
		@Override
		public int getCount() {
			return fragments!=null?fragments.size():0;
		}
	}
	
}
