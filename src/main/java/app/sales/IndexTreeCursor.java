/*
 * Navigates and edits an IndexTree. put and remove descend recursively from the top node under the
 * tree's write lock. Splits travel upward through the currentKey and pendingPageId fields, and
 * merges go through rebalance on the parent. Lookups take the read lock and remember the last leaf
 * page and slot, so repeated or sequential calls can skip the descent and step along leaves
 * through their trailer page. Each public lookup or edit releases the cache's read or write hold
 * after unlocking, and close gives the cursor's access back to the tree.
 */
package app.sales;

import java.io.IOException;

public final class IndexTreeCursor {
  private boolean closed;
  /**
   * Last leaf page and slot the cursor stood on; findInCurrent uses them only while that leaf is
   * still in the cache.
   */
  private int currentNodeId;
  private int entryIndex;
  /**
   * Key being inserted or removed; during insertion a split replaces it with the separator the
   * parent must add.
   */
  private IndexRow currentKey;
  /**
   * Page of the node split off below, or 0 when the parent needs no new pointer.
   */
  private int pendingPageId;
  /**
   * Inner node page and slot where remove met the key as a separator, so refreshValue can replace
   * it; currentPageId 0 means not met yet.
   */
  private int currentPageId;
  private int position;
  /**
   * Row that replaces such a separator: the first row left in the leaf, or in its sibling when the
   * leaf emptied.
   */
  private IndexRow valueRecord;
  private int lastValue;
  /**
   * Follows IndexTree's assertion status, so the checks below run only when assertions are enabled
   * for it.
   */
  private static final boolean $assertionsOff =
      !IndexTree.class.desiredAssertionStatus();

  final IndexTree index;

  public IndexTreeCursor(IndexTree tree) {
    this.index = tree;
  }

  public void put(IndexRow row) throws IOException {
    index.markDirty();
    index.writeLock.lock();
    try {
      if (!$assertionsOff && closed)
        throw new AssertionError();
      currentKey = row.isFrozen() ? row : new IndexRow(row);
      if (!$assertionsOff && currentKey.getRowId() == 0)
        throw new AssertionError();
      // Cleared so a split left over from an earlier call is not taken as pending.
      pendingPageId = 0;
      insertInto(index.headerPage, index.getCachedNode(index.headerPage));
      // Counted only after the insert returns, so an insert that throws leaves the count
      // unchanged.
      index.entryCount++;
    } finally {
      index.writeLock.unlock();
      index.cache.releaseWrite();
    }
  }

  /**
   * After the child returns, a nonzero pendingPageId means the child split and currentKey is the
   * separator to add here. A full node splits as well, handing its own separator and new page
   * further up. Otherwise the pointer is inserted and pendingPageId goes back to 0, ending the
   * chain.
   */
  private void insertInto(int pageId, BTreeNode node) throws IOException {
    if (node.isLeaf()) {
      insertIntoLeaf(pageId, node);
      return;
    }
    int childIndex = node.findChildIndex(currentKey);
    insertInto(childIndex, index.getCachedNode(childIndex));
    if (pendingPageId == 0)
      return;
    if (node.isFull()) {
      int newPageId = index.session.allocatePage();
      BTreeNode newNode = new BTreeNode(index.file, index.innerCapacity, false, 0);
      currentKey = node.splitIntoLeft(newNode, currentKey, pendingPageId);
      pendingPageId = newPageId;
      index.putNode(newPageId, newNode);
      // The top node must stay on its page. splitRoot returns a fresh page for the old contents,
      // and the putNode below writes them there.
      if (index.headerPage == pageId)
        pageId = splitRoot();
    } else {
      node.insertWithPointer(currentKey, pendingPageId);
      pendingPageId = 0;
    }
    index.putNode(pageId, node);
  }

  private void insertIntoLeaf(int pageId, BTreeNode node) throws IOException {
    if (node.isFull()) {
      pendingPageId = index.session.allocatePage();
      BTreeNode newNode = new BTreeNode(index.file, index.leafCapacity, true, 0);
      currentKey = node.splitIntoRight(pendingPageId, newNode, currentKey);
      index.putNode(pendingPageId, newNode);
      // Same relocation as for inner nodes, when the top node is a full leaf.
      if (index.headerPage == pageId)
        pageId = splitRoot();
    } else {
      node.insert(currentKey);
      pendingPageId = 0;
    }
    index.putNode(pageId, node);
  }

