package app.sales;

import lib.util.DateTimeField;
import lib.util.XTime;

/**
 * Input of a time of day (XTime), shown as hh:mm:ss; hours, minutes and seconds may be typed
 * with any separator, the seconds may be left out.
 */
public class TimeField extends TextField implements DateTimeField {

    public TimeField() {
        super(8);
    }

    @Override
    public Object getObject() {
        return parse(getText());
    }

    @Override
    public void setObject(Object value) {
        super.setObject(XTime.get(value));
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
