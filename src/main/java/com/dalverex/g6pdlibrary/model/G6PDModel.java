package com.dalverex.g6pdlibrary.model;

/**
 * One G6PD measurement of the analyser, or a date group row of the history list.
 */
public class G6PDModel {

    /** Measurement time, "yyyy-MM-dd HH:mm:ss" */
    private String updatedTime;
    /** G6PD activity, U/g Hb */
    private double g6pdUghbValue;
    /** Total haemoglobin, g/dL */
    private double hemoglobinTHbgdlValue;
    /** Whole degrees Celsius */
    private int temperature;
    private String sequenceNumber;
    /** True for a date header row of the history list */
    private boolean group;

    public String getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(String updatedTime) {
        this.updatedTime = updatedTime;
    }

    public double getG6pdUghbValue() {
        return g6pdUghbValue;
    }

    public void setG6pdUghbValue(double g6pdUghbValue) {
        this.g6pdUghbValue = g6pdUghbValue;
    }

    public double getHemoglobinTHbgdlValue() {
        return hemoglobinTHbgdlValue;
    }

    public void setHemoglobinTHbgdlValue(double hemoglobinTHbgdlValue) {
        this.hemoglobinTHbgdlValue = hemoglobinTHbgdlValue;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public String getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(String sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }
}
