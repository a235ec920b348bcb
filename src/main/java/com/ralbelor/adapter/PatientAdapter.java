/*
 * Lists patients, with an optional load-more row at the end. Each patient row shows identity and
 * contact text and a status dot colored from the logged-in user's status-to-color map. It also
 * shows a phone number that opens a context menu of the owning fragment, the patient's
 * questionnaire names as tappable links, and an add icon that starts a new questionnaire. The
 * load-more row exists only while enableLoadMore is set; the caller turns it on with
 * setEnableLoadMore, and clearItems turns it off.
 */
package com.ralbelor.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.activity.QuestionnairesActivity;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.Case;
import com.ralbelor.db.model.Patient;
import com.ralbelor.fragment.PatientListFragment;
import com.ralbelor.helper.QuestionnaireHelper;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PatientAdapter extends BaseAdapter<Patient, PatientAdapter.ViewHolder> {
    private static final int LOAD_MORE_ITEM = 1;
    private static final int PATIENT_ITEM = 0;
    private String infoFormat = "Patient ID: %s\nName: %s\nDOB: %s\nGender: %s\nPhone: %s";
    private Fragment fragment;
    private boolean enableLoadMore;
    /**
     * Maps lower-cased status text to a resolved color int; it is filled once, in the constructor.
     */
    private Map<String, Integer> statusColors = new HashMap<>();

    public PatientAdapter(Context context, List<Patient> models, PatientListFragment f) {
        super(context, models);

        fragment = f;
        Map<String, String> colorMap = UserInfo.getUserLoggedIn().getColorMap();
        for (String status : colorMap.keySet()) {
            String colorName = colorMap.get(status);
            // Looks up a color resource named patient_status_ plus the mapped name. For example,
            // status "Pending" mapped to "blue" needs a patient_status_blue color and is stored
            // under "pending". Names with no matching resource are skipped.
            int colorId = context.getResources().getIdentifier("patient_status_" + colorName, "color", context.getPackageName());
            if (colorId > 0) {
                statusColors.put(status.toLowerCase(), ContextCompat.getColor(context, colorId));
            }

        }
    }

    @Override
    public int getItemViewType(int pos) {
        // The position just past the last model is the load-more row. With three patients and
        // load-more enabled, positions 0 to 2 are patients and position 3 is the footer.
        return pos == models.size() ? LOAD_MORE_ITEM : PATIENT_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types stop the list from handing a patient row to the footer, or the reverse,
        // when it recycles views.
        return 2;
    }

    @Override
    public int getCount() {
        return models.size() + (enableLoadMore ? 1 : 0);
    }

    @Override
    public View getView(int pos, View cv, ViewGroup parent) {
        if (getItemViewType(pos) == LOAD_MORE_ITEM) {
            // The footer has no holder or binding; a recycled footer view is returned unchanged.
            return cv == null ? ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_load_more, parent, false) : cv;

        } else {
            return super.getView(pos, cv, parent);
        }
    }

    @Override
    protected ViewHolder createViewHolder(View cv) {
        ViewHolder vh = new ViewHolder();
        vh.tvId = cv.findViewById(R.id.tvId);
        vh.tvInfo = cv.findViewById(R.id.tvInfo);
        vh.tvPhoneNumber = cv.findViewById(R.id.tvPhoneNumber);
        vh.tvForms = cv.findViewById(R.id.tvForms);
        vh.tvDateUploaded = cv.findViewById(R.id.tvDateUploaded);
        // Needed so that taps on the questionnaire spans reach them; the transparent highlight
        // hides the tap highlight.
        vh.tvForms.setMovementMethod(LinkMovementMethod.getInstance());
        vh.tvForms.setHighlightColor(Color.TRANSPARENT);
        vh.vwStatus = cv.findViewById(R.id.vwStatus);
        vh.imgAdd = cv.findViewById(R.id.imgAdd);
        vh.tvPhoneNumber.setPaintFlags(vh.tvPhoneNumber.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        vh.tvPhoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The phone view is registered only while its menu is shown, and the menu is
                // opened through the row's parent list. The phone number travels in the view's
                // tag.
                fragment.registerForContextMenu(view);
                ((ViewGroup) cv.getParent()).showContextMenuForChild(view);
                fragment.unregisterForContextMenu(view);
            }
        });

        return vh;
    }

    @Override
    protected void onBindData(ViewHolder vh, Patient model, int position) {
        vh.tvInfo.setText(model.toString());
        vh.tvId.setText(model.getIdentifier());
        vh.tvPhoneNumber.setText(model.getPhone());
        vh.tvPhoneNumber.setTag(model.getPhone());

        List<Case> caseList = model.getCases();
        if (caseList != null && !caseList.isEmpty()) {
            List<String> names = new ArrayList<>();
            for (Case c : caseList) {
                if (!TextUtils.isEmpty(c.getQuestionnaireName())) {
                    names.add(c.getQuestionnaireName());
                }
            }

            String formNameList = TextUtils.join(" | ", names);
            SpannableString forms = new SpannableString(formNameList);
            // Spans are placed by searching forward from the end of the previous match, so
            // repeated names each get their own span. Example: names A, B, A give "A | B | A"; A
            // is found at 0, B at 4, and the second A at 8 instead of 0.
            for (int i = 0, startIndex = 0; i < caseList.size(); i++) {
                Case c = caseList.get(i);
                String name = c.getQuestionnaireName();

                // Empty names are skipped here, as in the join above, so both passes see the same
                // sequence of names.
                if (!TextUtils.isEmpty(name)) {
                    ClickableSpan clickableSpan = new CaseClickableSpan(model, c);

                    int pos = formNameList.indexOf(name, startIndex);
                    forms.setSpan(clickableSpan, pos, pos + name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    startIndex = pos + name.length();
                }
            }

            vh.tvForms.setText(forms);
            // The upload date shown comes from the first case in the list.
            vh.tvDateUploaded.setText(DateUtil.dateToString(caseList.get(0).getUpdatedAt(), ClickApplication.getDateFormat()));

        } else {
            vh.tvForms.setText("");
            vh.tvDateUploaded.setText("");
        }

        // The status view's background must be a GradientDrawable for this cast to succeed.
        GradientDrawable bg = (GradientDrawable) vh.vwStatus.getBackground();
        String patientStatus = model.getPatientStatus();
        Integer bgColor = null;
        if (!TextUtils.isEmpty(patientStatus)) {
            // A key matches when the patient's status contains it as a substring, ignoring case.
            // When several keys match, the first in HashMap iteration order wins; with no match,
            // the patient_status_empty color is used.
            for (String key : statusColors.keySet()) {
                if (patientStatus.toLowerCase().contains(key)) {
                    bgColor = statusColors.get(key);
                    break;
                }
            }
        }

        bg.setColor(bgColor == null ? ContextCompat.getColor(vh.vwStatus.getContext(), R.color.patient_status_empty) : bgColor);

        {
            vh.imgAdd.setTag(model);
            vh.imgAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Activity activity = (Activity) view.getContext();
                    Patient patient = (Patient) view.getTag();

                    // Stored case data is cleared before the questionnaire list opens. The current
                    // activity's extras are added after the patient id, so a key of the same name
                    // among them would replace it.
                    ActivityUtil.forgetCaseData(activity);
                    Intent intent = new Intent(activity, QuestionnairesActivity.class);
                    intent.putExtra("ralbelor.PatientId", patient.getIdentifier());
                    intent.putExtras(activity.getIntent());
                    activity.startActivity(intent);
                }
            });
        }
    }

    public void clearItems() {
        models.clear();
        enableLoadMore = false;
        notifyDataSetChanged();
    }

    /**
     * This does not notify the list; the footer row appears or disappears on the next data-change
     * notification.
     */
    public void setEnableLoadMore(boolean enableLoadMore) {
        this.enableLoadMore = enableLoadMore;
    }

    @Override
    protected int getLayout() {
        return R.layout.list_item_patient;
    }

    static class CaseClickableSpan extends ClickableSpan {
        private Patient patient;
        private Case caze;

        public CaseClickableSpan(Patient patient, Case caze) {
            this.patient = patient;
            this.caze = caze;
        }

        /**
         * Opens the tapped case's questionnaire for this patient; the span's host view must belong
         * to an Activity context.
         */
        @Override
        public void onClick(View widget) {
            QuestionnaireHelper.openQuestionnaire((Activity) widget.getContext(), caze, patient.getIdentifier());
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            super.updateDrawState(tp);
            tp.setUnderlineText(false);
        }
    }

    public static class ViewHolder extends BaseAdapter.BaseViewHolder {
        public TextView tvId;
        public TextView tvInfo;
        public TextView tvPhoneNumber;
        public TextView tvForms;
        public TextView tvDateUploaded;
        public View vwStatus;
        public View imgAdd;
    }
}
