/*
 * A procedure question answered by one local file. The picker is started through AutoIntent with
 * PICK_FILE, and the returned path becomes filename. That field drives the view text, which of the
 * attach and discard buttons shows, the JSON answer, the bundled resources and isAnswered. A file
 * is accepted from the picker, saved JSON or populateAnswer only when its path names an existing
 * regular file. The bundled name prefixes the element id: id "q7" and file "scan.pdf" give
 * "q7_scan.pdf". That name is used in both the JSON answer and the bundled resource, so the two
 * match.
 */
package com.ralbelor.procedure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.app.UserInfo;
import com.ralbelor.model.Procedure;
import com.ralbelor.util.ActivityUtil;
import com.dalverex.AutoIntent;
import com.dalverex.OnActivityResultListener;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttachedFileElement extends ProcedureElement implements View.OnClickListener, OnActivityResultListener {

    /**
     * onActivityResult handles only this request code.
     */
    private static final int PICK_FILE = 1;

    private TextView attachedFilename;
    private Button discardFile;
    private Button attachFile;

    /**
     * Null means nothing is attached.
     */
    private File filename;

    public AttachedFileElement(Context context, Procedure procedure, JSONObject json) throws JSONException {
        super(context, procedure, json);
    }

    /**
     * Requires filename to be non-null; each caller checks first.
     */
    private String getBundledFilename() {
        return id + "_" + filename.getName();
    }

    @Override
    protected View createView() {
        // Casts mContext, so the element must be built with an activity context.
        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
        View v = inflater.inflate(R.layout.question_attached_file, null);
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        attachedFilename = (TextView) v.findViewById(R.id.question_attached_file_filename);
        discardFile = (Button) v.findViewById(R.id.question_attached_file_discard);
        attachFile = (Button) v.findViewById(R.id.question_attached_file_attach);

        discardFile.setOnClickListener(this);
        attachFile.setOnClickListener(this);

        return encapsulateQuestion(v);
    }

    @Override
    public void contentsFromJSON(JSONObject json, int position) throws JSONException {
        // A missing key yields an empty path, which does not exist, so filename becomes null.
        File file = new File(json.optString("original_filename"));
        filename = (!file.exists() || file.isDirectory()) ? null : file;

        super.contentsFromJSON(json, position);
    }

    @Override
    public JSONObject contentsToJSON() throws JSONException {
        // Stays null when nothing is attached, so the caller receives a null answer.
        JSONObject answer = null;
        if (filename != null) {
            answer = new JSONObject();
            answer.put("id", id);
            JSONArray files = new JSONArray();
            JSONObject file = new JSONObject();
            file.put("filename", getBundledFilename());
            // Each file entry is locked, has an empty description, the current time and the
            // logged-in user's id as uploader.
            file.put("locked", true);
            file.put("description", "");
            file.put("created_at", ActivityUtil.getCurrentDateTime());
            file.put("uploader", UserInfo.getUserLoggedIn().userId);
            files.put(file);
            answer.put("files", files);
        }

        Log.i("TEST", answer + "  ");
        return answer;
    }

    @Override
    public void updateView() {
        if (filename != null) {
            attachedFilename.setText(filename.getName());
        } else {
            attachedFilename.setText(R.string.question_attached_file_no_filename);
        }

        // Exactly one of the two buttons is visible: attach when empty, discard when a file is
        // set.
        attachFile.setVisibility(filename == null ? View.VISIBLE : View.GONE);
        discardFile.setVisibility(filename == null ? View.GONE : View.VISIBLE);
    }

    private void attachFile(Activity activity) {
        // Asks a file-picker app for a file. AutoIntent runs the request with PICK_FILE and the
        // default prompt text.
        Intent intent = new Intent("org.openintents.action.PICK_FILE");
        intent.putExtra("questionId", id);

        AutoIntent ai = new AutoIntent(activity, null, activity.getString(R.string.auto_intent_default_prompt));
        ai.procedureManager = this.procedureManager;
        ai.run(intent, PICK_FILE);
    }

    /**
     * Clears the answer, then refreshes the view and notifies listeners, in that order.
     */
    private void discardFile() {
        filename = null;
        updateView();
        onAnswerChanged();
    }

    @Override
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        switch (requestCode) {
            case PICK_FILE:
                // A cancelled pick changes nothing, yet the request still counts as handled.
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    // The URI path is used as a file path. If it names no regular file, the
                    // previous file is kept, but the view refresh and change notice still run.
                    File file = new File(uri.getPath());
                    if (file.exists() && !file.isDirectory()) {
                        filename = file;
                    }
                    updateView();
                    onAnswerChanged();
                }
                handled = true;
                break;
        }

        return handled;
    }

    @Override
    public void onClick(View v) {
        // The two buttons are told apart by view id.
        switch (v.getId()) {
            case R.id.question_attached_file_attach:
                attachFile((Activity) v.getContext());
                break;
            case R.id.question_attached_file_discard:
                discardFile();
                break;
        }
    }

    @Override
    public BundledResource[] getBundledResources() {
        // Returns one resource when a file is attached and null, not an empty array, otherwise.
        if (filename != null) {
            Uri uri = Uri.fromFile(filename);
            return new BundledResource[]{new BundledResource(uri, getBundledFilename())};
        }
        return null;
    }

    @Override
    public void populateAnswer(String answer) {
        // The answer is treated as a file path. A missing file leaves the current state, and
        // unlike discardFile no change notice is sent.
        File file = new File(answer);
        if (file.exists() && !file.isDirectory()) {
            filename = file;
            updateView();
        }
    }

    @Override
    public boolean isAnswered() {
        return (filename != null);
    }

}
