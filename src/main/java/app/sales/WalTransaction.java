package app.sales;

import java.io.IOException;

import lib.util.Guard;
import lib.util.XDate;
import lib.util.XTime;

/**
 * Operaciones concretas de transacción de un WAL.
 */
public final class WalTransaction implements AutoCloseable
  {
  ////////////////////////////////////////////////////////////////////////////////////////////////////

  private final String txName;
  private final String user;
  private int txId;

  private int opCount;     // Número de registros en una misma transacción

  private int generation;  // Número de veces que se había abierto el WAL al escribir la cabecera
  private long lastPosition;

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  final WalStore store;

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  WalTransaction(WalStore store, String name, String user)
    {
    this.store = store;
    this.txName = name;
    this.user = user;
    // Must run under the store lock (beginTransaction holds it). close() undoes it through
    // endTransaction.
    store.activeTx++;
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  public boolean isFlushed()
    {
    try (Guard g = store.acquireLock())
      {
      return(store.clean);
      } // try
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  public boolean isActive()
    {
    try (Guard g = store.acquireLock())
      {
      return(store.clean == true && store.storeFile.exists() == true);
      } // try
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Indica si el WAL abierto ha crecido tanto que conviene un punto de control antes de seguir.
   */
  public boolean isFull() throws IOException
    {
    try (Guard g = store.acquireLock())
      {
      return(store.wal != null && store.wal.length() > FULL_SIZE);
      } // try
    }

  private static final long FULL_SIZE = 32L << 20;

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // BEGIN

  /**
   * Escribe la cabecera de la transacción en el WAL si hace falta.
   */
  public void begin() throws IOException
    {
    try (Guard g = store.acquireLock())
      {
      writeHeader();
      } // try
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Crea el WAL si no existe y, si se ha reabierto desde la última cabecera, escribe una nueva con
   * otro número de transacción.
   */
  private void writeHeader() throws IOException
    {
    if (store.wal == null) store.createWal();
    // generation starts at 0 and openCount is at least 1 once a WAL is open, so the first write
    // always emits a header.
    if (generation != store.openCount)
      {
      generation = store.openCount;
      txId = ++store.txCounter;
      // The backward chain of record positions does not cross into a reopened WAL.
      lastPosition = 0;
      Channel ch = store.prepareBuffer();
      ch.writeByte(0);
      ch.writeInt(txId);
      ch.writeString(txName);
      // A null user is logged as "local".
      ch.writeString(user != null ? user : "local");
      ch.writeDate(new XDate());
      ch.writeTime(new XTime());
      // The header is not flushed here. Flushing is left to commit or forced writes.
      store.writeBuffer(false);
      } // if
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public void close() throws IOException
    {
    store.endTransaction();
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // REGISTROS

  public void abort() throws IOException
    {
    try (Guard g = store.acquireLock())
      {
      if (store.wal != null) store.closeWal();
      } // try
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  public int getOpCount()
    {
    return(opCount); // No usa bloqueo
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  public void insert(TableSession session, Row value) throws IOException
    {
    logOperation(session, 2, 0, null, value);
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  public void update(TableSession session, int oid, Row oldValue, Row newValue) throws IOException
    {
    logOperation(session, 3, oid, oldValue, newValue);
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  public void delete(TableSession session, int oid, Row oldValue) throws IOException
    {
    logOperation(session, 4, oid, oldValue, null);
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  private void logOperation(TableSession session, int op, int oid, Row oldImage, Row newImage)
    throws IOException
    {
    assert session.isSchemaOnly() == false;
    // The record keeps lastPosition, the start of this transaction's previous record. This builds
    // the backward chain that rollbackTo walks.
    WalRecord rec = new WalRecord(store, op, oid, oldImage, newImage, lastPosition);
    try (Guard g = store.acquireLock())
      {
      rec.bind(session);
      opCount++;
      store.clean = false;
      // The header goes first, then any schema record, then the change, so replay sees them in
      // that order.
      writeHeader();
      // A header written for a reopened WAL has restarted the chain at 0.
      rec.setPrevious(lastPosition);
      if (store.schemaChanged(session) == true)
        {
        logChanges(session);
        }
      // The WAL length before writing is where this record will begin.
      lastPosition = store.wal.length();
      rec.setTxId(txId);
      rec.writeTo(store.prepareBuffer());
      store.writeBuffer(false);
      } // try
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // COMMIT

  public void commit(DbSession dbs, boolean force) throws IOException
    {
    // Savepoint counts and the record chain restart after each commit.
    opCount = 0;
    lastPosition = 0;
    try (Guard g = store.acquireLock())
      {
      assert generation == store.openCount;
      Channel ch = store.prepareBuffer();
      ch.writeByte(5);
      ch.writeInt(txId);
      store.writeBuffer(true);
      // writeBuffer(true) flushes the channel. force additionally calls wal.force() on the commit
      // record.
      if (force == true) store.wal.force();
      } // try
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  public void rollbackTo(DbSession dbs, int savePoint) throws IOException
    {
    assert opCount > savePoint && savePoint >= 0;
    WalRecord rec;
    try (Guard g = store.acquireLock())
      {
      assert generation == store.openCount;
      Channel ch = store.prepareBuffer();
      // Type 6 marks a rollback. The scan accepts it as a valid record.
      ch.writeByte(6);
      ch.writeInt(txId);
      store.writeBuffer(false);
      } // try
    /*
     * Deshace los registros desde el último, siguiendo la cadena de posiciones anteriores, y
     * escribe cada uno en el WAL.
     */
    while (opCount > savePoint)
      {
      try (Guard g = store.acquireLock())
        {
        assert generation == store.openCount;
        // Records are undone newest first, following the previous positions. Each one is written
        // back to the WAL before being applied to dbs.
        rec = new WalRecord(store, dbs, store.wal.readAt(lastPosition), true);
        lastPosition = rec.getPrevious();
        rec.writeTo(store.prepareBuffer());
        store.writeBuffer(false);
        rec.apply(dbs);
        opCount--;
        } // try
      } // while
    if (opCount == 0)
      {
      // Rolling back everything writes a commit, so the records just written come before a commit
      // and are redone on replay.
      commit(dbs, false);
      }
    else assert opCount > 0;
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // ACCIONES AGRUPADAS CON BLOQUEO
  ////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Escribe en el WAL la estructura de la tabla: su nombre y sus columnas.
   */
  private void logChanges(TableSession ts) throws IOException
    {
    TableSchema tsi = ts.getSchema();
    int count = tsi.getColumnCount();
    Channel ch = store.prepareBuffer();
    ch.writeByte(1);
    ch.writeString(tsi.getQualifiedName());
    ch.writeShort(count);
    for (int c = 0; c < count; c++)
      {
      ColumnDef col = tsi.getColumn(c);
      ch.writeString(col.getName());
      ch.writeShort(col.getTypeCode());
      ch.writeInt(col.getScale());
      }
    store.writeBuffer(false);
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  }
