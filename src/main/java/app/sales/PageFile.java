package app.sales;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Archivo de páginas de tamaño fijo (PAGES.dat). La página 0 es la cabecera del archivo: tamaño de
 * página, número de páginas, cabeza de la lista de páginas libres y marca de tiempo del último
 * punto de control. Una página libre guarda en su primer entero la siguiente página libre.
 *
 * <p>Con archivo de mapa (PAGES.map) el archivo de datos solo cambia en {@link #merge()}: entre
 * dos puntos de control cada página escrita se añade al mapa, y las lecturas la toman de allí. Si
 * el mapa se borra tras una caída, los datos vuelven al último punto de control y el diario WAL
 * rehace lo confirmado después. Sin mapa las páginas se escriben en su sitio.</p>
 */
public final class PageFile {

  /** Tamaño de página cuando el archivo es nuevo y no se indica otro. */
  static final int DEFAULT_PAGE_SIZE = 16384;

  private static final int MAGIC = 0x42443450; // "BD4P"

  private final File file;
  private final File mapFile;
  private int pageSize;

  private RandomAccessFile data;
  private RandomAccessFile map;

  /** Páginas en el mapa: número de página a posición en el archivo de mapa. */
  private final Map<Integer, Long> mapped = new HashMap<>();

  private int pageCount;
  private int freeHead;
  private long timestamp;

  public PageFile(File file, int pageSize) throws IOException {
    this(file, pageSize, null);
  }

  public PageFile(File file, int pageSize, File mapFile) throws IOException {
    this.file = file;
    this.mapFile = mapFile;
    this.pageSize = pageSize > 0 ? pageSize : DEFAULT_PAGE_SIZE;
    load();
  }

  /**
   * Abre los archivos y lee la cabecera, o crea la cabecera si el archivo es nuevo. Un registro
   * incompleto al final del mapa (caída durante su escritura) se descarta.
   */
  private void load() throws IOException {
    File parent = file.getAbsoluteFile().getParentFile();
    if (parent != null) {
      parent.mkdirs();
    }
    data = new RandomAccessFile(file, "rw");
    mapped.clear();
    if (mapFile != null) {
      map = new RandomAccessFile(mapFile, "rw");
      long recordSize = 4L + pageSize;
      long length = map.length();
      long position = 0;
      // The page size of the map is the one of the data file, so the header is read first when the
      // data file already exists.
      if (data.length() >= 8) {
        data.seek(4);
        recordSize = 4L + data.readInt();
      }
      while (position + recordSize <= length) {
        map.seek(position);
        mapped.put(map.readInt(), position + 4);
        position += recordSize;
      }
      map.setLength(position);
    }
    if (data.length() == 0 && !mapped.containsKey(0)) {
      pageCount = 1;
      freeHead = 0;
      timestamp = System.currentTimeMillis();
      writeHeader();
    } else {
      readHeader();
    }
  }

  private void readHeader() throws IOException {
    byte[] page = readRaw(0, 24);
    DataInput2 in = new PageInput(page, 24);
    if (in.readInt() != MAGIC) {
      throw new IOException("No es un archivo de páginas: " + file);
    }
    pageSize = in.readInt();
    pageCount = in.readInt();
    freeHead = in.readInt();
    timestamp = in.readLong();
  }

  private void writeHeader() throws IOException {
    try (Channel out = new PageOutput(0)) {
      out.writeInt(MAGIC);
      out.writeInt(pageSize);
      out.writeInt(pageCount);
      out.writeInt(freeHead);
      out.writeLong(timestamp);
    }
  }

  private byte[] readRaw(int page, int length) throws IOException {
    byte[] buffer = new byte[length];
    Long position = mapped.get(page);
    RandomAccessFile source = position == null ? data : map;
    long offset = position == null ? (long) page * pageSize : position;
    if (offset < source.length()) {
      source.seek(offset);
      int count = (int) Math.min(length, source.length() - offset);
      source.readFully(buffer, 0, count);
    }
    return buffer;
  }

  /** Lee una página completa. */
  synchronized byte[] readPage(int page) throws IOException {
    if (page <= 0 || page >= pageCount) {
      throw new EOFException("Página fuera del archivo: " + page);
    }
    return readRaw(page, pageSize);
  }

  /** Escribe una página completa, en el mapa si lo hay. */
  synchronized void writePage(int page, byte[] content) throws IOException {
    if (map == null) {
      data.seek((long) page * pageSize);
      data.write(content, 0, pageSize);
      return;
    }
    Long position = mapped.get(page);
    if (position == null) {
      long end = map.length();
      map.seek(end);
      map.writeInt(page);
      position = end + 4;
    }
    map.seek(position);
    map.write(content, 0, pageSize);
    mapped.put(page, position);
  }

  /** Reserva una página, de la lista libre o al final del archivo. */
  synchronized int allocatePage() throws IOException {
    int page;
    if (freeHead != 0) {
      page = freeHead;
      freeHead = new PageInput(readRaw(page, 4), 4).readInt();
    } else {
      page = pageCount++;
    }
    writePage(page, new byte[pageSize]);
    return page;
  }

  /** Devuelve una página a la lista libre. */
  synchronized void freePage(int page) throws IOException {
    if (page <= 0 || page >= pageCount) {
      throw new IOException("Página no válida: " + page);
    }
    byte[] content = new byte[pageSize];
    content[0] = (byte) (freeHead >>> 24);
    content[1] = (byte) (freeHead >>> 16);
    content[2] = (byte) (freeHead >>> 8);
    content[3] = (byte) freeHead;
    writePage(page, content);
    freeHead = page;
  }

  /** Número de páginas del archivo, contando la cabecera. */
  public synchronized int getPageCount() {
    return pageCount;
  }

  /**
   * Alarga el archivo hasta que la siguiente página reservada sea la indicada. Las páginas
   * saltadas quedan sin uso.
   */
  synchronized void extendTo(int page) throws IOException {
    while (pageCount < page) {
      writePage(pageCount++, new byte[pageSize]);
    }
  }

  /**
   * Abre un acceso a los árboles de la página indicada. Con página 0 se reserva una página nueva,
   * que pasa a ser la raíz del acceso.
   */
  public PageSession open(int rootPage, boolean readOnly) throws IOException {
    if (rootPage == 0) {
      if (readOnly) {
        throw new IOException("Read Only Database");
      }
      rootPage = allocatePage();
    }
    return new PageSession(this, rootPage, readOnly);
  }

  public int getPageSize() {
    return pageSize;
  }

  public File getFile() {
    return file;
  }

  /** Marca de tiempo del último punto de control. */
  public synchronized long getTimestamp() {
    return timestamp;
  }

  /** Guarda la cabecera y fuerza las escrituras al disco. */
  public synchronized void flush() throws IOException {
    writeHeader();
    if (map != null) {
      map.getFD().sync();
    }
    data.getFD().sync();
  }

  /**
   * Pasa las páginas del mapa al archivo de datos y vacía el mapa.
   *
   * @return si había páginas que pasar
   */
  public synchronized boolean merge() throws IOException {
    if (map == null) {
      flush();
      return false;
    }
    boolean changed = mapped.size() > (mapped.containsKey(0) ? 1 : 0);
    timestamp = Math.max(timestamp + 1, System.currentTimeMillis());
    writeHeader();
    map.getFD().sync();
    byte[] content = new byte[pageSize];
    for (Map.Entry<Integer, Long> entry : new TreeMap<>(mapped).entrySet()) {
      map.seek(entry.getValue());
      map.readFully(content);
      data.seek((long) entry.getKey() * pageSize);
      data.write(content);
    }
    data.setLength((long) pageCount * pageSize);
    data.getFD().sync();
    mapped.clear();
    map.setLength(0);
    map.getFD().sync();
    return changed;
  }

  /**
   * Vuelve a leer el archivo, descartando el estado en memoria.
   */
  public synchronized void reopen() throws IOException {
    close();
    load();
  }

  /**
   * Recorta el archivo a pageCount páginas y vacía la lista libre.
   */
  public synchronized void truncate(int pageCount) throws IOException {
    this.pageCount = pageCount;
    this.freeHead = 0;
    mapped.keySet().removeIf(page -> page >= pageCount);
    data.setLength(Math.min(data.length(), (long) pageCount * pageSize));
    writeHeader();
  }

  /** Cierra los archivos sin volcar nada. */
  public synchronized void close() throws IOException {
    if (map != null) {
      map.close();
      map = null;
    }
    if (data != null) {
      data.close();
      data = null;
    }
  }

  /** Escritor de una página: guarda al cerrar, rellenando con ceros. */
  final class PageOutput extends Channel {
    private final int page;
    private final byte[] buffer = new byte[pageSize];
    private int position;
    private boolean closed;

    PageOutput(int page) {
      this.page = page;
    }

    @Override
    public void write(int value) throws IOException {
      if (position >= buffer.length) {
        throw new IOException("Página desbordada: " + page);
      }
      buffer[position++] = (byte) value;
    }

    @Override
    public void write(byte[] source, int offset, int length) throws IOException {
      if (position + length > buffer.length) {
        throw new IOException("Página desbordada: " + page);
      }
      System.arraycopy(source, offset, buffer, position, length);
      position += length;
    }

    @Override
    public void close() throws IOException {
      if (!closed) {
        closed = true;
        writePage(page, buffer);
      }
    }
  }

  /** Lector sobre el contenido de una página. */
  static final class PageInput extends DataInput2 {
    private final byte[] buffer;
    private final int limit;
    private int position;

    PageInput(byte[] buffer, int limit) {
      this.buffer = buffer;
      this.limit = limit;
    }

    @Override
    public int read() {
      return position < limit ? buffer[position++] & 0xFF : -1;
    }

    @Override
    public int read(byte[] target, int offset, int length) {
      if (position >= limit) {
        return -1;
      }
      int count = Math.min(length, limit - position);
      System.arraycopy(buffer, position, target, offset, count);
      position += count;
      return count;
    }
  }

  @Override
  public String toString() {
    return file + " " + Arrays.asList(pageSize, pageCount, freeHead);
  }
}
