/*
 * Provides a procedure element with no view of its own that does nothing on update and always
 * reports itself answered.
 */
package com.ralbelor.procedure;

import android.content.Context;
import android.view.View;

import com.ralbelor.model.Procedure;

import org.json.JSONException;
import org.json.JSONObject;

public class PageElement extends ProcedureElement {

    protected PageElement(Context context, Procedure procedure, JSONObject questionJson) throws JSONException {
        super(context, procedure, questionJson);
    }

    @Override
    protected View createView() {
        return null;
    }

    @Override
    public void updateView() {

    }

    @Override
    public boolean isAnswered() {
        return true;
    }
}
