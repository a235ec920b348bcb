/*
 * Lets the user enter a customer id, prefilled with the stored one, and switch the app to it.
 * Pressing the button or Enter trims the input. A blank entry shows an error toast, and an
 * unchanged id just closes the screen. A new id starts a lookup task whose result handler, on
 * success, forgets auth, stores the id with the task's URL base and finishes the activity.
 */
package com.ralbelor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ralbelor.R;
import com.ralbelor.auth.CustomerLookupTask;
import com.ralbelor.net.JSONRequest;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.ContextUtil;
import com.dalverex.AsyncActivity;

public class CustomerIdActivity extends AsyncActivity {
	/**
	 * Last lookup task started, kept so onPause and onDestroy can close its dialog; null until the
	 * first lookup.
	 */
	private CustomerLookupAdvanceTask mLookupAdvanceTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_customer_id);

		final EditText customerEditText = (EditText)findViewById(R.id.customer_id_edittext);
		Button devKeyButton = (Button)findViewById(R.id.dev_key_button);

		customerEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Consumes only the key-down of Enter, and only when performClick ran the button's
				// listener, so Enter acts like a press of the button.
				return (event.getAction() == KeyEvent.ACTION_DOWN) &&
					(keyCode == KeyEvent.KEYCODE_ENTER) &&
					devKeyButton.performClick();
			}
		});

		customerEditText.setText(ActivityUtil.getCustomerId(this));

		devKeyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activateKey(customerEditText.getText().toString());
			}
		});
	}

	@Override
	protected void initActionBar() {
		super.initActionBar();
		setActionBarTitle(getString(R.string.device_key_customer_id_label));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mLookupAdvanceTask != null) {
			mLookupAdvanceTask.cancelDialog();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mLookupAdvanceTask != null) {
			mLookupAdvanceTask.cancelDialog();
		}
	}

	/**
	 * Returns the trimmed key, or null when it is null or blank: "  42 " gives "42", "   " gives
	 * null.
	 */
	private String validateKey(String key) {
		if (key == null) return key;
		key = key.trim();
		return key.length() == 0 ? null : key;
	}

	private void activateKey(String customer) {
		customer = validateKey(customer);
		if (customer != null) {
			// An id equal to the stored one needs no lookup, so the screen closes without touching
			// stored auth.
			if (!customer.equals(ActivityUtil.getCustomerId(this))) {
				mLookupAdvanceTask = new CustomerLookupAdvanceTask(this, customer);
				mLookupAdvanceTask.executeInParallel(new Void[0]);
				startAsyncTask(mLookupAdvanceTask);
			} else {
				finish();
			}
		} else
			Toast.makeText(this, R.string.invalid_key, Toast.LENGTH_LONG).show();
	}

	@Override
	protected int getActionBarLayout() {
		return R.layout.actionbar_questionnaire;
	}

	/**
	 * Static nested class, so it holds no implicit reference to the activity and reaches it
	 * through owner.
	 */
	private static class CustomerLookupAdvanceTask extends CustomerLookupTask {
		public CustomerLookupAdvanceTask(Activity context, String customerId) {
			super(context, customerId);
		}

		@Override
		protected void onPostExecute(JSONRequest.Response result) {
			super.onPostExecute(result);

			// Success needs an attached owner, no error and a JSON body; any other result shows an
			// attached owner a sync error popup carrying result.error.
			if (isAttached() && (result.error == null) && (result.json != null)) {
				ActivityUtil.forgetAuth(owner);
				ActivityUtil.setCustomerId(owner, customer, customerUrlBase);
				cancelDialog();
				owner.finish();
			} else if (isAttached()) {
				ContextUtil.popupMessage(owner, R.string.sync_error, result.error);
			}
		}
	}
}
