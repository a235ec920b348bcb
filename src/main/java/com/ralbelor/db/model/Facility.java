/*
 * Stores facility id and name pairs, with lookups by facility_id and a get-or-insert helper.
 */
package com.ralbelor.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

@Table(name = "Facility")
public class Facility extends Model {

    public Facility(int facilityId, String name) {
        this.facilityId = facilityId;
        this.name = name;
    }

    public Facility() {
    }

    @Column(name = "facility_id")
    public int facilityId;

    @Column(name = "facility_name")
    public String name;

    /**
     * An existing row for the id is returned unchanged even if the name differs; only when none
     * exists is a new row built and saved.
     */
    public static Facility insertFacility(int id, String name) {
        Facility facility = new Select().from(Facility.class).where("facility_id = ?",
                id).executeSingle();
        if (facility == null) {
            facility = new Facility(id, name);
            facility.save();
        }
        return facility;
    }

    public int getFacilityId() {
        return facilityId;
    }

    /**
     * Sets facilityId, not the row id that Model manages.
     */
    public void setId(int id) {
        this.facilityId = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public static void deleteAll() {
        new Delete().from(Facility.class).execute();
    }

    public static Facility getById(int facilityId) {
        return new Select().from(Facility.class).where("facility_id = ?", facilityId).executeSingle();
    }
}
