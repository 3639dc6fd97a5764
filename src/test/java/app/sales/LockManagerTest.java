/*
 * Tests LockManager with two sessions, each an AbortCheck lambda passed as the owner of its locks
 * and polled as a stop signal. One test shows that read locks are shared, that an owner can take a
 * write lock while holding its own read, and that a second owner's write waits on a background
 * thread until that read is released. The other test shows a waiting request ending with
 * TransactionCancelledException once its check turns true. Both rely on short sleeps so the async
 * request is already waiting before the assertions.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.jupiter.api.Test;

class LockManagerTest {
  private final LockManager locks = new LockManager(new LockListener());
  private final ColumnList layout = new ColumnList(0, true, 0);

  /**
   * Builds a new key on the shared layout for each call and freezes it before it is handed to
   * lock.
   */
  private IndexRow key() {
    IndexRow key = new IndexRow(layout);
    key.freeze();
    return key;
  }

  /** Readers share, a writer waits for other owners until they release, never for itself. */
  @Test
  void writerWaitsForOtherOwnersOnly() throws Exception {
    AbortCheck first = () -> false;
    AbortCheck second = () -> false;
    DbHandle read = locks.lock(false, Table.ANY_KEY, first);
    DbHandle otherRead = locks.lock(false, Table.ANY_KEY, second);
    otherRead.release();
    // By this point the second owner's read has been released, so `first` is the only other holder
    // and its own write on a key is granted at once.
    DbHandle ownWrite = locks.lock(true, key(), first);
    ownWrite.release();

    CompletableFuture<DbHandle> write =
        CompletableFuture.supplyAsync(() -> lockOrFail(true, second));
    // The 300 ms pause lets the async request reach its wait. isDone being false means `second` is
    // blocked behind `first`'s read.
    Thread.sleep(300);
    assertFalse(write.isDone());
    // Releasing the last foreign read is what lets the waiting write through; get allows it 5
    // seconds.
    read.release();
    assertTrue(write.get(5, TimeUnit.SECONDS).isHeld());
  }

  /** A waiter whose session asks to stop gives up with TransactionCancelledException. */
  @Test
  void waitEndsWhenTheSessionIsCancelled() throws Exception {
    // This write lock is never released, so the read below can only end through cancellation.
    locks.lock(true, (AbortCheck) () -> false);
    AtomicBoolean cancel = new AtomicBoolean();
    CompletableFuture<DbHandle> wait =
        CompletableFuture.supplyAsync(() -> lockOrFail(false, cancel::get));
    Thread.sleep(200);
    cancel.set(true);
    Exception failure = assertThrows(Exception.class, () -> wait.get(5, TimeUnit.SECONDS));
    // get wraps the supplier's failure, so the lock manager's exception is checked as the cause.
    assertTrue(failure.getCause() instanceof TransactionCancelledException);
  }

  /**
   * lock throws the checked InterruptedException, which a Supplier cannot throw, so it is rethrown
   * unchecked.
   */
  private DbHandle lockOrFail(boolean write, AbortCheck owner) {
    try {
      return locks.lock(write, owner);
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }
  }
}