  /**
   * Builds a one-key inner node over two children. Pointer 0 goes to a new page that will receive
   * the old top contents, pointer 1 to the page just split off, and currentKey separates them.
   * Clearing pendingPageId stops further propagation.
   */
  private int splitRoot() throws IOException {
    int leftPageId = index.session.allocatePage();
    BTreeNode root = new BTreeNode(index.file, index.innerCapacity, false, 1);
    root.setRow(0, currentKey);
    root.setPointer(0, leftPageId);
    root.setPointer(1, pendingPageId);
    index.putNode(index.headerPage, root);
    pendingPageId = 0;
    return leftPageId;
  }

  /**
   * Returns the value reported by the leaf's remove. entryCount drops by one whatever that value
   * is.
   */
  public int remove(IndexRow row) throws IOException {
    index.markDirty();
    index.writeLock.lock();
    try {
      if (!$assertionsOff && closed)
        throw new AssertionError();
      currentKey = row;
      lastValue = 0;
      currentPageId = 0;
      // The top node has no parent or sibling, hence the zero pages and null nodes.
      removeFrom(
          0,
          null,
          0,
          index.headerPage,
          index.getCachedNode(index.headerPage),
          0,
          null);
      index.entryCount--;
      return lastValue;
    } finally {
      index.writeLock.unlock();
      index.cache.releaseWrite();
    }
  }

  /**
   * Descends to the leaf holding currentKey with each node's sibling alongside and removes the key
   * there. On the way back up it replaces any separator equal to the key and lets the parent
   * rebalance the node with its sibling. Only nodes flagged as changed are written back.
   */
  private void removeFrom(
      int parentPageId,
      BTreeNode parentNode,
      int siblingIndex,
      int nodePageId,
      BTreeNode node,
      int siblingPageId,
      BTreeNode siblingNode)
      throws IOException {
    boolean nodeChanged = false;
    if (node.isLeaf()) {
      lastValue = node.remove(currentKey);
      nodeChanged = true;
      if (!node.isEmpty())
        valueRecord = node.getRow(0);
      else if (siblingNode != null)
        valueRecord = siblingNode.getRow(0);
    } else {
      int childSlot = locate(nodePageId, node);
      // The sibling is the next child, or the previous one for the last child. Example: with 3
      // keys and pointers 0..3, child 1 pairs with 2 and child 3 pairs with 2.
      int siblingSlot = childSlot < node.size() ? childSlot + 1 : childSlot - 1;
      int childPageId = node.getPointer(childSlot);
      int neighborPageId = node.getPointer(siblingSlot);
      removeFrom(
          nodePageId,
          node,
          childSlot,
          childPageId,
          index.getCachedNode(childPageId),
          neighborPageId,
          index.getCachedNode(neighborPageId));
    }
    boolean parentChanged = false;
    if (parentNode != null) {
      // Runs before rebalance, while position still indexes the slot locate recorded.
      parentChanged = refreshValue(parentPageId, parentNode);
      if (parentNode.rebalance(siblingIndex, node, siblingNode)) {
        // An empty parent can only be the top node. The tree loses a level: the surviving node's
        // contents move onto the top page, and both child pages are freed.
        if (parentNode.isEmpty()) {
          if (!$assertionsOff && parentPageId != index.headerPage)
            throw new AssertionError();
          nodeChanged = false;
          parentChanged = false;
          if (node.isEmpty()) {
            if (!$assertionsOff && siblingNode.isEmpty())
              throw new AssertionError();
            index.putNode(index.headerPage, siblingNode);
          } else {
            if (!$assertionsOff && !siblingNode.isEmpty())
              throw new AssertionError();
            index.putNode(index.headerPage, node);
          }
          index.freePage(nodePageId);
          index.freePage(siblingPageId);
        } else {
          // Otherwise rebalance changed node, sibling and parent, so all three are written.
          nodeChanged = true;
          parentChanged = true;
          index.putNode(siblingPageId, siblingNode);
        }
      }
    }
    if (nodeChanged)
      index.putNode(nodePageId, node);
    if (parentChanged)
      index.putNode(parentPageId, parentNode);
  }

