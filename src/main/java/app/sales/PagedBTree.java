package app.sales;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Árbol B paginado que almacena registros de tamaño variable.
 *
 * <p>El árbol asigna identificadores numéricos a los registros como clave y almacena los datos en
 * hojas de {@link BTreePage árboles B+}.</p>
 *
 * <p>Admite varios accesos simultáneos mediante cursores.</p>
 */
public final class PagedBTree {
  private final PageFile storage;
  PageSession file;

  /** Página de cabecera. */
  private final int headerPage;

  /** Página raíz. */
  final int rootPage;
  /** Tamaño de página en bytes. */
  final int pageSize;

  /** Número de registros total. */
  int entryCount;
  /** Clave más alta usada. */
  int lastKey;
  /** Número de accesos activos. */
  private int accessCount;

  /** Caché del contenido de páginas. */
  final EntryCache cache;

  /** Cerrojo de lectura. */
  final Lock readLock;
  /** Cerrojo de escritura. */
  final Lock writeLock;

  /** Acceso con la caché de contenido. */
  private final Lock cacheLock;

  /** Indica si las estructuras de control difieren de las almacenadas en el archivo. */
  private boolean dirty;
  /** Indica si solo se autoriza la lectura. */
  private final boolean readOnly;

  /** Cabeza de la cadena de páginas para la lista libre. */
  private int freeHead;
  /** Número de identificadores libres en la página. */
  private int freeTop;
  /** Máximo de identificadores por página. */
  private final int stackCapacity;

  /** Cima de la lista de identificadores libres. */
  private int[] freeStack;


  /**
   * Construye un nuevo árbol.
   *
   * @param storage Objeto para el almacenamiento en archivo.
   * @param headerPage Número de página de cabecera.
   * @param cacheFactory Constructor de la caché de contenido.
   * @param readOnly Indica si solo operará en modo lectura.
   */
  public PagedBTree(final PageFile storage, final int headerPage, final CacheFactory cacheFactory,
      final boolean readOnly)
      throws IOException {
    super();

    final ReadWriteLock lock = new ReentrantReadWriteLock();
    this.readLock = lock.readLock();
    this.writeLock = lock.writeLock();
    this.cacheLock = new ReentrantLock();

    this.readOnly = readOnly;
    this.storage = storage;
    this.file = storage.open(headerPage, readOnly);
    this.cache = openCache(cacheFactory);

    // Preparar el registro de control.
    try {
      this.headerPage = this.file.getRootPage();
      this.pageSize = this.file.getPageSize();
      // A free-list page holds pageSize / 4 ints. Slot 0 links to the next page in the chain, and
      // the rest hold ids. For example, a 4096-byte page gives 1024 ints, so 1023 ids per page.
      this.stackCapacity = this.pageSize / 4 - 1;

      // A header page of zero passed in creates a new tree with an empty root. Any other number
      // reads the stored header.
      if (headerPage == 0) {
        this.rootPage = allocateRoot();
      } else {
        this.rootPage = readHeader();
      }
    } finally {
      // The file is only held open while accesses exist. openCursor, clear, truncate and destroy
      // reopen it.
      this.file.close();
      this.file = null;
    }
  }


  /**
   * Obtiene el número de página de cabecera.
   *
   * @return Número de página de cabecera.
   */
  public int getHeaderPage() {
    return this.headerPage;
  }


  /**
   * Obtiene la caché de contenido.
   *
   * @return Caché.
   */
  public EntryCache getCache() {
    return this.cache;
  }


  /**
   * Crea la caché de contenido y le asigna la escritura de páginas en el archivo.
   *
   * @param cacheFactory Constructor de la caché de contenido.
   */
  private EntryCache openCache(final CacheFactory cacheFactory) {
    if (cacheFactory == null) {
      return null;
    }

    final EntryCache entryCache = cacheFactory.create();
    // This handler runs from the cache, so it takes the write lock to avoid interleaving with
    // writers. It asks shouldWrite again under that lock before writing.
    entryCache.setWriteHandler(entry -> {  // Escribir páginas en el archivo.
      this.writeLock.lock();
      try {
        if (entryCache.shouldWrite(entry)) {
          writePage(entry.getKey(), (BTreePage) entry.getValue());
        }
      } finally {
        this.writeLock.unlock();
      }
    });
    return entryCache;
  }


  /**
   * Añade la página raíz al archivo.
   */
  private int allocateRoot()
      throws IOException {
    final int root = this.file.allocatePage();
    writeHeader(root);
    writePage(root, new BTreePage(this.pageSize, true, 0));
    return root;
  }


