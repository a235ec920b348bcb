/*
 * Base class for one questionnaire question. The constructor parses the question's JSON
 * definition: id, text, helper HTML, visibility, the required flag, and any translation for the
 * user's language. The element then holds the question's answer or answers, and subclasses build
 * the input view through createView and updateView. getView creates that view once, caches it, and
 * refreshes it on every call. Later answer changes (restoring, populating) refresh the view only
 * while it is cached. encapsulateQuestion wraps a subclass view with the labels, and
 * contentsToJSON and contentsFromJSON round-trip the answers.
 */
package com.ralbelor.procedure;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.activity.QuestionnaireDialogFragment;
import com.ralbelor.app.UserInfo;
import com.ralbelor.custom.fontawesome.FontCache;
import com.ralbelor.model.Answer;
import com.ralbelor.model.Procedure;
import com.ralbelor.util.ContextUtil;
import com.ralbelor.util.ResourceUtil;
import com.ralbelor.util.Util;
import com.ralbelor.util.ViewUtils;
import com.ralbelor.view.OfflineWebView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonElement;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the answer view. This class owns parsing, labelling, answer storage and
 * required-answer validation.
 */
public abstract class ProcedureElement {
    /**
     * Starts from the JSON "hidden" flag. The constructor may also set it from "permission_roles".
     */
    public boolean isHidden;
    protected String section, page, type, tooltips;
    public int id;
    public String question;
    public boolean isRequired;
    public QuestionnaireDialogFragment dialogFragment;
    public String field;
    public boolean populate;
    public String populateField;
    public boolean removeInProfile, viewOnly, usePriorData;

    public interface OnAnswerListener {
        void onAnswered();
    }

    public interface OnLoadContentListener {
        void onLoadContentDone(ProcedureElement element);
    }

    /**
     * Pairs a source Uri with the name it is bundled under. putBundledResources collects these
     * from each element.
     */
    public static class BundledResource {
        public Uri source;
        public String bundledName;

        public BundledResource(Uri source, String bundledName) {
            this.source = source;
            this.bundledName = bundledName;
        }
    }

    public static String TAG = ProcedureElement.class.getSimpleName();
    protected Context mContext;
    /**
     * Single answer, created in the constructor and replaced by contentsFromJSON. It is used
     * whenever answers is null or empty.
     */
    protected Answer answer;
    /**
     * A non-empty array marks the element as multiple-answer and takes precedence over answer in
     * getAnswers, contentsToJSON and isMultiple.
     */
    protected Answer[] answers;
    protected ProcedureManager procedureManager;
    protected Procedure procedure;
    protected TextView tvQuestion;
    private String htmlHelper;
    /**
     * Set on the first getView or getViewWithoutUpdate call. While it is non-null, answer changes
     * call updateView.
     */
    private View cachedView;
    protected boolean isRichText;
    /**
     * Becomes true when a non-empty answer is restored, which stops populateAnswer and
     * populatePriorAnswer from overwriting it.
     */
    protected boolean isUserInput;

    /**
     * Held weakly so a registered listener is not kept alive by this element. Once the listener is
     * collected, notifications are skipped.
     */
    private WeakReference<OnAnswerListener> onAnswerListener;

    /**
     * True when the helper HTML holds video or img tags. Such a helper is shown in a web view
     * instead of a TextView.
     */
    private boolean isRichTextHelper;
    /**
     * First hex color found in the helper HTML, or the text_helper resource color when none
     * parses.
     */
    private int textHelperColor;