  /**
   * Only the inner node where locate matched the key is refreshed; the result tells the caller
   * whether to write it.
   */
  private boolean refreshValue(int pageId, BTreeNode node) {
    boolean refresh = pageId == currentPageId && valueRecord != null;
    if (refresh) {
      if (!$assertionsOff && !node.getRow(position).equals(currentKey))
        throw new AssertionError();
      node.setRow(position, valueRecord);
    }
    return refresh;
  }

  /**
   * A key equal to a separator lies in its right subtree. A hit at i therefore gives child i+1 and
   * is remembered for refreshValue, while a miss encoded as -i-1 gives child i. Example: findIndex
   * -3 gives child 2, and findIndex 1 also gives child 2.
   */
  private int locate(int nodePageId, BTreeNode node) {
    int internalIndex = node.findIndex(currentKey);
    if (internalIndex < 0)
      return -internalIndex - 1;
    currentPageId = nodePageId;
    position = internalIndex;
    return internalIndex + 1;
  }

  /**
   * Tries the remembered leaf before a full descent: first the slot itself if it still holds key,
   * else a search in that leaf. Returns null when the leaf is gone from the cache, is not a leaf,
   * or lacks the key; on a miss entryIndex is set to the insertion point.
   */
  private BTreeNode findInCurrent(IndexRow key) {
    BTreeNode node = (BTreeNode) index.cache.get(currentNodeId);
    if (node != null && node.isLeaf()) {
      if (entryIndex >= 0
          && entryIndex < node.size()
          && node.getRow(entryIndex).equals(key))
        return node;
      int slot = node.findIndex(key);
      if (slot < 0) {
        entryIndex = -1 - slot;
        return null;
      } else {
        entryIndex = slot;
        return node;
      }
    } else
      return null;
  }

  /**
   * Remembers the leaf and slot and returns the matching row's id, or 0 with entryIndex at the
   * insertion point when the key is absent.
   */
  private int locateInNode(int pageId, BTreeNode node, IndexRow key) {
    if (!$assertionsOff && !node.isLeaf())
      throw new AssertionError();
    currentNodeId = pageId;
    int offset = node.findIndex(key);
    if (offset < 0) {
      entryIndex = -1 - offset;
      return 0;
    }
    entryIndex = offset;
    return node.getRow(offset).getRowId();
  }

  private void setPosition(int pageId, int offset) {
    currentNodeId = pageId;
    entryIndex = offset;
  }

  /**
   * Returns the row id of the entry equal to key, or 0 when absent, descending from the top only
   * when the remembered leaf cannot answer.
   */
  public int getValueSize(IndexRow key) throws IOException {
    index.readLock.lock();
    try {
      if (!$assertionsOff && closed)
        throw new AssertionError();
      BTreeNode node = findInCurrent(key);
      if (node != null)
        return node.getRow(entryIndex).getRowId();
      int nodePageId = index.headerPage;
      BTreeNode innerNode = index.getCachedNode(nodePageId);
      while (!innerNode.isLeaf()) {
        nodePageId = innerNode.findChildIndex(key);
        innerNode = index.getCachedNode(nodePageId);
      }
      return locateInNode(nodePageId, innerNode, key);
    } finally {
      index.readLock.unlock();
      index.cache.releaseRead();
    }
  }

  /**
   * Returns the stored row equal to key, or null. A miss found by the descent does not move the
   * remembered position.
   */
  public IndexRow getExact(IndexRow key) throws IOException {
    index.readLock.lock();
    try {
      if (!$assertionsOff && closed)
        throw new AssertionError();
      BTreeNode node = findInCurrent(key);
      if (node != null)
        return node.getRow(entryIndex);
      int nodePageId = index.headerPage;
      BTreeNode leaf = index.getCachedNode(nodePageId);
      while (!leaf.isLeaf()) {
        nodePageId = leaf.findChildIndex(key);
        leaf = index.getCachedNode(nodePageId);
      }
      int slot = leaf.findIndex(key);
      if (slot < 0)
        return null;
      setPosition(nodePageId, slot);
      return leaf.getRow(slot);
    } finally {
      index.readLock.unlock();
      index.cache.releaseRead();
    }
  }

