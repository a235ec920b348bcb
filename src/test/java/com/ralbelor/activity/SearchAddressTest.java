/*
 * Robolectric test of the address search in "Find a clinic". It signs in as the member, opens
 * questionnaire 108 to reach SearchAddressActivity, and hands its map fragment a GoogleMap built
 * on dynamic proxies, so the map works without Play services. Typing a query fills the
 * autocomplete adapter from the test server. Picking the second suggestion must then add one
 * marker with that place's title and coordinates, which the proxies record in the shared list.
 */
package com.ralbelor.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.ralbelor.R;
import com.ralbelor.TestServer;
import com.ralbelor.fragment.MapFragment;
import com.ralbelor.helper.QuestionnaireHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The address search of "Find a clinic": place suggestions and the picked place's details. */
@RunWith(RobolectricTestRunner.class)
public class SearchAddressTest {

    /** Google Play services' side of a map (absent here): answers every call and keeps the markers added. */
    private static <T> T maps(Class<T> type, List<MarkerOptions> markers) {
        // Each proxied call records the options passed to addMarker. Interface return types get
        // another proxy, so chained delegate calls keep working. Boolean, int and float return
        // false, 0 and 0f, and every other type returns null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            if (m.getName().equals("addMarker")) markers.add((MarkerOptions) a[0]);
            Class<?> r = m.getReturnType();
            return r.isInterface() ? maps(r, markers) : r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == float.class ? (Object) 0f : null;
        }));
    }

    @Test
    public void suggestsPlacesAndLocatesThePickedOne() {
        HomeActivity home = TestServer.signInHome("member", "member-pass");
        QuestionnaireHelper.openQuestionnaire(home, 108, null); // "Find a clinic"
        SearchAddressActivity s = Robolectric.buildActivity(SearchAddressActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        List<MarkerOptions> markers = new ArrayList<>();
        // CameraUpdateFactory gets a proxied delegate, so the camera updates the fragment builds
        // need no Play services either.
        CameraUpdateFactory.zza(maps(ICameraUpdateFactoryDelegate.class, markers));
        ((MapFragment) s.getSupportFragmentManager().findFragmentById(R.id.mapFragment)).onMapReady(new GoogleMap(maps(IGoogleMapDelegate.class, markers)));

        // Setting the text is enough to trigger the suggestion lookup, which the test then polls
        // until the adapter has items.
        AutoCompleteTextView search = s.findViewById(R.id.edtSearch);
        search.setText("clinic");
        TestServer.waitFor(() -> search.getAdapter().getCount() > 0);
        List<String> found = new ArrayList<>();
        for (int i = 0; i < search.getAdapter().getCount(); i++) found.add(search.getAdapter().getItem(i).toString());
        assertEquals(Arrays.asList("North Clinic, 1 Main Street, Springfield", "South Clinic, 200 River Road, Springfield"), found);
        // The click listener reads the picked item through the AdapterView it is given, so a
        // ListView holding the autocomplete adapter is passed with position 1, the second
        // suggestion.
        ListView shown = new ListView(s);
        shown.setAdapter(search.getAdapter());
        search.getOnItemClickListener().onItemClick(shown, null, 1, 1);
        TestServer.waitFor(() -> !markers.isEmpty()); // the place details give the marker its position
        assertEquals("South Clinic, 200 River Road, Springfield", markers.get(0).getTitle());
        // Coordinates are compared within 1e-6 degrees.
        assertEquals(40.6892, markers.get(0).getPosition().latitude, 1e-6);
        assertEquals(-74.0445, markers.get(0).getPosition().longitude, 1e-6);
    }
}
