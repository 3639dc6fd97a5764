package app.sales;

import java.io.IOException;

/**
 * Cursor del árbol b paginado que almacena registros de tamaño variable.
 *
 * <p>Encapsula el estado de cada acceso al árbol.</p>
 */
public final class BTreeCursor {
  private boolean closed;

  /** Árbol B paginado. */
  final PagedBTree tree;

  /** Página hoja de la última búsqueda. */
  private int leafPage;
  /** Posición dentro de la hoja. */
  private int slot;

  /** Número de registro a modificar. */
  private int recordId;
  /** Página nueva creada al dividir un nodo. */
  private int overflowPage;
  /** Datos a actualizar. */
  private byte[] value;
  /** Diferencia entre el tamaño nuevo y el anterior. */
  private int sizeDelta;

  /** Página donde se encontró el enlace al registro. */
  private int lastPage;
  /** Nuevo valor para el enlace al registro. */
  private int lastValue;
  /** Posición del enlace al registro. */
  private int lastSlot;


  /**
   * Construye un nuevo cursor para acceder al árbol.
   *
   * @param tree Árbol por recorrer.
   */
  public BTreeCursor(final PagedBTree tree) {
    super();
    this.tree = tree;
  }


  /**
   * Añade un nuevo registro con los datos proporcionados.
   *
   * @param data Parte del registro con los datos a almacenar.
   *
   * @return Número de registro del registro añadido.
   */
  public int add(final byte[] data)
      throws IOException {
    // Marks the header dirty, or fails on a read-only file, before taking the lock.
    this.tree.ensureWritable();
    this.tree.writeLock.lock();
    try {
      assert !this.closed;

      // Obtener un número de registro libre o el siguiente disponible.
      if (this.tree.isStackEmpty()) {
        // New ids continue after the highest key. A reused id above lastKey raises lastKey so
        // later ids stay above it.
        ++this.tree.lastKey;
        this.recordId = this.tree.lastKey;
      } else {
        this.recordId = this.tree.popFree();
        if (this.tree.lastKey < this.recordId) {
          this.tree.lastKey = this.recordId;
        }
      }
      final int id = this.recordId;
      assert this.recordId > 0;

      // Preparar los datos por insertar.
      this.value = data;
      this.overflowPage = 0;

      // Insertar de forma recursiva.
      descend(this.tree.rootPage, this.tree.getCachedPage(this.tree.rootPage));
      ++this.tree.entryCount;
      return id;
    } finally {
      this.tree.writeLock.unlock();
      // The cache is told the write ended only after the lock is released.
      this.tree.cache.releaseWrite();
    }
  }


  /**
   * Inserta el registro en algún subárbol del árbol B+.
   *
   * @param pageNumber Página contenedora por actualizar.
   * @param page Página contenedora por actualizar.
   */
  private void descend(final int pageNumber, final BTreePage page)
      throws IOException {
    if (page.isLeaf()) {
      insertOverflow(pageNumber, page);
    } else {
      // Insertar recursivamente en los subárboles.
      final int child = page.findChild(this.recordId);
      descend(child, this.tree.getCachedPage(child));
      // After the child insert, overflowPage is nonzero if the child split. In that case recordId
      // holds the separator to insert here.
      writeBack(pageNumber, page);
    }
  }


  /**
   * Inserta el enlace a la página nueva en una página interna del árbol B+.
   *
   * @param pageNumber Página contenedora por actualizar.
   * @param page Página contenedora por actualizar.
   */
  private void writeBack(int pageNumber, final BTreePage page)
      throws IOException {
    if (this.overflowPage == 0) {
      return;
    }
    // A full internal page splits too. splitInternal gets the old overflowPage and returns the key
    // to push up; the new page then becomes the overflow for the next level.
    if (page.isFull()) { // Dividir.
      final int newPage = this.tree.file.allocatePage();
      final BTreePage overflow = new BTreePage(this.tree.pageSize, false, 0);
      this.recordId = page.splitInternal(overflow, this.recordId, this.overflowPage);
      this.overflowPage = newPage;
      this.tree.cachePage(newPage, overflow);

      // Si es la raiz anterior crear una nueva contenedora.
      if (this.tree.rootPage == pageNumber) {
        // La raiz anterior pasa a una página nueva.
        pageNumber = createOverflow();
      }
    } else { // Copiar, agregar referencia a la página nueva.
      page.insertChild(this.recordId, this.overflowPage);
      this.overflowPage = 0;
    }
    this.tree.cachePage(pageNumber, page);
  }


