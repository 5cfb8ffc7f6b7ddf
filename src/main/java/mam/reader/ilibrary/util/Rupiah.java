package mam.reader.ilibrary.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Formats an amount as Indonesian Rupiah, e.g. 15000 gives "Rp 15.000".
 */
public class Rupiah {

	public static String parse(int amount){
		// Default-locale symbols are used with grouping forced to '.', so 1234567 gives "Rp
		// 1.234.567".
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setGroupingSeparator('.');
		return "Rp " + new DecimalFormat("#,##0", symbols).format(amount);
	}
}
