package app.sales;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.io.File;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.Arrays;

import lib.util.XArray;
import lib.util.XDate;

/**
 * FILES (carpeta): the documents kept in that folder of the server's documents folder (files under
 * the base folder), one row each: NOMBRE, LONGITUD (bytes) and FECHA (last change).
 */
public class FileListing extends bd4.jdbc.Procedure {
  private static final SQLRowType TYPE = new SQLRowType();
  static {
    TYPE.add("NOMBRE", Types.CHAR);
    TYPE.add("LONGITUD", Types.DECIMAL);
    TYPE.add("FECHA", Types.DATE);
  }
  private final ArrayDeque<File> files = new ArrayDeque<>();

  @Override
  public void execute(XArray values) throws SQLException {
    String folder = values.isEmpty() || values.get(0) == null ? "" : (String) values.get(0);
    if (folder.contains("..")) throw new SQLException("Carpeta no válida: " + folder);
    files.clear();
    File[] list = new File(AppPaths.baseDir() + "files" + File.separator + folder).listFiles(File::isFile);
    if (list != null) {
      Arrays.sort(list);
      files.addAll(Arrays.asList(list));
    }
    setRowType(TYPE);
  }

  @Override
  public SQLRow nextRow() {
    File file = files.poll();
    if (file == null) return null;
    SQLRow row = newRow();
    row.set("NOMBRE", name(file));
    row.set("LONGITUD", BigDecimal.valueOf(file.length()));
    row.set("FECHA", new XDate(new java.util.Date(file.lastModified())));
    return row;
  }

  /** The name that the row gives for file. */
  protected String name(File file) {
    return file.getName();
  }
}
