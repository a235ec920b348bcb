/*
 * Shows one spinner of the procedures found for the logged-in user's groups, with a "choose"
 * placeholder row in front of them. Choosing a real procedure starts the questionnaire activity.
 * onViewCreated registers the selection listener and then fills the spinner. update() refills it.
 * The procedures field is shared by the loader, the selection handler and the adapter, so a
 * spinner position is always an index into that one list. If the chosen procedure differs from the
 * questionnaire already stored, the stored case data is cleared before the questionnaire is
 * launched.
 */
package com.ralbelor.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.activity.StartQuestionnaireActivity;
import com.ralbelor.db.model.ProcedureModel;
import com.ralbelor.db.model.User;
import com.ralbelor.db.model.UserGroup;
import com.ralbelor.model.QuestionnaireInstance;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.ContextUtil;
import com.ralbelor.view.ReselectSpinner;

import java.util.List;

public class FormFragment extends BaseFragment implements AdapterView.OnItemSelectedListener {
    private ReselectSpinner spnForms;
    private List<ProcedureModel> procedures;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is built in code with no XML, so its only child is the spinner added below.
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setGravity(Gravity.CENTER_HORIZONTAL);

        spnForms = new ReselectSpinner(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = getResources().getDimensionPixelOffset(R.dimen.spinner_form_margin_top);
        layout.addView(spnForms, params);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener is attached before loadForms sets the adapter. The first automatic
        // selection of position 0 therefore reaches onItemSelected, where the placeholder row
        // makes it a no-op.
        spnForms.setOnItemSelectedEvenIfUnchangedListener(this);
        loadForms();
    }

    @Override
    public void update(){
        super.update();
        loadForms();
    }

    private void loadForms() {
        // The username comes from shared preferences, and user.userId is read without a check.
        // Loading therefore needs a stored user that matches the saved username.
        String username = ContextUtil.getPrefsString(getActivity(), "ralbelor.Preferences.username", "prefs_username");
        User user = User.getByUsernameOrEmail(username);
        List<com.ralbelor.db.model.Group> groups = UserGroup.getGroups(user.userId);

        //get procedure
        procedures = ProcedureModel.getFormByGroups(groups);

        // The placeholder takes index 0 and moves every real procedure up by one. It uses
        // procedureId -1 as its sentinel. For example, two real procedures give spinner rows 0
        // (placeholder), 1 and 2.
        ProcedureModel chooseProcedure = new ProcedureModel();
        chooseProcedure.procedureId = -1;
        chooseProcedure.title = getString(R.string.choose_option);
        procedures.add(0, chooseProcedure);
        FormAdapter adapter = new FormAdapter(getActivity(), procedures);
        spnForms.setAdapter(adapter);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the same list the adapter was built from, placeholder included, so
        // row 2 maps to procedures.get(2).
        ProcedureModel model = procedures.get(position);
        // The sentinel -1 filters out the placeholder, including the initial selection of row 0
        // that the spinner makes after setAdapter.
        if (model.procedureId != -1) {
            startProcess(model);
        }
    }

    private void startProcess(ProcedureModel model) {
        long procedureId = model.procedureId;
        String procedureTitle = model.getTitle();

        QuestionnaireInstance questionnaire = ActivityUtil.getQuestionnaire(getActivity());
        // When no questionnaire is stored, or the stored one has another id, the old case data and
        // questionnaire are cleared so the new procedure starts fresh. When the same procedure is
        // picked again, its in-progress data is kept.
        if (questionnaire == null || questionnaire.getId() != procedureId) {
            //start new questionnaire
            ActivityUtil.forgetCaseData(getActivity());
            ActivityUtil.saveQuestionnaire(getActivity(), null);
        }

        Intent intent = new Intent(getActivity(), StartQuestionnaireActivity.class);
        // The host activity's own extras are copied first, so the procedure id and name added
        // after them win on any key clash.
        intent.putExtras(getActivity().getIntent());
        intent.putExtra("procedure_id", procedureId);
        intent.putExtra("questionnaire_name", procedureTitle);
        // The request is started through the activity, so the result with request code 1 goes to
        // the activity's onActivityResult, not to this fragment.
        getActivity().startActivityForResult(intent, 1);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Resource id 0 is passed to super because both getView and getDropDownView inflate their own
     * layouts. The adapter keeps the list it was given, so it shares the fragment's list.
     */
    static class FormAdapter extends ArrayAdapter<ProcedureModel> {
        private Context context;
        private List<ProcedureModel> procedures;

        public FormAdapter(Context context, List<ProcedureModel> procedureModels) {
            super(context, 0, procedureModels);
            this.context = context;
            this.procedures = procedureModels;
        }

        /**
         * The open drop-down rows use the app's spinner_item_form layout. The closed spinner uses
         * the platform simple_spinner_item layout. Both use a ViewHolder cached in the view's tag,
         * so findViewById runs only once per new view.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.spinner_item_form, parent, false);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.single_select_text);
                // getDimension returns pixels, so the unit is COMPLEX_UNIT_PX to avoid scaling the
                // size a second time.
                holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        holder.textView.getContext().getResources().getDimension(R.dimen.question_text_size));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The style is reapplied on every bind because a recycled view may still carry the
            // grey placeholder style. Only position 0 is styled as the placeholder.
            updateSpinner(holder.textView,position != 0);
            ProcedureModel model = procedures.get(position);
            holder.textView.setText(model.getTitle());
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
                holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        holder.textView.getContext().getResources().getDimension(R.dimen.question_text_size));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            updateSpinner(holder.textView,position != 0);
            ProcedureModel model = procedures.get(position);
            holder.textView.setText(model.getTitle());
            return convertView;
        }

        /**
         * A row that is not valid (the placeholder) is grey and italic. Any other row gets
         * procedure_text_color in a normal face.
         */
        private void updateSpinner(TextView textView, boolean valid) {
            if(!valid) {
                textView.setTextColor(Color.GRAY);
                textView.setTypeface(null, Typeface.ITALIC);
            }else{
                textView.setTextColor(context.getResources().getColor(R.color.procedure_text_color));
                textView.setTypeface(null, Typeface.NORMAL);
            }
        }

        class ViewHolder {
            TextView textView;
        }
    }
}
