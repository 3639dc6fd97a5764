/*
 * Checks that text stored as windows-1252 single bytes is decoded correctly by the file readers.
 * write puts a string into a temporary file, and each test reads it back through CsvFileInput or
 * TextFileInput. The CSV test reads two records field by field, calling next between them. The
 * text test reads lines from the windows-1252 file with the flag true, then rewrites the file in
 * Util.DEFAULT_CHARSET and reads it with the flag false.
 */
package lib.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lib.util.XTime;

class ByteDecoderTest {

    @TempDir
    Path dir;

    /**
     * Every call overwrites the same datos.csv in the per-test folder, so a reader only sees the
     * text from the last write.
     */
    private File write(String text) throws Exception {
        File f = dir.resolve("datos.csv").toFile();
        Files.write(f.toPath(), text.getBytes(Charset.forName("windows-1252")));
        return f;
    }

    @Test
    void csvInStreamModeReadsSingleByteText() throws Exception {
        // The euro sign is a single byte in windows-1252 but has no Latin-1 code, so reading it
        // back proves the single-byte charset is the one applied.
        File f = write("Peña;12,50;08:30\r\n\u20acuro;1;23:59:59\r\n");
        // With ',' given here, the field 12,50 is read as the decimal 12.50.
        try (CsvFileInput in = new CsvFileInput(f, true, ';', '"', ',', "dd/MM/yyyy")) {
            assertEquals("Peña", in.readString());
            assertEquals(new BigDecimal("12.50"), in.readBigDecimal());
            assertEquals(new XTime("08:30"), in.readTime());
            in.next();
            assertEquals("\u20acuro", in.readString());
            assertEquals(1, in.readInteger());
            assertEquals(new XTime("23:59:59"), in.readTime());
            in.next();
            // After the second next no record is left, so the trailing CRLF does not start an
            // empty record.
            assertFalse(in.hasNext());
        }
    }

    @Test
    void textFileInputReadsLinesInEitherCharset() throws Exception {
        File f = write("11 Cañada\r\n22 fin");
        try (TextFileInput in = new TextFileInput(f.getPath(), true)) {
            assertEquals("11 Cañada", in.readLine());
            assertEquals("22 fin", in.readLine());
            assertNull(in.readLine());
        }
        Files.writeString(f.toPath(), "ñ\n", lib.util.Util.DEFAULT_CHARSET);
        try (TextFileInput in = new TextFileInput(f.getPath(), false)) {
            assertEquals("ñ", in.readLine());
        }
    }
}
