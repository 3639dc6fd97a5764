package app.sales;

import java.io.IOException;
import java.util.Arrays;

/**
 * Nodo de un árbol B, hoja o interno.
 */
public final class BTreeNode {
    // Máximo número de filas posibles antes de forzar una division.
    private final int maxKeys;
    // Array de filas ordenadas. El número de filas visibles está definido por count.
    private IndexRow[] rows;
    // Array de punteros a los nodos hijos. Tiene count + 1 punteros; es null para hojas.
    private int[] pointers;
    // Número de filas visibles y punteros en .rows y .points arrays respectivamente.
    private int count;
    // Trailer pointer para nodos hoja. Apunta al siguiente nodo hoja.
    private int trailer;

    /**
     * Crea un nodo nuevo con el número de filas dado.
     */
    public BTreeNode(ColumnList layout, int maxKeys, boolean leaf, int nodeCapacity) {
        // Count starts at nodeCapacity, so the caller must fill rows 0 to nodeCapacity-1 with
        // setRow before the node is read.
        this.maxKeys = maxKeys;
        rows = new IndexRow[maxKeys];
        count = nodeCapacity;
        // An inner node holds one pointer more than rows: maxKeys + 1.
        pointers = leaf ? null : new int[maxKeys + 1];
    }

    /**
     * Lee un nodo escrito con write.
     */
    public BTreeNode(ColumnList layout, int leafMax, int innerMax, DataInput2 spec)
            throws IOException {

        // The sign of count marks the kind of node. A non-positive value means a leaf, and its
        // magnitude is the row count. For example, -3 is a leaf with 3 rows, and 0 reads as an
        // empty leaf.
        count = spec.readInt();

        boolean leaf = count <= 0;

        this.maxKeys = leaf ? leafMax : innerMax;

        if (leaf) {
            count = -count;
        }

        // The arrays are sized to exactly count. ensureCapacity grows them to maxKeys before the
        // first insert.
        rows = new IndexRow[count];

        for (int i = 0; i < count; ++i) {
            // Leaf is passed as clustered, so leaf rows always carry their row ID.
            rows[i] = new IndexRow(layout, spec, leaf);
        }

        if (leaf) {
            pointers = null;
            trailer = spec.readId();
        } else {
            pointers = new int[count + 1];
            spec.readInts(pointers, count + 1);
        }
    }

    /**
     * Escribe todos los datos del nodo.
     */
    public void write(Channel out) throws IOException {
        boolean leaf = isLeaf();

        // The sign encoding must match the reading constructor.
        out.writeInt(leaf ? -count : count);

        for (int i = 0; i < count; ++i) {
            rows[i].writeTo(out, leaf);
        }

        if (leaf) {
            out.writeId(trailer);
        } else {
            out.writeInts(pointers, count + 1);
        }
    }

    /**
     * Devuelve el número máximo de filas soportadas para un nodo de capacity bytes.
     */
    public static int computeCapacity(ColumnList layout, int capacity, boolean leaf) {
        // Bytes por fila: cabecera más el tamaño de cada columna.
        int length = layout.size();
        // Per-row bytes are the row overhead plus every column's size. Leaves add 4 for the row
        // ID. Inner nodes add 4 for the pointer, plus 4 for the row ID when the index is not
        // unique.
        int extraBytes = lib.util.Sizes.rowOverhead(length);
        for (int i = 0; i < length; ++i) {
            extraBytes += layout.getColumnSize(i);
        }

        capacity -= 2;

        if (leaf) {
            // Las hojas guardan el trailer pointer y el ID de cada fila.
            capacity -= 4;
            extraBytes += 4;
        } else {
            if (!layout.isUnique()) {
                // Se guarda también el ID de fila.
                extraBytes += 4;
            }

            extraBytes += 4;

            // Cada puntero son 4 bytes de longitud.
            capacity -= 4;
        }

        // Integer division drops any leftover bytes smaller than a row.
        return (capacity / extraBytes * 2);
    }

    /**
     * Chequea si el nodo se ha llenado.
     */
    public boolean isFull() {
        // A full node cannot take insert or insertWithPointer. It must be split instead.
        return count == maxKeys;
    }

    /**
     * Chequea si el nodo está vacío
     */
    public boolean isEmpty() {
        return count == 0;
    }

    /**
     * Chequea si el nodo es un nodo hoja.
     */
    public boolean isLeaf() {
        return pointers == null;
    }

    private void ensureCapacity() {
        // Nodes read from a stream have arrays of exactly count length and grow only here.
        if (rows.length < maxKeys) {
            // Extiende a max capacity.
            rows = Arrays.copyOf(rows, maxKeys);
            if (pointers != null) {
                pointers = Arrays.copyOf(pointers, maxKeys + 1);
            }
        }
    }