  /**
   * Elimina el registro con la clave especificada.
   *
   * @param id Clave del registro por eliminar.
   */
  public void delete(final int id)
      throws IOException {
    assert id > 0;
    this.tree.ensureWritable();
    this.tree.writeLock.lock();
    try {
      assert !this.closed;

      // Agregar el número de registro a la lista libre si no es el último.
      if (id != this.tree.lastKey) {
        this.tree.pushFree(id);
      }

      // Borrar el registro de manera recursiva.
      this.recordId = id;
      // Clears a link left by an earlier operation so relinkRecord ignores it.
      this.lastPage = 0;
      handleUnderflow(0, null, 0, this.tree.rootPage, this.tree.getCachedPage(this.tree.rootPage), 0, null);
      --this.tree.entryCount;
    } finally {
      this.tree.writeLock.unlock();
      this.tree.cache.releaseWrite();
    }
  }


  /**
   * Elimina el registro con el número proporcionado de un subárbol de un árbol B+.
   *
   * @param parentNumber Página contenedora.
   * @param parent Página contenedora.
   * @param parentSlot Índice del subárbol.
   * @param pageNumber Página de nodo donde se eliminará el registro.
   * @param page Página del nodo donde se eliminará el registro.
   * @param siblingNumber Número de la página adyacente.
   * @param sibling Página adyacente para compartir registros.
   */
  private void handleUnderflow(final int parentNumber, final BTreePage parent, final int parentSlot,
      final int pageNumber, final BTreePage page, final int siblingNumber, final BTreePage sibling)
      throws IOException {
    boolean leafChanged = false;
    if (page.isLeaf()) { // Borrar.
      page.remove(this.recordId);
      leafChanged = true;

      // Propagar la última clave.
      updateFirst(page, sibling);

      // Guardar la clave que sustituirá al enlace del registro.
      if (!page.isEmpty()) {
        // An internal separator equal to the deleted id is replaced by the first key left in this
        // leaf, or else by the sibling's first key.
        this.lastValue = page.getKey(0);
      } else if (sibling != null) {
        this.lastValue = sibling.getKey(0);
      }

    } else { // Procesar recursivamente los hijos.
      final int childSlot = searchSlot(pageNumber, page);
      // The right neighbour is used unless the child is the last one. For example, with 3 keys,
      // child 3 pairs with child 2.
      final int neighbour = childSlot < page.size() ? childSlot + 1 : childSlot - 1;
      final int child = page.getChild(childSlot);
      final int neighbourChild = page.getChild(neighbour);
      handleUnderflow(pageNumber, page, childSlot, child, this.tree.getCachedPage(child), neighbourChild, this.tree.getCachedPage(neighbourChild));
    }
    rebalance(parentNumber, parent, parentSlot, pageNumber, page, siblingNumber, sibling, leafChanged);
  }


