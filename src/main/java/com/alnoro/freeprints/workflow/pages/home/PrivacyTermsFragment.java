/*
 * Hosts web pages in a ViewPager, one WebPageFragment for each added title and URL; only the FAQ
 * page is added when the view is built. Each page gets this fragment as its PrivacyNavigator, so a
 * page can call NavigateToPrivacy to move the pager to page 1. The starting page comes from the
 * SelectPage argument set by newInstacne. The selected page index is written to AppPreferences on
 * pause and on stop.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.alnoro.freeprints.BaseFragment;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.api.ServerUrls;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.planetart.fpes.R;

import java.util.ArrayList;

public class PrivacyTermsFragment extends BaseFragment implements ActionBar.TabListener, ViewPager.OnPageChangeListener,PrivacyNavigator {
	protected ViewPager viewPager;
	private ActionBar actionBar;
	private ActionBar.Tab privacyTab;

	private class PrivacyTermsPagerAdapter extends android.support.v4.app.FragmentPagerAdapter
	{
		/**
		 * Parallel lists: index i holds the URL and title of page i, so addPage appends to both.
		 */
		private ArrayList<String> pageUrls = new ArrayList<String>();
		private ArrayList<String> pageTitles = new ArrayList<String>();
		private Context context;

		public PrivacyTermsPagerAdapter(Activity context, FragmentManager fm)
		{
			super(fm);
			this.context = context;
		}

		public void addPage(String title, String url)
		{
			pageUrls.add(url);
			pageTitles.add(title);
			// Notifying after each add lets a pager already bound to this adapter pick up the new
			// page count.
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return pageUrls.size();
		}

		@Override
		public Fragment getItem(int i)
		{
			// Each page gets its index as navigationId and this fragment as navigator, which is
			// how the page reaches NavigateToPrivacy.
			final WebPageFragment wbfragment =WebPageFragment.newInstacne(context, 0, pageUrls.get(i));
			wbfragment.navigator=PrivacyTermsFragment.this;
			wbfragment.navigationId=i;
			return wbfragment;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			// The modulo wraps the position into the title list, e.g. position 3 with 2 titles
			// gives title 1.
			int index = position % pageTitles.size();
			return pageTitles.get(index).toUpperCase();
		}
	}

	protected PrivacyTermsPagerAdapter pagerAdapter;
	private int selectedPage;
	
	
	@Override
	public void NavigateToPrivacy(int terms) {
		// The requested value is only stored in navigateToPage, and the pager always moves to page
		// 1. Before onCreateView the pager is null, so only the value is kept.
		navigateToPage=terms;
	if(viewPager!=null)	
		viewPager.setCurrentItem(1);
	}
	private int navigateToPage;
	private Context context;
	/**
	 * The page goes into the arguments, which survive fragment recreation. The context field is
	 * set only here, so a recreated instance has it null.
	 */
	public static PrivacyTermsFragment newInstacne(Context context,int page){
		PrivacyTermsFragment instance=new PrivacyTermsFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("SelectPage", page);
		instance.setArguments(bundle);
		instance.context=context;
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		menu.clear();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.activity_privacy_terms, container, false);
		
		// Hides the layout's own action bar view, and below that the activity's home icon and its
		// parent container.
		v.findViewById(R.id.actionbar).setVisibility(View.GONE);
		viewPager = (ViewPager)v.findViewById(R.id.privacyterms_viewpager);
		actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		if(actionBar != null)
		{
			actionBar.setDisplayShowHomeEnabled(true);
			View homeView = getActivity().findViewById(android.R.id.home);
			if(homeView!=null){
				View LAyout= (View) homeView.getParent();
				LAyout.setVisibility(View.GONE);
				homeView.setVisibility(View.GONE);	
			}
		}
		setHasOptionsMenu(true);
		pagerAdapter = new PrivacyTermsPagerAdapter(getActivity(), getChildFragmentManager());		
		pagerAdapter.addPage(getString(R.string.FAQs), ServerUrls.urlFAQ());
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);		
		viewPager.setAdapter(pagerAdapter);
		// A missing arguments bundle throws here; the error is reported and the pager falls back
		// to page 0.
		try {
			selectedPage = getArguments().getInt("SelectPage");
		}
		catch (Exception e) {
			selectedPage = 0;
			ErrorReporter.error(e.toString());
		}
		viewPager.setCurrentItem(selectedPage);
		
		return v;
	}
	protected void release() {
		
	}
	@Override
	public void onPageScrollStateChanged(int state)
	{
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2)
	{
		
	}

	/**
	 * Keeps the action bar's navigation selection on the swiped page; this assumes the activity
	 * has a support action bar.
	 */
	@Override
	public void onPageSelected(int arg0)
	{
		((AppCompatActivity)getActivity()).getSupportActionBar().setSelectedNavigationItem(arg0);
	}

	@Override
	public void onPause() {
		// Saves the current page index under PrivacyTerms_page_number, and onStop saves it again.
		AppPreferences.instance().putInt("PrivacyTerms_page_number", selectedPage);
		
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		AppPreferences.instance().getInt("PrivacyTerms_page_number", selectedPage);
		if(actionBar != null)
		{
			actionBar.setDisplayShowHomeEnabled(true);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Refreshes the pager each time the fragment starts.
		pagerAdapter.notifyDataSetChanged();
		
		// Only from Lollipop, and only when the host is an FBYActivity with a toolbar, the
		// toolbar's elevation is set to zero so no shadow shows above the pages.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getActivity() != null && getActivity() instanceof FBYActivity && ((FBYActivity)getActivity()).getmToolbar() != null){
			((FBYActivity) getActivity()).getmToolbar().setElevation(0);
			
		}
	}
	
	@Override
	public void onStop() {
		AppPreferences.instance().putInt("PrivacyTerms_page_number", selectedPage);
		
		super.onStop();
	}
	
	@Override
	public void onTabReselected(ActionBar.Tab arg0, FragmentTransaction arg1)
	{
		
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction arg1)
	{
		// The tab equal to privacyTab selects page 1, and any other tab selects page 0.
		viewPager.setCurrentItem((tab == privacyTab) ? 1 : 0);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab arg0, FragmentTransaction arg1)
	{
		
	}


}
