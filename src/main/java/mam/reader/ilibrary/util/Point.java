package mam.reader.ilibrary.util;

import java.text.DecimalFormat;

/**
 * Formats a count in thousands with at most one decimal, e.g. 1500 gives "1.5" (callers add "k").
 */
public class Point {

	public static String parse(int count){
		// The decimal separator comes from the default locale. Rounding is half-even, so 1049
		// gives "1".
		return new DecimalFormat("0.#").format(count / 1000.0);
	}
}
