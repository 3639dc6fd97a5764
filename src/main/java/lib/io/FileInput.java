package lib.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered input from a file, or from another stream.
 */
public class FileInput extends BufferedInputStream {

    public FileInput(File file) throws IOException {
        super(new FileInputStream(file), 65536);
    }

    public FileInput(String path) throws IOException {
        this(new File(path));
    }

    public FileInput(InputStream in) {
        super(in, 65536);
    }
}
