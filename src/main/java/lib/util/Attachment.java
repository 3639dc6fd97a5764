package lib.util;

import java.io.File;

/**
 * A file attached to a mail, under its own name or under the given one.
 */
public final class Attachment {

    final File file;
    final String name;

    public Attachment(File file) {
        this(file, file.getName());
    }

    public Attachment(File file, String name) {
        this.file = file;
        this.name = name;
    }
}
