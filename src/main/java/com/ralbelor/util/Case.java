/*
 * Holds one case's id, title, status and response, and converts it to and from a JSONObject with
 * those four keys. Missing keys read back as null, except status, which becomes "unknown".
 */
package com.ralbelor.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

public class Case {
	public String id;
	public String title;
	public String status;
	public String response;

	public Case() {
		this("##", null, "unknown", "");
	}

	public Case(JSONObject json) {
		this(json.optString("id", null),
			json.optString("title", null),
			json.optString("status", "unknown"),
			json.optString("response", null));
	}

	public Case(String id, String title, String status, String response) {
		this.id = id;
		this.title = title;
		this.status = status;
		this.response = response;
	}

	/**
	 * A null field leaves its key out, because put with a null value removes the mapping. On error
	 * the exception goes to Crashlytics and the partly filled object is still returned.
	 */
	public JSONObject toJSON() {
		JSONObject result = new JSONObject();
		try {
			result.put("id", id);
			result.put("title", title);
			result.put("status", status);
			result.put("response", response);
		} catch (JSONException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		return result;
	}
}
