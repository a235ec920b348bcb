package com.dalverex.rocheblelibrary.model;

import java.util.Calendar;

/**
 * One glucose reading of the meter, or a date group row of the history list. It travels between
 * the activities as Gson JSON, so it keeps a no-arg constructor and plain fields.
 */
public class GlucoseRecord {

	/**
	 * Unit codes. 0 and 1 are the units of the Glucose Measurement characteristic (flags bit 2),
	 * 2 and 3 the display units the activities convert to.
	 */
	public static final int UNIT_KG_PER_L = 0;
	public static final int UNIT_MOL_PER_L = 1;
	public static final int UNIT_MG_PER_DL = 2;
	public static final int UNIT_MMOL_PER_L = 3;

	private int sequenceNumber;
	private Calendar time;
	/** Minutes to add to the base time, as the meter sends them */
	private int timeOffset;
	private float glucoseConcentration;
	private int unit;
	private int type;
	private int sampleLocation;
	private int status;
	/** True for a date header row of the history list; such rows have no time */
	private boolean group;

	public GlucoseRecord() {
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public Calendar getTime() {
		return time;
	}

	public void setTime(Calendar time) {
		this.time = time;
	}

	public int getTimeOffset() {
		return timeOffset;
	}

	public void setTimeOffset(int timeOffset) {
		this.timeOffset = timeOffset;
	}

	public float getGlucoseConcentration() {
		return glucoseConcentration;
	}

	public void setGlucoseConcentration(float glucoseConcentration) {
		this.glucoseConcentration = glucoseConcentration;
	}

	public int getUnit() {
		return unit;
	}

	public void setUnit(int unit) {
		this.unit = unit;
	}

	/**
	 * The unit as text, e.g. "mg/dL" for code 2 and "mmol/L" for code 3; null for an unknown code.
	 */
	public String getUnitName() {
		switch (unit) {
			case UNIT_KG_PER_L:
				return "kg/L";
			case UNIT_MOL_PER_L:
				return "mol/L";
			case UNIT_MG_PER_DL:
				return "mg/dL";
			case UNIT_MMOL_PER_L:
				return "mmol/L";
		}
		return null;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSampleLocation() {
		return sampleLocation;
	}

	public void setSampleLocation(int sampleLocation) {
		this.sampleLocation = sampleLocation;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isGroup() {
		return group;
	}

	public void setGroup(boolean group) {
		this.group = group;
	}
}
