package app.sales;

import lib.util.DateTimeField;
import lib.util.XTime;

/**
 * Input of a time of day (XTime), shown as hh:mm:ss; hours, minutes and seconds may be typed
 * with any separator, the seconds may be left out. A time set with milliseconds (the till's clock)
 * is given back whole while its text is not changed.
 */
public class TimeField extends TextField implements DateTimeField {

    private XTime shown;

    public TimeField() {
        super(8);
    }

    @Override
    public Object getObject() {
        XTime typed = parse(getText());
        return shown != null && typed != null && typed.toString().equals(shown.toString()) ? shown : typed;
    }

    @Override
    public void setObject(Object value) {
        shown = XTime.get(value);
        super.setObject(shown);
    }

    @Override
    protected boolean isValidText() {
        try {
            parse(getText());
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    static XTime parse(String text) {
        String s = text.trim();
        if (s.isEmpty())
            return null;
        String[] parts = s.split("\\D+");
        if (parts.length < 2 || parts.length > 3)
            throw new IllegalArgumentException("Hora errónea: " + text);
        int h = Integer.parseInt(parts[0]);
        int m = Integer.parseInt(parts[1]);
        int sec = parts.length == 3 ? Integer.parseInt(parts[2]) : 0;
        if (h > 23 || m > 59 || sec > 59)
            throw new IllegalArgumentException("Hora errónea: " + text);
        return new XTime(h * 10000000 + m * 100000 + sec * 1000);
    }
}
