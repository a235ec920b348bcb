/*
 * Wraps one Procedure and gives flat, lookup-style access to its pages. getAllPages flattens each
 * top-level page, followed by its sub-pages, into one cached list, and every other method walks
 * that list. Answers come in by question ID, by field name, from a JSON object or from prior
 * answers, and go out as single strings or as the whole input map. The list is built once and not
 * rebuilt, so setProcedure should come before anything that calls getAllPages. Both bulk populate
 * methods sort that cached list in place by priority, so later lookups see it in that order.
 */
package com.ralbelor.helper;

import android.text.TextUtils;

import com.ralbelor.api.models.PriorAnswer;
import com.ralbelor.model.Answer;
import com.ralbelor.model.Procedure;
import com.ralbelor.procedure.FormulaElement;
import com.ralbelor.procedure.ProcedurePage;
import com.ralbelor.procedure.UserPickerElement;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcedureHelper {

    protected List<ProcedurePage> pages;
    protected List<FormulaElement> formula_elements;
    protected boolean isNeedAutoPopulation;
    protected boolean isNeedPopulatePriorData;
    protected int questionnaireId;

    protected Procedure procedure;

    /**
     * Keys are "q" plus the question ID. Multiple-answer elements map to the full answer list and
     * others to the first answer's text, so element 7 with a single answer gives q7 mapped to that
     * answer's string. Every element must return at least one answer, or answers[0] throws.
     */
    public Map<String, Object> getInputs() {
        pages = getAllPages();
        Map<String, Object> inputs = new HashMap<>();
        for (ProcedurePage page: pages) {
            Answer[] answers = page.element.getAnswers();
            inputs.put("q" + page.element.id, page.element.isMultiple() ? Arrays.asList(answers) : answers[0].toString());

            if (page.element instanceof UserPickerElement) {
                // Locale.ENGLISH keeps the ID in ASCII digits whatever the device locale is.
                inputs.put(String.format(Locale.ENGLISH, "q%d_value", page.element.id), ((UserPickerElement) page.element).getValue());
            }
        }
        return inputs;
    }

    /**
     * Null entries in the procedure's array are skipped, and each page is followed directly by the
     * pages its getSubPages returns. With no procedure the cached list stays empty.
     */
    public List<ProcedurePage> getAllPages() {
        if (pages != null)
            return pages;

        pages = new LinkedList<ProcedurePage>();

        if (procedure != null) {
            for (int i=0; i<procedure.pages.length; i++) {
                ProcedurePage page = procedure.pages[i];
                if (page != null) {
                    pages.add(page);
                    pages.addAll(page.getSubPages());
                }
            }
        }

        return pages;
    }

    /**
     * Cached like the page list; holds, in page order, the elements that are FormulaElement
     * instances.
     */
    public List<FormulaElement> getFormulaElements() {
        if (formula_elements != null)
            return formula_elements;

        pages = getAllPages();
        formula_elements = new LinkedList<FormulaElement>();

        for (ProcedurePage page: pages) {
            if (page.element instanceof FormulaElement)
                formula_elements.add((FormulaElement) page.element);
        }

        return formula_elements;
    }

    /**
     * Null or empty values are ignored. Every page with this ID is populated, not only the first.
     */
    public void populateAnswer(int questionId, String value) {
        if (TextUtils.isEmpty(value))
            return;
        for (ProcedurePage page: getAllPages()) {
            if (page.element.id == questionId)
                page.element.populateAnswer(value);
        }
    }

    public void populateAnswerByField(String field, String value) {
        int qId = getQuestionIdByFieldName(field);
        // getQuestionIdByFieldName returns -1 when no field matches, so unknown fields are
        // ignored; an ID of 0 is skipped as well.
        if (qId > 0) {
            populateAnswer(qId, value);
        }
    }

    public void populateAnswer(JSONObject obj) {
        List<ProcedurePage> list = getAllPages();

        // Highest priority first. The sort reorders the cached list itself, and Collections.sort
        // is stable, so equal priorities keep their flattened order.
        Collections.sort(list, (p1, p2) -> {
            return Integer.compare(p2.priority, p1.priority); //descending
        });

        for (ProcedurePage page: list) {

            if (!page.element.populate)
                continue;

            // A page needs populate set and at least one of field or populateField.
            if (TextUtils.isEmpty(page.element.field) && TextUtils.isEmpty(page.element.populateField))
                continue;

            String field = null;

            // When both are set, field takes precedence over populateField.
            if (!TextUtils.isEmpty(page.element.field))
                field = page.element.field;
            else
                field = page.element.populateField;

            // getString turns non-string JSON values into text. A failure is printed, and the loop
            // goes on with the next page.
            if (obj.has(field)) {
                try {
                    page.element.populateAnswer(obj.getString(field));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The first page with this ID decides the result. Null comes back both when that page has no
     * answer and when no page matches.
     */
    public String getAnswer(int qId) {
        for (ProcedurePage page: getAllPages()) {
            if (page.element.id == qId) {
                if (page.element.getAnswer() != null)
                    return page.element.getAnswer().getAnswer();
                else
                    return null;
            }
        }
        return null;
    }

    public String getAnswerByQuestionName(String question) {
        for (ProcedurePage page: getAllPages()) {
            // Matches the question text exactly; every page checked before the match must have a
            // non-null question.
            if (page.element.question.equals(question)) {
                if (page.element.getAnswer() != null)
                    return page.element.getAnswer().getAnswer();
                else
                    return null;
            }
        }
        return null;
    }

    public ProcedurePage getProcedurePage(int qId) {
        for (ProcedurePage page: getAllPages()) {
            if (page.element.id == qId)
                return page;
        }
        return null;
    }

    public ProcedurePage getProcedurePageByType(Class<?> klass) {
        for (ProcedurePage page: getAllPages()) {
            // Returns the first page whose element is an instance of klass, so subclasses match
            // too.
            if (klass.isInstance(page.element))
                return page;
        }
        return null;
    }

    public String getAnswerByFieldName(String field) {
        for (ProcedurePage page: getAllPages()) {
            // Pages without a field are skipped. The first field match decides, even when its
            // answer is null.
            if (page.element.field == null)
                continue;
            if (page.element.field.equals(field)) {
                Answer answer = page.element.getAnswer();
                if (answer != null)
                    return answer.getAnswer();
                else
                    return null;
            }
        }
        return null;
    }

    public String getQuestionNameByFieldName(String field) {
        for (ProcedurePage page: getAllPages()) {
            if (page.element.field == null)
                continue;
            if (page.element.field.equals(field))
                return page.element.question;
        }
        return null;
    }

    public int getQuestionIdByFieldName(String field) {
        for (ProcedurePage page: getAllPages()) {
            if (page.element.field == null)
                continue;
            if (page.element.field.equals(field))
                return page.element.id;
        }
        // -1 signals that no page has this field.
        return -1;
    }

    public void destroy() {
        if (procedure != null)
            procedure.destroy();
    }

    public void setProcedure(Procedure procedure) {
        this.procedure = procedure;

        // Building the page list here also caches it for this procedure. The scan sets each flag
        // when any page asks for it, and nothing here clears a flag.
        if (procedure != null) {
            for (ProcedurePage page: getAllPages()) {
                if (page.element.populate)
                    isNeedAutoPopulation = true;

                if (page.element.usePriorData)
                    isNeedPopulatePriorData = true;
            }
        }
    }

    public boolean isNeedAutoPopulation() {
        return isNeedAutoPopulation;
    }

    public boolean isNeedPopulatePriorData() {
        return isNeedPopulatePriorData;
    }

    public void setQuestionnaireId(int questionnaireId) {
        this.questionnaireId = questionnaireId;
    }

    /**
     * Each usePriorData page takes the first prior answer with its question ID. The result is true
     * when any populatePriorAnswer call returns true, so two matched pages where only the second
     * returns true still give true. An exception is printed and ends the loop, and the result
     * found so far is returned.
     */
    public boolean populatePriorAnswers(List<PriorAnswer> priorAnswers) {
        boolean isHaveCalcQuestion = false;
        try {

            List<ProcedurePage> list = getAllPages();

            Collections.sort(list, (p1, p2) -> {
                return Integer.compare(p2.priority, p1.priority); //descending
            });

            for (ProcedurePage page : list) {

                if (!page.element.usePriorData)
                    continue;

                for (PriorAnswer priorAnswer : priorAnswers) {
                    if (priorAnswer.getQuestionId() == page.element.id) {
                        if (page.element.populatePriorAnswer(priorAnswer.getValue()))
                            isHaveCalcQuestion = true;
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return isHaveCalcQuestion;
    }

    public void showQuestionByFieldName(String fieldName, boolean isShown) {
        for (ProcedurePage page: getAllPages()) {
            if (page.element.field == null)
                continue;
            // Only the first page with this field is changed, and isHidden is set to the inverse
            // of isShown.
            if (page.element.field.equals(fieldName)) {
                page.element.isHidden = !isShown;
                break;
            }
        }
    }
}
