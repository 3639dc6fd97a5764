package lib.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import lib.util.Util;

/**
 * Reads a text file line by line, in the single-byte set of ByteDecoder when singleByte is set
 * (as CsvFileInput's useStream), else in Util.DEFAULT_CHARSET.
 */
public final class TextFileInput implements AutoCloseable {

    private final BufferedReader reader;

    public TextFileInput(String path, boolean singleByte) throws IOException {
        reader = new BufferedReader(new InputStreamReader(new FileInput(path),
                singleByte ? ByteDecoder.CHARSET : Util.DEFAULT_CHARSET));
    }

    /**
     * The next line without its end, or null at the end of the file.
     */
    public String readLine() throws IOException {
        return reader.readLine();
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
