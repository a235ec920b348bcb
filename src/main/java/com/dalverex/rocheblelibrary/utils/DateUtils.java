package com.dalverex.rocheblelibrary.utils;

import com.dalverex.rocheblelibrary.model.GlucoseRecord;

import java.util.Date;

/**
 * The date helpers of the g6pd library, plus the conversion of a glucose record's time.
 */
public class DateUtils extends com.dalverex.g6pdlibrary.utils.DateUtils {

	/**
	 * The base time of the record as a Date. The time offset is not added here; callers that
	 * want it add it with addMinutesToDate.
	 */
	public static Date getDateFromCalendarTime(GlucoseRecord record) {
		return record.getTime() != null ? record.getTime().getTime() : new Date();
	}
}
