package app.sales;

import java.io.IOException;
import java.util.Arrays;

/**
 * Página del árbol B+ de registros ({@link PagedBTree}). Una hoja guarda pares (número de
 * registro, datos) ordenados y el enlace a la hoja siguiente; una página interna guarda claves
 * separadoras y un hijo más que claves: el hijo i tiene las claves menores que la clave i y el
 * hijo i + 1 las mayores o iguales.
 *
 * <p>Formato: byte hoja, int número de claves; hoja: int hoja siguiente y por registro int clave,
 * int longitud y los datos; interna: las claves y después los hijos.</p>
 */
public final class BTreePage {
  /** Bytes de cabecera de una hoja. */
  private static final int LEAF_HEADER = 9;
  /** Bytes de cabecera de una página interna. */
  private static final int INNER_HEADER = 5;

  private final boolean leaf;
  private int size;
  private int[] keys;
  private int[] children;
  private byte[][] values;
  private int nextLeaf;
  /** Máximo de claves de una página interna. */
  private final int innerCapacity;
  /** Bytes que ocupa la hoja. */
  private int bytes;

  /**
   * Página vacía con size claves por asignar.
   */
  public BTreePage(int pageSize, boolean leaf, int size) {
    this.leaf = leaf;
    this.innerCapacity = (pageSize - INNER_HEADER - 4) / 8;
    this.size = size;
    this.keys = new int[Math.max(size, 8)];
    if (leaf) {
      this.values = new byte[keys.length][];
      this.bytes = LEAF_HEADER;
    } else {
      this.children = new int[keys.length + 1];
    }
  }

  /**
   * Lee una página del archivo.
   */
  public BTreePage(int pageSize, DataInput2 input) throws IOException {
    this(pageSize, input.readByte() != 0, 0);
    int count = input.readInt();
    ensureCapacity(count);
    if (leaf) {
      nextLeaf = input.readInt();
      for (int i = 0; i < count; i++) {
        keys[i] = input.readInt();
        byte[] value = new byte[input.readInt()];
        input.readFully(value, 0, value.length);
        values[i] = value;
        bytes += 8 + value.length;
      }
    } else {
      for (int i = 0; i < count; i++) {
        keys[i] = input.readInt();
      }
      for (int i = 0; i <= count; i++) {
        children[i] = input.readInt();
      }
    }
    size = count;
  }

  public void writeTo(Channel out) throws IOException {
    out.writeByte(leaf ? 1 : 0);
    out.writeInt(size);
    if (leaf) {
      out.writeInt(nextLeaf);
      for (int i = 0; i < size; i++) {
        out.writeInt(keys[i]);
        out.writeInt(values[i].length);
        out.write(values[i], 0, values[i].length);
      }
    } else {
      out.writeInts(keys, size);
      out.writeInts(children, size + 1);
    }
  }

  private void ensureCapacity(int count) {
    if (count > keys.length) {
      int length = Math.max(count, keys.length * 2);
      keys = Arrays.copyOf(keys, length);
      if (leaf) {
        values = Arrays.copyOf(values, length);
      } else {
        children = Arrays.copyOf(children, length + 1);
      }
    }
  }

  public boolean isLeaf() {
    return leaf;
  }

  public int size() {
    return size;
  }

  public boolean isEmpty() {
    return size == 0;
  }

  /** Una página interna está llena cuando ya no admite otra clave. */
  public boolean isFull() {
    return size >= innerCapacity;
  }

  /**
   * Indica si la hoja pasaría del tamaño de página con delta bytes más. Una hoja vacía admite un
   * registro de cualquier tamaño, que el archivo de páginas continúa en otras.
   */
  public boolean wouldOverflow(int pageSize, int delta) {
    return size > 0 && bytes + delta > pageSize;
  }

  public int getKey(int index) {
    return keys[index];
  }

  public void setKey(int index, int key) {
    keys[index] = key;
  }

  public int getChild(int index) {
    return children[index];
  }