  /**
   * Guarda el registro de control en el archivo.
   */
  private void writeHeader(final int root)
      throws IOException {
    // The header stores only freeHead and freeTop, so the loaded top of the free list must reach
    // its page before the header is written.
    if (this.freeHead > 0 && this.freeStack != null) {
      saveStack();
    }

    try (final Channel channel = this.file.openWriter(this.headerPage)) {
      // The field order here must match readHeader: state, root, entryCount, lastKey, freeHead,
      // freeTop.
      channel.writeInt(this.file.getStamp());
      channel.writeInt(root);
      channel.writeInt(this.entryCount);
      channel.writeInt(this.lastKey);
      channel.writeInt(this.freeHead);
      channel.writeInt(this.freeTop);
    }
  }


  /**
   * Escribe el registro de control en el archivo si es necesario.
   */
  private void flushHeader()
      throws IOException {
    if (this.dirty) {
      writeHeader(this.rootPage);
      this.dirty = false;
    }
  }


  /**
   * Obtiene la página raíz a partir del registro de control.
   */
  private int readHeader()
      throws IOException {
    try (DataInput2 input = this.file.openReader(this.headerPage)) {
      this.file.setStamp(input.readInt());

      final int root = input.readInt();
      this.entryCount = input.readInt();
      this.lastKey = input.readInt();
      this.freeHead = input.readInt();
      this.freeTop = input.readInt();
      return root;
    }
  }


  /**
   * Activa la bandera de estructuras de control cambiadas si procede.
   */
  void ensureWritable()
      throws IOException {
    if (!this.dirty) {
      // Only the first change checks canWrite. Once dirty is set, flushHeader writes the header on
      // the next flush.
      if (!this.file.isWritable()) {
        throw new IOException("Read Only Database");
      }
      this.dirty = true;
    }
  }


  /**
   * Descuenta un acceso y cierra el archivo en caso de que no queden accesos.
   */
  void releaseAccess()
      throws IOException {
    this.writeLock.lock(); // Si hay un almacenamiento volcando esperar.
    try {
      assert this.accessCount > 0;
      // Only the release of the last access goes on to flush and close the file.
      if (--this.accessCount > 0) {
        return;
      }
    } finally {
      this.writeLock.unlock();
    }

    // Each pass writes a single dirty page and then releases the lock, so other threads can get in
    // between writes.
    do { // Mientras no queden cambios sucios pendientes.
      this.writeLock.lock(); // Si hay un almacenamiento volcando esperar.
      try {
        // A cursor may have been opened while the lock was free. In that case the file stays open
        // and the flush is left to a later release.
        if (this.accessCount > 0) {
          return; // Si el archivo se reutilizó se aborta el cierre.
        }
        assert this.accessCount == 0;

        if (flushPending()) {
          if (this.cache != null) {
            this.cache.clear(); // Ya no se volverá a acceder a la caché.
          }
          this.file.close(); // Liberar el archivo.
          this.file = null;
          return;
        }
      } finally {
        this.writeLock.unlock();
      }
    } while (true);
  }


  /**
   * Almacena una página sucia pendiente o la cabecera en el archivo.
   */
  private boolean flushPending()
      throws IOException {
    // Returns true only once no dirty page remains and the header has been written.
    final CachedPage entry = this.cache == null ? null : this.cache.nextDirty();
    if (entry == null) {
      flushHeader();
      return true;
    }
    writePage(entry.getKey(), (BTreePage) entry.getValue());
    return false;
  }


  /**
   * Volcar páginas sucias o la cabecera en el archivo.
   *
   * @return Indica si ya no quedan páginas sucias.
   */
  public boolean flushStep()
      throws IOException {
    this.writeLock.lock();
    try {
      return flushPending();
    } finally {
      this.writeLock.unlock();
    }
  }


  /**
   * Obtiene la página especificada de la caché o del archivo.
   */
  private BTreePage getPage(final int pageNumber)
      throws IOException {
    // Peeks without taking cacheLock and without inserting, so pages about to be freed are not
    // added to the cache.
    final BTreePage page = this.cache == null ? null : (BTreePage) this.cache.peek(pageNumber);
    return page == null ? readPage(pageNumber) : page;
  }


  /**
   * Obtiene el contenido de una página, leyéndolo del archivo si es necesario.
   */
  BTreePage getCachedPage(final int pageNumber)
      throws IOException {
    if (this.cache == null) {
      return readPage(pageNumber);
    }
    // Serializes the miss path, so two readers holding the read lock do not both read the same
    // page and put it.
    this.cacheLock.lock();
    try {
      BTreePage page = (BTreePage) this.cache.get(pageNumber);
      if (page == null) {
        page = readPage(pageNumber);
        this.cache.put(pageNumber, page);
      }
      return page;

    } finally {
      this.cacheLock.unlock();
    }
  }