  /**
   * Equilibra el hijo con alguno de sus vecinos y actualiza el enlace al registro en el padre.
   */
  private void rebalance(final int parentNumber, final BTreePage parent, final int parentSlot, final int pageNumber,
      final BTreePage page, final int siblingNumber, final BTreePage sibling, boolean leafChanged)
      throws IOException {
    boolean parentChanged = false;
    if (parent != null) {
      // Borrar el enlace al registro eventual.
      parentChanged = relinkRecord(parentNumber, parent);

      // parent.rebalance returns true when the child and its sibling were merged or had records
      // redistributed.
      if (parent.rebalance(this.tree.pageSize, parentSlot, page, sibling)) {
        // An empty parent can only be the root. Its only remaining child's contents are copied
        // into the root page, and both child pages are freed.
        if (parent.isEmpty()) { // La raiz se unió.
          assert parentNumber == this.tree.rootPage;
          leafChanged = parentChanged = false;

          if (page.isEmpty()) {
            assert !sibling.isEmpty();
            this.tree.cachePage(this.tree.rootPage, sibling);
          } else {
            assert sibling.isEmpty();
            this.tree.cachePage(this.tree.rootPage, page);
          }
          this.tree.freePage(pageNumber);
          this.tree.freePage(siblingNumber);
        } else { // Se redistribuyeron los registros.
          leafChanged = parentChanged = true;
          this.tree.cachePage(siblingNumber, sibling);
        }
      }
    }
    if (leafChanged) {
      this.tree.cachePage(pageNumber, page);
    }
    if (parentChanged) {
      this.tree.cachePage(parentNumber, parent);
    }
  }


  /**
   * Actualiza la última clave del árbol después de eliminar el registro.
   */
  private void updateFirst(final BTreePage page, final BTreePage sibling) {
    // lastKey changes only when the deleted id was the highest. It becomes the leaf's last key,
    // else the sibling's last key, else 0 for an empty tree.
    if (this.tree.lastKey == this.recordId) {
      if (!page.isEmpty()) {
        this.tree.lastKey = page.getKey(page.size() - 1);
      } else if (sibling != null) {
        this.tree.lastKey = sibling.getKey(sibling.size() - 1);
      } else {
        this.tree.lastKey = 0;
      }
    }
  }


  /**
   * Actualiza el enlace al registro eventual después de la eliminación.
   *
   * @param pageNumber Número de página padre del nodo.
   * @param page Página padre del nodo.
   *
   * @return Indica si se actualizó el enlace.
   */
  private boolean relinkRecord(final int pageNumber, final BTreePage page) {
    // The separator is rewritten only on the page where searchSlot found the id, and only when a
    // replacement key was recorded.
    final boolean relinked = pageNumber == this.lastPage && this.lastValue != 0;
    if (relinked) {
      assert page.getKey(this.lastSlot) == this.recordId;
      page.setKey(this.lastSlot, this.lastValue);
    }
    return relinked;
  }


  /**
   * Actualiza los datos en la clave proporcionada.
   *
   * @param id Número del registro por modificar.
   * @param data Datos por almacenar.
   */
  public void set(final int id, final byte[] data)
      throws IOException {
    assert id > 0;
    this.tree.ensureWritable();
    this.tree.writeLock.lock();
    try {
      assert !this.closed;

      // Buscar y modificar el registro.
      this.recordId = id;
      this.value = data;
      // A zero lastValue keeps relinkRecord from rewriting any separator during an update.
      this.lastValue = 0;
      this.lastPage = 0; // Desconectar enlace.
      this.overflowPage = 0;
      splitNode(0, null, 0, this.tree.rootPage, this.tree.getCachedPage(this.tree.rootPage), 0, null);
      // sizeDelta is shared through the recursion, so it is reset for the next operation.
      this.sizeDelta = 0;
    } finally {
      this.tree.writeLock.unlock();
      this.tree.cache.releaseWrite();
    }
  }


