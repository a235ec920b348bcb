package com.dalverex.rocheblelibrary.utils;

import com.dalverex.rocheblelibrary.model.GlucoseRecord;

/**
 * Glucose unit conversions.
 */
public class Utils {

	/**
	 * mg/dL per mmol/L of glucose (molar mass 180.16 g/mol)
	 */
	public static final float MGDL_PER_MMOLL = 18.016f;

	public static float mgdlTommol(float mgdl) {
		return mgdl / MGDL_PER_MMOLL;
	}

	/**
	 * The record's concentration in mg/dL. Parsed records hold mmol/L (see
	 * GlucoseMeasurementParser), and callers set the unit code to mg/dL before calling, so the
	 * unit code is not read here.
	 */
	public static float transferValue(GlucoseRecord record) {
		return record.getGlucoseConcentration() * MGDL_PER_MMOLL;
	}
}
