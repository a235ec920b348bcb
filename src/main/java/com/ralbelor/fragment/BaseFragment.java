/*
 * Shared base for the app's fragments: it hides the soft keyboard, shows and hides one progress
 * dialog that is created on first use and then reused, pops an error alert with an OK button, and
 * offers empty update hooks that subclasses may override.
 */
package com.ralbelor.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.ralbelor.R;
import com.ralbelor.helper.QuestionnaireHelper;

public class BaseFragment extends Fragment {
    private ProgressDialog progressDialog;

    /**
     * Any failure, such as having no attached activity, is caught and ignored, so the call then
     * does nothing.
     */
    public void hideKeyboard(View view) {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing here; only a subclass override gives it an effect.
     */
    public void update() {

    }

    public void updateView(Bundle savedInstanceState) {

    }

    public void openQuestionnaire(long procedureId) {
        QuestionnaireHelper.openQuestionnaire(getActivity(), procedureId);
    }

    protected void showLoading() {
        // The dialog is built once and kept, so later calls reuse it, and the isShowing check
        // stops it being shown twice.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(requireContext());
            progressDialog.setMessage(getString(R.string.processing));
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    protected void hideLoading() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    protected void showError(String message) {
        new AlertDialog.Builder(getContext()).setTitle(R.string.error)
                .setMessage(message).setPositiveButton(R.string.ok, null)
                .show();
    }
}
