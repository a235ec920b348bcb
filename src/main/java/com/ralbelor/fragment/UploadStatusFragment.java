/*
 * Hosts two pages, the upload progress list at position 0 and the upload log at position 1, in a
 * pager with swiping disabled, so only the two tab buttons switch pages. Each tab click moves the
 * pager, marks its button selected, shows its indicator bar and refreshes that page. update
 * broadcasts the upload action to UploadReceiver and then refreshes both pages. Page fragments are
 * taken from the child fragment manager when already present, so a recreated view reuses them.
 */
package com.ralbelor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ralbelor.R;
import com.ralbelor.upload.UploadReceiver;
import com.ralbelor.util.ResourceUtil;
import com.ralbelor.view.CustomViewPager;

import java.util.List;
import java.util.Vector;

public class UploadStatusFragment extends BaseFragment implements View.OnClickListener {
	private View tvProgress;
	private View tvLog;
	private CustomViewPager mViewPager;
	private PagerAdapter mPagerAdapter;
	private View mProgressIndicator;
	private View mLogIndicator;
	
	@Override
	public void update() {
		Log.i("UploadStatusFragment", "update");
		if(isAdded() && getActivity() != null) {
			Log.i("UploadStatusFragment", "update");
			Intent intent = new Intent(getActivity(), UploadReceiver.class);
			intent.setAction("com.ralbelor.akomapa.intent.action.UPLOAD");
			getActivity().sendBroadcast(intent);
			
			if(mPagerAdapter != null) {
				// The casts rely on the fixed page order set in onCreateView.
				UploadProgressFragment progressFragment = (UploadProgressFragment) mPagerAdapter.getItem(0);
				if(progressFragment != null) {
					progressFragment.update();
				}
				
				UploadLogFragment logFragment = (UploadLogFragment) mPagerAdapter.getItem(1);
				if(logFragment != null) {
					logFragment.update();
				}
			}
		} 
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.upload_status, container, false);
		
		List<Fragment> fragments = new Vector<Fragment>();

		// Reusing children already held by the child fragment manager, for example after the view
		// is recreated, avoids adding a second copy of each page.
		Fragment progress = findChild(UploadProgressFragment.class);
		fragments.add(progress != null ? progress : Fragment.instantiate(getActivity(), UploadProgressFragment.class.getName()));
		Fragment log = findChild(UploadLogFragment.class);
		fragments.add(log != null ? log : Fragment.instantiate(getActivity(), UploadLogFragment.class.getName()));
		
		mPagerAdapter = new PagerAdapter(getChildFragmentManager(), fragments);
		mViewPager = (CustomViewPager) view.findViewById(R.id.viewpager);
	    mViewPager.setAdapter(mPagerAdapter);
	    // A limit of 2 keeps both pages alive, so update can refresh either one while it is off
	    // screen.
	    mViewPager.setOffscreenPageLimit(2);
	    mViewPager.setPagingEnabled(false);

	    tvProgress = view.findViewById(R.id.upload_status_progress);
	    tvProgress.setOnClickListener(this);
	    tvProgress.setSelected(true);
	    
	    tvLog = view.findViewById(R.id.upload_status_log);
	    tvLog.setOnClickListener(this);
	    
	    mProgressIndicator = view.findViewById(R.id.upload_status_progress_indicator);
	    mLogIndicator = view.findViewById(R.id.upload_status_log_indicator);
		
	    mProgressIndicator.setBackgroundColor(ResourceUtil.getPrimaryColor());
	    mLogIndicator.setBackgroundColor(ResourceUtil.getPrimaryColor());
	    
	   	// Must run after mPagerAdapter and the indicators are assigned, since it uses both.
	   	progressTabSelected();
		
	    // Sends the upload broadcast and refreshes both pages once the view is built.
	    update();

		return view;
	}
	
	@Override
	public void onClick(View v) {
		
		switch(v.getId()) {
		case R.id.upload_status_progress:
			mViewPager.setCurrentItem(0);
			
			resetSelection();
			tvProgress.setSelected(true);
			progressTabSelected();
			break;
			
		case R.id.upload_status_log:
			mViewPager.setCurrentItem(1);
			
			resetSelection();
			tvLog.setSelected(true);
			logTabSelected();
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any returned result, whatever its code, triggers a refresh.
		update();
	}
	
	private void resetSelection() {
		tvProgress.setSelected(false);
		tvLog.setSelected(false);
	}
	
	private Fragment findChild(Class<?> cls) {
		// Returns the first child fragment of that class, or null when none is held.
		for (Fragment f : getChildFragmentManager().getFragments()) {
			if (cls.isInstance(f)) {
				return f;
			}
		}
		return null;
	}
	
	private void progressTabSelected() {
		mProgressIndicator.setVisibility(View.VISIBLE);
		mLogIndicator.setVisibility(View.INVISIBLE);
		
		UploadProgressFragment progressFragment = (UploadProgressFragment) mPagerAdapter.getItem(0);
		if(progressFragment != null) {
			progressFragment.update();
		}
	}
	
	private void logTabSelected() {
		mProgressIndicator.setVisibility(View.INVISIBLE);
		mLogIndicator.setVisibility(View.VISIBLE);
		
		UploadLogFragment logFragment = (UploadLogFragment) mPagerAdapter.getItem(1);
		if(logFragment != null) {
			logFragment.update();
		}
	}
	
	/**
	 * Serves the fixed list of page fragments by position.
	 */
	class PagerAdapter extends FragmentPagerAdapter {
		private List<Fragment> fragments;
		
		public PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
		
	}
}
