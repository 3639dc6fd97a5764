/*
 * Reads delimited text one column at a time from a file, either through a Reader in a given or
 * default charset or through a byte stream whose bytes ByteDecoder maps. The constructor primes
 * the first character. After that, current holds the character under the cursor and advance moves
 * it, folding line-ending pairs into one newline. Callers read a row's columns with the typed read
 * methods or skip, then call next to move to the following row; row and column feed every error
 * message. Empty columns come back as null, and format errors surface as IOExceptions that are
 * thrown without being declared.
 */
package lib.io;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import lib.util.TextUtil;
import lib.util.Util;
import lib.util.XDate;
import lib.util.XTime;

public final class CsvFileInput implements AutoCloseable {

    private Reader reader;
    private InputStream stream;

    /**
     * Reused for every column read, so the String that readString returns is the only copy that
     * survives the next read.
     */
    private StringBuilder buffer = new StringBuilder();

    private char delimiter;
    private char quote;
    private DateFormat dateFormat;
    private DateFormat timeFormat;
    private DateFormat shortTimeFormat;

    /**
     * The character under the cursor, or -1 once input ends.
     */
    private int current;
    /**
     * Holds the previous newline character while a line ending is being read, and 0 otherwise.
     * This lets a CR LF or LF CR pair give one newline while CR CR or LF LF gives two.
     */
    private int lastChar;

    /**
     * Rows count from 1 and columns from 0, so column is how many columns of the current row have
     * been read.
     */
    private int row = 1;
    private int column = 0;
    private boolean commaDecimal;
    /**
     * True once the cursor has moved past a newline, which blocks further column reads until next
     * clears it.
     */
    private boolean endOfRow;

    public CsvFileInput(String path) throws IOException {
        this(new File(path));
    }

    public CsvFileInput(File file) throws IOException {
        // Defaults: semicolon delimiter, double-quote quote, comma decimals, day/month/year dates,
        // and text read in Util.DEFAULT_CHARSET.
        this(file, false, ';', '"', ',', "dd/MM/yyyy");
    }

    public CsvFileInput(String path, boolean useStream, char delimiter, char quote, char decimalSeparator,
                        String dateFormatPattern) throws IOException {
        this(new File(path), useStream, delimiter, quote, decimalSeparator, dateFormatPattern);
    }

    public CsvFileInput(String path, boolean useStream, char delimiter, char quote, char decimalSeparator,
                        SimpleDateFormat dateFormat) throws IOException {
        this(new File(path), useStream, delimiter, quote, decimalSeparator, dateFormat);
    }

    public CsvFileInput(File file, boolean useStream, char delimiter, char quote, char decimalSeparator,
                        String dateFormatPattern) throws IOException {
        this(file, useStream, delimiter, quote, decimalSeparator, new SimpleDateFormat(dateFormatPattern));
    }

    public CsvFileInput(File file, boolean useStream, char delimiter, char quote, char decimalSeparator,
                        SimpleDateFormat dateFormat) throws IOException {
        // useStream selects the byte-stream path, where ByteDecoder maps each byte instead of a
        // charset.
        if (useStream)
            stream = new FileInput(file);
        else reader = Files.newBufferedReader(file.toPath(), Util.DEFAULT_CHARSET);

        start(delimiter, quote, decimalSeparator, dateFormat);
    }

    public CsvFileInput(File file, String charsetName, char delimiter, char quote, char decimalSeparator,
                        SimpleDateFormat dateFormat) throws IOException {
        reader = Files.newBufferedReader(file.toPath(), Charset.forName(charsetName));
        start(delimiter, quote, decimalSeparator, dateFormat);
    }

    /** Configures the reader of the open file, closing the file when that fails. */
    private void start(char delimiter, char quote, char decimalSeparator, SimpleDateFormat dateFormat)
            throws IOException {
        try {
            configure(delimiter, quote, decimalSeparator, dateFormat);
            // Loads the first character into current, which every read inspects before moving on;
            // until then current is 0.
            advance();
        } catch (IOException | RuntimeException e) {
            // The caller never receives an object to close, so the file is closed here, and any
            // error from close is attached to the original as suppressed.
            try {
                close();
            } catch (IOException closeError) {
                e.addSuppressed(closeError);
            }
            throw e;
        }
    }

