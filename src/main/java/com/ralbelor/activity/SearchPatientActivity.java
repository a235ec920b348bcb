/*
 * Lets the user search patients by name and hands the chosen patient back to the caller.
 * Submitting a query starts a SearchTask. Offline, the task searches the local database; online,
 * it sends the name, the stored credentials and an optional facility id to the api/search_patient
 * endpoint. onPostExecute refills the patients list that backs the adapter and switches the
 * progress bar, list and no-result text. Tapping a row returns that patient's id and internal id
 * with RESULT_OK and closes the screen.
 */
package com.ralbelor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ralbelor.R;
import com.ralbelor.adapter.SearchAdapter;
import com.ralbelor.helper.TrackingHelper;
import com.ralbelor.net.JSONRequest;
import com.ralbelor.net.model.Patient;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.ContextUtil;
import com.ralbelor.util.NetworkUtil;
import com.dalverex.AsyncActivity;
import com.dalverex.DetachableProgressTask;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class SearchPatientActivity extends AsyncActivity implements SearchView.OnQueryTextListener, AdapterView.OnItemClickListener {

    private SearchAdapter adapter;

    /**
     * The adapter wraps this same list, so results are written into it in place and followed by
     * notifyDataSetChanged rather than replacing the list.
     */
    private List<Patient> patients = new ArrayList<>();

    /**
     * Intent extra key for the action bar title. When the extra is absent, initActionBar falls
     * back to the R.string.search text.
     */
    public static final String TITLE = "title";

    SearchView searchView;

    ListView lvPatients;

    ProgressBar pgbLoading;

    TextView tvNoResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_patient);

        // Init view binding
        ButterKnife.bind(this);

        // Init search view
        searchView.onActionViewExpanded();
        searchView.setOnQueryTextListener(this);

        adapter = new SearchAdapter(this, patients);
        lvPatients.setAdapter(adapter);
        lvPatients.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackingHelper.trackScreen("Search Existing Member", SearchPatientActivity.class);
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        // Set actionbar title
        String title = null;
        if (getIntent() != null) {
            title = getIntent().getStringExtra(TITLE);
        }
        if (title == null) {
            title = getString(R.string.search);
        }
        setActionBarTitle(title);
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_questionnaire;
    }

    private void search(String s) {
        // An empty query starts no task, changes no view and sends no tracking event.
        if (s.isEmpty()) {
            return;
        }
        searchView.clearFocus();
        pgbLoading.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the list's layout space while the progress bar shows.
        lvPatients.setVisibility(View.INVISIBLE);
        tvNoResult.setVisibility(View.GONE);
        // Search
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        SearchTask task = new SearchTask(this, s);
        task.executeInParallel();
        startAsyncTask(task);

        // Tracking
        TrackingHelper.trackEvent("search", new Pair<>("search_term", s));
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        search(query);
        // Returning false leaves SearchView to run its default submit handling after the search
        // has started.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing alone never searches; only a submit does.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position maps straight into patients because the adapter shows that same list in order.
        Patient p = patients.get(position);
        Intent data = new Intent();
        data.putExtra("ralbelor.PatientId", p.getId());
        data.putExtra("ralbelor.internalId", p.getInternalId());
        setResult(RESULT_OK, data);
        finish();
    }

    class SearchTask extends DetachableProgressTask<Void, Object> {
        private Activity activity;
        private String input;

        public SearchTask(Activity activity, String input) {
            super(activity, R.string.sync_popup_title, R.string.sync_initiated);
            detach();
            this.activity = activity;
            this.input = input;
        }

        /**
         * Offline, the local database is searched instead. An empty local result is returned as
         * an empty list, so onPostExecute shows the no-result text.
         */
        @Override
        protected Object doInBackground(Void... voids) {
            if (!NetworkUtil.hasNetConnectivity(ctx)) {
                // Each database patient is converted to the network model, and a null result from
                // searchPatients also ends as an empty list.
                List<com.ralbelor.db.model.Patient> ls = com.ralbelor.db.model.Patient.searchPatients(input, new Date(), 100, new ArrayList<>());
                List<Patient> result = new ArrayList<>();
                if (ls != null) {
                    for (com.ralbelor.db.model.Patient p : ls) {
                        result.add(Patient.fromDbPatient(p));
                    }
                }
                return result;
            }

            Uri searchUrl = Uri.withAppendedPath(ActivityUtil.getBaseUri(activity), "api/search_patient");
            // Missing preferences become empty strings, which are still sent as the email and
            // password parameters.
            String username = ContextUtil.getPrefsString(ctx, "ralbelor.Preferences.username", "prefs_username", "");
            String password = ContextUtil.getPrefsString(ctx, "ralbelor.Preferences.password", "prefs_password", "");
            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("name", input));
            params.add(new BasicNameValuePair("email", username));
            params.add(new BasicNameValuePair("password", password));
            int facilityId = activity.getIntent().getIntExtra("ralbelor.FacilityId", -1);
            // The intent default is -1, so a missing id, and also 0 or any negative value, leaves
            // out the fid parameter.
            if (facilityId > 0) {
                params.add(new BasicNameValuePair("fid", String.valueOf(facilityId)));
            }
            // The online branch returns the request's response object, so onPostExecute tells the
            // two branches apart by the result's type.
            return new JSONRequest(searchUrl, params).go(activity);
        }

        @Override
        protected void onPostExecute(Object response) {
            super.onPostExecute(response);
            // Any other result, including null, changes no view here; only the tracking event
            // below is sent.
            if (response instanceof JSONRequest.Response) {
                JSONRequest.Response jsonResponse = (JSONRequest.Response) response;
                Gson gson = new Gson();

                // Old results are cleared before parsing, so a failed or empty response never
                // shows the previous search.
                patients.clear();

                if (jsonResponse != null && jsonResponse.json != null) {
                    JSONArray list = jsonResponse.json.optJSONArray("data");
                    if (list != null) {
                        for (int i = 0; i < list.length(); i++) {
                            try {
                                // Each element is read as a string and parsed by Gson. A bad
                                // element is logged and skipped: with three elements where the
                                // second is malformed, two patients are shown.
                                Patient patient = gson.fromJson(list.getString(i), Patient.class);
                                patients.add(patient);
                            } catch (JsonSyntaxException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        adapter.notifyDataSetChanged();
                        // The list becomes visible only when a data array exists; otherwise it
                        // stays hidden and only the no-result text can show.
                        lvPatients.setVisibility(View.VISIBLE);
                    }
                }
                if (patients.size() > 0) {
                    tvNoResult.setVisibility(View.GONE);
                } else {
                    tvNoResult.setVisibility(View.VISIBLE);
                }
                pgbLoading.setVisibility(View.GONE);
            } else if (response instanceof List) {
                patients.clear();
                // This unchecked cast holds because the offline branch of doInBackground is the
                // only one that returns a List, and it holds Patient items.
                patients.addAll((Collection<? extends Patient>) response);
                adapter.notifyDataSetChanged();
                lvPatients.setVisibility(View.VISIBLE);
                if (patients.size() > 0) {
                    tvNoResult.setVisibility(View.GONE);
                } else {
                    tvNoResult.setVisibility(View.VISIBLE);
                }
                pgbLoading.setVisibility(View.GONE);
            }
            // Tracking
            TrackingHelper.trackEvent("view_search_results", new Pair<>("search_term", input));
        }
    }
}
