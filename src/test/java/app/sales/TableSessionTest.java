/*
 * Drives a page-file table whose primary key is CODE and whose second index is on NAME: a session
 * inserts 300 rows, updates one and deletes one, then the page file is flushed, closed and
 * reopened under a new Table with the same schema and the same roots vector, and a second session
 * checks the row count, the key lookups, the NAME index order and a full row scan. The one
 * IntVector is handed to both Table instances, so the reopened table starts from whatever the
 * first one left in it.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TableSessionTest {
  @TempDir
  Path dir;

  /**
   * Columns are CODE (0), NAME (1) and PRICE (2); finish is called only after the key and the
   * index are added, and the test later opens the NAME index as index 1.
   */
  private static TableSchema schema() {
    TableSchema schema = new TableSchema("DBA", "ARTICLES", null);
    schema.addColumn("CODE", Types.CHAR, 10, false);
    schema.addColumn("NAME", Types.CHAR, 40, true);
    schema.addColumn("PRICE", Types.DECIMAL, 2, true);
    schema.setPrimaryKey(new ArrayList<>(Arrays.asList("CODE")));
    schema.addIndex(new ArrayList<>(Arrays.asList("NAME")));
    schema.finish();
    return schema;
  }

  /**
   * A null price leaves PRICE null; otherwise the text is parsed as given, so "42.50" keeps two
   * decimals.
   */
  private static Row row(TableSchema schema, String code, String name, String price) {
    Row row = new Row(schema);
    row.setValue(0, code);
    row.setValue(1, name);
    row.setValue(2, price == null ? null : new BigDecimal(price));
    return row;
  }

  /**
   * The key is frozen after its one value is set, before it is used for lookups.
   */
  private static IndexRow key(TableSchema schema, String code) {
    IndexRow key = new IndexRow(schema.getPrimaryKey().getColumns());
    key.setValue(0, code);
    key.freeze();
    return key;
  }

  /** Rows keep their indexes in step through insert, update and delete, and after reopening. */
  @Test
  void insertUpdateDeleteAndReopen() throws Exception {
    // The loop makes codes A0 to A299, only seven distinct names ("Name 0" to "Name 6", from i %
    // 7) and prices such as 42.50 for A42.
    File file = new File(dir.toFile(), "PAGES.dat");
    TableSchema schema = schema();
    IntVector roots = new IntVector();
    PageFile pages = new PageFile(file, 1024);
    Table table = new Table(pages, new CacheFactory(8), schema, roots);
    try (TableSession session = table.openSession()) {
      for (int i = 0; i < 300; i++) {
        session.insert(row(schema, "A" + i, "Name " + (i % 7), i + ".50"));
      }
      // A5 already exists, so the insert is refused and the count stays at 300.
      assertThrows(DuplicateKeyException.class, () -> session.insert(row(schema, "A5", "x", null)));
      assertEquals(300, session.rowCount());

      Row old = session.findRowByKey(key(schema, "A42"));
      // The update is given both the stored row and a changed copy, so only NAME differs between
      // them.
      Row changed = new Row(old);
      changed.setValue(1, "Changed");
      session.update(old, changed);
      session.delete(session.findRowByKey(key(schema, "A43")));
    }
    // Flushing before close puts the pages in the file that the reopened PageFile reads.
    pages.flush();
    pages.close();

    pages = new PageFile(file, 1024);
    table = new Table(pages, new CacheFactory(8), schema, roots);
    try (TableSession session = table.openSession()) {
      assertEquals(299, session.rowCount());
      assertEquals("Changed", session.findRowByKey(key(schema, "A42")).getValue(1));
      // PRICE is unchanged by the NAME update: 42 + ".50" gives 42.50.
      assertEquals(new BigDecimal("42.50"), session.findRowByKey(key(schema, "A42")).getValue(2));
      assertNull(session.findRowByKey(key(schema, "A43")));

      IndexCursor2 byName = session.openIndexCursor(1);
      IndexRow name = byName.newKey();
      name.setValue(0, "Changed");
      // "Changed" sorts before every "Name n", so the seek lands on A42 and the next entry is the
      // first "Name 0".
      byName.seek(name, true);
      assertEquals("A42", session.readRow(byName.current().getRowId()).getValue(0));
      byName.next();
      assertEquals("Name 0", byName.current().getValue(0));

      int count = 0;
      // The scan counts 299, so the delete removed the row itself and not only its keys.
      Cursor rows = session.openRowIterator();
      for (rows.reset(); rows.hasNext(); rows.next()) {
        count++;
      }
      assertEquals(299, count);
    }
  }
}
