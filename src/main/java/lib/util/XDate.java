/*
 * Represents a calendar date as a yyyyMMdd int while presenting itself as a java.sql.Date. The
 * millisecond value is left at 0 until getTime computes local midnight of that date, and setTime
 * always throws, so the date cannot change after construction. Equality, hashing and ordering use
 * only the int. Formatting and field access read digits from the int, while parsing, day counts
 * and date shifts go through GregorianCalendar.
 */
package lib.util;

import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class XDate extends java.sql.Date {

    @Override
    public String toString() {
        return getDMY();
    }

    /**
     * Upper bound enforced by checkRange; MAX_VALUE is built from it.
     */
    public static final int INT_MAX_VALUE = 99991231;    // 9999-12-31

    public static final XDate MAX_VALUE = new XDate(INT_MAX_VALUE);

    private static final String MONTH_NAMES[] = new String[] {
        "Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio", "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre"
    };

    /**
     * Builds a new XDate on each call, so it yields the current date at call time.
     */
    public static final DateSupplier CURRENT = () -> new XDate();

    public XDate() {
        this(new GregorianCalendar());
    }

    /**
     * Construye a partir de un instante en milisegundos. El entero yyyyMMdd se calcula con el calendario por defecto
     *
     * @param millis Instante en milisegundos
     */
    public XDate(long millis) {
        this(millis, new GregorianCalendar());
    }

    /**
     * Construye teniendo en cuenta la zona horaria especificada al tomar el valor yyyyMMdd
     *
     * @param millis Instante en milisegundos
     * @param tz Zona horaria
     */
    public XDate(long millis, TimeZone tz) {
        this(millis, new GregorianCalendar(tz));
    }

    /**
     * ¡No debe ser público!
     * @param millis Permanece inalterado
     * @param calendar Puede quedar alterado
     */
    private XDate(long millis, GregorianCalendar calendar) {
        // Millis stay 0 here as the marker that getTime has not yet computed them.
        super(0L);
        calendar.setTimeInMillis(millis);
        _yyyymmdd = XDate.getInt(calendar);
    }

    public XDate(int yyyymmdd) {
        super(0L);
        checkRange(yyyymmdd);
        _yyyymmdd = yyyymmdd;
    }

    public XDate(java.util.Date date) {
        this(date.getTime());
    }

    public XDate(GregorianCalendar calendar) {
        super(0L);
        _yyyymmdd = XDate.getInt(calendar);
    }

    public XDate(String s) {
        this(XDate.parseYyyymmdd(s));
    }

    /**
     * Calendar months are zero-based, hence the +1. Example: 5 March 2024 gives 2024*10000 + 3*100
     * + 5 = 20240305.
     */
    public static int getInt(GregorianCalendar calendar) {
        int ret = calendar.get(GregorianCalendar.YEAR) * 10000
                + (calendar.get(GregorianCalendar.MONTH) + 1) * 100
                + calendar.get(GregorianCalendar.DAY_OF_MONTH);
        checkRange(ret);
        return ret;
    }

    /**
     * Ajusta el calendario a la fecha indicada
     *
     * @param ret Fecha en formato yyyyMMdd
     * @return El tiempo en milisegundos
     */
    public static long setInt(GregorianCalendar calendar, int ret) {
        checkRange(ret);
        int y = ret / 10000;
        int m = ret / 100 % 100;
        int d = ret % 100;
        // clear() resets the time fields, so the result is midnight in the calendar's zone.
        // Example: 20240305 splits into 2024, 3 and 5, and set receives month 2.
        calendar.clear();
        calendar.set(y, m - 1, d);
        return calendar.getTimeInMillis();
    }

    private static void checkRange(int yyyymmdd) {
        // Only the numeric bounds are enforced here; month and day values are not checked.
        if (yyyymmdd < 0 || yyyymmdd > INT_MAX_VALUE) {
            throw new IllegalArgumentException("Fecha errónea: " + yyyymmdd);
        }
    }

    @Override
    public long getTime() {
        long ret = super.getTime();
        // 0 means not yet computed; the value comes from a default-zone calendar and is stored
        // through super.setTime, since the overridden setTime throws.
        if (ret == 0) {
            // Esto debería comportarse como una constante en la mayoría de los casos. Si hay aritmética temporal, habrá que ajustar
            ret = setInt(new GregorianCalendar(), _yyyymmdd);
            super.setTime(ret);
        }
        return ret;
    }

    private static int parseYyyymmdd(String s) {
        int y, m, d;
        try {
            if (s.length() != 10) {
                throw new IllegalArgumentException("Fecha errónea: " + s);
            }

            // A digit at index 2 or 5 means year first, and then indexes 4 and 7 must hold
            // non-digits. Example: "2024-03-05" is read year first; "05/03/2024" has no digit at 2
            // or 5 and is read day first. The separator character itself is not checked.
            if (Character.isDigit(s.charAt(2)) || Character.isDigit(s.charAt(5))) {
                if (Character.isDigit(s.charAt(4)) || Character.isDigit(s.charAt(7))) {
                    throw new IllegalArgumentException("Fecha errónea: " + s);
                }
                y = Integer.parseInt(s.substring(0, 4));
                m = Integer.parseInt(s.substring(5, 7));
                d = Integer.parseInt(s.substring(8, 10));
            } else {
                y = Integer.parseInt(s.substring(6, 10));
                m = Integer.parseInt(s.substring(3, 5));
                d = Integer.parseInt(s.substring(0, 2));
            }
        } catch (NumberFormatException ex) {
            // Number parse failures are reported as IllegalArgumentException with the input text.
            throw new IllegalArgumentException("Fecha errónea: " + s);
        }
        return y * 10000 + m * 100 + d;
    }

    @Override
    public void setTime(long millis) {
        throw new UnsupportedOperationException();
    }

    private final int _yyyymmdd;

    public int getInt() {
        return _yyyymmdd;
    }

    public String getDMY() {
        // Digits are taken by division, so leading zeros are kept. Example: 20240305 gives
        // "05-03-2024".
        int v = getInt() + 100000000;
        char[] a = new char[]{
            Character.forDigit(v / 10 % 10, 10),
            Character.forDigit(v % 10, 10),
            '-',
            Character.forDigit(v / 1000 % 10, 10),
            Character.forDigit(v / 100 % 10, 10),
            '-',
            Character.forDigit(v / 10000000 % 10, 10),
            Character.forDigit(v / 1000000 % 10, 10),
            Character.forDigit(v / 100000 % 10, 10),
            Character.forDigit(v / 10000 % 10, 10)};
        return new String(a);
    }

    public String getYMD() {
        int v = getInt() + 100000000;
        char[] a = new char[]{
            Character.forDigit(v / 10000000 % 10, 10),
            Character.forDigit(v / 1000000 % 10, 10),
            Character.forDigit(v / 100000 % 10, 10),
            Character.forDigit(v / 10000 % 10, 10),
            '-',
            Character.forDigit(v / 1000 % 10, 10),
            Character.forDigit(v / 100 % 10, 10),
            '-',
            Character.forDigit(v / 10 % 10, 10),
            Character.forDigit(v % 10, 10)};
        return new String(a);
    }

    public String getDDMMYY() {
        int v = getInt() + 100000000;
        // Example: 20240305 gives "050324", with a two-digit year.
        char[] a = new char[]{
            Character.forDigit(v / 10 % 10, 10),
            Character.forDigit(v % 10, 10),
            Character.forDigit(v / 1000 % 10, 10),
            Character.forDigit(v / 100 % 10, 10),
            Character.forDigit(v / 100000 % 10, 10),
            Character.forDigit(v / 10000 % 10, 10)};
        return new String(a);
    }

    public String getYYMMDD() {
        int v = getInt() + 100000000;
        // Example: 20240305 gives "240305".
        char[] a = new char[]{
            Character.forDigit(v / 100000 % 10, 10),
            Character.forDigit(v / 10000 % 10, 10),
            Character.forDigit(v / 1000 % 10, 10),
            Character.forDigit(v / 100 % 10, 10),
            Character.forDigit(v / 10 % 10, 10),
            Character.forDigit(v % 10, 10)};
        return new String(a);
    }

    public String getTextoFormal() {
        int xyyyymmdd = getInt();
        int y = xyyyymmdd / 10000;
        int m = xyyyymmdd / 100 % 100;
        int d = xyyyymmdd % 100;
        // The day is not zero-padded. Example: 20240305 gives "5 de Marzo de 2024".
        return d + " de " + MONTH_NAMES[m - 1] + " de " + y;
    }

    public int getAnyo() {
        return getInt() / 10000;
    }

    public int getMes() {
        int xyyyymmdd = getInt();
        int a = xyyyymmdd / 10000;
        // Example: 20240305 minus 2024*10000 leaves 305, and 305/100 = 3.
        return (xyyyymmdd - a * 10000) / 100;
    }

    public int getDia() {
        int xyyyymmdd = getInt();
        int m = xyyyymmdd / 100;
        // Example: 20240305 minus 202403*100 leaves 5.
        return xyyyymmdd - m * 100;
    }

    // <editor-fold defaultstate="collapsed" desc="Helpers">
    public static XDate get(Object ret) {
        // null and XDate pass through unchanged; other Dates go through their milliseconds and
        // Integer is read as yyyyMMdd; any other type is cast to String and raises
        // ClassCastException if it is not one.
        if (ret == null || ret instanceof XDate) {
            return (XDate) ret;
        }
        if (ret instanceof java.util.Date) {
            return new XDate((java.util.Date) ret);
        }
        if (ret instanceof Integer) {
            return new XDate((Integer) ret);
        }
        return new XDate((String) ret);
    }

    /**
     * Fecha la segunda ha de ser mayor o igual que la primera
     *
     * @param fechaDesde Fecha inicial
     * @param fechaHasta Fecha final
     * @return El número de días transcurridos
     */
    public static int getElapsedDays(XDate fechaDesde, XDate fechaHasta) {
        if (fechaDesde.compareTo(fechaHasta) > 0) {
            throw new IllegalArgumentException();
        }
        GregorianCalendar calendar = new GregorianCalendar();

        calendar.setTime(fechaHasta);
        int yBase = calendar.get(GregorianCalendar.YEAR);
        int dHasta = calendar.get(GregorianCalendar.DAY_OF_YEAR);

        calendar.setTime(fechaDesde);
        int y = calendar.get(GregorianCalendar.YEAR);
        int d = calendar.get(GregorianCalendar.DAY_OF_YEAR);
        // Same year: the difference in day of year. Otherwise: days left in the start year, plus
        // days into the end year, plus the full length of each year between. Example: 2023-12-30
        // to 2024-01-02: 365 - 364 = 1, plus 2, gives 3.
        if (y == yBase) {
            return dHasta - d;
        } else {
            int ret = calendar.getActualMaximum(GregorianCalendar.DAY_OF_YEAR) - d; // días desde d hasta fin de y
            ret += dHasta;
            for (int y2 = y + 1; y2 < yBase; y2++) {
                calendar.add(GregorianCalendar.YEAR, 1);
                ret += calendar.getActualMaximum(GregorianCalendar.DAY_OF_YEAR);
            }
            return ret;
        }
    }

    public static String getMes(int mes) {
        // The index is zero-based: getMes(0) is "Enero", unlike the instance getMes(), which
        // returns 1 to 12.
        return MONTH_NAMES[mes];
    }

    // </editor-fold>
    public static XDate getAnyoAnterior(XDate fecha) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(fecha);   // Forzamos el cálculo previo de getTime() en fecha
        int day = calendar.get(GregorianCalendar.DAY_OF_MONTH);
        int lastDay = calendar.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
        calendar.add(GregorianCalendar.YEAR, -1);
        // The last day of a month maps to the last day of the same month a year earlier. Example:
        // 2024-02-29 gives 2023-02-28, and 2025-02-28 gives 2024-02-29.
        if (day == lastDay) {
            calendar.set(GregorianCalendar.DAY_OF_MONTH, calendar.getActualMaximum(GregorianCalendar.DAY_OF_MONTH));
        }
        return new XDate(calendar);
    }

    public static XDate getFechaMenosUnDia(XDate fecha) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(fecha);   // Forzamos el cálculo previo de getTime() en fecha
        // The calendar handles month and year rollover. Example: 2024-03-01 gives 2024-02-29.
        calendar.add(GregorianCalendar.DATE, -1);
        return new XDate(calendar);
    }

    // <editor-fold defaultstate="collapsed" desc="Comparaciones">
    @Override
    public int hashCode() {
        // Hashing uses only the date int, matching equals; the inherited millisecond value plays
        // no part.
        return _yyyymmdd;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof XDate) && (_yyyymmdd == ((XDate) obj)._yyyymmdd);
    }

    @Override
    public int compareTo(java.util.Date obj) {
        // The argument must be an XDate; any other Date fails the cast with ClassCastException.
        return Integer.compare(_yyyymmdd, ((XDate) obj)._yyyymmdd);
    }
    // </editor-fold>
}
