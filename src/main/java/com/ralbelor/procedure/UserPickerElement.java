/*
 * Builds a spinner that starts with only the placeholder, then loads the user list from the server
 * in the background and refills the rows when it arrives. A pick stores the user's display name as
 * the answer and the user's id in value; both are saved to and read from the element's JSON.
 * updateView matches the saved id or name against the loaded users, so a saved answer is selected
 * again once the list comes in. onDestroy disposes the pending request.
 */
package com.ralbelor.procedure;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.ralbelor.R;
import com.ralbelor.api.RestClient;
import com.ralbelor.api.models.ApiResponse;
import com.ralbelor.api.models.User;
import com.ralbelor.api.service.ApiService;
import com.ralbelor.app.UserInfo;
import com.ralbelor.model.Procedure;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks a user of the organisation from the server's user list, filtered by the question's
 * "option" and "roles". The answer is the user's name and getValue the user's id.
 */
public class UserPickerElement extends ProcedureElement implements AdapterView.OnItemSelectedListener {

    private String url;
    private String apiKey;
    private String option;
    private String roles;
    private Spinner spinner;
    private ArrayAdapter<String> adapter;
    private List<User> users = new ArrayList<User>();
    private String value = "";
    private Disposable disposable;

    public UserPickerElement(Context context, Procedure procedure, JSONObject questionJson) throws JSONException {
        super(context, procedure, questionJson);
        // With no "url" in the question, the request goes to the "users" path.
        url = questionJson.optString("url", "users");
        apiKey = questionJson.optString("api_key");
        option = questionJson.optString("option");
        roles = questionJson.optString("roles");
    }

    @Override
    protected View createView() {
        spinner = new Spinner(mContext);
        // The adapter starts empty; showUsers fills it with the placeholder and later with the
        // loaded names.
        adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, new ArrayList<String>());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setEnabled(!viewOnly);
        // Runs before the load, so the spinner shows the placeholder while the request is pending.
        showUsers();
        spinner.setOnItemSelectedListener(this);
        loadUsers();
        return encapsulateQuestion(spinner);
    }

    private void loadUsers() {
        ApiService service = RestClient.Companion.getInstance().createService(ApiService.class);
        String token = UserInfo.getAccessToken();
        // A missing access token is sent as "". The request runs on the io scheduler and its
        // result is handled on the main thread, where the adapter may be changed.
        disposable = service.getUserList(url, apiKey, token == null ? "" : token, UserInfo.getOrgId(), option, roles,
                String.valueOf(procedureManager.getFacilityId()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((ApiResponse<List<User>> response) -> {
                    // Null data becomes an empty list, so showUsers then shows only the
                    // placeholder.
                    users = response.getData() != null ? response.getData() : new ArrayList<User>();
                    showUsers();
                }, (Throwable t) -> {
                    t.printStackTrace();
                    String message = t.getLocalizedMessage();
                    // On failure the users list is left as it was and the message is shown in a
                    // toast, falling back to the error's toString when it has no message.
                    Toast.makeText(mContext, message != null ? message : t.toString(), Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Uses name when set, otherwise first and last name joined and trimmed, otherwise username.
     * For example, no name, first name "Ana" and no last name gives "Ana".
     */
    private static String getName(User user) {
        if (!TextUtils.isEmpty(user.name)) {
            return user.name;
        }
        String name = ((user.firstName == null ? "" : user.firstName) + " " + (user.lastName == null ? "" : user.lastName)).trim();
        return TextUtils.isEmpty(name) ? user.username : name;
    }

    private void showUsers() {
        adapter.clear();
        adapter.add(mContext.getString(R.string.choose_option));
        for (User user : users) {
            adapter.add(getName(user));
        }
        adapter.notifyDataSetChanged();
        updateView();
    }

    @Override
    public void updateView() {
        if (spinner == null) {
            return;
        }
        int index = 0;
        for (int i = 0; i < users.size(); i++) {
            // Matches the saved id first or the answer's name; the row is i + 1 because of the
            // placeholder, and with no match row 0 is selected.
            if (String.valueOf(users.get(i).id).equals(value) || getName(users.get(i)).equals(answer.getAnswer())) {
                index = i + 1;
                break;
            }
        }
        spinner.setSelection(index);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            // The list may still be loading; a saved answer is kept until a user is picked.
            return;
        }
        // position - 1 skips the placeholder row.
        User user = users.get(position - 1);
        value = String.valueOf(user.id);
        isUserInput = true;
        answer.setAnswer(getName(user));
        onAnswerChanged();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * The chosen user's id, "" until one is chosen.
     */
    public String getValue() {
        return value;
    }

    @Override
    public JSONObject contentsToJSON() throws JSONException {
        JSONObject json = super.contentsToJSON();
        // value is added only when the parent produced a JSON object.
        if (json != null) {
            json.put("value", value);
        }
        return json;
    }

    @Override
    public void contentsFromJSON(JSONObject json, int version) throws JSONException {
        // optString gives "" when "value" is absent. value is restored before the parent restores
        // the answer.
        value = json.optString("value");
        super.contentsFromJSON(json, version);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing stops a late response from touching the adapter after the element is gone.
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
    }
}
