/*
 * Lets the user type an address, pick a place suggestion and see that place marked on the map.
 * Choosing an autocomplete item starts a GetLocationTask, which resolves the place id to
 * coordinates off the main thread through the place-details helper. When it finishes, it adds a
 * marker labelled with the place description to the map fragment. Only one lookup is kept at a
 * time: a new choice, or destroying the screen, cancels the previous task.
 */
package com.ralbelor.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import butterknife.ButterKnife;

import com.ralbelor.R;
import com.ralbelor.adapter.AutoCompleteLocationAdapter;
import com.ralbelor.fragment.MapFragment;
import com.ralbelor.helper.GoogleMapPlaceDetailsHelper;
import com.ralbelor.helper.GooglePlacesAutocompleteHelper;
import com.ralbelor.util.ActivityUtil;
import com.google.android.gms.maps.model.LatLng;

/**
 * A search address activity for searching address
 */
public class SearchAddressActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    GoogleMapPlaceDetailsHelper helper;
    GetLocationTask getLocationTask;
    private MapFragment fragment;

    AutoCompleteTextView edtSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_address);

        // Init view binding
        ButterKnife.bind(this);

        // Init autocomplete adapter
        AutoCompleteLocationAdapter adapter = new AutoCompleteLocationAdapter(this);
        edtSearch.setAdapter(adapter);
        edtSearch.setOnItemClickListener(this);

        // The helper is built once with the places key from resources, and every lookup task reads
        // it.
        helper = new GoogleMapPlaceDetailsHelper(getString(R.string.google_places_key));

        fragment = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        setActionBarTitle(getIntent().getStringExtra("questionnaire_name"));
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_questionnaire;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AutoCompleteLocationAdapter adapter = (AutoCompleteLocationAdapter) parent.getAdapter();
        GooglePlacesAutocompleteHelper.Place item = adapter.getItem(position);
        // Get location
        if (getLocationTask != null) {
            getLocationTask.cancel(true);
        }
        getLocationTask = new GetLocationTask();
        // place is set before execute because onPostExecute reads it later as the marker label.
        getLocationTask.place = item.getDescription();
        getLocationTask.execute(item.getPlaceId());
        ActivityUtil.hideKeyboard(this, edtSearch);
    }

    void resetSearch() {
        edtSearch.setText("");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (getLocationTask != null) {
            getLocationTask.cancel(true);
        }
    }

    /**
     * An async task for fetching the location of a place
     */
    private class GetLocationTask extends AsyncTask<String, Void, LatLng> {
        public String place;

        @Override
        protected LatLng doInBackground(String... placeId) {
            // Any lookup failure is logged and turned into null, so the marker step below is
            // skipped.
            try {
                return helper.getLocation(placeId[0]);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(LatLng location) {
            // No marker is added without a location or when the layout has no map fragment.
            if (location != null && fragment != null) {
                fragment.addMarker(location, place);
            }
        }
    }
}
