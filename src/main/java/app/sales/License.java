package app.sales;

/**
 * Stand-in for the program's licence, which these sources neither hold nor read: with no licence it grants
 * none of the licensed parts.
 */
public class License {

    /** Whether the licence includes the web shop: never, without a licence. */
    public boolean hasWebShop() {
	return false;
    }
}
