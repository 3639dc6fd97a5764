package app.sales;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * The icons of the windows: field marks, tool bar and navigation buttons, menu entries. No image of
 * them ships with the program, so each is a blank placeholder of the standard 16x16 size.
 */
public final class Icons {

    public static final ImageIcon ACCEPT = blank(), AMOUNT = blank(), BACKSPACE = blank(),
	    CALCULATE = blank(), CALENDAR = blank(), CERTIFICATE = blank(), CLEAR = blank(),
	    COMPANY = blank(), DEFAULT = blank(), DELETE = blank(), END = blank(), ENTER = blank(),
	    EXCHANGE = blank(), EXECUTE = blank(), EXTENDED = blank(), FIELD_MARK = blank(),
	    FILLER = blank(), FINISH = blank(), FIRST = blank(), FORM = blank(), FORMULA = blank(),
	    FRAME = blank(), GROUP = blank(), HELP = blank(), HINT = blank(), INFO = blank(),
	    LAST = blank(), LOOKUP = blank(), MAIL = blank(), MARK = blank(), MARKER = blank(),
	    MENU = blank(), NEW = blank(), NEXT = blank(), NOTE = blank(), ORDERS = blank(),
	    PASSWORD = blank(), POINT_OF_SALE = blank(), PREVIOUS = blank(), PRICES = blank(),
	    PRINT = blank(), REFERENCE = blank(), REMAINDER = blank(), REMOVE = blank(),
	    REPORT = blank(), RESIZE = blank(), RESTRICTED = blank(), RUN = blank(), SAVE = blank(),
	    SEARCH = blank(), SEPARATOR = blank(), SPACER = blank(), TICKETS = blank(), USER = blank(),
	    VAT_TYPES = blank(), VOLUME = blank(), YEAR = blank();

    private Icons() {
    }

    private static ImageIcon blank() {
	return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    }
}
