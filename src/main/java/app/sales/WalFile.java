/*
 * Describes one file for synchronisation by its path relative to a root, a length and a
 * modification time in whole seconds. The local constructor first replaces a WAL .dat file with a
 * gzip copy. It then derives the path, the length (capped to the page count for PAGES.dat) and the
 * time. writeTo sends relPath, length and modified in that order, and the stream constructor reads
 * them back in the same order, refusing a path that would leave the root.
 */
package app.sales;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.GZIPOutputStream;

import lib.io.BufferedOutput;
import lib.io.ChannelRandomAccessFile;

/**
 * Descripción de un archivo a sincronizar: ruta relativa, tamaño efectivo y fecha.
 */
public final class WalFile
  {
  ////////////////////////////////////////////////////////////////////////////////////////////////////

  public final File file;
  /**
   * Uses '/' as separator when built from a local file.
   */
  public final String relPath;
  public final long length;
  public final long modified;

  /**
   * Matches a WAL_ file directly inside a directory named wal, using the platform separator.
   */
  private static final String WAL_DIR_MARK = File.separator + "wal" + File.separator + "WAL_";

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Los «dat» de WAL se comprimen a «gz» antes de describirlos.
   */
  public WalFile(String rootPath, File f) throws IOException
    {
    // Must run first: the path, length and time then describe the compressed file, not the
    // original.
    this.file = compressWal(f);
    this.relPath = relativePath(rootPath, file);
    length = effectiveLength(file);
    modified = truncateMillis(file);
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  public WalFile(String rootPath, DataInput2 input) throws IOException
    {
    relPath = input.readString();
    length = input.readLong();
    modified = input.readLong();
    // A received path that is absolute or climbs above rootPath is refused before file is built.
    if (staysInside(relPath) == false) throw new IOException("Ruta no válida: " + relPath);
    file = new File(rootPath, relPath);
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  private static boolean staysInside(String relPath)
    {
    try
      {
      Path rel = Paths.get(relPath);
      // Rooted or absolute paths, such as "/etc", are refused.
      if (rel.getRoot() != null || rel.isAbsolute() == true) return(false);
      Path norm = rel.normalize();
      // Compares name elements, so "a/../../x" normalises to "../x" and is refused, while "a/../b"
      // becomes "b" and a name like "..x" passes.
      return(norm.startsWith("..") == false);
      } // try
    catch (InvalidPathException ex)
      {
      // Paths the platform cannot parse are refused as well.
      return(false);
      } // catch
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  public void writeTo(Channel output) throws IOException
    {
    output.writeString(relPath);
    output.writeLong(length);
    output.writeLong(modified);
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  private static String relativePath(String rootPath, File f)
    {
    String path = f.getPath();
    assert path.startsWith(rootPath);
    // Skips the root and one separator: root "/data" and file "/data/wal/WAL_a.gz" give
    // "wal/WAL_a.gz".
    path = path.substring(rootPath.length() + 1);
    if (File.separatorChar != '/') path = path.replace(File.separatorChar, '/');
    return(path);
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  private static long effectiveLength(File f) throws IOException
    {
    long len = f.length();
    // Only a PAGES.dat long enough to hold the 12-byte header is checked.
    if (len >= /* PAGE_HEADER_SIZE */ 12 && f.getName().equals("PAGES.dat"))
      {
      try (ChannelRandomAccessFile raf = new ChannelRandomAccessFile(f, "r"))
        {
        short magic = raf.readShort();
        short version = raf.readShort();
        // With any other magic number or version, the plain file length is kept.
        if (magic == 3028 && version == 1)
          {
          int pageSize = raf.readInt();
          int pages = raf.readInt();
          // Widened to long before multiplying so a large page count cannot overflow int; e.g.
          // 4096 × 10 gives 40960, and a 50000-byte file is reported as 40960, while a shorter
          // file keeps its own length.
          long full = pageSize * (long) pages;
          if (len >= full) len = full;
          } // if
        } // try
      } // if
    return(len);
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  public static long truncateMillis(File f)
    {
    // Drops the milliseconds: 1234567 becomes 1234000.
    return((f.lastModified() / 1000) * 1000);
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  private static File compressWal(File f) throws IOException
    {
    String suffix = ".dat";
    String path = f.getPath();
    // Only a 26-character name ending in .dat inside a wal directory is compressed; any other file
    // is returned untouched.
    if (f.getName().length() == 26 && path.endsWith(suffix) == true && path.contains(WAL_DIR_MARK))
      {
      // The .gz copy sits beside the original, e.g. WAL_x.dat becomes WAL_x.gz.
      File dst = new File(path.substring(0, path.length() - suffix.length()) + ".gz");
      try (InputStream is = Files.newInputStream(f.toPath()))
        {
        try (OutputStream os = new GZIPOutputStream(new BufferedOutput(dst)))
          {
          byte[] buffer = new byte[8192];
          int count;
          while ((count = is.read(buffer)) != -1) os.write(buffer, 0, count);
          } // try
        } // try
      // The original is deleted only after both streams have closed, so the gzip trailer has
      // already been written.
      f.delete();
      return(dst);
      } // if
    return(f);
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  }