  /**
   * Coloca el registro especificado en un nodo hijo de un árbol B+, dividiendo las páginas si es
   * necesario.
   *
   * @param parentNumber Página contenedora.
   * @param parent Página contenedora.
   * @param parentSlot Índice del subárbol.
   * @param pageNumber Página del nodo donde se actualizará el registro.
   * @param page Página del nodo donde se actualizará el registro.
   * @param siblingNumber Número de la página contigua.
   * @param sibling Página adyacente para compartir registros.
   */
  private void splitNode(final int parentNumber, final BTreePage parent, final int parentSlot,
      final int pageNumber, final BTreePage page, final int siblingNumber, final BTreePage sibling)
      throws IOException {
    final boolean leaf = page.isLeaf();
    if (leaf) {
      final int slot = page.indexOf(this.recordId);
      this.sizeDelta = this.value.length - page.getValue(slot).length;
      // A value that is not larger, or that still fits, is replaced in place. Otherwise the record
      // is removed and reinserted, and the leaf may split.
      if (this.sizeDelta <= 0 || !page.wouldOverflow(this.tree.pageSize, this.sizeDelta)) {
        // Cabe en la hoja: reemplazar el valor.
        page.setValue(slot, this.value);
        this.tree.cachePage(pageNumber, page);
        this.value = null;
      } else {
        page.remove(this.recordId);
        insertOverflow(pageNumber, page);
      }
    } else {
      final int childSlot = searchSlot(pageNumber, page);
      final int neighbour = childSlot < page.size() ? childSlot + 1 : childSlot - 1;
      final int child = page.getChild(childSlot);
      final int neighbourChild = page.getChild(neighbour);
      splitNode(pageNumber, page, childSlot, child, this.tree.getCachedPage(child), neighbourChild, this.tree.getCachedPage(neighbourChild));
    }
    // After the child returns, each level acts on the leaf's size change. A shrink rebalances with
    // the sibling; a growth carries a split up through writeBack. A leaf skips writeBack because
    // insertOverflow already cached it.
    if (this.sizeDelta < 0) {
      rebalance(parentNumber, parent, parentSlot, pageNumber, page, siblingNumber, sibling, false);
    } else if (this.sizeDelta > 0 && !leaf) {
      writeBack(pageNumber, page);
    }
  }


  /**
   * Inserta el valor de un registro en una hoja, dividiéndola si no cabe.
   *
   * @param pageNumber Página contenedora por actualizar.
   * @param page Página contenedora por actualizar.
   */
  private void insertOverflow(int pageNumber, final BTreePage page)
      throws IOException {
    // The check counts 8 bytes on top of the value. For example, a 100-byte value needs room for
    // 108.
    if (page.wouldOverflow(this.tree.pageSize, this.value.length + 8)) { // Dividir.
      this.overflowPage = this.tree.file.allocatePage();
      final BTreePage overflow = new BTreePage(this.tree.pageSize, true, 0);
      // splitLeaf returns the separator key, and writeBack inserts it into the parent.
      this.recordId = page.splitLeaf(this.overflowPage, overflow, this.recordId, this.value);
      this.tree.cachePage(this.overflowPage, overflow);

      if (this.tree.rootPage == pageNumber) {
        pageNumber = createOverflow();
      }
    } else { // Agregar el registro a la página.
      page.insert(this.recordId, this.value);
      this.overflowPage = 0;
    }
    this.value = null;
    this.tree.cachePage(pageNumber, page);
  }


  /**
   * Encuentra en qué subárbol estará un registro y comprueba si existe para conectar el enlace.
   *
   * @param pageNumber Número de página por procesar.
   * @param page Página interna donde se hará la búsqueda.
   *
   * @return Índice de la página contenedora.
   */
  private int searchSlot(final int pageNumber, final BTreePage page) {
    final int index = page.indexOf(this.recordId);
    if (index < 0) {
      // indexOf gives -(insertion point) - 1 when the key is absent. For example, -3 means slot 2.
      return -index - 1; // De ubicación.
    }

    // Establecer el enlace tentativo al registro,
    this.lastPage = pageNumber;
    this.lastSlot = index;
    return index + 1; // E ir a la página de la derecha.
  }


