/*
 * Static text helpers: display formatting of numbers, dates and times; decimal parsing under
 * either separator convention; comma-separated list splitting and joining; cleanup of text to
 * Latin-1 with typographic punctuation folded to ASCII; and hex encoding. formatNumber and
 * parseDecimal share the disErPo flag: true means '.' groups thousands and ',' marks decimals,
 * false the reverse.
 */
package lib.util;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public final class TextUtil {

    /**
     * Formateador simple, soportaría rápidamente la extensión
     *
     * @param ret Objeto a formatear
     * @return Representación textual del objeto.
     */
    public static String format(Object ret) {
        if (ret == null) {
            return null;
        }

        // BigDecimal always uses the '.' thousands and ',' decimal convention here; XDate is shown
        // as day-month-year and XTime as hours and minutes.
        if (ret instanceof BigDecimal) {
            return formatNumber((BigDecimal) ret, true);
        }

        if (ret instanceof XDate) {
            return ((XDate) ret).getDMY();
        }

        if (ret instanceof XTime) {
            return ((XTime) ret).getHM();
        }

        return ret.toString();
    }

    public static String formatNumber(BigDecimal data, boolean disErPo) {
        // toPlainString avoids exponent notation, so 1E+3 is handled as "1000".
        String s = data.toPlainString();
        String sep1, sep2;
        if (disErPo) {
            sep1 = ".";
            sep2 = ",";
        } else {
            sep1 = ",";
            sep2 = ".";
        }
        int i = s.indexOf('.');
        String ret1, ret2;
        if (i == -1) {
            ret1 = s;
            ret2 = null;
        } else {
            ret1 = s.substring(0, i);
            StringBuilder buf = new StringBuilder(s.substring(i + 1));
            // Strips trailing zeros from the fraction; if all of it was zeros, the decimal part is
            // dropped entirely.
            for (;;) {
                int n = buf.length();
                if (n <= 0) {
                    break;
                }
                char c = buf.charAt(n - 1);
                if (c != '0') {
                    break;
                }
                buf.deleteCharAt(n - 1);
            }
            if (buf.length() > 0) {
                ret2 = buf.toString();
            } else {
                ret2 = null;
            }
        }
        StringBuilder ret = new StringBuilder();
        int n = ret1.length();
        // Walks the integer digits from the right, inserting a separator before every third; the
        // '-' check keeps one from following the sign. Example with true: 1234567.500 gives
        // "1.234.567,5" and -123456 gives "-123.456".
        for (i = 0; i < n; ++i) {
            char c = ret1.charAt(n - i - 1);
            if (i > 0 && i % 3 == 0 && c != '-') {
                ret.insert(0, sep1);
            }
            ret.insert(0, c);
        }

        if (ret2 != null) {
            ret.append(sep2);
            ret.append(ret2);
        }

        return ret.toString();
    }

    public static String formatWithUnit(Object o, String s) {
        String t = format(o);
        // A null value gives null rather than a bare unit.
        return (t == null) ? null : t + " " + s;
    }

    public static String[] splitList(String s) {
        if (s == null) {
            return new String[0];
        }
        // StringTokenizer skips empty fields, so "a,,b" yields two elements, each trimmed.
        StringTokenizer t = new StringTokenizer(s, ",");
        String[] r = new String[t.countTokens()];
        for (int i = 0; i < r.length; i++) {
            r[i] = t.nextToken().trim();
        }
        if (t.hasMoreTokens()) {
            throw new AssertionError();
        }
        return r;
    }

    public static String join(String[] a) {
        if (a.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String s : a) {
            // A null element is appended as the text "null", as StringBuilder does.
            sb.append(s).append(',');
        }
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    public static String join(Collection<String> c) {
        if (c.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String s : c) {
            sb.append(s).append(',');
        }
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    public static String joinExcluding(Collection<String> c, String... for_excluir) {
        Set<String> excluidos = new HashSet<>(Arrays.asList(for_excluir));
        StringBuilder sb = new StringBuilder();
        for (String s : c) {
            if (excluidos.contains(s)) {
                continue;
            }
            sb.append(s).append(',');
        }
        // Empty both when c is empty and when every element was excluded.
        if (sb.length() == 0) {
            return "";
        }
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    /**
     *
     * @param text Texto a limpiar
     * @param n Conserva los saltos de línea; si es falso se sustituyen por espacios
     * @return El texto limpio
     */
    public static String cleanText(String text, boolean n) {
        int nChars = text.length();
        StringBuilder sb = new StringBuilder(nChars);
        for (int j = 0; j < nChars; j++) {
            char c = text.charAt(j);
            // Characters U+0000 to U+00FF are kept, except NUL and vertical tab (11).
            if ((c & 0xFF00) == 0) {   // Latin-1
                // Eliminamos los nulos y el tabulador vertical; opcionalmente el salto de línea pasa a espacio
                if (c != 0 && c != 11) {
                    sb.append(!n && c == '\n' ? ' ' : c);
                }
            } else {
                // Outside Latin-1 only the listed marks survive: the low single quote becomes a
                // comma, single quotes and prime an apostrophe, double quotes and double prime
                // '"', and the euro sign is kept; anything else is dropped because there is no
                // default branch.
                switch (c) {
                    case '‚':   // U+201A
                        sb.append(',');
                        break;
                    case '‘':   // U+2018, etc
                    case '’':
                    case '‛':
                    case '′':
                        sb.append('\'');
                        break;
                    case '“':
                    case '”':
                    case '‟':
                    case '″':
                        sb.append('"');
                        break;
                    case '\u20AC':   // €
                        sb.append(c);
                        break;
                }
            }
        }
        return sb.toString();
    }

    public static String trimWhitespace(String s) {
        // Uses Character.isWhitespace for both ends; an all-whitespace string gives "" because i
        // moves past j.
        int i = 0, j = s.length() - 1;
        while (i <= j) {
            if (!Character.isWhitespace(s.charAt(i))) {
                break;
            }
            ++i;
        }
        while (i <= j) {
            if (!Character.isWhitespace(s.charAt(j))) {
                break;
            }
            j--;
        }
        return s.substring(i, j + 1);
    }

    public static BigDecimal parseDecimal(String s, boolean disErPo) {
        if (s == null) {
            return null;
        }
        int c1, c2;
        if (disErPo) {
            c1 = '.';
            c2 = ',';
        } else {
            c1 = ',';
            c2 = '.';
        }
        int n = s.length();
        StringBuilder buf = new StringBuilder(n);
        // Grouping separators are removed wherever they appear and the decimal mark becomes '.'.
        // Example with true: "1.234,5" gives "1234.5". Text BigDecimal cannot read throws
        // NumberFormatException.
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            if (c == c1) {
                continue;
            }
            buf.append((c == c2) ? '.' : c);
        }
        return new BigDecimal(buf.toString());
    }

    /**
     * Unicode Normalization Form C
     *
     * @param s Texto a normalizar
     * @return El texto normalizado
     */
    public static String normalizeNfc(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFC);
    }

    public static String toHex(byte[] array) {
        StringBuilder buf = new StringBuilder(array.length * 2);
        for (byte b : array) {
            // b & 0xFF maps negative bytes to 128..255; single-digit values get a leading zero, so
            // 10 becomes "0A".
            String x = Integer.toHexString(b & 0xFF).toUpperCase();
            int n = x.length();
            if (n == 1) {
                buf.append('0');
            } else if (n != 2) {
                throw new AssertionError();
            }
            buf.append(x);
        }
        return buf.toString();
    }
}
