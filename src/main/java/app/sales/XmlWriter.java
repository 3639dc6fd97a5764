/*
 * Writes ISO 20022 payment files by hand. Each factory writes the XML declaration and opens a
 * Document root with the direct-debit or transfer namespace. Callers then nest elements with
 * openTag, writeElement and closeTag, and close writes the closing Document tag and closes the
 * stream. A stack of open tag names checks that every closeTag matches the latest openTag. Element
 * text passes through escapeXml, which maps each character through the safeChars table, drops
 * anything not listed and turns markup characters into entities.
 */
package app.sales;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import lib.io.BufferedOutput;

public class XmlWriter implements AutoCloseable {
    private OutputStream out;
    /**
     * Holds the names pushed by openTag; writeElement writes its own end tag and never touches the
     * stack.
     */
    private lib.util.XQueue tagStack = new lib.util.XQueue();

    /**
     * The index is a character code from 0 to 255; the value is the character written for it, or 0
     * when the character is dropped.
     */
    private static final char[] safeChars = new char[256];

    private XmlWriter(File fichero) throws IOException {
        out = new BufferedOutput(fichero);
    }

    public static XmlWriter createDirectDebitFile(File fichero) throws IOException {
        XmlWriter xml = new XmlWriter(fichero);
        xml.writeRaw("<?xml version=\"1.0\" ");
        xml.writeRaw("encoding=\"UTF-8\" standalone=\"no\"?>");
        xml.writeRaw("<Document ");
        xml.writeRaw("xmlns=\"urn:iso:std:iso:20022:tech:xsd:pain.008.001.02\">");
        return xml;
    }

