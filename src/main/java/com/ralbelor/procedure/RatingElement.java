/*
 * Presents a question as a RatingBar from R.layout.rating and stores every rating change as the
 * element's answer. createView registers this element as the bar's listener. onRatingChanged then
 * saves the value and calls onAnswerChanged.
 */
package com.ralbelor.procedure;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;

import com.ralbelor.R;
import com.ralbelor.model.Procedure;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingElement extends ProcedureElement implements
		RatingBar.OnRatingBarChangeListener {

	protected RatingElement(Context context, Procedure parent, JSONObject data)
			throws JSONException {
		super(context, parent, data);
	}

	@Override
	protected View createView() {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mView = inflater.inflate(R.layout.rating, null);
		RatingBar ratingBar = (RatingBar) mView.findViewById(R.id.ratingBar);
		ratingBar.setOnRatingBarChangeListener(this);
		return encapsulateQuestion(mView);
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating,
			boolean fromUser) {
		// The rating is truncated, so 3.5 stars is stored as "3", and fromUser is ignored, so
		// programmatic changes are saved too.
		answer.setAnswer(String.valueOf((int)rating));
		onAnswerChanged();
	}

	@Override
	public void updateView() {}
}