  public void setChild(int index, int page) {
    children[index] = page;
  }

  public byte[] getValue(int index) {
    return values[index];
  }

  public void setValue(int index, byte[] value) {
    bytes += value.length - values[index].length;
    values[index] = value;
  }

  public int getNextLeaf() {
    return nextLeaf;
  }

  /**
   * Busca una clave.
   *
   * @return su posición, o -(posición de inserción) - 1 si no está
   */
  public int indexOf(int key) {
    return Arrays.binarySearch(keys, 0, size, key);
  }

  /** Página hija que cubre la clave. */
  public int findChild(int key) {
    int index = indexOf(key);
    return children[index < 0 ? -index - 1 : index + 1];
  }

  /** Añade un registro a la hoja en su orden. */
  public void insert(int key, byte[] value) {
    int index = -indexOf(key) - 1;
    if (index < 0) {
      throw new IllegalStateException("Registro repetido " + key);
    }
    ensureCapacity(size + 1);
    System.arraycopy(keys, index, keys, index + 1, size - index);
    System.arraycopy(values, index, values, index + 1, size - index);
    keys[index] = key;
    values[index] = value;
    bytes += 8 + value.length;
    size++;
  }

  /** Quita un registro de la hoja. */
  public void remove(int key) {
    int index = indexOf(key);
    if (index < 0) {
      throw new MissingKeyException();
    }
    bytes -= 8 + values[index].length;
    System.arraycopy(keys, index + 1, keys, index, size - index - 1);
    System.arraycopy(values, index + 1, values, index, size - index - 1);
    values[--size] = null;
  }

  /** Añade a la página interna una clave separadora con la página a su derecha. */
  public void insertChild(int key, int page) {
    int index = indexOf(key);
    index = index < 0 ? -index - 1 : index + 1;
    ensureCapacity(size + 1);
    System.arraycopy(keys, index, keys, index + 1, size - index);
    System.arraycopy(children, index + 1, children, index + 2, size - index);
    keys[index] = key;
    children[index + 1] = page;
    size++;
  }

  /**
   * Añade el registro y pasa la mitad alta de la hoja, en bytes, a la hoja nueva, que queda
   * enlazada a continuación de ésta.
   *
   * @return la primera clave de la hoja nueva, separadora entre las dos
   */
  public int splitLeaf(int overflowPage, BTreePage overflow, int key, byte[] value) {
    insert(key, value);
    int half = bytes / 2;
    int used = LEAF_HEADER;
    int split = 0;
    while (split < size - 1 && used + 8 + values[split].length <= half) {
      used += 8 + values[split].length;
      split++;
    }
    if (split == 0) {
      split = 1;
    }
    for (int i = split; i < size; i++) {
      overflow.insert(keys[i], values[i]);
    }
    for (int i = size - 1; i >= split; i--) {
      bytes -= 8 + values[i].length;
      values[i] = null;
    }
    size = split;
    overflow.nextLeaf = nextLeaf;
    nextLeaf = overflowPage;
    return overflow.keys[0];
  }

  /**
   * Añade la clave con su hijo derecho y pasa la mitad alta a la página nueva. La clave central
   * no queda en ninguna de las dos: sube al padre.
   *
   * @return la clave que sube
   */
  public int splitInternal(BTreePage overflow, int key, int page) {
    insertChild(key, page);
    int middle = size / 2;
    int up = keys[middle];
    int count = size - middle - 1;
    overflow.ensureCapacity(count);
    System.arraycopy(keys, middle + 1, overflow.keys, 0, count);
    System.arraycopy(children, middle + 1, overflow.children, 0, count + 1);
    overflow.size = count;
    size = middle;
    return up;
  }

  /**
   * Indica si a la página le faltan entradas: una hoja por debajo de media página, o vacía; una
   * interna con menos de la mitad de las claves que admite.
   */
  private boolean isUnderfull(int pageSize) {
    return leaf ? size == 0 || bytes < pageSize / 2 : size < (innerCapacity - 1) / 2;
  }

