/*
 * Walks a directory tree depth first and exchanges file descriptions with the other end in
 * batches. On the sending side, nextBatch lets expandDirectories open directories on a stack until
 * a file is on top, and collects up to 1024 WalFile entries. It writes them as one message headed
 * by byte 29 and a count, then hands them out one per call. On the receiving side, readBatch
 * decodes such a message into pendingRecords and hands them out the same way. A batch with count 0
 * ends the exchange, since both methods then return null.
 */
package app.sales;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

import lib.io.FileUtils;
import lib.util.XQueue;

/**
 * Recorre de manera recursiva los archivos de un directorio, gestionando internamente una pila, y
 * envía o recibe su descripción por lotes.
 */
public final class WalFileIterator
  {
  ////////////////////////////////////////////////////////////////////////////////////////////////////

  private final DataInput2 reader;
  private final Channel writer;

  /**
   * Files already sent in the current batch but not yet returned by nextBatch.
   */
  private final XQueue pendingFiles = new XQueue();
  /**
   * Received descriptions not yet returned by readBatch.
   */
  private final XQueue pendingRecords = new XQueue();

  private final String rootPath;
  private final Set allowedNames;
  /**
   * Used as a stack of files and directories still to visit; it starts with the root.
   */
  private final XQueue dirQueue = new XQueue();
  private final boolean deleteEmptyDirs;
  /**
   * True when allowedNames includes PAGES.dat; WAL_ files are then accepted and directories ending
   * in "_" are skipped.
   */
  private final boolean onlyWal;

  private final FileCallback filter;

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  public WalFileIterator(DataInput2 reader, Channel writer, File rootDir, Set allowedNames,
    boolean deleteEmptyDirs, FileCallback filter)
    {
    this.reader = reader;
    this.writer = writer;
    this.rootPath = rootDir.getPath();
    dirQueue.push(rootDir);
    this.allowedNames = allowedNames;
    this.deleteEmptyDirs = deleteEmptyDirs;
    this.filter = filter;
    this.onlyWal = allowedNames != null && allowedNames.contains("PAGES.dat");
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // SUBIDA

  /**
   * Envía un lote de hasta 1024 archivos (o hasta el que indique el filtro) y devuelve el primero.
   */
  public WalFile nextBatch() throws IOException
    {
    // A new batch is built and sent only after every file of the previous one has been returned.
    if (pendingFiles.isEmpty() == false) return((WalFile) pendingFiles.removeFirst());
    boolean done;
    while (expandDirectories() == true && pendingFiles.size() < 1024)
      {
      File f = (File) dirQueue.pop();
      // A filter returning true closes the batch after this file, which is still included.
      done = filter != null && filter.run(f);
      pendingFiles.addLast(new WalFile(rootPath, f));
      if (done) break;
      } // while
    writer.writeByte(29);
    // The count fits a short, since a batch holds at most 1024 files.
    writer.writeShort(pendingFiles.size());
    for (WalFile wf: (Iterable<WalFile>) pendingFiles)
      {
      wf.writeTo(writer);
      } // for
    writer.flush();
    // An empty batch is still sent, so the receiver learns there is nothing more.
    return(pendingFiles.isEmpty() ? null : (WalFile) pendingFiles.removeFirst());
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // BAJADA

  public WalFile readBatch() throws IOException
    {
    if (pendingRecords.isEmpty() == false) return((WalFile) pendingRecords.removeFirst());
    int msg;
    do
      {
      // Zero bytes before a message are skipped; any byte other than 0 or 29 is an error.
      msg = reader.readByte();
      if (msg == 29)
        {
        short length = reader.readShort();
        // Each WalFile reads its own fields and refuses paths that leave rootPath.
        for (int c = 0; c < length; c++) pendingRecords.addLast(new WalFile(rootPath, reader));
        return(pendingRecords.isEmpty() ? null : (WalFile) pendingRecords.removeFirst());
        } // if
      } // while
    while (msg == 0);
    throw new IOException("Dato inesperado");
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // AUXILIARES

  /**
   * Expande los directorios de la pila hasta dejar un archivo arriba. Si se pide, también borra
   * los contenedores sin archivos válidos. Devuelve false si no queda ningún archivo.
   */
  private boolean expandDirectories()
    {
    while (dirQueue.isEmpty() == false)
      {
      File f = (File) dirQueue.peek();
      // A file on top is ready to be taken by nextBatch.
      if (f.isDirectory() == false) return(true);
      f = (File) dirQueue.pop();
      File[] list = f.listFiles((FileFilter) this::acceptFile);
      // A directory that cannot be listed is dropped.
      if (list == null) continue;
      if (list.length != 0)
        {
        // Sorted in descending order and then pushed, so the smallest name ends up on top: a, b
        // and c are popped in that order.
        Arrays.sort(list, WalFileIterator::compareByNameDesc);
        for (File x: list) dirQueue.push(x);
        continue;
        } // if
      else if (deleteEmptyDirs == true)
        {
        // The directory has no accepted entries, so everything in it, hidden and empty files
        // included, is removed along with it; the root itself can be removed this way.
        File[] garbage = f.listFiles();
        for (File data: garbage)
          {
          FileUtils.deleteRecursively(data);
          } // for
        FileUtils.deleteRecursively(f);
        } // if
      } // while
    return(false);
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  private boolean acceptFile(File f)
    {
    String name = f.getName();
    // Hidden entries and BD4.log are never sent.
    if (name.startsWith(".") || name.equals("BD4.log")) return(false);
    else if (f.isDirectory()) return(onlyWal == false || name.endsWith("_") == false);
    else if (f.length() == 0) return(false);
    else if (onlyWal == true && name.startsWith("WAL_") && (name.endsWith(".gz") || name.endsWith(".dat"))) return(true);
    // Without allowedNames, every remaining file is accepted.
    return(allowedNames == null || allowedNames.contains(name));
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  private static int compareByNameDesc(File f1, File f2)
    {
    // Negated so that sorting puts names in reverse order.
    return(-f1.getName().compareTo(f2.getName()));
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  }