  /**
   * Busca el registro en la hoja de la última consulta.
   *
   * @param id Número de registro por encontrar.
   */
  private BTreePage findLeaf(final int id) {
    // Recuperar la hoja usada previamente si sigue en la caché.
    final BTreePage leaf = (BTreePage) this.tree.cache.get(this.leafPage);
    // isLeaf is checked because the cached page number may now hold an internal page.
    if (leaf != null && leaf.isLeaf()) {
      // Si el registro está en la hoja regresar la página.
      if (this.slot >= 0 && this.slot < leaf.size()) {
        if (leaf.getKey(this.slot) == id) {
          return leaf;
        }
      }

      // No hallado en la posición, buscar dentro de la hoja.
      final int index = leaf.indexOf(id);
      if (index < 0) { // Para ir a la siguiente.
        // On a miss, slot keeps the insertion point and the caller does a full search.
        this.slot = -1 - index;
        return null;
      }

      // Encontrado en la hoja.
      this.slot = index;
      return leaf;
    }
    return null;
  }


  /**
   * Lee al registro solicitado de una página hoja y actualiza los atributos internos.
   *
   * @param pageNumber Página por consultar.
   * @param page Página en la caché.
   * @param id Número del registro por consultar.
   *
   * @return Datos del registro consultado o nulo si no existe.
   */
  private byte[] readValue(final int pageNumber, final BTreePage page, final int id) {
    assert page.isLeaf();

    // Obtener el contenido del registro.
    final int index = page.indexOf(id);
    if (index < 0) {
      this.slot = -1 - index;
      return null;
    }

    // Actualizar los atributos de posición interna.
    this.leafPage = pageNumber;
    this.slot = index;
    return page.getValue(index);
  }


  /**
   * Actualiza la referencia a la última página y posición leídas.
   *
   * @param pageNumber Número de página de la consulta.
   * @param position Índice del registro consultado en la página.
   */
  private void setPosition(final int pageNumber, final int position) {
    this.leafPage = pageNumber;
    this.slot = position;
  }


  /**
   * Crea una nueva raíz con la raíz anterior y la página nueva como hijos.
   *
   * @return Página donde se guardará el contenido de la raíz anterior.
   */
  private int createOverflow()
      throws IOException {
    // Ha cambiado la raíz del árbol.
    final int newPage = this.tree.file.allocatePage();
    // The new root has one key, recordId as separator, with the old contents as child 0 and the
    // split page as child 1. It stays at the fixed root page number.
    final BTreePage root = new BTreePage(this.tree.pageSize, false, 1);
    root.setKey(0, this.recordId);
    root.setChild(0, newPage);
    root.setChild(1, this.overflowPage);
    this.tree.cachePage(this.tree.rootPage, root);
    // The split is now absorbed, so no upper level inserts it again.
    this.overflowPage = 0;
    this.value = null;
    return newPage;
  }


  /**
   * Obtiene los datos almacenados en el registro en el número proporcionado.
   *
   * @param id Número de registro por encontrar.
   *
   * @return Datos asociados al número de registro o nulo si no existe.
   */
  public byte[] find(final int id)
      throws IOException {
    assert id > 0;

    this.tree.readLock.lock();
    try {
      assert !this.closed;

      // Si el registro está en la última hoja leída.
      final BTreePage leaf = findLeaf(id);
      if (leaf != null) {
        return leaf.getValue(this.slot);
      }

      int pageNumber = this.tree.rootPage;
      BTreePage page = this.tree.getCachedPage(pageNumber);

      // Buscar el registro por niveles.
      while (!page.isLeaf()) {
        pageNumber = page.findChild(id);
        page = this.tree.getCachedPage(pageNumber);
      }
      return readValue(pageNumber, page, id);
    } finally {
      this.tree.readLock.unlock();
      this.tree.cache.releaseRead();
    }
  }


