/*
 * Lists every upload row from the Upload content provider, newest first, each with a progress bar
 * and a size or finish-time line, and shows whether the device is online. onAttach stores the
 * activity; onCreateView builds the adapter with no cursor and starts a loader whose results are
 * swapped into it. Tapping a row offers to reopen the case for editing and, for uploads not yet
 * "50_finished", to retry. A retry sets the upload back to "20_ready", saves it and broadcasts the
 * upload action to UploadReceiver.
 */
package com.ralbelor.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.activeandroid.content.ContentProvider;
import com.ralbelor.R;
import com.ralbelor.activity.QuestionnaireActivity;
import com.ralbelor.db.model.Case;
import com.ralbelor.db.model.Upload;
import com.ralbelor.model.QuestionnaireInstance;
import com.ralbelor.upload.UploadReceiver;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.NetworkUtil;

import java.text.DateFormat;
import java.util.Locale;

public class UploadProgressFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	
	private UploadAdapter adapter;
	/**
	 * Set in onAttach; onCreateView, the loader and the dialog depend on it being set first.
	 */
	private Activity mActivity;
	private TextView status;
	
	@Override
	public void update() {
		// Both fields are needed: status exists only after onCreateView, and mActivity only after
		// onAttach.
		if(status !=null && mActivity != null) {
			if(NetworkUtil.hasNetConnectivity(mActivity)) {
				status.setText(R.string.uploads_online);
			} else {
				status.setText(R.string.uploads_offline);
			}
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		mActivity = activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.upload_progress, container, false);
		
		// Starts empty; rows appear once the loader delivers a cursor.
		adapter = new UploadAdapter(mActivity, null);
		
		setup();
		
		ListView listView = (ListView) view.findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		status = (TextView) view.findViewById(R.id.upload_status_network_status);
		
		update();
		
		return view;
	}
	
	private void setup() {
		// Loader id 0 with no args; initLoader reuses an existing loader with that id instead of
		// starting another query.
		getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle args) {
				// Queries all columns and rows of the Upload table, ordered by creation time
				// descending.
				return new CursorLoader(mActivity, ContentProvider.createUri(Upload.class, null), null, null, null, "upload_create_time desc");
			}

			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
				adapter.swapCursor(cursor);
			}

			@Override
			public void onLoaderReset(Loader<Cursor> loader) {
				// Drops the cursor when the loader is reset so the adapter stops reading it.
				adapter.swapCursor(null);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItem positions the cursor on the tapped row, so fromCursor reads that row.
		final Upload upload = Upload.fromCursor((Cursor) ((UploadAdapter) parent.getAdapter()).getItem(position));
		String[] items;
		
		// Index 0 is always edit; the retry entry at index 1 exists only for unfinished uploads,
		// so the else branch is reachable only then.
		if (!upload.status.equals("50_finished")) {
			Context context = view.getContext();
			items = new String[] { context.getString(R.string.editCase), context.getString(R.string.uploads_retry_title) };
		} else {
			items = new String[] { view.getContext().getString(R.string.editCase) };
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setItems(items, (dialog, which) -> {
            if (which == 0) {
                // The case is found by the local id stored on the upload; if none exists, the tap
                // does nothing.
                Case questionnaire = Case.load(Case.class, upload.localCaseId);

                if (questionnaire != null) {
                    QuestionnaireInstance questionnaireInstance = ActivityUtil.getQuestionnaire(getActivity());

                    // When the cached questionnaire is absent or has a different id, the cached
                    // case data is cleared so the editor starts from this case alone.
                    if (questionnaireInstance == null || questionnaireInstance.getId() != upload.questionnaireId) {
                        ActivityUtil.forgetCaseData(getActivity());
                        ActivityUtil.saveQuestionnaire(getActivity(), null);
                    }

                    Intent intent = new Intent(getContext(), QuestionnaireActivity.class);

                    // The host activity's extras are copied first, so the explicit extras below
                    // override any with the same key.
                    intent.putExtras(getActivity().getIntent());

                    intent.putExtra("IS_EDIT_MODE", true);
                    intent.putExtra("case_id", questionnaire.getCaseId());
					intent.putExtra("local_case_id", questionnaire.getId());
                    intent.putExtra("procedure_id", (long) questionnaire.getQuestionnaireId());
                    intent.putExtra("questionnaire_name", upload.questionnaireTitle);
                    intent.putExtra("ralbelor.PatientId", questionnaire.getPatientIdentifier());
                    intent.putExtra("ralbelor.FacilityId", questionnaire.getFacilityId());

                    getActivity().startActivity(intent);
                }
            } else {
                // The upload is saved as ready before the broadcast, so the receiver sees the new
                // status.
                upload.status = "20_ready";
                upload.message = getString(R.string.uploads_retry_message);
                upload.save();

                Intent intent = new Intent(mActivity, UploadReceiver.class);
                intent.setAction("com.ralbelor.akomapa.intent.action.UPLOAD");

                mActivity.sendBroadcast(intent);
            }
        }).setCancelable(true).create().show();
	}
	
	private class UploadAdapter extends CursorAdapter {
		private DateFormat df;

		public UploadAdapter(Context context, Cursor cursor) {
			super(context, cursor);

			// Uses a long date with a short time for both creation and finish times.
			df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT); 
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			View view = inflater.inflate(R.layout.upload_status_row, parent, false);
			// Binds at once so the freshly inflated row already shows this cursor row.
			bindView(view, context, cursor);

			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Reads the cursor's current row, which the adapter has moved to the position being
			// shown.
			Upload data = Upload.fromCursor(cursor);

			TextView tvUploadId = (TextView) view.findViewById(R.id.tvUploadId);
			TextView tvInfo = (TextView) view.findViewById(R.id.tvInfo);
			ProgressBar pb = (ProgressBar) view.findViewById(R.id.upload_status_row_progress);

			int percentage = data.percentage;
			long size = data.size;
			// 25 percent of 4,000,000 bytes gives 1,000,000 bytes sent.
			int progress = (int) (percentage * size / 100);

			tvUploadId.setText(data.uuid);

			if (data.isError()) {
				tvUploadId.setTextColor(Color.RED);
			} else {
				tvUploadId.setTextColor(Color.BLACK);
			}

			pb.setProgress(percentage);

			String info = data.questionnaireTitle + "\n"
					+ "ID: " + data.patientId + "\n"
					+ context.getString(R.string.uploader) + ": " + data.submiter + "\n"
					+ context.getString(R.string.uploads_row_created_time) + " " + df.format(data.createTime) + "\n";

			if (data.status.equals("50_finished")) {
				info += context.getString(R.string.uploads_row_finished_time) + " " + df.format(data.endTime);
			} else {
				// Under 10 MiB the line reads in KB of 1000 bytes, for example "1000 / 4000 KB";
				// at or above it, the line reads in MB with one decimal.
				if (size < (1024 * 1024 * 10)) {
					info += String.format(Locale.ENGLISH,"%d / %d KB", progress / 1000, size / 1000);
				} else {
					info += String.format(Locale.ENGLISH, "%.1f / %.1f MB", (double) progress / 1000000, (double) size / 1000000);
				}
			}

			tvInfo.setText(info);
		}
	}
}