    private void configure(char delimiter, char quote, char decimalSeparator, SimpleDateFormat dateFormat) {
        this.delimiter = delimiter;
        this.quote = quote;
        this.dateFormat = dateFormat;
        timeFormat = new SimpleDateFormat("HH:mm:ss");
        shortTimeFormat = new SimpleDateFormat("HH:mm");

        // Only ',' or '.' is accepted, and the choice is kept as a flag for decimal parsing.
        switch (decimalSeparator) {
            case ',' -> commaDecimal = true;
            case '.' -> commaDecimal = false;
            default -> throw new IllegalArgumentException("El separador de los decimales debe ser una coma o un punto.");
        }
    }

    @Override
    public void close() throws IOException {
        // Each field is nulled after closing, so a second close does nothing.
        if (reader != null) {
            reader.close();
            reader = null;
        }
        if (stream != null) {
            stream.close();
            stream = null;
        }
    }

    private int nextChar() throws IOException {
        return stream == null ? reader.read() : ByteDecoder.decode(stream.read());
    }

    /**
     * Avanza el lector un caracter.
     *
     * @throws IOException Se ha llegado al final del CSV.
     */
    private void advance() throws IOException {
        // Moving past the end is an error, so every loop checks hasNext before calling this.
        if (!hasNext()) throw new EOFException();
        // Records whether the character being left is a newline, that is, whether the cursor is
        // just crossing a row end.
        endOfRow = isNewLine();

        current = nextChar();

        // For CR LF, the CR arrives with lastChar 0, is stored and becomes '\n'. The LF then
        // differs from lastChar, so it is dropped and the next character is read in its place. A
        // lone CR, or each CR of CR CR, becomes its own newline.
        if (current == '\n' || current == '\r') {
            if (lastChar == 0 || lastChar == current) {
                lastChar = current;
                current = '\n';
            } else {
                lastChar = 0;
                current = nextChar();
            }
        } else lastChar = 0;
    }

    private boolean isNewLine() {
        return current == '\n';
    }

    public boolean hasNext() {
        return current != -1;
    }

    public boolean hasMoreColumns() {
        return hasNext() && !endOfRow;
    }

    public void assertNoMoreColumns() throws IOException {
        if (hasMoreColumns())
            throw new IOException("No se permite más de " + column + " columnas.");
    }

    /**
     * Counts a new row only while input remains, skips any unread columns of the current row, and
     * clears endOfRow so the new row's columns can be read.
     */
    public void next() throws IOException {
        if (hasNext()) {
            ++row;
            column = 0;
        }
        while (!endOfRow && hasNext()) advance();
        endOfRow = false;
    }

    /**
     * The newline is left alone because it ends the row and the column logic must still see it.
     */
    private void skipWhitespace() throws IOException {
        while (!isNewLine() && Character.isWhitespace(current)) advance();
    }

    private boolean isColumnEnd() {
        return isDelimiter() || isNewLine() || !hasNext();
    }

    private boolean isDelimiter() {
        return current == delimiter;
    }

    private boolean isQuote() {
        return current == quote;
    }

    public void skip() {
        readColumn((StringBuilder)null);
    }

