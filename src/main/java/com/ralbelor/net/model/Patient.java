/*
 * Gson fills the six fields from the JSON keys named in @SerializedName. fromDbPatient builds the
 * same object from a patient stored in the local database, so code that shows patients can take
 * either source as this one type.
 */
package com.ralbelor.net.model;

import com.google.gson.annotations.SerializedName;

/**
 * A patient as the server's patient search returns it: "id" is the identifier staff use,
 * "internal_id" the server's numeric id.
 */
public class Patient {

    @SerializedName("id")
    private String id;

    @SerializedName("internal_id")
    private int internalId;

    @SerializedName("name")
    private String name;

    @SerializedName("phone")
    private String phone;

    @SerializedName("dob")
    private String dob;

    @SerializedName("gender")
    private String gender;

    public String getId() {
        return id;
    }

    public int getInternalId() {
        return internalId;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getDob() {
        return dob;
    }

    public String getGender() {
        return gender;
    }

    public static Patient fromDbPatient(com.ralbelor.db.model.Patient dbPatient) {
        Patient patient = new Patient();
        patient.id = dbPatient.getIdentifier();
        // The (int) cast keeps only the low 32 bits of the stored id, so an id above
        // Integer.MAX_VALUE would wrap to a different number.
        patient.internalId = (int) dbPatient.getPatientId();
        patient.name = dbPatient.getName();
        patient.phone = dbPatient.getPhone();
        patient.dob = dbPatient.getDob();
        patient.gender = dbPatient.getGender();
        return patient;
    }
}