  /**
   * Obtiene el primer registro inicial para poder hacer recorridos secuenciales.
   *
   * @return Número del primer registro o cero si el árbol está vacío.
   */
  public int first()
      throws IOException {
    this.tree.readLock.lock();
    try {
      assert !this.closed;

      // Descender hasta el nodo hijo más a la izquierda.
      int pageNumber = this.tree.rootPage;
      BTreePage page = this.tree.getCachedPage(pageNumber);
      while (!page.isLeaf()) {
        pageNumber = page.getChild(0);
        page = this.tree.getCachedPage(pageNumber);
      }

      // Si la hoja resultante está vacía entonces no hay registros.
      if (page.isEmpty()) {
        // Ids start at 1, so 0 signals an empty tree.
        return 0;
      }

      // Actualizar la última hoja leída.
      setPosition(pageNumber, 0);
      return page.getKey(0);
    } finally {
      this.tree.readLock.unlock();
      this.tree.cache.releaseRead();
    }
  }


  /**
   * Obtiene el registro subsecuente al proporcionado en la invocación anterior.
   *
   * @param id Número de registro con el que se iniciará la búsqueda.
   *
   * @return Número del siguiente registro o cero si ya no hay más.
   */
  public int next(int id)
      throws IOException {
    this.tree.readLock.lock();
    try {
      assert !this.closed;

      // Usar la posición anterior si sigue en la caché.
      final BTreePage leaf = findLeaf(id);
      if (leaf != null) {
        // Encontrado en la posición siguiente.
        ++this.slot;
        if (this.slot < leaf.size()) {
          return leaf.getKey(this.slot);
        }

        // Ir al primer registro de la hoja siguiente.
        final int next = leaf.getNextLeaf();
        if (next == 0) { // Ultima hoja del árbol.
          return 0;
        }

        // Colocar la posición en el registro inmediatamente a la derecha.
        setPosition(next, 0);
        return this.tree.getCachedPage(next).getKey(0);
      }

      // Buscar el siguiente número de registro a partir de la clave del registro recibido.
      id += 1;
      int pageNumber = this.tree.rootPage;
      BTreePage page = this.tree.getCachedPage(pageNumber);

      // Buscar recursivamente en los nodos internos.
      while (!page.isLeaf()) {
        pageNumber = page.findChild(id);
        page = this.tree.getCachedPage(pageNumber);
      }

      // Si la hoja encontrada está vacía entonces no hay registros.
      if (page.isEmpty()) {
        return 0;
      }
      int index = page.indexOf(id);

      // Si el identificador no es el valor exacto se toma la posición de inserción.
      if (index < 0) {
        index = -1 - index;

        // Si la posición está fuera de rango leer la siguiente hoja.
        if (index >= page.size()) {
          final int next = page.getNextLeaf();
          if (next == 0) { // Ultima hoja del árbol.
            return 0;
          }

          // Colocar la posición en el registro inmediatamente a la derecha.
          setPosition(next, 0);
          return this.tree.getCachedPage(next).getKey(0);
        }
      }

      // El registro está cubierto por la hoja, actualizar la posición de búsqueda.
      setPosition(pageNumber, index);
      return page.getKey(index);
    } finally {
      this.tree.readLock.unlock();
      this.tree.cache.releaseRead();
    }
  }


  /**
   * Obtiene el tamaño del árbol en número de registros.
   *
   * @return Número de entradas almacenadas.
   */
  public int getEntryCount() {
    this.tree.readLock.lock();
    try {
      return this.tree.entryCount;
    } finally {
      this.tree.readLock.unlock();
    }
  }


  /**
   * Verifica si se puede realizar cambios en el árbol.
   *
   * @return Indicación de permisos de escritura.
   */
  public boolean canWrite() {
    // The file stays open while this cursor is open, because the cursor holds an access.
    return this.tree.file.isWritable();
  }


  /**
   * Libera el acceso que ha mantenido el cursor sobre el árbol.
   */
  public void close()
      throws IOException {
    // A second close does not release the access again.
    if (!this.closed) {
      this.closed = true;
      this.tree.releaseAccess();
    }
  }

}