    /**
     * "id" and "question" are read with getInt and getString, so a missing key throws
     * JSONException. Every other key is optional. hide_title is applied last, so it also clears a
     * translated question.
     */
    protected ProcedureElement(Context context, Procedure procedure, JSONObject json) throws JSONException {
        mContext = context;
        this.procedure = procedure;

        id = json.getInt("id");
        section = json.optString("section");
        type = json.optString("type");
        page = json.optString("page");
        question = json.getString("question");
        isRichText = json.optBoolean("isRichText");
        // Must be read before the Answer below is created, because Answer takes the manager.
        procedureManager = procedure.getProcedureManager();
        answer = new Answer(procedureManager);
        htmlHelper = json.optString("html");

        tooltips = json.optString("tooltips");

        isHidden = json.optBoolean("hidden", false);
        field = json.optString("field");
        populate = json.optBoolean("populate");
        populateField = json.optString("populate_field");
        removeInProfile = json.optBoolean("remove_in_profile");
        viewOnly = json.optBoolean("view_only");
        usePriorData = json.optBoolean("use_prior_data");

        JSONArray validators = json.optJSONArray("validators");
        if (validators != null) {
            checkValidators(validators);
        }

        if (!TextUtils.isEmpty(htmlHelper)) {
            // Video helpers are rewritten to links and wrapped in a full HTML page for the web
            // view.
            String video = "<video";
            if (htmlHelper.contains(video)) {
                isRichTextHelper = true;
                try {
                    // Replace each embedded video tag with a link to its URL
                    int start = htmlHelper.indexOf(video);
                    // Each pass takes the first "<video" through its following "</video>" and
                    // replaces every copy of that exact tag with a link. The search then restarts
                    // from the beginning, and the loop ends when no video tag is left.
                    while (start >= 0) {
                        String videoTag = htmlHelper.substring(start, htmlHelper.indexOf("</video>", start) + "</video>".length());
                        String url = Util.extractUrlInText(videoTag);
                        htmlHelper = htmlHelper.replace(videoTag, String.format("<a class='video-link' href='%s'></a>", url));
                        start = htmlHelper.indexOf(video);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Adds the bundled asset stylesheet and centers the content.
                htmlHelper = "<html><head><link rel='stylesheet' href='file:///android_asset/style.css'></head><body><p style='text-align: center;'>" + htmlHelper + "</p></body></html>";
            } else {
                // Image-only helpers also need the web view but keep their HTML unwrapped.
                isRichTextHelper = htmlHelper.contains("<img");
            }

            String color = Util.extractHexColorInText(htmlHelper);
            if (color != null) {
                try {
                    textHelperColor = Color.parseColor(color);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            // A parsed value of 0, such as "#00000000", is indistinguishable from unset here and
            // is replaced by the default, as is a color that failed to parse.
            if (textHelperColor == 0) {
                textHelperColor = mContext.getResources().getColor(R.color.text_helper);
            }
        }

        JSONArray languages = json.optJSONArray("languages");
        if (languages != null) {
            // The first entry whose "lang" matches the user's language, ignoring case, wins. A
            // matching entry without "text" sets the question to an empty string.
            for (int i = 0; i < languages.length(); i++) {
                JSONObject language = languages.optJSONObject(i);

                if (language != null && UserInfo.getLanguage().equalsIgnoreCase(language.optString("lang"))) {
                    question = language.optString("text");
                    // Page elements use the translated text as their section title too.
                    if (this instanceof PageElement) {
                        section = language.optString("text");
                    }
                    break;
                }
            }
        }

        String roleStr = json.optString("permission_roles");
        // Roles apply only to elements that are not already hidden, and only when the manager
        // reports a role. For example, "!nurse" hides the element for role nurse and shows it for
        // doctor. "nurse" hides it for every role except nurse.
        if (!isHidden && !TextUtils.isEmpty(roleStr)) {
            String userRole = procedureManager.getUserRole();
            if (userRole != null) {
                if (roleStr.contains("!")) {
                    isHidden = roleStr.equals(
                            String.format("!%s", userRole));
                } else {
                    isHidden = !roleStr.equals(userRole);
                }
            }
        }

        // An empty question makes encapsulateQuestion skip the question label.
        if (json.optBoolean("hide_title")) {
            question = "";
        }
    }

    /**
     * validators is an array of arrays. Any inner entry equal to "required" sets isRequired; the
     * break only leaves that inner array. Non-array entries are ignored, and the flag is never
     * reset to false.
     */
    protected void checkValidators(JSONArray validators) {
        for (int i = 0; i < validators.length(); i++) {
            JSONArray array = validators.optJSONArray(i);
            if (array != null) {
                for (int j = 0; j < array.length(); j++) {
                    if (array.optString(j).equals("required")) {
                        isRequired = true;
                        break;
                    }
                }
            }
        }
    }

    protected Procedure getProcedure() {
        return procedure;
    }

    protected boolean isViewActive() {
        return cachedView != null;
    }

    protected abstract View createView();

    public abstract void updateView();

    /**
     * Creates the view once, but calls updateView on every call so the cached view reflects the
     * current answer.
     */
    public View getView() {
        if (cachedView == null) {
            cachedView = createView();
        }
        updateView();
        return cachedView;
    }

    /**
     * Returns the same cached view as getView but skips updateView.
     */
    public View getViewWithoutUpdate() {
        if (cachedView == null) {
            cachedView = createView();
        }
        return cachedView;
    }

    /**
     * For answers (3,"a") and (5,"b") this gives {"id":id,"answerIds":[3,5],"answers":["a","b"]}.
     * A single answer is written as "answerId" and "answer". The method returns null when neither
     * answers nor answer is set.
     */
    public JSONObject contentsToJSON() throws JSONException {
        JSONObject retVal = new JSONObject();
        retVal.put("id", id);
        if (answers != null && answers.length > 0) {
            JSONArray answerIds = new JSONArray();
            JSONArray answers = new JSONArray();
            for (Answer answer : this.answers) {
                answerIds.put(answer.getId());
                answers.put(answer.getAnswer());
            }
            retVal.put("answerIds", answerIds);
            retVal.put("answers", answers);
        } else if (this.answer != null) {
            retVal.put("answerId", this.answer.getId());
            retVal.put("answer", this.answer.getAnswer());
        } else {
            retVal = null;
        }
        return retVal;
    }

    public void contentsFromJSON(JSONObject json, int version) throws JSONException {
        // Always rebuilds the single answer; missing keys give id 0 and an empty string.
        answer = new Answer(json.optInt("answerId"), json.optString("answer"),
                procedureManager);
        JSONArray answerIds = json.optJSONArray("answerIds");
        JSONArray answers = json.optJSONArray("answers");
        if (answers != null) {
            this.answers = new Answer[answers.length()];
            // Without answerIds, each entry of answers is read as an object with "id" and "text".
            // An entry lacking "id" leaves a null slot in the array.
            if (answerIds == null) {
                for (int i = 0; i < answers.length(); i++) {
                    JSONObject obj = answers.getJSONObject(i);
                    if (obj.has("id")) {
                        this.answers[i] = new Answer(obj.getInt("id"), obj.optString("text"), procedureManager);
                    }
                }
            } else {
                // Otherwise the two arrays are read in parallel by index. An answerIds array
                // shorter than answers throws JSONException.
                for (int i = 0; i < answers.length(); i++) {
                    this.answers[i] = new Answer(answerIds.getInt(i),
                            answers.getString(i), procedureManager);
                }
            }
        }
        if (isViewActive()) {
            updateView();
        }
        // A restored non-empty answer counts as the user's own, so later populate calls leave it
        // alone.
        if (!TextUtils.isEmpty(this.answer.getAnswer())) {
            isUserInput = true;
        }
    }

    /**
     * Trims the text and applies the shared question size and color.
     */
    private TextView createTextViewTitle(Context context, String text) {
        TextView tvTile = new TextView(context);
        tvTile.setText(text.trim());
        setTextSize(tvTile);
        return tvTile;
    }

    public View encapsulateQuestion(View view) {
        return encapsulateQuestion(view, getLayoutOrientation());
    }

    /**
     * Builds a LinearLayout of two children with weight 1 each against a weight sum of 2. The
     * first child is a column holding the page title, the question label and the helper; the
     * second is the supplied view. The orientation decides whether they sit side by side or
     * stacked.
     */
    public View encapsulateQuestion(View view, int orientation) {
        LinearLayout linerLayout = new LinearLayout(mContext);
        linerLayout.setOrientation(orientation);
        linerLayout.setGravity(Gravity.CENTER);
        linerLayout.setWeightSum(2);
        LinearLayout questionsLayout = new LinearLayout(mContext);
        questionsLayout.setOrientation(LinearLayout.VERTICAL);
        if (page != null && page.trim().length() > 0) {
            TextView tvTitle = createTextViewTitle(view.getContext(), page);
            questionsLayout.addView(tvTitle);
        }

        if (question != null && question.trim().length() > 0) {
            View labelImage = null;
            // Icon spec in the question: {icon-name,textColor,shape,backgroundColor}
            if (question.contains("{") && question.contains("}")) {
                try {
                    int start = question.indexOf("{");
                    int end = question.indexOf("}", start);
                    String str = question.substring(start, end + 1);
                    // For example, "{check-circle,white,circle,#00AA00} Done?" splits into four
                    // parts. The question becomes "Done?" and the string resource
                    // "check_circle_solid" is looked up. Fewer than four parts leave the question
                    // untouched.
                    String[] split = str.split(",");
                    if (split.length >= 4) {
                        // The question field itself is changed, so the spec is gone on later calls
                        // even if no icon could be built.
                        question = question.replace(str, "").trim();
                        int resId = ContextUtil.getStringIdByName(mContext, (split[0].replace("{", "") + "_solid").replaceAll("-", "_"));
                        if (resId > 0) {
                            labelImage = new AppCompatTextView(mContext);
                            ((AppCompatTextView)labelImage).setTypeface(FontCache.get(mContext, "fa-solid-900.ttf"));
                            ((AppCompatTextView)labelImage).setText(resId);
                            ((AppCompatTextView)labelImage).setTextSize(10);
                            ((AppCompatTextView)labelImage).setGravity(Gravity.CENTER);
                            ((AppCompatTextView)labelImage).setTextColor("white".equalsIgnoreCase(split[1])? Color.WHITE : Color.BLACK);
                            // An invalid color throws here. The catch then drops the icon, but the
                            // spec has already been removed from the question.
                            int color = Color.parseColor(split[3].replace("}", ""));
                            if ("circle".equalsIgnoreCase(split[2])) {
                                labelImage.setBackgroundResource(R.drawable.background_circle);
                                ViewUtils.setBackgroundShape(labelImage, color);
                            } else {
                                labelImage.setBackgroundColor(color);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    labelImage = null;
                }
            }

            this.tvQuestion = createTextViewTitle(view.getContext(), question);
            this.tvQuestion.setTypeface(null, Typeface.BOLD);

            if (labelImage == null) {
                questionsLayout.addView(this.tvQuestion, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            } else {
                // With an icon, the icon and the question label share a horizontal row, with the
                // icon at a fixed square size and a right margin.
                LinearLayout questionLayout = new LinearLayout(mContext);
                questionLayout.setOrientation(LinearLayout.HORIZONTAL);

                int labelSize = mContext.getResources().getDimensionPixelSize(R.dimen.question_icon_size);
                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(labelSize, labelSize);
                imageParams.rightMargin = mContext.getResources().getDimensionPixelSize(R.dimen.margin8);
                questionLayout.addView(labelImage, imageParams);

                questionLayout.addView(this.tvQuestion);
                questionLayout.setGravity(Gravity.CENTER_VERTICAL);
                questionsLayout.addView(questionLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }

            // The tooltip icon is placed as the label's right compound drawable.
            if (!TextUtils.isEmpty(tooltips)) {
                this.tvQuestion.setCompoundDrawablesWithIntrinsicBounds (0, 0,
                        R.drawable.ic_tooltips, 0);
                this.tvQuestion.setCompoundDrawablePadding(20);
                this.tvQuestion.setOnTouchListener((view1, motionEvent) -> {
                    if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        TextView textView = (TextView) view1;
                        // Only a touch that is released over the right drawable's width opens the
                        // tooltip dialog. Index 2 is the right drawable set above.
                        if(motionEvent.getX() >= (textView.getWidth() - textView
                                .getCompoundDrawables()[2].getBounds().width())) {
                            ContextUtil.showWebviewDialog(tooltips, mContext);
                        }
                    }
                    // Returning true consumes every touch on the label, not only touches on the
                    // icon.
                    return true;
                });
            }
        }

        if (htmlHelper != null && htmlHelper.trim().length() > 0) {
            if (isRichTextHelper) {
                OfflineWebView offlineWebView = new OfflineWebView(view.getContext());
                // The web view loads the HTML string with no base URL, so the stylesheet is
                // referenced by its absolute asset URL.
                offlineWebView.setFullUrl(htmlHelper);

                offlineWebView.loadDataWithBaseURL(null, htmlHelper, "text/html", "utf-8", null);
                offlineWebView.setHorizontalScrollBarEnabled(false);
                questionsLayout.addView(offlineWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            } else {
                TextView desc = new TextView(view.getContext());
                setTextSize(desc);
                desc.setTextColor(textHelperColor);
                questionsLayout.addView(desc);
                Spanned sp = (Html.fromHtml(htmlHelper));
                // Strips leading and trailing whitespace from the Spanned text, such as the line
                // breaks fromHtml produces for block tags, while keeping its styling spans.
                desc.setText(trim(sp, 0, sp.length()));
            }
        }

        linerLayout.addView(questionsLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // A 10dp gap separates the labels from the answer view: a top margin when stacked, a start
        // margin when side by side.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (linerLayout.getOrientation() == LinearLayout.VERTICAL)
                params.topMargin = (int) ViewUtils.convertDpToPixel(10, mContext);
            else
                params.setMarginStart((int) ViewUtils.convertDpToPixel(10, mContext));
        linerLayout.addView(view,
                params);
        linerLayout.setPaddingRelative(0, 20, 20, 20);
        return linerLayout;
    }

    /**
     * Moves start past leading whitespace and end back past trailing whitespace. For example, "
     * ab \n" with 0..6 gives "ab". Any exception, such as bounds outside the sequence, returns s
     * unchanged.
     */
    public static CharSequence trim(CharSequence s, int start, int end) {
        try {
            while (start < end && Character.isWhitespace(s.charAt(start))) {
                start++;
            }

            while (end > start && Character.isWhitespace(s.charAt(end - 1))) {
                end--;
            }
            return s.subSequence(start, end);
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * Default orientation for encapsulateQuestion; subclasses can override it to stack the answer
     * view under the labels.
     */
    protected int getLayoutOrientation() {
        return LinearLayout.HORIZONTAL;
    }

    protected void setTextSize(TextView tvTile) {
        // The dimension is already in pixels, so COMPLEX_UNIT_PX keeps it from being scaled a
        // second time. The shared text color is also applied here.
        tvTile.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvTile.getContext().getResources().getDimension(R.dimen.question_text_size));
        tvTile.setTextColor(tvTile.getResources().getColor(R.color.procedure_text_color));
    }

    /**
     * Replaces the cached view. A null value marks the view inactive, and the next getView creates
     * it again.
     */
    public void setCachedView(View view) {
        cachedView = view;
    }

    /**
     * Fills the answer from outside unless the user's own answer was restored or there is no
     * answer. The literal "null", in any case, is stored as "<null>".
     */
    public void populateAnswer(String response) {
        if (!isUserInput && answer != null) {
            if ("null".equalsIgnoreCase(response)) {
                response = "<null>";
            }
            answer.setAnswer(response, false);
            if (isViewActive()) {
                updateView();
            }
        }
    }

    /**
     * Fills only an empty answer, and only from a JSON string primitive. It returns true when it
     * filled the answer; numbers, booleans, objects and arrays return false.
     */
    public boolean populatePriorAnswer(JsonElement value) {
        if (!isUserInput && answer != null && TextUtils.isEmpty(answer.getAnswer())) {
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                answer.setAnswer(value.getAsString(), false);
                if (isViewActive()) {
                    updateView();
                }

                return true;
            }
        }

        return false;
    }

    public boolean isInputQuestion() {
        return false;
    }

    /**
     * Always returns an array. This is the multiple answers if any, else the single answer wrapped
     * in an array, else an empty array.
     */
    public Answer[] getAnswers() {
        if (answers != null && answers.length > 0) {
            return this.answers;
        } else if (answer != null) {
            return new Answer[] {this.answer};
        } else {
            return new Answer[0];
        }
    }

    public boolean isMultiple() {
        return answers != null && answers.length > 0;
    }

    public BundledResource[] getBundledResources() {
        return null;
    }

    /**
     * Appends this element's bundled resources to result. A null from getBundledResources adds
     * nothing.
     */
    public void putBundledResources(List<BundledResource> result) {
        BundledResource[] resources = getBundledResources();
        if (resources != null) {
            for (BundledResource res : resources) {
                result.add(res);
            }
        }
    }

    /**
     * Assumes answer and its text are non-null.
     */
    public boolean isAnswered() {
        return answer.getAnswer().length() > 0;
    }

    /**
     * Only required elements that have a question label are checked. The label turns red when
     * unanswered and back to the normal color when answered. Elements without a label always pass.
     */
    public boolean validate() {
        if (isRequired && tvQuestion != null) {
            if (!isAnswered()) {
                tvQuestion.setTextColor(mContext.getResources().getColor(R.color.red));
            } else {
                tvQuestion.setTextColor(mContext.getResources().getColor(R.color.procedure_text_color));
            }
            return isAnswered();
        }
        return true;
    }

    public String getErrorMessage() {
        return ClickApplication.getInstance().getString(R.string.require_answer);
    }

    public String getQuestion() {
        return question;
    }

    public String getType() {
        return type;
    }

    public Bitmap getCoverPhoto(Activity activity) {
        return null;
    }

    public Answer getAnswer() {
        return this.answer;
    }

    public String getSection() {
        return section;
    }

    /**
     * Multiple answers are joined with ", ". For example, "a" and "b" give "a, b".
     */
    public String getReviewAnswer() {
        String retVal;
        if (isMultiple()) {
            retVal = "";
            Answer[] answers = getAnswers();
            for (int i = 0; i < answers.length; i++) {
                retVal += answers[i].getAnswer();
                if (i < answers.length - 1) {
                    retVal += ", ";
                }
            }
        } else {
            retVal = getAnswer().getAnswer();
        }
        return retVal;
    }

    public boolean isHidden() {
        return this.isHidden;
    }

    public View buildAnswerView() {
        TextView tvAnswer = new TextView(mContext);
        setTextSize(tvAnswer);
        tvAnswer.setPadding(0, 10, 0, 10);
        // Shows the question and answer as "question: answer".
        tvAnswer.setText(String.format("%s: %s", question, getReviewAnswer()));

        return tvAnswer;
    }

    public void onDestroy() {

    }

    public void requestFocus() {
        if (cachedView != null) {
            cachedView.requestFocus();
        }
    }

    /**
     * Builds a button in the app's primary color with white, all-caps text and the shared minimum
     * width.
     */
    protected Button createButton(int titleId) {
        Button button = new Button(mContext);
        button.setTextColor(mContext.getResources().getColor(R.color.white));
        button.setBackgroundColor(ResourceUtil.getPrimaryColor());
        button.setAllCaps(true);
        button.setMinWidth(mContext.getResources().getDimensionPixelOffset(R.dimen.edit_text_min_width));
        button.setText(titleId);
        return button;
    }

    protected void clearFocus() {
        // Focus can only be cleared when the element was created with an Activity context.
        if (mContext instanceof Activity) {
            View v = ((Activity)mContext).getCurrentFocus();
            if (v != null) {
                v.clearFocus();
            }
        }
    }

    /**
     * Notifies the registered listener if it is still reachable.
     */
    protected void onAnswerChanged() {
        if (onAnswerListener != null && onAnswerListener.get() != null) {
            onAnswerListener.get().onAnswered();
        }
    }

    public void setOnAnswerListener(OnAnswerListener onAnswerListener) {
        this.onAnswerListener = new WeakReference<>(onAnswerListener);
    }
}
