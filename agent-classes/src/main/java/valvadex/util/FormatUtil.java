package valvadex.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Formats with US symbols, e.g. print(1234.567f, "#,##0.0#") gives "1,234.57". */
public class FormatUtil {
	/** A Date with a SimpleDateFormat pattern, a number with a DecimalFormat pattern. */
	public static String print(Object v, String pattern) {
		if (v instanceof Date)
			return new SimpleDateFormat(pattern).format((Date) v);
		// US symbols give '.' for decimals and ',' for grouping in any default locale; values that
		// are neither Date nor number throw IllegalArgumentException.
		return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US)).format(v);
	}

	public static String prt2(float v) {
		// prt2(3.14159f) gives "3.14".
		return print(v, "0.00");
	}
}
