package com.dalverex.rocheblelibrary.parser;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dalverex.rocheblelibrary.model.GlucoseRecord;
import com.dalverex.rocheblelibrary.utils.Utils;

import java.util.Calendar;

/**
 * Parses the Glucose Measurement characteristic (0x2A18) of the Bluetooth Glucose Profile.
 * Layout, little-endian: flags (1), sequence number (2), base time (7: year 2, month, day, hours,
 * minutes, seconds), then optional time offset (2, signed minutes), concentration (SFLOAT 2) with
 * type/sample location (1), sensor status annunciation (2).
 * The concentration is returned in mmol/L (unit code 3) whichever unit the meter sends, so that
 * Utils.transferValue and Utils.mgdlTommol convert from one known unit.
 */
public class GlucoseMeasurementParser {

	private static final int FLAG_TIME_OFFSET_PRESENT = 0x01;
	private static final int FLAG_CONCENTRATION_PRESENT = 0x02;
	private static final int FLAG_UNIT_MOL_PER_L = 0x04;
	private static final int FLAG_STATUS_PRESENT = 0x08;

	/**
	 * Returns a new record on every call and leaves the characteristic unchanged. A value shorter
	 * than its flags announce gives a record with the fields read so far.
	 */
	public static GlucoseRecord parse(final BluetoothGattCharacteristic characteristic) {
		final GlucoseRecord record = new GlucoseRecord();
		record.setUnit(GlucoseRecord.UNIT_MMOL_PER_L);
		final byte[] data = characteristic.getValue();
		if (data == null || data.length < 10)
			return record;

		int offset = 0;
		final int flags = data[offset++] & 0xFF;

		record.setSequenceNumber(uint16(data, offset));
		offset += 2;

		final Calendar calendar = Calendar.getInstance();
		calendar.clear();
		// Months are 1-based on the wire and 0-based in Calendar.
		calendar.set(uint16(data, offset), (data[offset + 2] & 0xFF) - 1, data[offset + 3] & 0xFF,
				data[offset + 4] & 0xFF, data[offset + 5] & 0xFF, data[offset + 6] & 0xFF);
		record.setTime(calendar);
		offset += 7;

		if ((flags & FLAG_TIME_OFFSET_PRESENT) != 0 && data.length >= offset + 2) {
			record.setTimeOffset((short) uint16(data, offset));
			offset += 2;
		}

		if ((flags & FLAG_CONCENTRATION_PRESENT) != 0 && data.length >= offset + 3) {
			final float value = sfloat(data, offset);
			offset += 2;
			if ((flags & FLAG_UNIT_MOL_PER_L) != 0) {
				// mol/L to mmol/L
				record.setGlucoseConcentration(value * 1000f);
			} else {
				// kg/L to mg/dL, then to mmol/L
				record.setGlucoseConcentration(Utils.mgdlTommol(value * 100000f));
			}
			final int typeAndLocation = data[offset++] & 0xFF;
			record.setType(typeAndLocation & 0x0F);
			record.setSampleLocation(typeAndLocation >> 4);
		}

		if ((flags & FLAG_STATUS_PRESENT) != 0 && data.length >= offset + 2) {
			record.setStatus(uint16(data, offset));
		}
		return record;
	}

	private static int uint16(final byte[] data, final int offset) {
		return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
	}

	/**
	 * IEEE 11073 16-bit float: 4-bit signed exponent over a 12-bit signed mantissa, with the
	 * reserved mantissas NaN (0x7FF), NRes (0x800), +INF (0x7FE), -INF (0x802) and 0x801.
	 */
	private static float sfloat(final byte[] data, final int offset) {
		final int raw = uint16(data, offset);
		int mantissa = raw & 0x0FFF;
		int exponent = raw >> 12;
		switch (mantissa) {
			case 0x07FE:
				return Float.POSITIVE_INFINITY;
			case 0x0802:
				return Float.NEGATIVE_INFINITY;
			case 0x07FF:
			case 0x0800:
			case 0x0801:
				return Float.NaN;
		}
		if (mantissa >= 0x0800)
			mantissa -= 0x1000;
		if (exponent >= 0x08)
			exponent -= 0x10;
		return (float) (mantissa * Math.pow(10, exponent));
	}
}
