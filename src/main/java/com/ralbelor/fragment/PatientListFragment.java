/*
 * Shows locally stored patients in pages of 30. It can narrow them by a search text and by a set
 * of statuses taken from the logged-in user's color map keys. refresh starts over with the current
 * time as the cursor. Each later page is requested from the updatedAt of the last patient shown,
 * and showPatients either replaces the adapter or appends to it. Broadcast receivers registered in
 * onViewCreated reload the list when a sync finishes, update the patient count in the host, and
 * show patient sync state. The flags shouldHideLoading and shouldShowError decide whether an empty
 * page shows the empty text, the error view, or leaves the loading view up.
 */
package com.ralbelor.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.OnTextChanged;

import com.ralbelor.R;
import com.ralbelor.activity.CaseListActivity;
import com.ralbelor.activity.base.BaseHomeActivity;
import com.ralbelor.adapter.PatientAdapter;
import com.ralbelor.app.UserInfo;
import com.ralbelor.custom.EndlessScrollListener;
import com.ralbelor.db.model.Patient;
import com.ralbelor.helper.TrackingHelper;
import com.ralbelor.sync.SyncHelper;
import com.ralbelor.sync.adapter.CaseSyncAdapter;
import com.ralbelor.util.NetworkUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class PatientListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    @BindView(R.id.lv_patients) ListView lvPatients;
    @BindView(R.id.refreshLayout) SwipeRefreshLayout refreshLayout;
    @BindView(R.id.vw_loading) View vwLoading;
    @BindView(R.id.vw_error) View vwError;
    @BindView(R.id.tv_empty_data) TextView tvEmptyData;
    @BindView(R.id.edt_search) EditText edtSearch;
    @BindView(R.id.tv_filter_status) TextView tvFilterStatus;
    @BindView(R.id.tv_error_message) TextView tvErrorMessage;

    /**
     * Filled once in onViewCreated from the color map's keys; its order gives the order of the
     * choices in the status dialog.
     */
    private String[] patientStatus;
    private List<String> selectedPatientStatus;
    private PatientAdapter adapter;
    /**
     * Paging cursor: set to now by refresh and moved to the last shown patient's updatedAt after
     * each non-empty page.
     */
    private Date fromDate;
    private LoadDataTask loadDataTask;
    private EndlessScrollListener endlessScrollListener;

    /**
     * Chooses between search and plain listing in LoadDataTask. It is turned on by a non-blank
     * search and off when the search box is cleared.
     */
    boolean isFiltering = false;
    /**
     * Set by refresh and cleared by showPatients. While set, loadMore does not start a page, and
     * the next result replaces the adapter instead of appending to it.
     */
    boolean isRefreshing = false;
    /**
     * When true, an empty page hides the loading view and may show the empty text instead of the
     * error view. It is set by search, the status filter and the sync-finished broadcast.
     */
    private boolean shouldHideLoading;
    /**
     * Starts true so a first empty load with no active patient sync shows the error view; search
     * and the sync-finished broadcast turn it off.
     */
    private boolean shouldShowError = true;
    /**
     * True from onPreExecute until onPostExecute, so loadMore does not start a second page task
     * while one is running.
     */
    private boolean isLoadingData = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_patient_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
        lvPatients.setOnItemClickListener(this);

        // Every request for more rows from the scroll listener goes through loadMore, which
        // decides whether a page task starts.
        endlessScrollListener = new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                return loadMore();
            }
        };
        lvPatients.setOnScrollListener(endlessScrollListener);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull to refresh asks SyncHelper to refresh and also reloads the local list
                // right away. The spinner is stopped after 15 seconds even if no result or
                // broadcast arrives.
                SyncHelper.refreshing();
                refreshLayout.postDelayed(stopRefreshing, 15000);
                refresh();
            }
        });

        // Both the case sync end and the refresh end lead to the same reload through
        // syncFinishReceiver.
        IntentFilter filter = new IntentFilter("case_sync_finish");
        filter.addAction("refreshing_finish");
        getContext().registerReceiver(syncFinishReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        getContext().registerReceiver(patientChangedReceiver, new IntentFilter("patients_changed"),
                Context.RECEIVER_NOT_EXPORTED);

        IntentFilter patientSyncIntentFilter = new IntentFilter("patient_sync_start");
        patientSyncIntentFilter.addAction("patient_sync_finish");
        getContext().registerReceiver(patientSyncStatusChanged, patientSyncIntentFilter,
                Context.RECEIVER_NOT_EXPORTED);

        // Reads the logged-in user, so this view expects a user to be signed in when it is
        // created.
        Map<String, ?> colorMap = UserInfo.getUserLoggedIn().getColorMap();
        patientStatus = colorMap.keySet().toArray(new String[colorMap.keySet().size()]);
        selectedPatientStatus = new ArrayList<>();

        // Loads the first page, then pushes the current count and patient sync state to the host
        // activity.
        refresh();
        updatePatientCount();
        updatePatientSyncStatus(SyncHelper.isPatientSyncActive());
    }

    @Override
    public void onResume() {
        super.onResume();
        TrackingHelper.trackScreen("Patient Offline", PatientListFragment.class);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // The row view's tag holds the phone number; rows with no number get no call or text
        // entries.
        String phoneNumber = (String) view.getTag();
        if (TextUtils.isEmpty(phoneNumber)) return;

        Uri uri = Uri.parse(String.format("tel:%s", phoneNumber));
        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // addIntentOptions adds an entry for each activity that can handle the dial intent. The
        // SMS entry below goes in group 1 with order 1, so it follows the dial entry.
        menu.addIntentOptions(0, 1, 0, null, null, intent, 0, null);

        Uri smsUri = Uri.parse(String.format("smsto:%s", phoneNumber));
        Intent textIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
        textIntent.putExtra("sms_body", "");
        textIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        menu.addIntentOptions(1, 2, 1, null, null, textIntent, 0, null);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getIntent() != null) {
            try {
                // Starts the intent that addIntentOptions put on the chosen entry. A failure to
                // start it is reported to Crashlytics instead of being thrown.
                startActivity(item.getIntent());
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        // Each receiver registered in onViewCreated is removed here, so registrations stay paired
        // when the view is recreated.
        getContext().unregisterReceiver(syncFinishReceiver);
        getContext().unregisterReceiver(patientChangedReceiver);
        getContext().unregisterReceiver(patientSyncStatusChanged);
        super.onDestroyView();
        // Cancelling the page task and removing the pending runnables stops callbacks from
        // reaching views after the view is destroyed.
        cancelDataTask();
        vwLoading.removeCallbacks(checkSyncActiveRunnable);
        refreshLayout.removeCallbacks(stopRefreshing);
    }

    @OnClick(R.id.btn_reset)
    void onResetClick() {
        // Clearing the text also fires onTextChanged, which handles leaving search mode when a
        // filter is active.
        edtSearch.setText("");
        if (isFiltering) {
            isFiltering = false;
            refresh();
        }
    }

    @OnEditorAction(R.id.edt_search)
    protected boolean onSearch(int actionId) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            // A blank query does not start a search and only clears focus below. A real query
            // clears the list, shows loading and disables the error view, so an empty result shows
            // the empty text.
            if (!TextUtils.isEmpty(edtSearch.getText().toString().trim())) {
                isFiltering = true;
                clearItems();
                tvEmptyData.setVisibility(View.GONE);
                vwLoading.setVisibility(View.VISIBLE);
                shouldShowError = false;
                shouldHideLoading = true;
                refresh();
                hideKeyboard(edtSearch);
            }

            // Focus is cleared on a later pass through the view's message queue rather than inside
            // the editor action callback.
            edtSearch.post(new Runnable() {
                @Override
                public void run() {
                    edtSearch.clearFocus();
                }
            });
            return true;
        }
        return false;
    }

    @OnClick(R.id.btn_status)
    void onStatusClick() {
        showFilterStatusDialog();
    }

    @OnClick(R.id.btn_action_retry)
    void onRetryClick() {
        // Swaps the error view for loading and starts a sync. After 3 seconds
        // checkSyncActiveRunnable shows the error again if patient sync is not running.
        vwError.setVisibility(View.GONE);
        vwLoading.setVisibility(View.VISIBLE);
        SyncHelper.startSync();
        vwLoading.postDelayed(checkSyncActiveRunnable, 3 * 1000);
    }

    @OnClick(R.id.btn_action_open_sync)
    void onOpenSyncClick() {
        SyncHelper.openSyncAccount(getActivity());
    }

    /**
     * Replaces any running page task and resets the cursor to now, so the first page is loaded
     * again with the current search text and status filter.
     */
    public void refresh() {
        isRefreshing = true;
        cancelDataTask();
        fromDate = new Date();
        loadDataTask = new LoadDataTask();
        loadDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fromDate, edtSearch.getText().toString().trim());
    }

    private boolean loadMore() {
        // Returns false without loading while a refresh is pending. Otherwise it returns true, and
        // starts a page from the current cursor only when no page task is running.
        if (isRefreshing) return false;

        if (!isLoadingData) {
            Log.i("Load patients", "loadMore");
            loadDataTask = new LoadDataTask();
            loadDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fromDate, edtSearch.getText().toString().trim());
        }
        return true;
    }

    private void cancelDataTask() {
        if (loadDataTask != null) {
            loadDataTask.cancel(true);
            loadDataTask = null;
        }
    }

    private class LoadDataTask extends AsyncTask<Object, Void, List<Patient>> {
        /**
         * A page with this many patients or more turns load-more on; a shorter page means the end
         * was reached.
         */
        private final int PAGE_SIZE = 30;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isLoadingData = true;
        }

        @Override
        protected List<Patient> doInBackground(Object... params) {
            // Expects params[0] as the Date cursor and params[1] as the trimmed search text, in
            // the order refresh and loadMore pass them.
            Date date = (Date) params[0];
            Log.i("Load patients", "" + date.getTime());
            // The selected statuses are passed in both modes; the search text is used only while
            // filtering.
            if (isFiltering) {
                return Patient.searchPatients((String) params[1], date, PAGE_SIZE, selectedPatientStatus);
            }
            return Patient.getPatients(date, PAGE_SIZE, selectedPatientStatus);
        }

        @Override
        protected void onPostExecute(List<Patient> patients) {
            isLoadingData = false;
            // Example: a full page of 30 enables load-more, a page of 12 disables it, and a null
            // result disables it too.
            showPatients(patients, patients != null && patients.size() >= PAGE_SIZE);
        }
    }

    private void clearItems() {
        if (lvPatients.getAdapter() != null) {
            ((PatientAdapter)lvPatients.getAdapter()).clearItems();
        }
    }

    private void showPatients(List<Patient> patients, boolean enableLoadMore) {
        // A refresh, or the first result with no adapter yet, builds a new adapter from this page.
        // Other results are appended to the existing adapter's items and the list is redrawn.
        if (isRefreshing || adapter == null) {
            refreshLayout.setRefreshing(false);
            isRefreshing = false;
            adapter = new PatientAdapter(getActivity(), patients, this);
            adapter.setEnableLoadMore(enableLoadMore);
            lvPatients.setAdapter(adapter);
        } else {
            adapter.getItems().addAll(patients);
            adapter.setEnableLoadMore(enableLoadMore);
            adapter.notifyDataSetChanged();
        }

        tvEmptyData.setVisibility(View.GONE);
        if (patients != null && !patients.isEmpty()) {
            // Advances the cursor so the next loadMore starts from the last patient on this page.
            fromDate = patients.get(patients.size() - 1).getUpdatedAt();
            vwLoading.setVisibility(View.GONE);
            vwError.setVisibility(View.GONE);
        } else if (shouldHideLoading) {
            vwLoading.setVisibility(View.GONE);

            if (adapter.getCount() == 0) {
                tvEmptyData.setVisibility(View.VISIBLE);
            }
        } else if (adapter.getCount() == 0 && shouldShowError && !SyncHelper.isPatientSyncActive()) {
            vwLoading.setVisibility(View.GONE);
            showErrorMessage();
        }

        // Once search or a finished sync has disabled errors, any error view still showing is
        // hidden.
        if (!shouldShowError) {
            vwError.setVisibility(View.GONE);
        }

        Log.i("Load patients", "done");
    }

    @OnTextChanged(R.id.edt_search)
    protected void onTextChanged(CharSequence text) {
        // Acts only when the box becomes blank during a search, leaving search mode and reloading
        // the full list; typing does not trigger a search.
        if (TextUtils.isEmpty(edtSearch.getText().toString().trim()) && isFiltering) {
            isFiltering = false;
            clearItems();
            tvEmptyData.setVisibility(View.GONE);
            vwLoading.setVisibility(View.VISIBLE);
            refresh();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Patient patient = (Patient) parent.getItemAtPosition(position);

        // Copies the host activity's extras onto the intent before adding the patient's id, name
        // and identifier.
        Intent i = new Intent(getContext(), CaseListActivity.class);
        i.putExtras(getActivity().getIntent());
        i.putExtra("patient_id", patient.getPatientId());
        i.putExtra("patient_name", patient.getName());
        i.putExtra("patient_identifier", patient.getIdentifier());
        startActivity(i);

        long lastUpdatedCase = patient.getLastUpdatedCase();
        // Re-reads the patient from the store so the case sync uses the latest last-updated-case
        // value; if the patient is not found, it falls back to the list's copy.
        Patient updatedPatient = Patient.getById(patient.getPatientId());
        if (updatedPatient != null) {
            lastUpdatedCase = updatedPatient.getLastUpdatedCase();
        }

        // sync case after opening patient profile.
        CaseSyncAdapter.performSync(getActivity(), UserInfo.getUserLoggedIn().email, patient.getPatientId(), lastUpdatedCase);
    }

    private BroadcastReceiver syncFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("AAA", intent.getAction());
            // A finished sync reloads the list with errors turned off, so an empty result shows
            // the empty text instead of the error view.
            shouldHideLoading = true;
            shouldShowError = false;
            refresh();
        }
    };

    private Runnable checkSyncActiveRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs 3 seconds after a retry. If patient sync is still active, the loading view
            // stays up and the finish broadcast takes over.
            if (!SyncHelper.isPatientSyncActive()) {
                vwLoading.setVisibility(View.GONE);
                showErrorMessage();
            }
        }
    };

    private Runnable stopRefreshing = new Runnable() {
        @Override
        public void run() {
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }
    };

    private BroadcastReceiver patientChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updatePatientCount();
        }
    };

    private BroadcastReceiver patientSyncStatusChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than "patient_sync_start" is treated as the finish, which marks
            // sync as inactive.
            if ("patient_sync_start".equals(intent.getAction())) {
                updatePatientSyncStatus(true);
            } else {
                updatePatientSyncStatus(false);
            }
        }
    };

    private void updatePatientCount() {
        int patientCount = Patient.getPatientCount();
        // A negative count is not passed on, and nothing is updated unless the host is a
        // BaseHomeActivity.
        if (patientCount >= 0 && getActivity() instanceof BaseHomeActivity) {
            ((BaseHomeActivity) getActivity()).updatePatientCount(patientCount);
        }
    }

    private void updatePatientSyncStatus(final boolean isPatientSyncActive) {
        if (getActivity() instanceof BaseHomeActivity) {
            ((BaseHomeActivity) getActivity()).updatePatientStatus(isPatientSyncActive);
        }
    }

    private void showFilterStatusDialog() {
        // Pre-checks each status that is already selected, using the order of patientStatus.
        boolean[] checkedItem = new boolean[patientStatus.length];
        for (int i = 0; i < patientStatus.length; i++) {
            if (selectedPatientStatus.contains(patientStatus[i])) {
                checkedItem[i] = true;
            } else {
                checkedItem[i] = false;
            }
        }

        // Edits go to a copy, so Cancel leaves the current selection unchanged; only OK replaces
        // it.
        final List<String> pendingStatus = new ArrayList<>(selectedPatientStatus);
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getContext()).setMultiChoiceItems(patientStatus, checkedItem, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                String item = patientStatus[which];
                if (isChecked) {
                    pendingStatus.add(item);
                } else if (pendingStatus.contains(item)) {
                    pendingStatus.remove(item);
                }
            }
        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedPatientStatus = pendingStatus;
                if (!selectedPatientStatus.isEmpty()) {
                    tvFilterStatus.setVisibility(View.VISIBLE);
                    // Example: selecting two statuses X and Y shows "(X, Y)"; an empty selection
                    // hides the label.
                    tvFilterStatus.setText(String.format("(%s)", TextUtils.join(", ", selectedPatientStatus)));
                } else {
                    tvFilterStatus.setVisibility(View.GONE);
                }

                clearItems();
                tvEmptyData.setVisibility(View.GONE);
                vwLoading.setVisibility(View.VISIBLE);
                // Reloads from the first page with the new statuses, treating an empty result as
                // "no data" rather than an error.
                shouldHideLoading = true;
                refresh();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dlgBuilder.show();
    }

    private void showErrorMessage() {
        // The message depends on Wi-Fi: with Wi-Fi it shows the general error, and without it asks
        // the user to turn Wi-Fi on for syncing.
        tvErrorMessage.setText(NetworkUtil.isWifiConnected(getActivity()) ? R.string.unknown_error : R.string.turn_on_wifi_to_sync);
        vwError.setVisibility(View.VISIBLE);
    }
}
