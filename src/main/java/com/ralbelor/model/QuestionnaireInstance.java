/*
 * Serializable snapshot of one questionnaire run: its id, patient and facility, the current page,
 * the capture location with its precision, the answer string and a map of pending activity
 * results. The longer constructor also stores form, unit, quantity, description and internal code,
 * which have no getters here. The shorter constructor leaves those five fields null.
 */
package com.ralbelor.model;

import java.io.Serializable;
import java.util.HashMap;

public class QuestionnaireInstance implements Serializable {
    private long id;
    private String patientId;
    private int facilityId;
    private int currentPageId;
    /**
     * Longitude, latitude and precision are stored as given, with no range check.
     */
    private double longitude;
    private double latitude;
    private double locationPrecision;
    private String answer;
    /**
     * Both constructors keep the map they are given and the getter returns that same object, so
     * changes made through either side are shared.
     */
    private HashMap<Integer, Integer> pendingActivityResults;
    private String form;
    private String unit;
    private String quantity;
    private String desc;
    private String internalCode;

    public QuestionnaireInstance(long id, String patientId, int facilityId, int currentPageId, double longitude,
                                 double latitude, double locationPrecision, String answer,
                                 HashMap<Integer, Integer> pendingActivityResults) {

        super();
        this.id = id;
        this.patientId = patientId;
        this.facilityId = facilityId;
        this.currentPageId = currentPageId;
        this.longitude = longitude;
        this.latitude = latitude;
        this.locationPrecision = locationPrecision;
        this.answer = answer;
        this.pendingActivityResults = pendingActivityResults;
    }

    /**
     * Apart from the five extra string fields, this constructor stores the same values as the
     * shorter one.
     */
    public QuestionnaireInstance(long id, String patientId, int facilityId, int currentPageId, double longitude,
                                 double latitude, double locationPrecision, String answer, String form, String unit, String quantity, String desc, String internalCode,
                                 HashMap<Integer, Integer> pendingActivityResults) {

        super();
        this.id = id;
        this.patientId = patientId;
        this.facilityId = facilityId;
        this.currentPageId = currentPageId;
        this.longitude = longitude;
        this.latitude = latitude;
        this.locationPrecision = locationPrecision;
        this.answer = answer;
        this.form = form;
        this.unit = unit;
        this.quantity = quantity;
        this.desc = desc;
        this.internalCode = internalCode;
        this.pendingActivityResults = pendingActivityResults;
    }

    public long getId() {
        return id;
    }

    public String getPatientId() {
        return patientId;
    }

    public int getFacilityId() {
        return facilityId;
    }

    public int getCurrentPageId() {
        return currentPageId;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLocationPrecision() {
        return locationPrecision;
    }

    public String getAnswer() {
        return answer;
    }

    public HashMap<Integer, Integer> getPendingActivityResults() {
        return pendingActivityResults;
    }

}
