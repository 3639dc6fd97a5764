/*
 * Spells a whole number in Spanish words by splitting it into millions, thousands and a remainder
 * below a thousand. belowThousand spells each part from the three word tables, and append joins
 * the parts with single spaces. The count of millions is spelled recursively, and negative numbers
 * get a "menos" prefix.
 */
package app.sales;

/**
 * A whole number in Spanish words, as receipts write an amount before the name of the currency:
 * 1 is "un", 21 "veintiún", 1000 "mil", 2000000 "dos millones" and 1234 "mil doscientos treinta
 * y cuatro".
 */
public final class NumberWords {

    private static final String[] UNITS = {"cero", "un", "dos", "tres", "cuatro", "cinco", "seis",
	"siete", "ocho", "nueve", "diez", "once", "doce", "trece", "catorce", "quince", "dieciséis",
	"diecisiete", "dieciocho", "diecinueve", "veinte", "veintiún", "veintidós", "veintitrés",
	"veinticuatro", "veinticinco", "veintiséis", "veintisiete", "veintiocho", "veintinueve"};
    /**
     * Entries 0 to 2 are never read, because belowThousand takes any remainder below 30 from
     * UNITS.
     */
    private static final String[] TENS = {"", "", "", "treinta", "cuarenta", "cincuenta", "sesenta",
	"setenta", "ochenta", "noventa"};
    private static final String[] HUNDREDS = {"", "ciento", "doscientos", "trescientos",
	"cuatrocientos", "quinientos", "seiscientos", "setecientos", "ochocientos", "novecientos"};

    private NumberWords() {
    }

    public static String toWords(int number) {
	// Negating as a long keeps Integer.MIN_VALUE from overflowing: -2147483648 becomes 2147483648.
	if (number < 0)
	    return "menos " + toWords(-(long) number);
	return toWords((long) number);
    }

    private static String toWords(long number) {
	if (number == 0)
	    return UNITS[0];
	StringBuilder words = new StringBuilder();
	// Example 2021345: millions 2, thousands 21 and rest 345 give "dos millones veintiún mil
	// trescientos cuarenta y cinco".
	long millions = number / 1000000;
	long thousands = number / 1000 % 1000;
	long rest = number % 1000;
	if (millions > 0)
	    append(words, millions == 1 ? "un millón" : toWords(millions) + " millones");
	if (thousands > 0)
	    append(words, thousands == 1 ? "mil" : belowThousand((int) thousands) + " mil");
	if (rest > 0)
	    append(words, belowThousand((int) rest));
	return words.toString();
    }

    private static String belowThousand(int number) {
	// Only exactly 100 is "cien"; 101 starts from HUNDREDS[1] and gives "ciento un".
	if (number == 100)
	    return "cien";
	StringBuilder words = new StringBuilder(HUNDREDS[number / 100]);
	int rest = number % 100;
	if (rest > 0)
	    append(words, rest < 30 ? UNITS[rest]
		    : TENS[rest / 10] + (rest % 10 == 0 ? "" : " y " + UNITS[rest % 10]));
	return words.toString();
    }

    private static void append(StringBuilder words, String part) {
	if (words.length() > 0)
	    words.append(' ');
	words.append(part);
    }
}
