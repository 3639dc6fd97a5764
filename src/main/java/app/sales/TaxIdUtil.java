package app.sales;

/**
 * Spanish tax identification numbers: the NIF of a person (8 digits and a check letter), the NIE
 * of a foreigner (X, Y or Z, 7 digits and a check letter), the NIF of a person without DNI (K, L
 * or M, 7 digits and a check letter) and the NIF of a company or other body (a letter, 7 digits
 * and a check digit or letter).
 */
public final class TaxIdUtil {

    private static final String PERSON_LETTERS = "TRWAGMYFPDXBNJZSQVHLCKE";
    private static final String COMPANY_LETTERS = "JABCDEFGHI";

    private TaxIdUtil() {
    }

    /** Whether the number is of a natural person (NIF, NIE), rather than of a company. */
    public static boolean isNaturalPerson(String taxId) {
	String id = clean(taxId);
	if (id.isEmpty())
	    return true;
	char first = id.charAt(0);
	return Character.isDigit(first) || "KLMXYZ".indexOf(first) >= 0;
    }

    /** Whether the number is well formed and its check character is right. */
    public static boolean isValid(String taxId) {
	String id = clean(taxId);
	if (!id.matches("[0-9A-Z][0-9]{7}[0-9A-Z]"))
	    return false;
	char first = id.charAt(0);
	char check = id.charAt(8);
	String digits = id.substring(1, 8);
	if (Character.isDigit(first) || "XYZ".indexOf(first) >= 0) {
	    int prefix = Character.isDigit(first) ? first - '0' : "XYZ".indexOf(first);
	    int number = Integer.parseInt(prefix + digits);
	    return PERSON_LETTERS.charAt(number % 23) == check;
	}
	if ("KLM".indexOf(first) >= 0)
	    return PERSON_LETTERS.charAt(Integer.parseInt(digits) % 23) == check;
	if ("ABCDEFGHJNPQRSUVW".indexOf(first) < 0)
	    return false;
	int sum = 0;
	for (int i = 0; i < 7; i++) {
	    int digit = digits.charAt(i) - '0';
	    if (i % 2 == 0) {
		int twice = digit * 2;
		sum += twice / 10 + twice % 10;
	    } else
		sum += digit;
	}
	int control = (10 - sum % 10) % 10;
	return check == (char) ('0' + control) || check == COMPANY_LETTERS.charAt(control);
    }

    private static String clean(String taxId) {
	return taxId == null ? "" : taxId.replaceAll("[\\s.-]", "").toUpperCase();
    }
}
