/*
 * Builds a two-level upload history from the uploads that Upload.getNotWritingUpload returns.
 * Uploads are grouped by calendar day, days are grouped by month, and each group counts the
 * uploads whose status is not "50_finished". update fills three collections (the month list, a
 * month-to-days map and a day-to-uploads map) and passes them to UploadAdapter, whose group rows
 * are the months. Each month's child row is a nested CustomExpandableListView, driven by a
 * SubUploadAdapter, that shows one day header and that day's pending uploads. update rebuilds
 * everything on each call and relies on onCreateView having set mInflater and mView.
 */
package com.ralbelor.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.db.model.Upload;
import com.ralbelor.util.ContextUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UploadLogFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	
	/**
	 * Kept from onCreateView so both adapters can inflate their rows later.
	 */
	private LayoutInflater mInflater;
	private ExpandableListView mListView;
	private UploadAdapter mListAdapter;
	private View mView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		// Inflated without a parent; update later finds the list inside this view.
		mView = mInflater.inflate(R.layout.upload_log, null);
		
		update();
		
		return mView;

	}
	
	@Override
	public void update() {
		// Without an attached activity there is no context for the adapters, so nothing is
		// rebuilt.
		if(!isAdded()) {
			return;
		}
		
		// headers fixes the month order shown in the list, subHeaders maps each month to its days,
		// and children maps each day to its uploads.
		List<UploadLog> headers = new ArrayList<UploadLog>();
		HashMap<UploadLog, List<DetailUploadLog>> subHeaders = new HashMap<UploadLog, List<DetailUploadLog>>();
		HashMap<DetailUploadLog, List<Upload>> children = new HashMap<DetailUploadLog, List<Upload>>();
		
		ContextUtil.getPrefsString(getActivity(), "ralbelor.Preferences.username", "prefs_username");
		
		UploadLog uploadLog = null;
		
		List<Upload> uploadList = Upload.getNotWritingUpload();
		
		Log.i("uploadList", "size:" + uploadList.size());
		
		if(uploadList != null && uploadList.size() > 0) {
			for(Upload upload : uploadList) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(upload.createTime);
				
				int year = calendar.get(Calendar.YEAR);
				// Calendar.MONTH counts from 0, so 1 is added to get 1 to 12 for display and for
				// the day hash.
				int month = calendar.get(Calendar.MONTH) + 1;
				int date = calendar.get(Calendar.DATE);
				
				// One key and list per day: an upload joins the key and list of its day when the
				// day was seen already.
				DetailUploadLog dul = new DetailUploadLog(date, month, year);
				// The stored instance must be reused because HashMap.put keeps the existing key on
				// a match, so a numCaseFail increment on a fresh, equal object would be lost.
				for(DetailUploadLog d : children.keySet()) {
					if(d.equals(dul)) dul = d;
				}
				List<Upload> childList = children.containsKey(dul) ? children.get(dul) : new ArrayList<Upload>();
				
				childList.add(upload);
					
				// Any status other than "50_finished" counts as pending.
				if(!upload.status.equals("50_finished")) {
					dul.numCaseFail++;
				}
				// For an existing day this re-puts the same list; for a new day it registers the
				// key.
				children.put(dul, childList);
			}
		}
		
		// Second pass that folds the days into months; iteration follows the HashMap, so months
		// and days appear in no particular sorted order.
		for(Map.Entry<DetailUploadLog, List<Upload>> childEntry : children.entrySet()) {
			boolean is = false;
			
			
			uploadLog = new UploadLog(childEntry.getKey().month, childEntry.getKey().year);
			
			// Months are matched by a linear equals scan rather than a map lookup, so the grouping
			// does not depend on UploadLog hashing. Each day adds its pending count to the month
			// total, so days with 2 and 1 pending give the month 3.
			for(Map.Entry<UploadLog, List<DetailUploadLog>> entry : subHeaders.entrySet()) {
				if(entry.getKey().equals(uploadLog)) {
					entry.getValue().add(childEntry.getKey());
					entry.getKey().numCaseFail += childEntry.getKey().numCaseFail;
					is = true;
				}
			}
			
			// On the first day of a month, the new UploadLog becomes both the map key and the
			// header, so header positions and map entries refer to the same object.
			if(!is) {
				List<DetailUploadLog> list = new ArrayList<DetailUploadLog>();

				list.add(childEntry.getKey());
				uploadLog.numCaseFail += childEntry.getKey().numCaseFail;
				
				subHeaders.put(uploadLog, list);
				headers.add(uploadLog);
			}
		}

		// A new adapter replaces any previous one, so the list reflects the data as of this call.
		mListAdapter = new UploadAdapter(getActivity(), headers, subHeaders, children);

		mListView = (ExpandableListView) mView.findViewById(R.id.list);
		mListView.setAdapter(mListAdapter);
		// Month rows show no expand arrow.
		mListView.setGroupIndicator(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
	
	/**
	 * Key for one calendar day; numCaseFail is the number of that day's uploads not yet
	 * "50_finished".
	 */
	class DetailUploadLog {
		int date;
		int month;
		int year;
		int numCaseFail;
		
		public DetailUploadLog(int date, int month, int year) {
			this.date = date;
			this.month = month;
			this.year = year;
		}
		
		@Override
		public boolean equals(Object object) {
			if(object != null && object instanceof DetailUploadLog) {
				DetailUploadLog d = ((DetailUploadLog)object);
				
				if(d.date == date && d.month == month && d.year == year) {
					return true;
				}
			}
			
			// When the dates differ, the comparison falls back to identity.
			return super.equals(object);
		}

		@Override
		public int hashCode() {
			// Packs the date as year*10000 + month*100 + date, so day 7 of month 3 ends in 0307.
			// Because month and date are under 100, distinct days never share a value, which
			// matches equals.
			return (year * 100 + month) * 100 + date;
		}
	}
	
	/**
	 * Month group; numCaseFail sums the pending counts of its days, and instances are compared
	 * only through the equals scan in update.
	 */
	class UploadLog {
		int month;
		int year;
		int numCaseFail;
		
		public UploadLog(int month, int year) {
			this.month = month;
			this.year = year;
		}
		
		@Override
		public boolean equals(Object object) {
			if(object != null && object instanceof UploadLog) {
				UploadLog d = ((UploadLog)object);
				
				if(d.month == month && d.year == year) {
					return true;
				}
			}
			
			return super.equals(object);
		}
	}
	
	/**
	 * Outer adapter with one group per month and one child per day of that month.
	 */
	class UploadAdapter extends BaseExpandableListAdapter {
		private List<UploadLog> headers;
		private HashMap<UploadLog, List<DetailUploadLog>> subHeaders;
		private HashMap<DetailUploadLog, List<Upload>> children;
		
		public UploadAdapter(Context context, List<UploadLog> headers, HashMap<UploadLog, List<DetailUploadLog>> subHeaders, HashMap<DetailUploadLog, List<Upload>> children) {
			this.headers = headers;
			this.subHeaders = subHeaders;
			this.children = children;
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Children are DetailUploadLog day keys, not uploads; the uploads are reached through
			// the nested adapter.
			return subHeaders.get(headers.get(groupPosition)).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			// A recycled row is reused as the nested list, but it always gets a fresh
			// SubUploadAdapter for the day at this position.
			CustomExpandableListView listView = (CustomExpandableListView) convertView;
			
			if(listView == null) {
				listView = new CustomExpandableListView(getActivity());
			}
			
			listView.setAdapter(new SubUploadAdapter(getActivity(), (DetailUploadLog)getChild(groupPosition, childPosition), children));
			listView.setGroupIndicator(null);
			
			return listView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return subHeaders.get(headers.get(groupPosition)).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return headers.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return headers.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if(convertView == null) {
	    		convertView = mInflater.inflate(R.layout.upload_list_group, null);
			}
			
			// The uploaded column counts every upload of the month, finished or not, by summing
			// each day's list size; days with 4 and 3 uploads show 7.
			int numUpload = 0;
			
			for(DetailUploadLog d : subHeaders.get(headers.get(groupPosition))) {
				numUpload += children.get(d).size();
			}
			
			((TextView)convertView.findViewById(R.id.upload_list_group_date)).setText(headers.get(groupPosition).year + "-" + headers.get(groupPosition).month);
			
			int numCaseFail = headers.get(groupPosition).numCaseFail;
			TextView pend = ((TextView)convertView.findViewById(R.id.upload_list_group_pending));
			
			// The pending count is red when above zero and black otherwise.
			pend.setTextColor(numCaseFail > 0 ? getResources().getColor(android.R.color.holo_red_dark) : getResources().getColor(android.R.color.black));
			pend.setText(numCaseFail + "");
			((TextView)convertView.findViewById(R.id.upload_list_group_uploaded)).setText(numUpload + "");
			
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
	
	/**
	 * Nested adapter for one day: a single group row with the day's totals, and children that list
	 * only that day's uploads whose status is not "50_finished".
	 */
	class SubUploadAdapter extends BaseExpandableListAdapter {
		private DetailUploadLog header;
		private HashMap<DetailUploadLog, List<Upload>> children;

		private HashMap<DetailUploadLog, List<Upload>> failChildren;
		
		private DateFormat df;
		
		public SubUploadAdapter(Context context, DetailUploadLog header, HashMap<DetailUploadLog, List<Upload>> children) {
			this.header = header;
			this.children = children;
			
			// Filtered lists are built for every day in the shared map, though only the entry for
			// header is read.
			failChildren = new HashMap<DetailUploadLog, List<Upload>>();
			
			for(Map.Entry<DetailUploadLog, List<Upload>> entry : children.entrySet()) {
				List<Upload> list = new ArrayList<Upload>();
				
				for(Upload u : entry.getValue()) {
					if(!u.status.equals("50_finished")) {
						list.add(u);
					}
				}
				
				failChildren.put(entry.getKey(), list);
			}

			df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Positions index the filtered list, so child n is the nth pending upload of the day,
			// not the nth upload.
			return failChildren.get(header).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			final Upload data = (Upload) getChild(groupPosition, childPosition);
			
			if (convertView == null) {
				if(data.status.equals("50_finished")) {
					return new View(getActivity());
				}
				
	    		convertView = mInflater.inflate(R.layout.upload_status_row, parent, false);
	    		// Horizontal padding of 50 pixels indents the nested rows under their day header.
	    		convertView.setPadding(50, convertView.getPaddingTop(), 50, convertView.getPaddingBottom());
			}
			
			TextView tvUploadId = (TextView) convertView.findViewById(R.id.tvUploadId);
			TextView tvInfo = (TextView) convertView.findViewById(R.id.tvInfo);
			ProgressBar pb = (ProgressBar) convertView.findViewById(R.id.upload_status_row_progress);
			
			int percentage = data.percentage;
			long size = data.size;
			// Bytes sent so far, computed in long arithmetic because size is long; 40 percent of
			// 2,000,000 bytes gives 800,000.
			int progress = (int) (percentage * size / 100);
			
			tvUploadId.setText(data.uuid);

			if (data.isError()) {
				tvUploadId.setTextColor(Color.RED);
			} else {
				tvUploadId.setTextColor(Color.BLACK);
			}
			
			pb.setProgress(percentage);
			
			Context context = convertView.getContext();
			String info = data.questionnaireTitle + "\n"
					+ "ID: " + data.patientId + "\n"
					+ context.getString(R.string.uploader) + ": " + data.submiter + "\n"
					+ context.getString(R.string.uploads_row_created_time) + ": " + df.format(data.createTime) + "\n";
			
			if (data.status.equals("50_finished")) {
				info += context.getString(R.string.uploads_row_finished_time) + " " + df.format(data.endTime);
			} else {
				// Below 10 MiB (10,485,760 bytes), sizes show in KB of 1000 bytes, so the example
				// reads "800 / 2000 KB". Larger sizes show in MB with one decimal, so 20,000,000
				// bytes shows as 20.0.
				if (size < (1024 * 1024 * 10)) {
					info += String.format(Locale.ENGLISH, "%d / %d KB", progress / 1000, size / 1000);
				} else {
					info += String.format(Locale.ENGLISH, "%.1f / %.1f MB", (double) progress / 1000000, (double) size / 1000000);
				}
			}
			
			tvInfo.setText(info);
			
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return failChildren.get(header).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return header;
		}

		@Override
		public int getGroupCount() {
			// There is always exactly one group: the day header itself.
			return 1;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if(convertView == null) {
	    		convertView = mInflater.inflate(R.layout.upload_list_sub_group, parent, false);
			}
			
			((TextView)convertView.findViewById(R.id.upload_list_sub_group_date)).setText(header.year + "-" + header.month + "-" + header.date);
			
			// Pending is the day's stored count, while the uploaded figure set below uses the
			// unfiltered list and so includes finished uploads that the children do not show.
			int numCaseFail = header.numCaseFail;
			TextView pend = ((TextView)convertView.findViewById(R.id.upload_list_sub_group_pending));
			
			pend.setTextColor(numCaseFail > 0 ? getResources().getColor(android.R.color.holo_red_dark) : getResources().getColor(android.R.color.black));
			pend.setText(numCaseFail + "");
			((TextView)convertView.findViewById(R.id.upload_list_sub_group_uploaded)).setText(children.get(header).size() + "");
			
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
	
	/**
	 * ExpandableListView that sits inside another list's row and sizes itself to its content.
	 */
	class CustomExpandableListView extends ExpandableListView {

	    public CustomExpandableListView(Context context) {
	        super(context);
	    }

	    // Measure with a large AT_MOST height so the nested list shows all its rows
	    @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        // Integer.MAX_VALUE >> 7 is 16,777,215, which fits in the size bits of a MeasureSpec
	        // while still acting as an unbounded height.
	        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 7, 
	                MeasureSpec.AT_MOST);
	        super.onMeasure(widthMeasureSpec, expandSpec);

	        // Storing the measured height in the layout params lets the outer list give this row
	        // its full height.
	        ViewGroup.LayoutParams params = getLayoutParams();
	        params.height = getMeasuredHeight();
	    }
	}
}