  /**
   * Equilibra el hijo de la posición slot, si le faltan entradas, con su vecino (el siguiente salvo
   * para el último hijo): los junta si caben en una página, dejando vacío el de la derecha y
   * quitando su enlace de ésta, o le pasa entradas del vecino y cambia el separador.
   *
   * @return si se cambiaron los hijos
   */
  public boolean rebalance(int pageSize, int slot, BTreePage page, BTreePage sibling) {
    if (!page.isUnderfull(pageSize)) {
      return false;
    }
    boolean pageFirst = slot < size;
    int leftSlot = pageFirst ? slot : slot - 1;
    BTreePage left = pageFirst ? page : sibling;
    BTreePage right = pageFirst ? sibling : page;
    boolean merge = left.leaf
        ? left.size == 0 || right.size == 0 || left.bytes + right.bytes - LEAF_HEADER <= pageSize
        : left.size + right.size + 1 <= left.innerCapacity;
    if (!merge) {
      return borrow(pageSize, leftSlot, left, right, pageFirst);
    }
    if (left.leaf) {
      for (int i = 0; i < right.size; i++) {
        left.insert(right.keys[i], right.values[i]);
      }
      left.nextLeaf = right.nextLeaf;
      right.size = 0;
      right.bytes = LEAF_HEADER;
      Arrays.fill(right.values, null);
    } else {
      int count = left.size + 1 + right.size;
      left.ensureCapacity(count);
      left.keys[left.size] = keys[leftSlot];
      System.arraycopy(right.keys, 0, left.keys, left.size + 1, right.size);
      System.arraycopy(right.children, 0, left.children, left.size + 1, right.size + 1);
      left.size = count;
      right.size = 0;
    }
    // The separator and the link to the emptied right page leave the parent.
    System.arraycopy(keys, leftSlot + 1, keys, leftSlot, size - leftSlot - 1);
    System.arraycopy(children, leftSlot + 2, children, leftSlot + 1, size - leftSlot - 1);
    size--;
    return true;
  }

  /**
   * Pasa entradas del vecino al hijo que le faltan hasta que deja de faltarle o el vecino quedaría
   * con menos; en las internas cada clave pasa por el separador de ésta.
   */
  private boolean borrow(int pageSize, int leftSlot, BTreePage left, BTreePage right,
      boolean toLeft) {
    BTreePage poor = toLeft ? left : right;
    BTreePage rich = toLeft ? right : left;
    boolean moved = false;
    while (poor.isUnderfull(pageSize) && rich.size > 1) {
      if (left.leaf) {
        int from = toLeft ? 0 : rich.size - 1;
        int key = rich.keys[from];
        byte[] value = rich.values[from];
        if (rich.bytes - 8 - value.length < pageSize / 2 && !rich.isUnderfull(pageSize)) {
          break;
        }
        rich.remove(key);
        poor.insert(key, value);
        keys[leftSlot] = right.keys[0];
      } else {
        if (rich.size - 1 < (innerCapacity - 1) / 2) {
          break;
        }
        poor.ensureCapacity(poor.size + 1);
        if (toLeft) {
          left.keys[left.size] = keys[leftSlot];
          left.children[left.size + 1] = right.children[0];
          left.size++;
          keys[leftSlot] = right.keys[0];
          System.arraycopy(right.keys, 1, right.keys, 0, right.size - 1);
          System.arraycopy(right.children, 1, right.children, 0, right.size);
          right.size--;
        } else {
          System.arraycopy(right.keys, 0, right.keys, 1, right.size);
          System.arraycopy(right.children, 0, right.children, 1, right.size + 1);
          right.keys[0] = keys[leftSlot];
          right.children[0] = left.children[left.size];
          right.size++;
          keys[leftSlot] = left.keys[left.size - 1];
          left.size--;
        }
      }
      moved = true;
    }
    return moved;
  }
}
