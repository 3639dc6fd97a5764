/*
 * Represents a time of day as the single int hours*10000000 + minutes*100000 + seconds*1000 +
 * milliseconds. That int can be derived from epoch milliseconds, an int, a Date or hh:mm text.
 * Each constructor computes the int first and only then sets the inherited millisecond value from
 * it. Because setTime is blocked, the two values cannot drift apart.
 */
package lib.util;

import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Immutable time of day held as an hhmmssSSS int, XDate's twin for times. The inherited
 * millisecond value is that time on 1970-01-01 in the default time zone. Equality, hashing and
 * ordering use only the int.
 */
public final class XTime extends java.sql.Time {

    public static final int INT_MAX_VALUE = 235959999;    // 23:59:59.999

    /**
     * Supplies the current time at each read rather than a fixed value.
     */
    public static final ValueSource CURRENT = () -> new XTime();

    private final int _hhmmssSSS;

    public XTime() {
        this(System.currentTimeMillis());
    }

    public XTime(long millis) {
        this(millis, new GregorianCalendar());
    }

    public XTime(long millis, TimeZone tz) {
        this(millis, new GregorianCalendar(tz));
    }

    private XTime(long millis, GregorianCalendar calendar) {
        // The super call must come first, so the inherited value starts at 0 and is set once the
        // int is known; super.setTime is used because this class's setTime throws.
        super(0L);
        calendar.setTimeInMillis(millis);
        // For 12:34:56.789 this gives 120000000 + 3400000 + 56000 + 789 = 123456789; the date part
        // of millis is dropped.
        _hhmmssSSS = calendar.get(GregorianCalendar.HOUR_OF_DAY) * 10000000
                + calendar.get(GregorianCalendar.MINUTE) * 100000
                + calendar.get(GregorianCalendar.SECOND) * 1000
                + calendar.get(GregorianCalendar.MILLISECOND);
        super.setTime(toMillis(_hhmmssSSS));
    }

    public XTime(int hhmmssSSS) {
        super(0L);
        checkRange(hhmmssSSS);
        _hhmmssSSS = hhmmssSSS;
        super.setTime(toMillis(hhmmssSSS));
    }

    public XTime(java.util.Date date) {
        this(date.getTime());
    }

    /**
     * Takes hh:mm, hh:mm:ss or hh:mm:ss.SSS (any non-digit separator).
     */
    public XTime(String s) {
        this(parseHhmmssSSS(s));
    }

    private static int parseHhmmssSSS(String s) {
        try {
            // Reads fixed positions: hours at 0-1, minutes at 3-4, seconds at 6-7 and milliseconds
            // from 9 on. So "12:34:56.789" gives 123456789, and the characters at positions 2, 5
            // and 8 are never read.
            int h = Integer.parseInt(s.substring(0, 2));
            int m = Integer.parseInt(s.substring(3, 5));
            int sec = s.length() >= 8 ? Integer.parseInt(s.substring(6, 8)) : 0;
            int ms = s.length() > 9 ? Integer.parseInt(s.substring(9)) : 0;
            if (s.length() < 5 || h > 23 || m > 59 || sec > 59 || ms > 999) {
                throw new IllegalArgumentException("Hora errónea: " + s);
            }
            return h * 10000000 + m * 100000 + sec * 1000 + ms;
        } catch (NumberFormatException | StringIndexOutOfBoundsException ex) {
            throw new IllegalArgumentException("Hora errónea: " + s);
        }
    }

    private static void checkRange(int hhmmssSSS) {
        if (hhmmssSSS < 0 || hhmmssSSS > INT_MAX_VALUE) {
            throw new IllegalArgumentException("Hora errónea: " + hhmmssSSS);
        }
    }

    private static long toMillis(int v) {
        GregorianCalendar calendar = new GregorianCalendar();
        // clear() removes the current date and fields first, so only 1970-01-01 and the decoded
        // time, in the default time zone, remain.
        calendar.clear();
        calendar.set(1970, GregorianCalendar.JANUARY, 1, v / 10000000, v / 100000 % 100, v / 1000 % 100);
        calendar.set(GregorianCalendar.MILLISECOND, v % 1000);
        return calendar.getTimeInMillis();
    }

    public static XTime get(Object ret) {
        // null passes through; an Integer is read as hhmmssSSS and a String is parsed.
        if (ret == null || ret instanceof XTime) {
            return (XTime) ret;
        }
        if (ret instanceof java.util.Date) {
            return new XTime((java.util.Date) ret);
        }
        if (ret instanceof Integer) {
            return new XTime((Integer) ret);
        }
        // Any other type must be a String; otherwise the cast throws ClassCastException.
        return new XTime((String) ret);
    }

    @Override
    public void setTime(long millis) {
        throw new UnsupportedOperationException();
    }

    public int getInt() {
        return _hhmmssSSS;
    }

    public int getHora() {
        return _hhmmssSSS / 10000000;
    }

    public int getMinuto() {
        return _hhmmssSSS / 100000 % 100;
    }

    public int getSegundo() {
        return _hhmmssSSS / 1000 % 100;
    }

    /** hh:mm */
    public String getHM() {
        return String.format("%02d:%02d", getHora(), getMinuto());
    }

    /** hh:mm:ss */
    @Override
    public String toString() {
        return String.format("%02d:%02d:%02d", getHora(), getMinuto(), getSegundo());
    }

    @Override
    public int hashCode() {
        return _hhmmssSSS;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof XTime) && (_hhmmssSSS == ((XTime) obj)._hhmmssSSS);
    }

    @Override
    public int compareTo(java.util.Date obj) {
        if (obj instanceof XTime) {
            return Integer.compare(_hhmmssSSS, ((XTime) obj)._hhmmssSSS);
        }
        // A plain Date is reduced to its time of day in the default zone, so dates on different
        // days with the same clock time compare as equal.
        return compareTo(new XTime(obj));
    }
}
