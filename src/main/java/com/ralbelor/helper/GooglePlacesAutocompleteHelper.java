package com.ralbelor.helper;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the Places Autocomplete endpoint for address suggestions. Each prediction keeps its
 * description (the text shown) and its place id, which GoogleMapPlaceDetailsHelper turns into a
 * location.
 */
public class GooglePlacesAutocompleteHelper {

    private final static String API_URL = "https://maps.googleapis.com/maps/api/place/autocomplete/json";

    private String apiKey;

    public GooglePlacesAutocompleteHelper(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Runs the request on the calling thread. Returns null when the server answers with an error
     * code, and an empty list when the status is not OK (for example ZERO_RESULTS).
     */
    public List<Place> getPredictions(String input) throws Exception {
        OkHttpClient client = new OkHttpClient();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(API_URL).newBuilder();
        urlBuilder.addQueryParameter("key", apiKey);
        urlBuilder.addQueryParameter("input", input);

        Request request = new okhttp3.Request.Builder()
                .url(urlBuilder.build().toString())
                .build();

        Response response = client.newCall(request).execute();
        if (response.isSuccessful()) {
            return parsePredictions(new JSONObject(response.body().string()));
        }
        response.close();
        return null;
    }

    private List<Place> parsePredictions(JSONObject object) throws JSONException {
        List<Place> places = new ArrayList<>();
        if (object.optString("status").equalsIgnoreCase("OK")) {
            JSONArray predictions = object.getJSONArray("predictions");
            for (int i = 0; i < predictions.length(); i++) {
                JSONObject prediction = predictions.getJSONObject(i);
                places.add(new Place(prediction.optString("description"), prediction.optString("place_id")));
            }
        }
        return places;
    }

    public static class Place {
        private String description;
        private String placeId;

        public Place(String description, String placeId) {
            this.description = description;
            this.placeId = placeId;
        }

        public String getDescription() {
            return description;
        }

        public String getPlaceId() {
            return placeId;
        }

        @Override
        public String toString() {
            // AutoCompleteTextView puts this text into the field when a suggestion is picked.
            return description;
        }
    }
}
