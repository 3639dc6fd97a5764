/*
 * Text input for a date that turns a typed day, month and year into an XDate holding yyyymmdd, and
 * reports as invalid any text that cannot be read that way.
 */
package app.sales;

import lib.util.DateTimeField;
import lib.util.XDate;

/**
 * Input of a date (XDate), shown as dd-mm-yyyy. Day, month and year may be typed with any
 * separator, or as six or eight digits; a two-digit year is read as 20yy.
 */
public class DateField extends TextField implements DateTimeField {

    public DateField() {
        super(10);
    }

    @Override
    public Object getObject() {
        return parse(getText());
    }

    @Override
    public void setObject(Object value) {
        super.setObject(XDate.get(value));
    }

    public XDate getDate() {
        return (XDate) getObject();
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

    /**
     * Empty text gives null. Otherwise the digit runs become day, month and year, and a single run
     * of six or eight digits is cut after its second and fourth digits, so 050324 and 05032024
     * both give 20240305.
     */
    static XDate parse(String text) {
        String s = text.trim();
        if (s.isEmpty())
            return null;
        String[] parts = s.split("\\D+");
        if (parts.length == 1 && (s.length() == 6 || s.length() == 8))
            parts = new String[] {s.substring(0, 2), s.substring(2, 4), s.substring(4)};
        // A leading separator yields an extra empty first part, so text such as -5-3-24 has four
        // parts and fails here.
        if (parts.length != 3)
            throw new IllegalArgumentException("Fecha errónea: " + text);
        int day = Integer.parseInt(parts[0]);
        int month = Integer.parseInt(parts[1]);
        int year = Integer.parseInt(parts[2]);
        if (parts[2].length() <= 2)
            year += 2000;
        java.time.LocalDate date;
        try {
            date = java.time.LocalDate.of(year, month, day);
        } catch (java.time.DateTimeException e) {
            throw new IllegalArgumentException("Fecha errónea: " + text);
        }
        return new XDate(date.getYear() * 10000 + date.getMonthValue() * 100 + date.getDayOfMonth());
    }
}