    /**
     * Inserta una fila con el puntero asociado dentro del nodo interno.
     */
    public void insertWithPointer(IndexRow row, int pointer) {
        assert !isLeaf();

        // Se asegura que el campo de la fila está sobredimensionado antes de intentar insertar.
        ensureCapacity();

        // Posición de inserción de la fila en el array ordenado.
        int i = -1 - findIndex(row);

        // Setea el puntero al hijo en la posición apropiada.
        int p = i + 1;

        // When i == count, the row is appended with no shift. The duplicate check sits inside
        // because a negative i is always below count.
        if (i < count) {
            if (i < 0) {
                throw new DuplicateKeyException();
            }

            // Para punteros, tienen count + 1 entradas válidas.

            int d2 = i + 2;
            int dc = count - i;

            System.arraycopy(rows, i, rows, p, dc);
            // The pointer for row i is its right child at i + 1, so pointers from p shift up by
            // one. With count 3 and i = 1, rows 1..2 move to 2..3 and pointers 2..3 move to 3..4.
            System.arraycopy(pointers, p, pointers, d2, dc);
        }

        rows[i] = row;
        pointers[p] = pointer;
        ++count;
    }

    /**
     * Inserta una fila en un nodo hoja.
     */
    public void insert(IndexRow row) {
        assert isLeaf();

        // Se asegura que el campo de la fila está sobredimensionado antes de intentar insertar.
        ensureCapacity();

        // Posición de inserción de la fila en el array ordenado.
        int i = -1 - findIndex(row);

        if (i < count) {
            if (i < 0) {
                throw new DuplicateKeyException();
            }
            System.arraycopy(rows, i, rows, i + 1, count - i);
        }

        rows[i] = row;
        ++count;
    }

    /**
     * Remueve una fila de un nodo hoja. Devuelve el ID de fila asociado por la fila.
     */
    public int remove(IndexRow row) {
        assert isLeaf();

        int i = findIndex(row);
        if (i < 0) {
            throw new MissingKeyException();
        }

        // The row ID comes from the stored row, not from the argument.
        int rowId = rows[i].getRowId();

        // Remueve fila.
        --count;
        if (i < count) {
            System.arraycopy(rows, i + 1, rows, i, count - i);
        }

        return rowId;
    }

    /**
     * Divide este nodo interno en dos e inserta la fila con su puntero. Este nodo queda como el
     * nodo izquierdo y right recibe la mitad derecha. Devuelve la fila que se promueve al nodo
     * superior.
     */
    public IndexRow splitIntoLeft(BTreeNode right, IndexRow row, int pointer) {
        assert !isLeaf();

        // The split works on a full node. With count 4, j is 2.
        int j = count / 2;

        int i = -1 - findIndex(row);
        IndexRow k;

        if (i < j) {
            if (i < 0) {
                throw new DuplicateKeyException();
            }

            // Case i < j: rows[j-1] is promoted and its right child pointers[j] becomes right's
            // leftmost pointer. With count 4, i = 0: right gets rows 2..3 and pointers 2..4, and
            // this node keeps the new row and old row 0.
            k = rows[j - 1];

            right.count = count - j;

            // Copia filas a la derecha.
            System.arraycopy(rows, j, right.rows, 0, right.count);

            // Copia punteros a la derecha, incluyendo el puntero más izquierdo.
            System.arraycopy(pointers, j, right.pointers, 0, right.count + 1);

            int p = i + 1;
            int dc = j - i - 1;

            // This shift overwrites the promoted rows[j-1], which now lives only in k.
            if (dc > 0) {
                System.arraycopy(rows, i, rows, p, dc);
                System.arraycopy(pointers, p, pointers, p + 1, dc);
            }

            count = j;

            rows[i] = row;
            pointers[p] = pointer;
        } else if (i > j) {
            // La fila y el puntero se insertan en el nodo derecho.

            k = rows[j];

            int ic = i - j;
            int ic2 = ic - 1;

            if (ic2 > 0) {
                System.arraycopy(rows, j + 1, right.rows, 0, ic2);
            }

            System.arraycopy(pointers, j + 1, right.pointers, 0, ic);

            right.count = count - j;

            right.rows[ic2] = row;
            right.pointers[ic] = pointer;

            count = j;

            // Copia a la derecha las filas que siguen a la insertada.
            int dc = right.count - ic;
            if (dc > 0) {
                System.arraycopy(rows, i, right.rows, ic, dc);
                System.arraycopy(pointers, i + 1, right.pointers, ic2 + 2, dc);
            }
        } else {
            // La fila insertada es la promovida. Las filas y punteros desde la mitad pasan a la
            // derecha.

            assert i == j;

            // Case i == j: the new row is promoted and its pointer becomes right's leftmost child.
            k = row;

            right.count = count - j;

            System.arraycopy(rows, j, right.rows, 0, right.count);

            System.arraycopy(pointers, j + 1, right.pointers, 1, right.count);

            count = j;

            right.pointers[0] = pointer;
        }

        return k;
    }

