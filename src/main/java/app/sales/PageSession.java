package app.sales;

import java.io.IOException;

/**
 * Acceso de un árbol a su archivo de páginas, abierto mientras el árbol tiene cursores. La página
 * raíz guarda la cabecera del árbol; la marca (stamp) es el primer entero de esa cabecera.
 */
public final class PageSession implements AutoCloseable {
  private final PageFile file;
  private final int rootPage;
  private final boolean readOnly;
  private int stamp;
  private boolean closed;

  PageSession(PageFile file, int rootPage, boolean readOnly) {
    this.file = file;
    this.rootPage = rootPage;
    this.readOnly = readOnly;
  }

  public int getRootPage() {
    return rootPage;
  }

  /** Bytes de contenido de una página sin continuación. */
  public int getPageSize() {
    return file.getPageSize() - 4;
  }

  public int getStamp() {
    return stamp;
  }

  public void setStamp(int stamp) {
    this.stamp = stamp;
  }

  public boolean isWritable() {
    return !readOnly && !closed;
  }

  private void checkWritable() throws IOException {
    if (!isWritable()) {
      throw new IOException("Read Only Database");
    }
  }

  public int allocatePage() throws IOException {
    checkWritable();
    return file.allocatePage();
  }

  public void freePage(int page) throws IOException {
    checkWritable();
    file.freePage(page);
  }

  public DataInput2 openReader(int page) throws IOException {
    byte[] content = file.readPage(page);
    return new PageFile.PageInput(content, content.length);
  }

  public Channel openWriter(int page) throws IOException {
    checkWritable();
    return file.new PageOutput(page);
  }

  /**
   * Deja el acceso listo para un árbol vaciado: sus páginas las recorta después
   * {@link PageFile#truncate(int)}, así que aquí solo se exige poder escribir.
   */
  public void clearPages() throws IOException {
    checkWritable();
  }

  @Override
  public void close() {
    closed = true;
  }
}
