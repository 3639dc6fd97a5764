package app.sales;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.sql.Types;

import lib.util.XArray;

/**
 * DIFFERENT (valor1, valor2): one row whose DIFFERENT column tells whether the two values differ
 * (numbers compare by value whatever their scale; two nulls are equal).
 */
public class DifferentCheck extends bd4.jdbc.Procedure {
  private static final SQLRowType TYPE = new SQLRowType();
  static {
    TYPE.add("DIFFERENT", Types.BOOLEAN);
  }
  private SQLRow row;

  @Override
  public void execute(XArray values) {
    row = createRow(TYPE);
    row.set(1, !sameValue(values.get(0), values.get(1)));
  }

  @Override
  public SQLRow nextRow() {
    SQLRow ret = row;
    row = null;
    return ret;
  }
}
