/*
 * Procedure element that shows an empty TextView and whose updateView does nothing.
 */
package com.ralbelor.procedure;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ralbelor.model.Procedure;

import org.json.JSONException;
import org.json.JSONObject;

public class SeriesV2PartElement extends ProcedureElement {

	public SeriesV2PartElement(Context context,
							   Procedure procedure,
							   JSONObject serverJSON) throws JSONException {
		super(context, procedure, serverJSON);
	}

	@Override
	protected View createView() {
		return new TextView(mContext);
	}

	@Override
	public void updateView() {

	}
}