  /**
   * Lee una página del archivo.
   */
  private BTreePage readPage(final int pageNumber)
      throws IOException {
    try (final DataInput2 input = this.file.openReader(pageNumber)) {
      return new BTreePage(this.pageSize, input);
    }
  }


  /**
   * Pone una página en la caché o la libera en el archivo si quedó vacía.
   */
  void cachePage(final int pageNumber, final BTreePage page)
      throws IOException {
    // The root page is kept even when empty. Any other empty page goes back to the file.
    if (page.isEmpty() && pageNumber != this.rootPage) {
      freePage(pageNumber);
    } else if (this.cache == null) {
      writePage(pageNumber, page);
    } else {
      this.cache.putDirty(pageNumber, page);
    }
  }


  /**
   * Guarda una página en el archivo.
   */
  private void writePage(final int pageNumber, final BTreePage page)
      throws IOException {
    try (final Channel channel = this.file.openWriter(pageNumber)) {
      page.writeTo(channel);
    }
  }


  /**
   * Libera una página obsoleta en el archivo.
   */
  void freePage(final int pageNumber)
      throws IOException {
    // The entry is dropped from the cache first so a pending dirty copy is never written into a
    // freed page.
    if (this.cache != null) {
      this.cache.remove(pageNumber);
    }
    this.file.freePage(pageNumber);
  }


  /**
   * Indica si la lista libre no tiene identificadores.
   */
  boolean isStackEmpty()
      throws IOException {
    if (this.freeHead == 0) {
      return true;
    }
    if (this.freeStack == null) {
      allocateStack();
      loadStack();
    }
    // The list is empty when the top page holds no ids and its link (slot 0) is zero. With ids
    // gone but a nonzero link, popFree moves to the next page.
    return this.freeTop == 0 && this.freeStack[0] == 0;
  }


  /**
   * Reserva la lista libre en memoria.
   */
  private void allocateStack() {
    assert this.freeStack == null;
    // One extra slot for the link to the next page.
    this.freeStack = new int[this.stackCapacity + 1];
  }


  /**
   * Apila un número lógico sobre los registros liberados.
   */
  void pushFree(final int pageNumber)
      throws IOException {
    if (this.freeHead == 0) { // Vacía.
      assert this.freeTop == 0;
      if (this.freeStack == null) {
        allocateStack();
      }
      // The first top page links to nothing.
      this.freeStack[0] = 0;
      this.freeStack[1] = pageNumber;
      this.freeHead = this.file.allocatePage();
      this.freeTop = 1;

    } else if (this.freeTop == this.stackCapacity) { // Lleno.
      assert this.freeHead > 0;
      if (this.freeStack == null) {
        allocateStack();
      } else {
        // The full top is stored under its own page before it becomes the link of the new top.
        saveStack();
      }
      this.freeStack[0] = this.freeHead;
      this.freeStack[1] = pageNumber;
      this.freeHead = this.file.allocatePage();
      this.freeTop = 1;

    } else { // Libre.
      if (this.freeStack == null) {
        allocateStack();
        // The top must be loaded before pushing, or saveStack would write stale ids.
        loadStack();
      }
      this.freeStack[++this.freeTop] = pageNumber;
    }
  }


  /**
   * Obtiene un número lógico de la lista libre.
   *
   * @return Número lógico liberado.
   */
  int popFree()
      throws IOException {
    assert this.freeHead > 0;
    // The top page holds only its link. It is released, and the next page, which was saved full,
    // becomes the top with stackCapacity ids. This relies on freeStack being loaded, as
    // isStackEmpty does first.
    if (this.freeTop == 0) { // Liberar la página de la cima.
      this.file.freePage(this.freeHead);
      this.freeTop = this.stackCapacity;
      this.freeHead = this.freeStack[0];
      loadStack();
    }
    return this.freeStack[this.freeTop--];
  }


  /**
   * Guarda la cima de la lista libre.
   */
  private void saveStack()
      throws IOException {
    assert this.freeHead > 0;
    try (final Channel channel = this.file.openWriter(this.freeHead)) {
      // Writes the link plus ids 1..freeTop. For example, freeTop 5 writes 6 ints.
      channel.writeInts(this.freeStack, this.freeTop + 1);
    }
  }


  /**
   * Carga la cima de la lista libre.
   */
  private void loadStack()
      throws IOException {
    assert this.freeHead > 0;
    try (final DataInput2 input = this.file.openReader(this.freeHead)) {
      input.readInts(this.freeStack, this.freeTop + 1);
    }
  }


  /**
   * Obtiene el número de accesos activos.
   */
  public int getAccessCount() {
    this.readLock.lock();
    try {
      return this.accessCount;
    } finally {
      this.readLock.unlock();
    }
  }


