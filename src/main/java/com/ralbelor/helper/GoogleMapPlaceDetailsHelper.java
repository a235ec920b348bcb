/*
 * Resolves a place ID to coordinates by calling the Places details web endpoint with the stored
 * API key and reading result.geometry.location from the JSON reply. getLocation builds the URL,
 * runs a blocking call and hands the parsed body to parseCoordinates. Null comes back on a non-2xx
 * reply or on a status other than OK.
 */
package com.ralbelor.helper;

import com.google.android.gms.maps.model.LatLng;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleMapPlaceDetailsHelper {

    private final static String API_URL = "https://maps.googleapis.com/maps/api/place/details/json";

    private String apiKey;

    public GoogleMapPlaceDetailsHelper(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Blocking network call, so it has to run off the main thread, where Android throws
     * NetworkOnMainThreadException. A new client is made on every call. IOException from execute
     * and JSONException from parsing reach the caller.
     */
    public LatLng getLocation(String placeId) throws Exception {
        OkHttpClient client = new OkHttpClient();
        // addQueryParameter percent-encodes the key and place ID, so IDs with reserved characters
        // still form a valid query.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(API_URL).newBuilder();
        urlBuilder.addQueryParameter("key", apiKey);
        urlBuilder.addQueryParameter("placeid", placeId);

        Request request = new okhttp3.Request.Builder()
                .url(urlBuilder.build().toString())
                .build();

        Response response = client.newCall(request).execute();
        if (response.isSuccessful()) {
            return parseCoordinates(new JSONObject(response.body().string()));
        }
        response.close();
        return null;
    }

    private LatLng parseCoordinates(JSONObject object) throws JSONException {

        double lat;
        double lng;

        // Only status OK goes on to read coordinates; any other status, such as ZERO_RESULTS,
        // yields null. getString throws if status is absent.
        if (object.getString("status").equalsIgnoreCase("OK")) {
            JSONObject result = object.getJSONObject("result");
            if (result != null) {
                // Expects numeric lat and lng under result.geometry.location; a missing key throws
                // JSONException to getLocation's caller.
                JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
                lat = location.getDouble("lat");
                lng = location.getDouble("lng");
                return new LatLng(lat, lng);
            }
        }
        return null;
    }
}