  public IndexRow getNext(IndexRow key, boolean forward) throws IOException {
    index.readLock.lock();
    try {
      return findNext(key, forward);
    } finally {
      index.readLock.unlock();
      index.cache.releaseRead();
    }
  }

  /**
   * An exact match is returned as is. Otherwise the neighbour is the row at the insertion point,
   * or the leaf's last row when key is past the end, and the result steps once in the asked
   * direction when the neighbour lies on the wrong side. Example: leaf [10,20,30], key 25:
   * insertion 2, neighbour 30; forward gives 30, backward gives previousFrom(30), that is 20. Key
   * 35: neighbour 30 is smaller; backward gives 30, forward the row after 30.
   */
  private IndexRow findNext(IndexRow key, boolean forward) throws IOException {
    if (!$assertionsOff && closed)
      throw new AssertionError();
    BTreeNode node = findInCurrent(key);
    if (node != null)
      return node.getRow(entryIndex);
    int nodePageId = index.headerPage;
    BTreeNode leaf = index.getCachedNode(nodePageId);
    while (!leaf.isLeaf()) {
      nodePageId = leaf.findChildIndex(key);
      leaf = index.getCachedNode(nodePageId);
    }
    if (leaf.isEmpty())
      return null;
    int size = leaf.size();
    int slot = leaf.findIndex(key);
    if (slot >= 0) {
      setPosition(nodePageId, slot);
      return leaf.getRow(slot);
    }
    int insertion = -1 - slot;
    IndexRow neighbour = insertion < size ? leaf.getRow(insertion) : leaf.getRow(size - 1);
    int cmp = key.compareRows(neighbour);
    // The neighbour can be smaller than key only when key lies past the leaf's last row.
    if (!$assertionsOff && insertion >= size && cmp <= 0)
      throw new AssertionError();
    if (cmp < 0) {
      if (!forward)
        neighbour = previousFrom(neighbour);
    } else {
      if (!$assertionsOff && cmp <= 0)
        throw new AssertionError();
      if (forward)
        neighbour = nextFrom(neighbour);
    }
    return neighbour;
  }

  /**
   * Follows pointer 0 down to the leftmost leaf; returns null for an empty tree.
   */
  public IndexRow first() throws IOException {
    index.readLock.lock();
    try {
      if (!$assertionsOff && closed)
        throw new AssertionError();
      int nodePageId = index.headerPage;
      BTreeNode leaf = index.getCachedNode(nodePageId);
      while (!leaf.isLeaf()) {
        nodePageId = leaf.getPointer(0);
        leaf = index.getCachedNode(nodePageId);
      }
      if (leaf.isEmpty())
        return null;
      setPosition(nodePageId, 0);
      return leaf.getRow(0);
    } finally {
      index.readLock.unlock();
      index.cache.releaseRead();
    }
  }

  /**
   * Follows the last pointer, at index size, down to the rightmost leaf.
   */
  public IndexRow last() throws IOException {
    index.readLock.lock();
    try {
      if (!$assertionsOff && closed)
        throw new AssertionError();
      int nodePageId = index.headerPage;
      BTreeNode leaf = index.getCachedNode(nodePageId);
      for (; !leaf.isLeaf(); leaf = index.getCachedNode(nodePageId)) {
        nodePageId = leaf.getPointer(leaf.size());
      }
      if (leaf.isEmpty())
        return null;
      setPosition(nodePageId, leaf.size() - 1);
      return leaf.getRow(entryIndex);
    } finally {
      index.readLock.unlock();
      index.cache.releaseRead();
    }
  }

  public IndexRow getNextAfter(IndexRow key) throws IOException {
    index.readLock.lock();
    try {
      return nextFrom(key);
    } finally {
      index.readLock.unlock();
      index.cache.releaseRead();
    }
  }