    /**
     * Divide este nodo hoja en dos e inserta la fila. Este nodo queda como el nodo izquierdo y
     * right recibe la mitad derecha. Devuelve la primera fila del nodo derecho, que se promueve
     * al nodo superior.
     */
    public IndexRow splitIntoRight(int parent, BTreeNode right, IndexRow row) {
        assert isLeaf();

        // The right node's arrays must already hold maxKeys rows.
        int j = count / 2;

        int i = -1 - findIndex(row);

        if (i < j) {
            if (i < 0) {
                throw new DuplicateKeyException();
            }

            // Copia filas desde la mitad a la derecha.
            right.count = count - j;
            System.arraycopy(rows, j, right.rows, 0, right.count);

            // Inserta la fila en el nodo de la izquierda.
            System.arraycopy(rows, i, rows, i + 1, j - i);
            rows[i] = row;

            // With count 4, j = 2 and i = 0, this node keeps 3 rows and right gets 2, accounting
            // for count + 1 rows in all.
            count = j + 1;
        } else if (i > j) {
            // Insertado sobre el punto medio.

            int ic = i - j;
            int ic2 = ic + 1;

            System.arraycopy(rows, j, right.rows, 0, ic);
            System.arraycopy(rows, i, right.rows, ic2, count - i);

            right.rows[ic] = row;

            right.count = count - j + 1;

            count = j;
        } else {
            // Insertando la fila al comienzo del lado derecho.

            assert i == j;

            right.count = count - j;

            System.arraycopy(rows, j, right.rows, 1, right.count);

            right.rows[0] = row;

            count = j;

            ++right.count;
        }

        // Contiene el promovido (primera fila del nodo derecho, pero no quitado).
        IndexRow k = right.rows[0];

        // Copia y actualiza los trailer pointers del nodo izquierdo.
        right.trailer = trailer;
        trailer = parent;

        return k;
    }

    /**
     * Rebalancea el nodo hijo contra un adyacente (cualquiera el derecho o el izquierdo). Los dos
     * nodos deben ser adyacentes respecto a la clave dada. Devuelve falso si un rebalanceo no es
     * necesario.
     */
    public boolean rebalance(int key, BTreeNode left, BTreeNode right) {
        // Both nodes must be of the same kind, leaf or inner.
        boolean leaf = left.isLeaf();
        assert leaf == right.isLeaf();

        return leaf ? rebalanceRows(key, left, right) : rebalancePointers(key, left, right);
    }

    private boolean rebalanceRows(int key, BTreeNode left, BTreeNode right) {
        final int min = left.maxKeys / 2;

        if (left.count >= min && right.count >= min) {
            return false;
        }

        // Key indexes the separator rows[key] between left and right. When key == count, left is
        // the last child, so its sibling lies to the left. The sides are swapped and key moves
        // down to the separator between them.
        if (count == key) {
            // Cambia los lados.
            BTreeNode node = left;
            left = right;
            right = node;
            --key;
        }

        // Leaf merge: only rows are copied. The separator is not pulled down because the leaf rows
        // already hold its key.
        if (left.count + right.count < left.maxKeys) {
            left.ensureCapacity();

            // Merge nodos, quitando el puntero de key.
            System.arraycopy(right.rows, 0, left.rows, left.count, right.count);

            // Heredando trailer del derecho.
            left.trailer = right.trailer;

            left.count += right.count;
            right.count = 0;

            // This node drops separator rows[key] and the right node's pointer at key + 1. With
            // count 3 and key 0: count becomes 2, rows 1..2 move to 0..1 and pointers 2..3 move to
            // 1..2.
            --count;
            if (key < count) {
                int k = key + 1;
                int k2 = key + 2;
                int kc = count - key;
                System.arraycopy(rows, k, rows, key, kc);
                System.arraycopy(pointers, k2, pointers, k, kc);
            }
        } else if (left.count < min) {
            left.ensureCapacity();

            // Mueve una fila de la derecha a la izquierda.

            left.rows[left.count] = right.rows[0];
            // After right shifts, rows[1] becomes its first row, so the separator stays equal to
            // right's first key.
            rows[key] = right.rows[1];
            ++left.count;
            --right.count;
            System.arraycopy(right.rows, 1, right.rows, 0, right.count);
        } else {
            // Mueve una fila de la izquierda a la derecha.

            assert right.count < min;

            right.ensureCapacity();

            --left.count;

            System.arraycopy(right.rows, 0, right.rows, 1, right.count);

            // The row moved into right also becomes the new separator.
            right.rows[0] = rows[key] = left.rows[left.count];

            ++right.count;
        }

        return true;
    }

