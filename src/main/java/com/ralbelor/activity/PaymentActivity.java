/*
 * Keeps ViewCaseActivity's onCreate behaviour and adds a key constant plus a private helper that
 * shows a payment message dialog.
 */
package com.ralbelor.activity;

import android.app.AlertDialog;
import android.os.Bundle;

import com.ralbelor.R;

public class PaymentActivity extends ViewCaseActivity {

    public static final String NEED_SHOW_ALERT = "NEED_SHOW_ALERT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void showAlertDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.payment_message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