    public static XmlWriter createTransferFile(File fichero) throws IOException {
        XmlWriter xml = new XmlWriter(fichero);
        xml.writeRaw("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.writeRaw("<Document ");
        xml.writeRaw("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
        xml.writeRaw("xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ");
        xml.writeRaw("xmlns=\"urn:iso:std:iso:20022:tech:xsd:pain.001.001.03\">");
        return xml;
    }
    
    public void openTag(String nombre) throws IOException {
        tagStack.push(nombre);
        writeRaw("<" + nombre + ">");
    }
    
    public void closeTag(String nombre) throws IOException {
        // A name that differs from the last opened tag throws AssertionError before any end tag is
        // written.
        if (!nombre.equals(tagStack.pop())) throw new AssertionError();
        writeRaw("</" + nombre + ">");
    }
    
    public void writeElement(String tag, String content) throws IOException {
        writeRaw("<" + tag +">");
        writeRaw(escapeXml(content));
        // The start tag may carry attributes, so the end tag keeps only the name before the first
        // space. Example: "InstdAmt Ccy=\"EUR\"" closes as </InstdAmt>.
        int index = tag.indexOf(' ');
        tag = index == -1 ? tag : tag.substring(0, index);
        writeRaw("</" + tag + ">");
    }
    
    private void writeRaw(String str) throws IOException {
        // OutputStream.write(int) keeps only the low 8 bits of each char, so tag names and escaped
        // text must stay within single-byte codes.
        for (int i = 0, n = str.length(); i < n; i++) out.write(str.charAt(i));
    }

    private String escapeXml(String str) {
        StringBuilder sb = new StringBuilder();
            
        for (int i = 0, n = str.length(); i < n; i++) {
            char ch = str.charAt(i);
            // Substituir caracteres UNICODE por ASCII equivalentes
            if ((ch & 0xFF00) != 0) {
                switch(ch) {
                    case '\u2032':
                        ch = '\'';
                        break;
                    case '\u2033':
                        ch = '"';
                        break;
                    case '\u201a':
                        ch = ',';
                        break;
                    case 0x2018: case 0x2019:
                    case 0x201b:
                        ch = '\'';
                        break;
                    // comillas línea doble dialogo (inicio - final)
                    case 0x201c: case 0x201d:
                    case 0x201f:
                        ch = '"';
                        break;
                    default:
                        ch = 0;
                }
            }
            
            // Examples: 'b' stays 'b', '@' maps to 0 and is dropped, and '&' maps to itself and is
            // written as &amp; below.
            char ch2 = safeChars[ch];

            switch (ch2) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                default:
                    // Code 0 means dropped; every other mapped character is copied.
                    if (ch2 != 0) sb.append(ch2); 
            }
        }
        return sb.toString();
    }
    
    /** Opens the group header of an order and its initiating party, after the party's name; the caller closes both. */
    public void openGroupHeader(String id, int count, BigDecimal sum, String party) throws IOException {
        // Leaves GrpHdr and InitgPty open; the caller must close InitgPty and then GrpHdr, or
        // closeTag throws.
        openTag("GrpHdr");
        writeElement("MsgId", id);
        // Local time of the call, with no zone offset.
        writeElement("CreDtTm", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
        writeTotals(count, sum);
        openTag("InitgPty");
        writeElement("Nm", party);
    }

    /** The number of transactions and their control sum. */
    public void writeTotals(int count, BigDecimal sum) throws IOException {
        writeElement("NbOfTxs", String.valueOf(count));
        // toPlainString never uses exponent notation; for example, 1E+3 is written as 1000.
        writeElement("CtrlSum", sum.toPlainString());
    }

    /** An account by its IBAN, written without blanks. */
    public void writeAccount(String tag, String iban) throws IOException {
        openTag(tag);
        openTag("Id");
        // Example: "ES12 3456" is written as "ES123456".
        writeElement("IBAN", iban.replace(" ", ""));
        closeTag("Id");
        closeTag(tag);
    }

    /** A bank by its BIC; without one, the norm's NOTPROVIDED. */
    public void writeAgent(String tag, String bic) throws IOException {
        openTag(tag);
        openTag("FinInstnId");
        // An empty BIC writes Othr/Id NOTPROVIDED instead of a BIC element.
        if (bic.isEmpty()) {
            openTag("Othr");
            writeElement("Id", "NOTPROVIDED");
            closeTag("Othr");
        } else writeElement("BIC", bic);
        closeTag("FinInstnId");
        closeTag(tag);
    }

    @Override
    public void close() throws IOException {
        // Ends the root opened by either factory; any tags still on the stack are not closed.
        writeRaw("</Document>");
        out.close();
    }
    
    // Inicialización

    static {
    // Caracteres aceptados en los ficheros XML, el resto se eliminan
        for (int i = 0; i < safeChars.length; i++) {
            // Every code starts as dropped. The assignments below allow digits, ASCII letters, a
            // few punctuation marks and space, and map some codes above 127 onto plain letters.
            safeChars[i] = 0;
        }
        
        for (char ch = '0'; ch <= '9'; ch++) {
            safeChars[ch] = ch;
        }
        // On these lines, each code above 127 maps onto the plain ASCII letter of its line, so it
        // is written as that letter.
        safeChars[192] = safeChars[193] = safeChars['A'] = 'A';
        safeChars[224] = safeChars[225] = safeChars['a'] = 'a';
        safeChars['B'] = 'B';
        safeChars['b'] = 'b';
        safeChars[199] = safeChars['C'] = 'C';
        safeChars[231] = safeChars['c'] = 'c';
        safeChars['D'] = 'D';
        safeChars['d'] = 'd';
        safeChars[200] = safeChars[201] = safeChars['E'] = 'E';
        safeChars[232] = safeChars[233] = safeChars['e'] = 'e';
        safeChars['F'] = 'F';
        safeChars['f'] = 'f';
        safeChars['G'] = 'G';
        safeChars['g'] = 'g';
        safeChars['H'] = 'H';
        safeChars['h'] = 'h';
        safeChars[204] = safeChars[205] = safeChars['I'] = 'I';        
        safeChars[236] = safeChars[237] = safeChars['i'] = 'i';
        safeChars['J'] = 'J';
        safeChars['j'] = 'j';
        safeChars['K'] = 'K';
        safeChars['k'] = 'k';
        safeChars['L'] = 'L';
        safeChars['l'] = 'l';
        safeChars['M'] = 'M';
        safeChars['m'] = 'm';
        safeChars[209] = safeChars['N'] = 'N';        
        safeChars[241] = safeChars['n'] = 'n';
        safeChars[210] = safeChars[211] = safeChars['O'] = 'O';        
        safeChars[242] = safeChars[243] = safeChars['o'] = 'o';
        safeChars['P'] = 'P';
        safeChars['p'] = 'p';
        safeChars['Q'] = 'Q';
        safeChars['q'] = 'q';
        safeChars['R'] = 'R';
        safeChars['r'] = 'r';
        safeChars['S'] = 'S';
        safeChars['s'] = 's';
        safeChars['T'] = 'T';
        safeChars['t'] = 't';
        safeChars[220] = safeChars[218] = safeChars[217] = safeChars['U'] = 'U';        
        safeChars[252] = safeChars[250] = safeChars[249] = safeChars['u'] = 'u';
        safeChars['V'] = 'V';
        safeChars['v'] = 'v';        
        safeChars['W'] = 'W';
        safeChars['w'] = 'w';        
        safeChars['X'] = 'X';
        safeChars['x'] = 'x';        
        safeChars['Y'] = 'Y';
        safeChars['y'] = 'y';
        safeChars['Z'] = 'Z';
        safeChars['z'] = 'z';
        
        safeChars['/'] = '/';
        safeChars['-'] = '-';
        safeChars['_'] = '_';
        safeChars['?'] = '?';
        safeChars[':'] = ':';
        safeChars['('] = '(';
        safeChars[')'] = ')';
        safeChars['.'] = '.';
        safeChars[','] = ',';
        safeChars['\''] = '\'';
        safeChars['"'] = '"';
        safeChars['+'] = '+';
        // These markup characters must map to themselves so escapeXml's switch sees them and
        // writes entities; left at 0, they would vanish.
        safeChars['<'] = '<';
        safeChars['>'] = '>';
        safeChars['&'] = '&';
        
        // Space is the only whitespace kept; tabs and line breaks map to 0 and are dropped.
        safeChars[' '] = ' ';        
    }
}