    /**
     * The common path of every read: skip leading whitespace, read a quoted or unquoted value,
     * skip trailing whitespace, then step over one delimiter or newline. Stepping over the newline
     * sets endOfRow, so the last column consumes the row end. A column with nothing before its
     * delimiter leaves the destination empty. IOExceptions leave undeclared.
     */
    private void readColumn(StringBuilder destination) {
        try {
            if (hasMoreColumns()) {
                if (destination != null) destination.setLength(0);
                ++column;

                skipWhitespace();

                if (isQuote()) readQuoted(destination);
                else if (!isColumnEnd()) readUnquoted(destination);

                skipWhitespace();
                if (isDelimiter() || isNewLine()) advance();
            } else throw newError("No hay siguiente columna");
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Starts past the opening quote. Two quotes in a row give one literal quote, so with a double
     * quote, "a""b" reads as a"b. A lone quote closes the value and may be followed only by
     * whitespace and then a delimiter, newline or end of input. Delimiters and newlines inside the
     * quotes are kept, and end of input inside them simply ends the value.
     */
    private void readQuoted(StringBuilder destination) throws IOException {
        advance();
        while (true) {
            if (isQuote()) {
                advance();
                if (isQuote()) {
                    advance();
                    if (destination != null) destination.append(quote);
                } else {
                    skipWhitespace();
                    if (isColumnEnd()) break;
                    throw newError("Se ha encontrado un separador de texto que no va seguido de otro igual, ni de un separador, ni de un fin de línea");
                }
            } else if (hasNext()) {
                appendChar(destination);
            } else break;
        }
    }

    /**
     * A quote inside an unquoted value is an error. Runs of spaces collapse to one, and trailing
     * spaces are dropped, so ' a   b ' reads as 'a b'. Only the space character is treated this
     * way; tabs between words are appended as they are.
     */
    private void readUnquoted(StringBuilder destination) throws IOException {
        while (!isColumnEnd()) {
            if (isQuote()) throw newError("Hay un separador de texto mal situado");
            if (current == ' ') {
                while (current == ' ') advance();
                if (isColumnEnd()) break;
                /** Cada serie de espacios se reduce a uno, que no se añade al principio. */
                if (destination != null && destination.length() > 0) destination.append(' ');
            }
            appendChar(destination);
        }
    }

    /**
     * Añade el caracter actual al buffer de destino y avanza el lector un caracter.
     */
    private void appendChar(StringBuilder destination) throws IOException {
        // The two-character sequence backslash then n becomes a newline, and so does character
        // code 12 (form feed). Any other character is appended as its char value.
        final int toAppend = current;
        advance();
        if (toAppend == '\\' && current == 'n') {
            if (destination != null) destination.append('\n');
            advance();
        } else if (destination != null)
            destination.append(toAppend == 12 ? '\n' : (char)toAppend);
    }

    public String readString() {
        readColumn(buffer);
        // Trimming also drops spaces kept inside quotes, so an empty or blank column gives null.
        final String value = buffer.toString().trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * Newlines become spaces, then the value is cut to maxLength and trimmed again; 'ab cd' with
     * maxLength 3 gives 'ab'.
     */
    public String readString(int maxLength) {
        String value = readString();

        if (value != null) {
            /** Se sustituyen los saltos de línea por espacios. */
            if (value.indexOf('\n') != -1)
                value = value.replace('\n', ' ').trim();

            if (value.length() > maxLength)
                value = value.substring(0, maxLength).trim();
        }
        return value;
    }

    public Integer readInteger() {
        final String value = readString();
        // A non-numeric value throws NumberFormatException from Integer.valueOf.
        return value == null ? null : Integer.valueOf(value);
    }

    public Boolean readBoolean() throws IOException {
        final String value = readString();
        if (value == null) return null;

        // Matching ignores case and accepts 1/0, T/F and TRUE/FALSE. Anything else is an
        // IOException that shows the upper-cased value.
        final String upper = value.toUpperCase();
        if (upper.equals("1")||upper.equals("T")||upper.equals("TRUE")) return true;
        if (upper.equals("0")||upper.equals("F")||upper.equals("FALSE")) return false;
        throw new IOException("Valor 'Boolean' incorrecto: " + upper);
    }

    public BigDecimal readBigDecimal() {
        // A blank column passes null to TextUtil.parseDecimal, together with the comma flag set in
        // configure.
        return TextUtil.parseDecimal(readString(), commaDecimal);
    }

    public BigDecimal readBigDecimal(int scale) {
        BigDecimal dec = readBigDecimal();
        // Rounds half up, so 2.345 with scale 2 gives 2.35; null stays null.
        if (dec != null) dec = dec.setScale(scale, RoundingMode.HALF_UP);
        return dec;
    }

    public XDate readDate() {
        final String str = readString();
        if (str != null) {
            try {
                // A parse failure is rethrown as an undeclared IOException that carries the
                // parser's stack trace.
                return new XDate(dateFormat.parse(str));
            } catch (ParseException ex) {
                final IOException ioe = new IOException("Fecha errónea: " + str);
                ioe.setStackTrace(ex.getStackTrace());
                throw sneakyThrow(ioe);
            }
        }
        return null;
    }

    public XTime readTime() {
        final String str = readString();
        if (str != null) {
            try {
                // Strings longer than five characters use HH:mm:ss and the rest use HH:mm, so
                // 08:30 takes the short pattern and 08:30:15 the long one.
                final Date date = str.length() > 5 ? timeFormat.parse(str) : shortTimeFormat.parse(str);
                return new XTime(date);
            } catch (ParseException ex) {
                final IOException ioe = new IOException("Hora errónea: " + str);
                ioe.setStackTrace(ex.getStackTrace());
                throw sneakyThrow(ioe);
            }
        }
        return null;
    }

    public int getColumn() {
        return column;
    }

    public boolean getComaDecimal() {
        return commaDecimal;
    }

    /**
     * Appends the current row and column, where column is the number of columns of this row read
     * so far.
     */
    private IOException newError(String msg) {
        return new IOException(msg + ". Posición: fila " + row + ", columna " + column + ".");
    }

    /** Lanza la excepción sin necesidad de declararla. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T)thrown;
    }
}