  /**
   * Returns the smallest row greater than key. From a remembered position it steps one slot, and
   * at a leaf's end it moves to the first row of the trailer page; a trailer of 0 marks the last
   * leaf. Otherwise it descends and takes the row at the insertion point if greater, else the
   * following slot, else the trailer's first row.
   */
  private IndexRow nextFrom(IndexRow key) throws IOException {
    if (!$assertionsOff && closed)
      throw new AssertionError();
    BTreeNode node = findInCurrent(key);
    if (node != null) {
      entryIndex++;
      if (entryIndex < node.size())
        return node.getRow(entryIndex);
      int trailer = node.getTrailer();
      if (trailer == 0)
        return null;
      setPosition(trailer, 0);
      return index.getCachedNode(trailer).getRow(0);
    }
    int nodePageId = index.headerPage;
    BTreeNode leaf = index.getCachedNode(nodePageId);
    for (; !leaf.isLeaf(); leaf = index.getCachedNode(nodePageId)) {
      nodePageId = leaf.findChildIndex(key);
    }
    if (leaf.isEmpty())
      return null;
    int size = leaf.size();
    int slot = leaf.findIndex(key);
    if (slot < 0)
      slot = -1 - slot;
    // On a hit the row at slot equals key, so this test fails and the next slot is tried.
    if (slot < size && key.compareRows(leaf.getRow(slot)) < 0) {
      setPosition(nodePageId, slot);
      return leaf.getRow(slot);
    }
    if (slot + 1 < size) {
      slot++;
      setPosition(nodePageId, slot);
      return leaf.getRow(slot);
    }
    int trailer = leaf.getTrailer();
    if (trailer == 0)
      return null;
    else {
      setPosition(trailer, 0);
      return index.getCachedNode(trailer).getRow(0);
    }
  }

  public IndexRow getPreviousBefore(IndexRow key) throws IOException {
    index.readLock.lock();
    try {
      return previousFrom(key);
    } finally {
      index.readLock.unlock();
      index.cache.releaseRead();
    }
  }

  /**
   * Returns the largest row smaller than key within a single leaf. That is the remembered slot
   * minus one, or, after a descent, the row at or just before the insertion point. Returns null
   * when that leaf has no smaller row; no other leaf is visited.
   */
  private IndexRow previousFrom(IndexRow key) throws IOException {
    if (!$assertionsOff && closed)
      throw new AssertionError();
    BTreeNode node = findInCurrent(key);
    if (node != null && entryIndex > 0) {
      entryIndex--;
      return node.getRow(entryIndex);
    }
    int nodePageId = index.headerPage;
    BTreeNode leaf;
    for (leaf = index.getCachedNode(nodePageId); !leaf.isLeaf(); leaf = index.getCachedNode(nodePageId)) {
      int slot = leaf.findIndex(key);
      // Unlike findChildIndex, a hit on a separator descends into pointer slot, the subtree left
      // of it.
      nodePageId = leaf.getPointer((slot >= 0) ? slot : -slot - 1);
    }
    if (leaf.isEmpty())
      return null;
    int slot = leaf.findIndex(key);
    if (slot < 0) {
      slot = -1 - slot;
      // Past the end, the search starts from the last row, which is then smaller than key.
      if (slot == leaf.size())
        slot--;
    }
    if (key.compareRows(leaf.getRow(slot)) > 0) {
      setPosition(nodePageId, slot);
      return leaf.getRow(slot);
    }
    if (slot > 0) {
      slot--;
      setPosition(nodePageId, slot);
      return leaf.getRow(slot);
    }
    return null;
  }

  /**
   * Reads the shared count under the read lock; unlike the lookups, it does not release a cache
   * hold.
   */
  public int getCount() {
    index.readLock.lock();
    try {
      return index.entryCount;
    } finally {
      index.readLock.unlock();
    }
  }

  public ColumnList getFile() {
    return index.file;
  }

  /**
   * Only the first close releases access, so repeated calls do not lower the tree's openCount
   * twice.
   */
  public void close() throws IOException {
    if (!closed) {
      closed = true;
      index.releaseAccess();
    }
  }

  public boolean isClosed() {
    return closed;
  }

}
