/*
 * Sends a file to the other end of a channel, sending only the 64 KB blocks whose MD5 differs from
 * the peer's. writeDiff walks the common length in 64 KB steps. At the start of every run of 1024
 * blocks, blockChanged has writeDigests hash and send that run's digests and read the peer's back
 * into oldDigests. Each block then compares its own 16-byte slot. Changed blocks, and every block
 * past the common length up to oldFile's length, are read from raf and written whole; pageBuf and
 * both digest arrays are shared by these steps.
 */
package app.sales;

import java.io.IOException;
import java.security.DigestException;
import java.security.MessageDigest;

import lib.io.ChannelRandomAccessFile;
import lib.util.Digests;
import lib.util.Errors;

/**
 * La comparación de los MD5 se hace a medida que se leen las páginas. Si cambian, envía
 * dichas páginas y avanza de 64 KB en 64 KB hasta acabada la parte nueva.
 */
public final class PageDiffWriter
  {
  ////////////////////////////////////////////////////////////////////////////////////////////////////

  private final String name;
  /**
   * Reset before each block, so one digest never mixes bytes of two blocks.
   */
  private final MessageDigest md5 = Digests.md5();
  /**
   * Holds one 64 KB block, both for hashing and for copying.
   */
  private final byte[] pageBuf = new byte[65536];
  /**
   * One run of digests: 1024 blocks of 16 bytes each, covering 64 MB of file.
   */
  private final byte[] newDigests = new byte[16384]; // 1024 * 16
  private final byte[] oldDigests = new byte[16384]; // 1024 * 16

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  public PageDiffWriter(String name)
    {
    this.name = name;
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // SYNC

  public void writeDiff(DataInput2 di, Channel ch, WalFile oldFile, WalFile newFile,
    ChannelRandomAccessFile raf) throws IOException
    {
    long oldSize = oldFile.length;
    long minSize = Math.min(oldSize, newFile.length);
    int h = 0;
    // h is the block's slot in the digest arrays, 16 bytes per block.
    for (long p = 0; p < minSize; p += 65536, h += 16)
      {
      // After 1024 blocks, e.g. at p = 67108864, the slot wraps to 0, so blockChanged fetches the
      // next run of digests.
      if (h == 16384) h = 0;
      if (blockChanged(di, ch, raf, minSize, p, h) == true) copyPages(ch, raf, minSize, p);
      } // for
    // Blocks between the common length and oldSize have nothing to compare against, so each is
    // sent as it is.
    for (long p = minSize; p < oldSize; p += 65536)
      {
      copyPages(ch, raf, oldSize, p);
      } // for
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  private void copyPages(Channel ch, ChannelRandomAccessFile raf, long size, long position)
    throws IOException
    {
    // The last block may be short: with size 100000 and position 65536, count is 34464.
    int count = (int) Math.min(size - position, 65536);
    // writeDigests may have read raf far ahead of this block, so the block is sought again.
    raf.seek(position);
    raf.readFully(pageBuf, 0, count);
    ch.write(pageBuf, 0, count);
    ch.flush();
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  private boolean blockChanged(DataInput2 di, Channel ch, ChannelRandomAccessFile raf, long size,
    long position, int offset) throws IOException
    {
    // Slot 0 starts a new run, so both sides' digests must be exchanged before any comparison.
    if (offset == 0) writeDigests(di, ch, raf, size, position);
    int oldPos = offset;
    int newPos = oldPos + 16;
    do
      {
      // Any differing byte of the 16-byte digest marks the block as changed.
      if (newDigests[oldPos] != oldDigests[oldPos]) return(true);
      }
    while (++oldPos < newPos);
    return(false);
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  /**
   * Calcula los MD5 de hasta 1024 bloques, los envía (con flush cada 5 segundos) y lee los del
   * otro extremo.
   */
  private void writeDigests(DataInput2 di, Channel ch, ChannelRandomAccessFile raf, long size,
    long position) throws IOException
    {
    long t0 = System.currentTimeMillis();
    long sizeLeft = size - position;
    assert sizeLeft > 0;
    raf.seek(position);
    int offset = 0;
    // Stops at 1024 blocks, the capacity of newDigests, or when size is reached.
    for (int c = 0; c < 1024 && sizeLeft > 0; c++)
      {
      int count = (int) Math.min(sizeLeft, 65536);
      raf.readFully(pageBuf, 0, count);
      sizeLeft -= count;
      try
        {
        md5.reset();
        md5.update(pageBuf, 0, count);
        // digest returns the number of bytes it wrote, which for MD5 must be 16.
        if (md5.digest(newDigests, offset, 16) != 16) throw new IOException("Tamaño inesperado de MD5.");
        ch.write(newDigests, offset, 16);
        offset += 16;
        // A flush every 5 seconds lets the peer receive digests while a long run is still being
        // hashed.
        if ((System.currentTimeMillis() - t0) > 5000)
          {
          t0 = System.currentTimeMillis();
          ch.flush();
          } // if
        } // try
      catch (DigestException ex) {throw Errors.unchecked(ex);}
      } // for
    ch.flush();
    // Reads exactly as many bytes as were sent, so the peer must answer with one digest per block.
    di.readFully(oldDigests, 0, offset);
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  }
