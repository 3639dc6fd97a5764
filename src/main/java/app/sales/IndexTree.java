/*
 * Maintains a disk-backed B-tree index whose nodes live in pages of a PageFile session, with an
 * EntryCache of decoded nodes that are written back lazily. A header page records a stamp, the
 * page of the top node and the entry count. The top node page is final, so splits and merges
 * change its contents but never its page. The page session is opened only while cursors are open
 * or during clear, truncate and destroy, and openCount tracks the open cursors. Structural changes
 * run under the write lock, cursors read under the read lock, and a separate lock guards cache
 * fills.
 */
package app.sales;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class IndexTree {
  /**
   * Column layout passed to every BTreeNode built here; also used with the page size to compute
   * both node capacities.
   */
  final ColumnList file;
  /**
   * Entries per leaf and per inner node, derived from the session page size at construction.
   */
  final int leafCapacity;
  final int innerCapacity;
  private final PageFile factory;
  /**
   * Open page session, or null whenever no cursor and no maintenance call holds it.
   */
  PageSession session;
  // Page holding the index header (stamp, top node page, entry count).
  private final int rootPage;
  // Page of the top node of the tree.
  final int headerPage;
  /**
   * Persisted in the header; cursors change it, and clear and truncate reset it.
   */
  int entryCount;
  /**
   * Number of open cursors, changed only under the write lock; the session is flushed and closed
   * when it falls to zero.
   */
  private int openCount;
  final EntryCache cache;

  final Lock readLock;
  final Lock writeLock;
  /**
   * Serializes the check-then-fill in getCachedNode, which cursors holding only the read lock can
   * run at the same time.
   */
  private final Lock cacheLock = new ReentrantLock();

  /**
   * Set on the first change after a flush; flushHeader rewrites the header only while it is set.
   */
  private boolean dirty;
  private final boolean temporary;

  /**
   * A rootPage of 0 creates a new index: the session's root page takes the header and a freshly
   * allocated page holds an empty top leaf. Otherwise the header is read from rootPage. The
   * session is closed in every case, so the tree holds none until a cursor is opened.
   */
  public IndexTree(PageFile pageFile, CacheFactory cacheFactory, ColumnList file, int rootPage,
      boolean temporary) throws IOException {
    ReadWriteLock locks = new ReentrantReadWriteLock();
    this.readLock = locks.readLock();
    this.writeLock = locks.writeLock();
    this.file = file;
    this.factory = pageFile;
    this.temporary = temporary;
    this.session = factory.open(rootPage, temporary);
    int pageSize = session.getPageSize();
    this.cache = loadCache(cacheFactory);
    this.leafCapacity = BTreeNode.computeCapacity(file, pageSize, true);
    this.innerCapacity = BTreeNode.computeCapacity(file, pageSize, false);
    try {
      if (rootPage == 0) {
        this.rootPage = session.getRootPage();
        headerPage = createHeader();
      } else {
        this.rootPage = rootPage;
        headerPage = readHeader();
      }
    } finally {
      session.close();
      session = null;
    }
  }

  public int getRootPage() {
    return rootPage;
  }

  public EntryCache getCache() {
    return cache;
  }

  /**
   * Returns null without a factory. The cache calls the write handler for an entry; the handler
   * takes the write lock and writes the node to its page only when the cache says it should.
   */
  private EntryCache loadCache(CacheFactory cacheFactory) {
    if (cacheFactory == null)
      return null;
    EntryCache entryCache = cacheFactory.create();
    entryCache.setWriteHandler(
        entry -> {
          writeLock.lock();
          try {
            if (entryCache.shouldWrite(entry))
              writeNode(entry.getKey(), (BTreeNode) entry.getValue());
          } finally {
            writeLock.unlock();
          }
        });
    return entryCache;
  }

  /**
   * Allocates the top node's page, records it in the header, then stores an empty leaf there.
   */
  private int createHeader() throws IOException {
    int pageId = session.allocatePage();
    writeHeader(pageId);
    writeNode(pageId, new BTreeNode(file, leafCapacity, true, 0));
    return pageId;
  }

  /**
   * Writes stamp, top node page and entry count as three ints; readHeader must read them in the
   * same order.
   */
  private void writeHeader(int headerPageId) throws IOException {
    assert rootPage > 0;
    try (Channel writer = session.openWriter(rootPage)) {
      writer.writeInt(session.getStamp());
      writer.writeInt(headerPageId);
      writer.writeInt(entryCount);
    }
  }

  private void flushHeader() throws IOException {
    if (dirty) {
      writeHeader(headerPage);
      dirty = false;
    }
  }

  private int readHeader() throws IOException {
    assert rootPage > 0;
    try (DataInput2 reader = session.openReader(rootPage)) {
      session.setStamp(reader.readInt());
      int pageId = reader.readInt();
      entryCount = reader.readInt();
      return pageId;
    }
  }

  /**
   * The writability check runs only on the first change after a flush, so a read-only session
   * fails before any node is touched.
   */
  final void markDirty() throws IOException {
    if (!dirty) {
      if (!session.isWritable())
        throw new IOException("Read Only Database");
      dirty = true;
    }
  }

  /**
   * Only the call that brings openCount to zero goes on to flush and close the session.
   */
  final void releaseAccess() throws IOException {
    writeLock.lock();
    try {
      assert openCount > 0;
      if (--openCount > 0)
        return;
    } finally {
      writeLock.unlock();
    }
    // Last cursor closed: write back dirty nodes one at a time, then close the session.
    while (true) {
      writeLock.lock();
      try {
        // A cursor opened while the lock was free cancels the shutdown, leaving the remaining
        // dirty nodes cached.
        if (openCount > 0)
          return;
        assert openCount == 0;
        // Each pass writes at most one node and releases the lock between passes, so other threads
        // are not blocked for the whole flush; true means none remain and the header was flushed.
        if (!writeNextDirty())
          continue;
        cache.clear();
        session.close();
        session = null;
      } finally {
        writeLock.unlock();
      }
      break;
    }
  }

  /**
   * Returns false after writing one dirty node, and true, after flushing the header, once the
   * cache holds none.
   */
  private boolean writeNextDirty() throws IOException {
    CachedPage entry = cache.nextDirty();
    if (entry == null) {
      flushHeader();
      return true;
    }
    writeNode(entry.getKey(), (BTreeNode) entry.getValue());
    return false;
  }

  public boolean flushDirty() throws IOException {
    writeLock.lock();
    try {
      return writeNextDirty();
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * On a cache miss the node is read from its page but not added to the cache.
   */
  private BTreeNode getNode(int pageId) throws IOException {
    BTreeNode node = (BTreeNode) cache.peek(pageId);
    return node == null ? readNode(pageId) : node;
  }

  /**
   * On a miss it reads the page and caches the node; cacheLock stops two readers from filling the
   * same page at once.
   */
  BTreeNode getCachedNode(int pageId) throws IOException {
    cacheLock.lock();
    try {
      BTreeNode node = (BTreeNode) cache.get(pageId);
      if (node == null) {
        node = readNode(pageId);
        cache.put(pageId, node);
      }
      return node;
    } finally {
      cacheLock.unlock();
    }
  }

  private BTreeNode readNode(int pageId) throws IOException {
    try (DataInput2 reader = session.openReader(pageId)) {
      return new BTreeNode(file, leafCapacity, innerCapacity, reader);
    }
  }

  private void writeNode(int pageId, BTreeNode node) throws IOException {
    try (Channel writer = session.openWriter(pageId)) {
      node.write(writer);
    }
  }

  final void freePage(int pageId) throws IOException {
    cache.remove(pageId);
    session.freePage(pageId);
  }

  /**
   * An empty node other than the top node gives up its page. The top node is kept even when empty,
   * since the header points at it.
   */
  void putNode(int pageId, BTreeNode node) throws IOException {
    if (node.isEmpty() && pageId != headerPage)
      freePage(pageId);
    else
      cache.putDirty(pageId, node);
  }

  /**
   * Frees every page below the given node, depth first. An inner node with size keys has size+1
   * children, hence the inclusive bound. Leaves stop the recursion, and the given node's own page
   * is left to the caller.
   */
  private void removeNodeTree(ChangeLog log, BTreeNode node) throws IOException {
    if (node.isLeaf())
      return;
    int size = node.size();
    for (int i = 0; i <= size; i++) {
      int childPage = node.getPointer(i);
      removeNodeTree(log, getNode(childPage));
      freePage(childPage);
      log.progress();
    }
  }

  /**
   * Cached nodes are dropped because they may belong to pages just freed.
   */
  private void logClear(String actor) throws IOException {
    removeNodeTree(new ChangeLog("Clear " + actor), getNode(headerPage));
    cache.clear();
  }

  /**
   * Opens a session just for this call when no cursor holds one and closes it afterwards. The top
   * node page is kept and overwritten with an empty leaf.
   */
  public void clear(String actor) throws IOException {
    writeLock.lock();
    try {
      if (openCount == 0)
        openSession();
      try {
        markDirty();
        logClear(actor);
        writeNode(headerPage, new BTreeNode(file, leafCapacity, true, 0));
        entryCount = 0;
        flushHeader();
      } finally {
        if (openCount == 0) {
          session.close();
          session = null;
        }
      }
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Unlike clear, discards pages with one clearPages call instead of walking the tree, then
   * rebuilds the empty top leaf and the header.
   */
  public void truncate() throws IOException {
    writeLock.lock();
    try {
      if (openCount == 0)
        openSession();
      try {
        markDirty();
        entryCount = 0;
        cache.clear();
        session.clearPages();
        writeNode(headerPage, new BTreeNode(file, leafCapacity, true, 0));
        flushHeader();
      } finally {
        if (openCount == 0) {
          session.close();
          session = null;
        }
      }
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Refuses while any cursor is open. It frees the pages below the top node, then the top node
   * page and the header page.
   */
  public void destroy(String actor) throws IOException {
    writeLock.lock();
    try {
      if (openCount != 0)
        throw new IOException("No se puede destruir el \u00edndice porque tiene accesos.");
      openSession();
      try {
        markDirty();
        logClear(actor);
        session.freePage(headerPage);
        session.freePage(rootPage);
      } finally {
        session.close();
        session = null;
      }
    } finally {
      writeLock.unlock();
    }
  }

  private void openSession() throws IOException {
    assert session == null;
    assert rootPage > 0;
    session = factory.open(rootPage, temporary);
  }

  /**
   * Between flush passes of releaseAccess, openCount is 0 but the session is still open, so the
   * session is reused instead of reopened.
   */
  public IndexTreeCursor openCursor() throws IOException {
    writeLock.lock();
    try {
      if (openCount == 0 && session == null)
        openSession();
      openCount++;
      return new IndexTreeCursor(this);
    } finally {
      writeLock.unlock();
    }
  }

}
