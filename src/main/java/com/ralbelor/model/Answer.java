/*
 * Holds one answer's id and text together with the ProcedureManager that owns it, so that changing
 * the text can trigger a recalculation. The short constructor starts with id -1 and empty text,
 * and the two-argument setAnswer decides whether calculateFormula runs.
 */
package com.ralbelor.model;

import com.ralbelor.procedure.ProcedureManager;

public class Answer {

    private int id;
    private String answer;
    private ProcedureManager procedureManager;

    public Answer(ProcedureManager procedureManager) {
        this.id = -1;
        this.answer = "";
        this.procedureManager = procedureManager;
    }

    public Answer(int id, String answer, ProcedureManager procedureManager) {
        this.id = id;
        this.answer = answer;
        this.procedureManager = procedureManager;
    }

    public int getId() {
        return this.id;
    }

    public String getAnswer() {
        return answer;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
        this.procedureManager.calculateFormula();
    }

    /**
     * With false the text is stored without calling calculateFormula; with true it behaves exactly
     * like setAnswer(String).
     */
    public void setAnswer(String answer, boolean firedEventOnCalculate) {

        if (firedEventOnCalculate) {
            setAnswer(answer);
        } else {
            this.answer = answer;
        }
    }

    @Override
    public String toString() {
        return this.answer;
    }
}
