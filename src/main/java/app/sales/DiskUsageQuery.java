/*
 * Measures three folders and returns their sizes, in gigabytes, as a single result row: execute
 * builds and fills the row, and nextRow hands it out once, so each execute yields exactly one row.
 */
package app.sales;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;

import lib.util.XArray;

/**
 * DISK_USAGE: one row with the gigabytes the server's folders take: HOME (the databases), BACKUP
 * (the copies) and FILES (the documents), all under the base folder.
 */
public class DiskUsageQuery extends bd4.jdbc.Procedure {
  private static final SQLRowType TYPE = new SQLRowType();
  static {
    TYPE.add("HOME", Types.DECIMAL);
    TYPE.add("BACKUP", Types.DECIMAL);
    TYPE.add("FILES", Types.DECIMAL);
  }
  private SQLRow row;

  @Override
  public void execute(XArray values) {
    row = createRow(TYPE);
    row.set("HOME", gigabytes(new File(AppPaths.dataDir())));
    row.set("BACKUP", gigabytes(new File(AppPaths.baseDir() + "backup")));
    row.set("FILES", gigabytes(new File(AppPaths.baseDir() + "files")));
  }

  private static BigDecimal gigabytes(File folder) {
    // Bytes over 2^30, kept to two decimals with half-up rounding; for example, 1610612736 bytes
    // gives 1.50.
    return BigDecimal.valueOf(size(folder)).divide(BigDecimal.valueOf(1L << 30), 2, RoundingMode.HALF_UP);
  }

  private static long size(File file) {
    File[] files = file.listFiles();
    // listFiles gives null for a plain file or an unlistable path, so that path counts as its
    // length; a missing path counts 0.
    if (files == null) return file.length();
    long total = 0;
    for (File f : files) total += size(f);
    return total;
  }

  @Override
  public SQLRow nextRow() {
    // The row is cleared after the first call, so the next call returns null and ends the result.
    SQLRow ret = row;
    row = null;
    return ret;
  }
}
