/*
 * Formats nullable numbers as text with fixed '.' and ',' separators, an optional plus sign and
 * cents-to-dollars conversion. A null number returns an empty string.
 */
package com.ralbelor.extension

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols

fun Number?.formatNumber(showSign: Boolean = false): String {
    if (this == null) {
        return ""
    }
    val otherSymbols = DecimalFormatSymbols()
    otherSymbols.decimalSeparator = '.'
    otherSymbols.groupingSeparator = ','
    // The plus pattern applies only to positive values. With showSign, 1234.567 gives +1,234.57,
    // while -5 uses the plain pattern and gives -5.
    val format = if (showSign && this.toDouble() > 0) "+#,###.##;-#" else "#,###.##"
    return DecimalFormat(format, otherSymbols).format(this)
}

fun Number?.formatNumber2Decimals(showSign: Boolean = false): String {
    if (this == null) {
        return ""
    }
    val otherSymbols = DecimalFormatSymbols()
    otherSymbols.decimalSeparator = '.'
    otherSymbols.groupingSeparator = ','
    val format = if (showSign && this.toDouble() > 0) "+#,###.00;-#" else "#,###.##"
    val formatter = DecimalFormat(format, otherSymbols)
    // Forces two decimals in either pattern, so 5 gives 5.00, or +5.00 with showSign.
    formatter.minimumFractionDigits = 2
    return formatter.format(this)
}

fun Number?.formatCurrency(showSign: Boolean = false): String {
    if (this == null) {
        return ""
    }
    // The value is given in cents
    return "$" + (this.toDouble() / 100).formatNumber(showSign)
}
