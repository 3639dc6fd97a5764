package app.sales;

import java.util.zip.Deflater;

/**
 * Subclase del compresor para llevar un contador de bytes entre {@code reset}.
 */
class CountingDeflater extends Deflater {
  private long bytesBeforeReset;

  /**
   * Constructor que libera al compresor de guardar el encabezado ZLIB.
   */
  CountingDeflater() {
    // Passing true omits the ZLIB header and checksum, as the GZIP format requires.
    super(Deflater.DEFAULT_COMPRESSION, true);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void reset() {
    // getBytesRead already includes earlier resets, so the total accumulates. For example, 100
    // bytes read, then reset, gives 100; 50 more gives 150.
    this.bytesBeforeReset = this.getBytesRead();
    super.reset();
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public long getBytesRead() {
    return this.bytesBeforeReset + super.getBytesRead();
  }
}