    private boolean rebalancePointers(int key, BTreeNode left, BTreeNode right) {
        final int min = maxKeys / 2;

        if (left.count >= min && right.count >= min) {
            return false;
        }

        if (count == key) {
            // Cambia los lados.
            BTreeNode node = left;
            left = right;
            right = node;
            --key;
        }

        if (left.count + right.count < maxKeys) {
            left.ensureCapacity();

            // Merge nodos, quitando el puntero de key.
            left.rows[left.count] = rows[key];
            ++left.count;
            System.arraycopy(right.pointers, 0, left.pointers, left.count, right.count + 1);
            System.arraycopy(right.rows, 0, left.rows, left.count, right.count);

            left.count += right.count;
            right.count = 0;

            --count;
            if (key < count) {
                int k = key + 1;
                int k2 = key + 2;
                int kc = count - key;
                System.arraycopy(rows, k, rows, key, kc);
                System.arraycopy(pointers, k2, pointers, k, kc);
            }
        } else if (left.count < min) {
            left.ensureCapacity();

            // Mueve una fila y un puntero desde la derecha a la izquierda.

            left.rows[left.count] = rows[key];
            ++left.count;
            left.pointers[left.count] = right.pointers[0];

            rows[key] = right.rows[0];
            System.arraycopy(right.pointers, 1, right.pointers, 0, right.count);
            --right.count;
            System.arraycopy(right.rows, 1, right.rows, 0, right.count);
        } else {
            // Mueve fila desde la izquierda a la derecha de un nodo.

            assert right.count < min;

            right.ensureCapacity();

            System.arraycopy(right.rows, 0, right.rows, 1, right.count);
            ++right.count;
            System.arraycopy(right.pointers, 0, right.pointers, 1, right.count);

            // Left's last child becomes right's leftmost. The separator goes down into right and
            // left's last row goes up.
            right.pointers[0] = left.pointers[left.count];
            --left.count;

            right.rows[0] = rows[key];
            rows[key] = left.rows[left.count];
        }

        return true;
    }

    /**
     * Cantidad de filas dentro del nodo.
     */
    public int size() {
        return count;
    }

    /**
     * Setea una fila en el indice especificado. El indice debe ser menor que la cantidad de filas.
     */
    public void setRow(int index, IndexRow row) {
        assert index < count;
        rows[index] = row;
    }

    /**
     * Devuelve la fila dentro del indice especificado. El indice debe ser menor que la cantidad
     * de filas.
     */
    public IndexRow getRow(int index) {
        assert index < count;
        return rows[index];
    }

    /**
     * Devuelve el puntero al indice especificado. El indice debe ser menos que o igual a la candidad
     * de filas.
     */
    public int getPointer(int index) {
        assert index <= count;
        return pointers[index];
    }

    /**
     * Setea el puntero al indice especificado. El indice debe ser menos que o igual a la cantidad
     * de filas
     */
    public void setPointer(int index, int pointer) {
        assert index <= count;
        pointers[index] = pointer;
    }

    /**
     * Retorna el trailer pointer, que apunta al siguiente nodo hoja.
     */
    public int getTrailer() {
        return trailer;
    }

    /**
     * Busca la fila y devuelve su índice. Si no es encontrada, devuelve el complemento del índice
     * donde debería insertarse para mantener el orden.
     */
    public int findIndex(IndexRow row) {
        int low = 0;
        int high = count - 1;

        while (low <= high) {
            // (low + high) >> 1 stays non-negative while both bounds lie below count.
            int mid = (low + high) >> 1;

            int cmp = rows[mid].compareRows(row);

            if (cmp < 0) {
                low = mid + 1;
            } else if (cmp > 0) {
                high = mid - 1;
            } else {
                return mid; // Clave encontrada.
            }
        }

        // No encontrada.
        return -(low + 1);
    }

    /**
     * Devuelve el puntero al nodo hijo donde se encuentra o se insertaría la fila.
     */
    public int findChildIndex(IndexRow row) {
        int index = findIndex(row);
        // An equal key goes to the right child (index + 1). An absent key uses the pointer at its
        // insertion point.
        return getPointer(index >= 0 ? index + 1 : -index - 1);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();

        // 'L' marks a leaf and 'i' an inner node.
        b.append(isLeaf() ? 'L' : 'i');

        for (int i = 0; i < count; ++i) {
            b.append("_" + rows[i]);
        }

        b.append('.');

        return b.toString();
    }
}
