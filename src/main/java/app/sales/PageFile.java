package app.sales;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Archivo de páginas de tamaño fijo (PAGES.dat). La página 0 es la cabecera del archivo: tamaño de
 * página, número de páginas, cabeza de la lista de páginas libres y marca de tiempo del último
 * punto de control. Una página libre guarda en su primer entero la siguiente página libre; una de
 * los árboles, la que la continúa cuando su contenido no cabe en una.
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
  /** Si la cabecera en memoria difiere de la escrita. */
  private boolean headerDirty;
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
    try {
      mapped.clear();
      if (mapFile != null) {
        map = new RandomAccessFile(mapFile, "rw");
        long recordSize = 4L + pageSize;
        long length = map.length();
        long position = 0;
        // The page size of the map is the one of the data file, so the header is read first when
        // the data file already exists.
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
    } catch (IOException | RuntimeException e) {
      headerDirty = false;
      try {
        close();
      } catch (IOException suppressed) {
        e.addSuppressed(suppressed);
      }
      throw e;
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
    headerDirty = false;
    ByteBuf out = new ByteBuf();
    out.writeInt(MAGIC);
    out.writeInt(pageSize);
    out.writeInt(pageCount);
    out.writeInt(freeHead);
    out.writeLong(timestamp);
    byte[] page = new byte[pageSize];
    System.arraycopy(out.array(), 0, page, 0, out.size());
    writePage(0, page);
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

  /**
   * Lee el contenido de una página de los árboles: cada página física empieza con el número de la
   * que la continúa (0 si ninguna) y sigue con contenido, así que una página cuyo contenido no cabe
   * en una física sigue en otras.
   */
  synchronized byte[] readPage(int page) throws IOException {
    if (page <= 0 || page >= pageCount) {
      throw new EOFException("Página fuera del archivo: " + page);
    }
    ByteBuf content = new ByteBuf();
    int next = page;
    do {
      byte[] raw = readRaw(next, pageSize);
      content.write(raw, 4, pageSize - 4);
      next = linkOf(raw);
    } while (next != 0);
    return content.toByteArray();
  }

  private static int linkOf(byte[] raw) {
    return (raw[0] & 0xFF) << 24 | (raw[1] & 0xFF) << 16 | (raw[2] & 0xFF) << 8 | (raw[3] & 0xFF);
  }

  /** Páginas físicas que continúan una página de los árboles. */
  private List<Integer> continuationsOf(int page) throws IOException {
    List<Integer> pages = new ArrayList<>();
    for (int next = linkOf(readRaw(page, 4)); next != 0; next = linkOf(readRaw(next, 4))) {
      pages.add(next);
    }
    return pages;
  }

  /**
   * Guarda el contenido de una página de los árboles, reutilizando sus continuaciones y
   * reservando o liberando las que sobren o falten.
   */
  synchronized void writeContent(int page, byte[] content, int length) throws IOException {
    int chunk = pageSize - 4;
    int count = Math.max(1, (length + chunk - 1) / chunk);
    List<Integer> old = continuationsOf(page);
    int[] pages = new int[count];
    pages[0] = page;
    for (int i = 1; i < count; i++) {
      pages[i] = i - 1 < old.size() ? old.get(i - 1) : allocatePage();
    }
    for (int i = count - 1; i < old.size(); i++) {
      freeOne(old.get(i));
    }
    for (int i = 0; i < count; i++) {
      byte[] raw = new byte[pageSize];
      int link = i + 1 < count ? pages[i + 1] : 0;
      raw[0] = (byte) (link >>> 24);
      raw[1] = (byte) (link >>> 16);
      raw[2] = (byte) (link >>> 8);
      raw[3] = (byte) link;
      int offset = i * chunk;
      System.arraycopy(content, offset, raw, 4, Math.max(0, Math.min(chunk, length - offset)));
      writePage(pages[i], raw);
    }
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
    headerDirty = true;
    writePage(page, new byte[pageSize]);
    return page;
  }

  /** Devuelve a la lista libre una página de los árboles con sus continuaciones. */
  synchronized void freePage(int page) throws IOException {
    if (page <= 0 || page >= pageCount) {
      throw new IOException("Página no válida: " + page);
    }
    for (int next : continuationsOf(page)) {
      freeOne(next);
    }
    freeOne(page);
  }

  private void freeOne(int page) throws IOException {
    byte[] content = new byte[pageSize];
    content[0] = (byte) (freeHead >>> 24);
    content[1] = (byte) (freeHead >>> 16);
    content[2] = (byte) (freeHead >>> 8);
    content[3] = (byte) freeHead;
    writePage(page, content);
    freeHead = page;
    headerDirty = true;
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
      headerDirty = true;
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
   * Cierra el archivo y lo vuelve a leer.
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

  /** Cierra los archivos, guardando antes la cabecera si cambió. */
  public synchronized void close() throws IOException {
    if (headerDirty && data != null) {
      writeHeader();
    }
    if (map != null) {
      map.close();
      map = null;
    }
    if (data != null) {
      data.close();
      data = null;
    }
  }

  /** Escritor del contenido de una página de los árboles: lo guarda al cerrar. */
  final class PageOutput extends Channel {
    private final int page;
    private final ByteBuf buffer = new ByteBuf();
    private boolean closed;

    PageOutput(int page) {
      this.page = page;
    }

    @Override
    public void write(int value) {
      buffer.write(value);
    }

    @Override
    public void write(byte[] source, int offset, int length) {
      buffer.write(source, offset, length);
    }

    @Override
    public void close() throws IOException {
      if (!closed) {
        closed = true;
        writeContent(page, buffer.array(), buffer.size());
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
