/*
 * Keeps the write-ahead log of a store: it replays pending logs at startup, appends transaction
 * records while the store runs, and closes out the log on prepare. At startup applyWalFiles
 * replays any leftover log, then each WAL_ file in name order, each first moved or decompressed
 * into storeFile. replayLog reads the header, scans once to find commits and the last readable
 * record, then redoes only committed changes. While running, WalTransaction fills the single
 * shared buffer via prepareBuffer and appends it with writeBuffer, which also mirrors the bytes to
 * sink when one is set. openCount, clean and the transaction counters are shared with
 * WalTransaction and guarded by the lock from acquireLock.
 */
package app.sales;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.zip.GZIPInputStream;

import lib.io.FileInput;
import lib.io.FileUtils;
import lib.util.Guard;
import lib.util.GuardFactory;

/**
 * Operaciones concretas de un WAL.
 */
public final class WalStore extends BaseStore
  {
  ////////////////////////////////////////////////////////////////////////////////////////////////////

  private final SyncSession sink;
  /**
   * Name under which records are mirrored and flushed in sink.
   */
  private final String storeName;

  /**
   * Holds one record at a time; prepareBuffer clears it, so each record must be written before the
   * next one is prepared.
   */
  private final ByteBuf buffer = new ByteBuf();

  /**
   * The open log channel, or null when no log is open; openWal requires it to be null.
   */
  WalChannel wal;
  /**
   * Offset just past the 4-byte header, where records start; both replay passes begin here.
   */
  private long walPosition;

  /**
   * Volatile so that shouldSync sees updates made on other threads.
   */
  private volatile long lastActivity;

  int activeTx;            // Número de transacciones abiertas en un momento dado
  int openCount;           // Número de veces que se ha abierto el WAL
  int txCounter;           // Número de transacción
  boolean clean = true;    // False en cuanto se registra una operación o se rehace una transacción

  private GuardFactory lockProvider = new GuardFactory();

  private final HashSet loggedTables = new HashSet(); // Tablas cuya estructura consta en el WAL abierto
  /**
   * The openCount value for which loggedTables is current.
   */
  private int loggedGeneration;

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  public WalStore(SyncSession sink, String storeName, String storeName2)
    {
    super(storeName2);
    this.sink = sink;
    this.storeName = storeName;
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // OPERACIONES CON FICHEROS
  ////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Aplica el WAL existente y después cada archivo WAL pendiente, por orden de nombre.
   * No admite transacciones simultáneas.
   */
  public void applyWalFiles(DbSession dbs) throws IOException
    {
    assert wal == null;
    /*
     * Si quedó un WAL de antes, lo aplica primero.
     */
    if (storeFile.exists() == true) replayLog(dbs);
    for (File dat: listWalFiles())
      {
      // Compressed files are unpacked into storeFile and plain ones renamed onto it; either way,
      // replayLog then reads storeFile.
      if (dat.getName().endsWith(".gz")) decompressWal(dat);
      else
        {
        assert dat.getName().endsWith(".dat") == true;
        if (FileUtils.renameWithRetry(dat, storeFile) == false)
          {
          throw new IOException("No se ha podido renombrar: " + dat);
          } // if
        } // if
      replayLog(dbs);
      } // for
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  private File[] listWalFiles()
    {
    File[] wals = storeFile.getParentFile().listFiles((dir, name) ->
      {
      // Only WAL_ files ending in .dat or .gz in storeFile's directory are replayed.
      return name.startsWith("WAL_") && (name.endsWith(".dat") || name.endsWith(".gz"));
      });
    // Ascending name order sets the replay order, e.g. WAL_a.gz before WAL_b.dat.
    Arrays.sort(wals, (f1, f2) -> { return f1.getName().compareTo(f2.getName()); });
    return(wals);
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  private void decompressWal(File dat) throws IOException
    {
    long t0 = System.currentTimeMillis();
    long size = 0;
    try (InputStream file = new FileInput(dat); InputStream is = new GZIPInputStream(file))
      {
      // Files.newOutputStream with no options creates storeFile or truncates it.
      try (OutputStream os = Files.newOutputStream(storeFile.toPath()))
        {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = is.read(buffer)) != -1)
          {
          os.write(buffer, 0, count);
          size += count;
          if ((System.currentTimeMillis() - t0) > 1000)
            {
            t0 = System.currentTimeMillis();
            String unit = " KB";
            long kb = size / 1024L;
            // Progress is shown in KB up to 1024 KB, then in MB with integer division: 3500000
            // bytes give 3417 KB, printed as 3 MB.
            if (kb > 1024L)
              {
              unit = " MB";
              kb /= 1024L;
              } // if
            System.out.println("Descomprimiendo WAL: " + kb + unit);
            } // if
          } // while
        } // try
      } // try
    // Removed only after the decompressed log has been fully written.
    FileUtils.deleteRecursively(dat);
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  public WalTransaction beginTransaction(String name, String user)
    {
    try (Guard g = acquireLock())
      {
      return(new WalTransaction(this, name, user));
      } // try
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  final void endTransaction() throws IOException
    {
    try (Guard g = acquireLock())
      {
      // When the last open transaction ends, a checkpoint runs while the lock is still held.
      activeTx--;
      assert activeTx >= 0;
      if (activeTx == 0) checkpoint();
      } // try
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  private void openWal() throws IOException
    {
    assert wal == null;
    wal = new WalChannel(storeFile);
    // Each open starts a new generation, so transactions write a new header and schemas are logged
    // again.
    openCount++;
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // Crea el WAL con su cabecera: número mágico y versión.

  final void createWal() throws IOException
    {
    // An existing storeFile holds a log that has not been replayed, so a new one is refused.
    if (storeFile.exists() == true) throw new IOException("Hay que reparar la base de datos.");
    openWal();
    Channel ch = wal.output();
    ch.writeShort(3028);
    ch.writeShort(3);
    // Records start after the two shorts holding the magic number and the version.
    walPosition = wal.length();
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  final void closeWal() throws IOException
    {
    wal.close();
    wal = null;
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // RECUPERAR

  /**
   * Cierra el WAL abierto. Si no quedan cambios pendientes o no existe el directorio, borra el WAL.
   */
  @Override
  public String prepare(String user) throws IOException
    {
    try (Guard g = acquireLock())
      {
      // With no open log there is nothing to close, and user is returned unchanged.
      if (wal == null) return(user);
      closeWal();
      saveFiles();
      // Transaction numbers restart for the next log.
      txCounter = 0;
      // A log with redone or logged changes is archived when storeDir exists; otherwise the log is
      // deleted, and a failed delete is an error.
      if ((clean == false) && (storeDir.isDirectory() == true))
        {
        user = archive(user);
        }
      else if (FileUtils.deleteRecursively(storeFile) == false)
        {
        throw new IOException("No se ha podido borrar el WAL.");
        } // if
      clean = true;
      return(user);
      } // try
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  private void replayLog(DbSession dbs) throws IOException
    {
    // Maps each transaction number to the position of its commit record.
    HashMap committed = new HashMap<>();
    openWal();
    // A log under 8 bytes is not read, but endReplay is still called.
    if (wal.length() >= 8)
      {
      readWalHeader();
      long lastGoodPosition = scanCommitted(dbs, committed);
      redoCommitted(dbs, committed, lastGoodPosition);
      }
    dbs.endReplay();
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  private void readWalHeader() throws IOException
    {
    DataInput2 di = wal.readAt(0L);
    // Must match the values written by createWal.
    if (di.readShort() != 3028)
      {
      throw new IOException("Número mágico erróneo.");
      }
    if (di.readShort() != 3)
      {
      throw new IOException("Versión incorrecta.");
      }
    walPosition = wal.position();
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // Anota la posición del commit de cada transacción y devuelve la del primer registro no válido.

  private long scanCommitted(DbSession dbs, HashMap committed)
    {
    String msg = "Comprobando registro WAL... ";
    System.out.println(msg);
    long status = System.currentTimeMillis();
    long p = walPosition;
    WalRecord rec;
    try
      {
      while (true)
        {
        if ((System.currentTimeMillis() - status) > 1000)
          {
          status = System.currentTimeMillis();
          System.out.println(msg + (p / 1024L) + " KB");
          } // if
        rec = new WalRecord(this, dbs, wal.readAt(p));
        // A commit (type 5) records where it lies, and a later commit with the same number
        // replaces the earlier position; any record that is neither a change nor of type 0, 1 or 6
        // ends the scan.
        if      (rec.isType(5) == true) committed.put(rec.getTxId(), p);
        else if (rec.isChange() == false && rec.isType(1) == false && rec.isType(0) == false
          && rec.isType(6) == false) throw new IOException();
        // p advances only after a record has been read whole.
        p = wal.position();
        } // while
      } // try
    catch (Exception ex) {}
    // Any exception, such as reaching the end of the log or meeting a record of unknown type, ends
    // the scan, so p is the first position that did not read as a valid record.
    return(p);
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // Rehace las operaciones con commit posterior; si no llega al final válido, trunca el WAL.

  private void redoCommitted(DbSession dbs, HashMap committed, long goodPosition)
    throws IOException
    {
    String msg = "Rehaciendo transacciones... ";
    System.out.println(msg);
    long goodKb = goodPosition / 1024L;
    long status = System.currentTimeMillis();
    long p = walPosition;
    WalRecord rec;
    try
      {
      while (p < goodPosition)
        {
        if ((System.currentTimeMillis() - status) > 1000)
          {
          status = System.currentTimeMillis();
          System.out.println(msg + (p / 1024L) + " / " + goodKb + " KB");
          } // if
        rec = new WalRecord(this, dbs, wal.readAt(p));
        if (rec.isChange() == true)
          {
          Long end = (Long) committed.get(rec.getTxId());
          // A change is redone only if its transaction has a commit after it: with a commit at
          // 5000, a change at 4200 is applied and one at 5200 is not.
          if (end != null && p < end)
            {
            rec.apply(dbs);
            // Once anything has been redone, prepare will archive the log instead of deleting it.
            clean = false;
            } // if
          } // if
        p = wal.position();
        } // while
      } // try
    finally
      {
      // If a redo step throws before goodPosition, the log is cut at the failing record, and the
      // exception still propagates.
      if (p < goodPosition)
        {
        System.out.println("¡No se ha podido recuperar todo el WAL!");
        System.out.println("¡WAL truncado al tamaño válido!");
        wal.truncate(p);
        } // if
      }
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // ESCRITURA EN DISCO
  ////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Anota la actividad y devuelve el buffer vacío para preparar un nuevo registro.
   */
  final Channel prepareBuffer()
    {
    // Each record counts as activity and resets the 10-second idle timer in shouldSync.
    lastActivity = System.currentTimeMillis();
    buffer.clear();
    return(buffer);
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  void writeBuffer(boolean force) throws IOException
    {
    byte[] data = buffer.array();
    int count = buffer.size();
    Channel ch = wal.output();
    // Writes only the bytes of the current record, not the whole backing array.
    ch.write(data, 0, count);
    if (force == true) ch.flush();
    // The same bytes, with the same forcing, go to sink under storeName.
    if (sink != null)
      {
      sink.append(storeName, data, count);
      if (force == true) sink.flush(storeName);
      } // if
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  protected void flush() throws IOException
    {
    try (Guard g = acquireLock())
      {
      if (wal != null) writeBuffer(true);
      } // try
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  protected boolean shouldSync()
    {
    // True after more than 10 seconds without records: e.g. last activity at 0 and now at 10001
    // ms.
    boolean sync = (System.currentTimeMillis() - lastActivity) > 10000L;
    if (sync == true)
      {
      // Tells sink the store is alive and restarts the timer, so the next true comes at least 10
      // seconds later.
      if (sink != null) sink.keepAlive(storeName);
      lastActivity = System.currentTimeMillis();
      }
    return(sync);
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public boolean hasPendingChanges()
    {
    try (Guard g = acquireLock())
      {
      return(clean == false);
      } // try
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // Indica si la estructura de la tabla aún no consta en el WAL abierto, y la da por registrada.

  final boolean schemaChanged(TableSession session)
    {
    // After a reopen, every table's schema must be logged again into the new file, so both lists
    // restart.
    if (loggedGeneration != openCount)
      {
      loggedGeneration = openCount;
      loggedTables.clear();
      walTables.clear();
      } // if
    // A schema already logged in this file needs no new record.
    if (loggedTables.add(session.getSchema()) == false) return(false);
    walTables.add(session.getSchema().getQualifiedName());
    return(true);
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // Tablas del WAL por orden de su registro de estructura: las de lo escrito, o las de lo leído al
  // rehacerlo (la cabecera de la transacción 1 abre cada archivo y vacía la lista).

  final ArrayList walTables = new ArrayList();

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // BLOQUEO

  protected Guard acquireLock()
    {
    // Callers release the lock by closing the Guard in try-with-resources.
    return(lockProvider.acquire());
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  }