  /**
   * Libera todas las páginas de un subárbol recursivamente.
   *
   * @param page Página raíz del subárbol.
   */
  private void freeSubtree(final ChangeLog log, final BTreePage page)
      throws IOException {
    if (page.isLeaf()) {
      return;
    }
    final int count = page.size();
    // An internal page with size() keys has size() + 1 children. Leaves return without freeing
    // themselves; the caller frees them.
    for (int index = 0; index <= count; index++) {
      final int child = page.getChild(index);
      freeSubtree(log, getPage(child));
      freePage(child);
      log.progress();
    }
  }


  /**
   * Libera todas las páginas no asociadas al registro de control.
   */
  private void clearTree(final String name)
      throws IOException {
    final ChangeLog log = new ChangeLog("Clear " + name);
    // Only the root's descendants are freed. The root page itself survives here.
    freeSubtree(log, getPage(this.rootPage)); // Los hijos de la raiz.
    releaseFreeList(log); // Las páginas de la lista libre.
    if (this.cache != null) {
      this.cache.clear();
    }
  }


  /**
   * Libera las páginas de la estructura libre.
   */
  private void releaseFreeList(final ChangeLog log)
      throws IOException {
    while (this.freeHead != 0) {
      final int page = this.freeHead;
      // The first link comes from the in-memory top if it is loaded, since it may be newer than
      // the file. After that, freeStack is cleared and each link is read as the first int of the
      // page.
      if (this.freeStack == null) {
        try (DataInput2 input = this.file.openReader(page)) {
          this.freeHead = input.readInt();
        }
      } else {
        this.freeHead = this.freeStack[0];
        this.freeStack = null;
      }

      this.file.freePage(page);
      log.progress(); // Liberada.
    }
    this.freeStack = null;
    this.freeTop = 0;
  }


  /**
   * Borra el árbol y libera todas sus páginas.
   */
  public void destroy(final String name)
      throws IOException {
    this.writeLock.lock();
    try {
      // Destroying with open accesses would free pages that cursors still read.
      if (this.accessCount != 0) {
        throw new IOException("No se puede destruir el árbol porque tiene accesos.");
      }
      reopenFile();
      ensureWritable();
      clearTree(name);
      // Root and header are freed last, after everything they reference.
      this.file.freePage(this.rootPage);
      this.file.freePage(this.headerPage);
      this.file.close();
      this.file = null;

    } finally {
      this.writeLock.unlock();
    }
  }


  /**
   * Elimina todos los registros del árbol pero deja la raiz y la cabecera.
   *
   * @param name Nombre para la transacción de borrado.
   */
  public void clear(final String name)
      throws IOException {
    this.writeLock.lock();
    try {
      // The file is reopened and closed here only when no cursor holds it open.
      if (this.accessCount == 0) {
        reopenFile();
      }
      ensureWritable();
      clearTree(name);
      this.lastKey = 0;
      this.entryCount = 0;
      writePage(this.rootPage, new BTreePage(this.pageSize, true, 0)); // Raiz nueva.

      if (this.accessCount == 0) {
        this.file.close();
        this.file = null;
      }

    } finally {
      this.writeLock.unlock();
    }
  }


  /**
   * Elimina todo el contenido del árbol y deja la raíz y la cabecera.
   */
  public void truncate()
      throws IOException {
    this.writeLock.lock(); // Exclusión con las demás operaciones.
    try {
      if (this.accessCount == 0) {
        reopenFile();
      }
      ensureWritable();
      // The free-list chain is discarded without releasing its pages one by one.
      this.freeTop = 0;
      this.freeHead = 0;
      this.lastKey = 0;
      this.entryCount = 0;
      if (this.cache != null) {
        this.cache.clear();
      }

      this.file.clearPages();
      writePage(this.rootPage, new BTreePage(this.pageSize, true, 0)); // Raíz nueva.

      if (this.accessCount == 0) {
        this.file.close();
        this.file = null;
      }

    } finally {
      this.writeLock.unlock();
    }
  }


  /**
   * Reabre el archivo.
   */
  private void reopenFile()
      throws IOException {
    assert this.file == null;
    assert this.headerPage > 0;
    this.file = this.storage.open(this.headerPage, this.readOnly);
  }


  /**
   * Abre un nuevo cursor sobre el árbol para consultar o modificar su contenido.
   */
  public BTreeCursor openCursor()
      throws IOException {
    this.writeLock.lock();
    try {
      // The file is closed only when the last access was released. The counter is changed under
      // the write lock, as in releaseAccess.
      if (this.accessCount == 0 && this.file == null) {
        reopenFile();
      }
      ++this.accessCount;
      return new BTreeCursor(this);

    } finally {
      this.writeLock.unlock();
    }
  }

}
