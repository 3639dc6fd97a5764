package app.sales;

import java.io.File;

/** FILES_DEBUG (carpeta): as FILES, with the full path of each file on the server as its NOMBRE. */
public class FileListingDebug extends FileListing {
  @Override
  protected String name(File file) {
    return file.getAbsolutePath();
  }
}
