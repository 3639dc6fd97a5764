package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A database folder driven through DbSession as the server drives it: one Database per open of
 * the folder, sessions writing through their journal, commits, checkpoints and WAL recovery.
 */
class DbSessionTest {
  @TempDir
  Path dir;
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final AbortCheck owner = () -> false;

  @BeforeEach
  void setDataFolder() {
    System.setProperty("security.data", dir.toString());
  }

  @AfterEach
  void stop() {
    executor.shutdownNow();
    System.clearProperty("security.data");
  }

  /** A fresh Database object, as a new process opening the folder would build it. */
  private DbSession open() throws Exception {
    return open(new Database(executor, new SyncSession(), "SHOP", null, 64, null));
  }

  private DbSession open(Database database) throws Exception {
    return database.openSession(database.getSchema(), "DBA", null, owner, "test", null);
  }

  private static void createArticles(DbSession session) throws Exception {
    TableSchema schema = new TableSchema("DBA", "ARTICLES", "Artículos");
    schema.addColumn("CODE", Types.CHAR, 10, false);
    schema.addColumn("NAME", Types.CHAR, 40, true);
    schema.addColumn("PRICE", Types.DECIMAL, 2, true);
    schema.setPrimaryKey(new ArrayList<>(Arrays.asList("CODE")));
    schema.addIndex(new ArrayList<>(Arrays.asList("NAME")));
    schema.finish();
    session.createTable(schema);
  }

  private static void insert(DbSession session, String code, String name, String price)
      throws Exception {
    TableSession articles = session.openTable("ARTICLES");
    Row row = new Row(articles.getSchema());
    row.setValue(0, code);
    row.setValue(1, name);
    row.setValue(2, new BigDecimal(price));
    session.writeRow(articles, row);
  }

  private static Row find(DbSession session, String code) throws Exception {
    TableSession articles = session.openTable("ARTICLES");
    IndexRow key = new IndexRow(articles.getSchema().getPrimaryKey().getColumns());
    key.setValue(0, code);
    key.freeze();
    return articles.findRowByKey(key);
  }

  /**
   * Create, insert, commit, close and open again, in the same process and in a new one: the
   * table and its rows are back.
   */
  @Test
  void createdTableKeepsItsRowsAcrossReopen() throws Exception {
    Database database = new Database(executor, new SyncSession(), "SHOP", null, 64, null);
    DbSession session = open(database);
    createArticles(session);
    insert(session, "A1", "Tornillo", "0.10");
    insert(session, "A2", "Tuerca", "0.05");
    session.rollbackTransaction(true);
    assertTrue(session.checkpoint());
    session.close();

    session = open(database);
    insert(session, "A3", "Arandela", "0.02");
    session.rollbackTransaction(true);
    session.close();

    session = open();
    assertEquals(3, session.openTable("ARTICLES").rowCount());
    assertEquals(new BigDecimal("0.05"), find(session, "A2").getValue(2));
    assertEquals("Arandela", find(session, "A3").getValue(1));

    IndexCursor2 byName = session.openTable("ARTICLES").openIndexCursor(1);
    byName.moveFirst();
    assertEquals("Arandela", byName.current().getValue(0));
    byName.next();
    assertEquals("Tornillo", byName.current().getValue(0));
    session.close();
  }

  /** A rollback to a savepoint undoes only what was written after it. */
  @Test
  void rollbackToSavepointUndoesLaterWrites() throws Exception {
    DbSession session = open();
    createArticles(session);
    insert(session, "A1", "Tornillo", "0.10");
    session.setSavepoint("S1");
    insert(session, "A2", "Tuerca", "0.05");
    TableSession articles = session.openTable("ARTICLES");
    Row old = find(session, "A1");
    Row changed = new Row(old);
    changed.setValue(1, "Clavo");
    session.updateRow(articles, old.getRowId(), old, changed);
    session.rollbackToSavepoint("S1");
    session.rollbackTransaction(true);

    assertNull(find(session, "A2"));
    assertEquals("Tornillo", find(session, "A1").getValue(1));
    assertEquals(1, articles.rowCount());
    session.close();
  }

  /**
   * A session that committed but never checkpointed leaves its changes only in WAL.dat: after a
   * crash the next open replays them over the pages of the last checkpoint.
   */
  @Test
  void committedChangesAreRecoveredFromTheWal() throws Exception {
    DbSession session = open();
    createArticles(session);
    insert(session, "A1", "Tornillo", "0.10");
    session.rollbackTransaction(true);
    assertTrue(session.checkpoint());

    insert(session, "A2", "Tuerca", "0.05");
    TableSession articles = session.openTable("ARTICLES");
    Row old = find(session, "A1");
    Row changed = new Row(old);
    changed.setValue(2, new BigDecimal("0.12"));
    session.updateRow(articles, old.getRowId(), old, changed);
    session.rollbackTransaction(true);
    insert(session, "A3", "Arandela", "0.02"); // never committed
    File folder = new File(dir.toFile(), "SHOP");
    assertTrue(new File(folder, "WAL.dat").exists());
    // The process dies here: no close, no checkpoint.

    session = open();
    assertEquals(new BigDecimal("0.12"), find(session, "A1").getValue(2));
    assertNotNull(find(session, "A2"));
    assertNull(find(session, "A3"));
    assertEquals(2, session.openTable("ARTICLES").rowCount());
    assertFalse(new File(folder, "WAL.dat").exists());
    session.close();
  }
}
