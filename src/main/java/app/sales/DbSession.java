/*
 * Holds one client's session on a shared Database. The constructor opens the database, checks the
 * user against SYS.USERS and counts the session; when the database has a recovery manager it also
 * starts a journal transaction that every row write goes through. Locks taken during a transaction
 * are pushed on lockList, and each savepoint records a journal position and a lock-stack size, so
 * rollbackToPosition can undo the journal and pop locks back to that point. DDL needs an empty
 * transaction: prepareDdl checkpoints and restarts the journal, and the change then runs under
 * database.monitor after beginDdl copies a shared catalog. close tears everything down in a fixed
 * order under the monitor, and exclusive mode (DBA only) waits on that monitor until this is the
 * only session.
 */
package app.sales;

import bd4.jdbc.XDriver;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import lib.io.FileUtils;
import lib.util.Guard;
import lib.util.Errors;
import lib.util.Reflection;
import lib.util.Util;
import lib.util.XArray;

/**
 * Implements AutoCloseable, so try-with-resources ends the session; openTables doubles as the open
 * flag, since it is null only after close, which close and checkState both test.
 */
final public class DbSession implements ServerProxy, AutoCloseable {
	
	final private Database database;
	/**
	 * Handed to commands and the JDBC context so they can reach the session without holding it
	 * strongly.
	 */
	final private WeakReference selfRef;
	
	/**
	 * While above zero, getUserName reports "DBA" instead of the real user; incrementUse and
	 * decrementUse keep it balanced.
	 */
	private int useCount;
	final private String userName;
	/**
	 * Password kept from authenticate or connectWithPassword, later passed to setTwoFactorEmail by
	 * completeAuthentication.
	 */
	private String authSecret;
	/**
	 * Non-null while a second-factor step is pending: checkTwoFactor throws until
	 * completeAuthentication clears it.
	 */
	private String twoFactorCode;
	private String clientHost;
	
	/**
	 * One TableSession per qualified table name, or per '#' name for linked tables, so repeated
	 * openTable calls share a session.
	 */
	private Map openTables = new HashMap();
	
	/**
	 * Created lazily by linkTable; its keys are the '#'-prefixed names that findTable routes here.
	 */
	private Map linkedTables;
	
	/**
	 * Commands registered by registerCursor and registerStatement; the int returned by add is the
	 * handle for getCursor and closeCursor.
	 */
	private FreeSlotList resources = new FreeSlotList();
	/**
	 * Null when the database has no recovery manager, in which case checkWritable refuses every
	 * write.
	 */
	private WalTransaction journal;
	/**
	 * Insertion order matters: rollbackToPosition drops the first savepoint past the target and
	 * every later one.
	 */
	private LinkedHashMap savepoints;

	/**
	 * Locks kept until the transaction or savepoint ends; popped last-in first-out on rollback.
	 */
	private ObjectStack lockList = new ObjectStack();

	private final AccessGate accessGate;

	private bd4.jdbc.JdbcContext jdbcContext;
	
	/**
	 * Identifies this session as the owner of locks it asks the lock manager and table sessions
	 * for.
	 */
	private final AbortCheck lockKey;
	
	/**
	 * Set once this transaction has taken its checkpoint lock, so checkpointInternal runs once per
	 * transaction; cleared by rollbackTransaction and by a rollback to position 0,0.
	 */
	private boolean checkpointDone;
	/**
	 * Set by beginTransaction; findTable then resolves read-only table copies and writes are
	 * refused.
	 */
	private boolean readOnly;
	private boolean exclusive;
	
	/**
	 * After freeze(true), lockTable hands out DbHandle.NONE without taking table locks.
	 */
	private boolean frozen;
	
	/**
	 * Lock-stack size recorded at freeze; a rollback to a smaller lock position pops those locks
	 * and leaves frozen state.
	 */
	private int frozenCount;

	/**
	 * May be null; disconnect runs it, and the authentication calls receive it.
	 */
	private final Runnable closeHook;
	
	DbSession(Database db, SchemaCatalog catalogDefinition, String user, AccessGate accessGate, AbortCheck lockKey, String clientHost, Runnable closeHook) throws IOException {
		
		this.database = db;
		this.selfRef = new WeakReference(this);
		
		// The database must be open before checkUserAccess, which reads the SYS.USERS table from
		// it.
		db.open(this, catalogDefinition);
		checkUserAccess(user);
		
		// Incremented only after the access check passes, so a refused user never counts as a
		// session; close decrements it.
		db.sessionCount++;
		this.userName = user;
		this.accessGate = accessGate;
		this.lockKey = lockKey;
		this.clientHost = clientHost;
		this.closeHook = closeHook;
		
		if (accessGate != null && clientHost != null) {
			getTracker().recordHost(user, clientHost);
		}
		
		// Without a recovery manager no journal exists, so such a session can read but not write.
		if (db.recoveryManager != null) {
			journal = db.recoveryManager.beginTransaction(user, clientHost);
		}
	}
	
	/**
	 * Throws AccessDeniedException unless the user has a row in SYS.USERS; DBA and plain catalogs
	 * skip the lookup.
	 */
	private void checkUserAccess(String user) throws IOException {
		
		if (user.equals("DBA") || SchemaCatalog.isPlain(database.databaseName)){
			return;
		}

		final TableSession ts = ((TableStats) database.tables.get("SYS.USERS")).openSession();
		Throwable cause = null;
		try {
			final TableSchema table = ts.getSchema();
			// The key holds only the first primary-key column, set to the user name.
			final IndexRow rowKey = new IndexRow(table.getPrimaryKey().getColumns());
			rowKey.setValue(0, user);
			long rowId = ts.findRowId(rowKey);
			// A row id of 0 means no such user.
			if (rowId == 0) {
				// With no other session open, leftover files are cleared before refusing, because
				// this refused session never reaches close.
				if (database.opened && database.sessionCount == 0) {
					cleanUpDirectory();
				}
				throw new AccessDeniedException();
			}
		}
		catch (Throwable e) {
			cause = e;
			throw e;
		} finally {
			// If closing fails after an earlier failure, the close error is attached as suppressed
			// so the original exception is the one that propagates.
			if (ts != null) {
				if (cause != null) {
					try {
						ts.close();
					}
					catch (Throwable e) {
						cause.addSuppressed(e);
					}
				} else {
					ts.close();
				}
			}
		}
	}
	
	/**
	 * DBA connections are not reported to the tracker.
	 */
	public void reportSession(int sessionCount) {
		if (!"DBA".equals(userName)) {
			getTracker().addConnections(sessionCount, userName);
		}
	}
	
	public void setTwoFactorCode(String code) {
		if (code == null) {
			throw new NullPointerException();
		}
		this.twoFactorCode = code;
	}
	
	@Override
	public void completeAuthentication() throws IOException {
		this.twoFactorCode = null;
		getAuthProvider().setTwoFactorEmail(this, authSecret);
	}
	
	/**
	 * Flushes the page cache only when nothing else is in the way: no checkpoint lock already
	 * taken, not exclusive or read-only, a recovery manager exists and the cache is dirty.
	 */
	public void checkpointIfIdle() throws IOException {
		
		// The compareAndSet on database.closed lets only one session through at a time; any other
		// caller returns at once instead of waiting.
		if (checkpointDone || exclusive || readOnly || database.recoveryManager == null || !database.cache.isDirty() || !database.closed.compareAndSet (false, true)) {
			return;
		}
		
		try {
			try (final Guard synchronizer = database.recoveryManager.acquireLock()) {
				if (database.recoveryManager.shouldSync()) {
					flushStorage();
				}
			}
		}
		finally {
			// Reset in finally so that a failed flush still frees the flag for the next caller.
			database.closed.set(false);
		}
	}

	public void flushStorage() throws IOException {
		database.cache.flush();
	}

	public void flushJdbc() throws IOException {
		database.recoveryManager.flush();
	}

	/**
	 * Calling it again does nothing, because openTables is already null after the first close.
	 */
	@Override
	public void close() throws IOException {
		
		if (openTables == null) {
			return;
		}
		
		// Runs outside the monitor; it closes commands and rolls the transaction back to its
		// start, which releases every held lock.
		closeResources();
		
		try (Guard synchronizer = database.monitor.acquire()) {
			endTransactionScope();

			database.sessionCount--;
			assert database.sessionCount >= 0;

			// When the last session leaves with journal changes pending and no exclusive lock
			// held, the changes are written to the pages before the tables close.
			if (database.sessionCount == 0 && !database.exclusiveLocked && database.recoveryManager != null && database.recoveryManager.hasPendingChanges()) {
				writeCheckpoint();
			}

			closeOpenTables();
			closeLinkedTables();

			releaseState();
			finishExclusive();
			closeJournal();

			// The last session out commits storage and removes files; otherwise, if one session
			// remains and exclusive mode is requested, that session is woken from enterExclusive's
			// wait.
			if (database.sessionCount == 0) {
				commitStorage();
				cleanUpDirectory();
			}
			else if (database.sessionCount == 1 && database.exclusive) {
				// wake the session waiting to enter exclusive mode
				synchronizer.signalAll();
			}
		}
	}

	/**
	 * Closes call statements in a first pass and all other commands in a second; the finally block
	 * still drops the command list, drops the JDBC context and rolls back to the start if a close
	 * throws.
	 */
	private void closeResources() throws IOException {
		try {
			// active commands first, then the rest
			for (CommandRunner sql: (Iterable<CommandRunner>) resources) {
				if (sql.isCallStatement()) {
					sql.close();
				}
			}
			for (CommandRunner sql: (Iterable<CommandRunner>) resources) {
				assert !sql.isCallStatement();
				sql.close();
			}
			if (jdbcContext != null) {
				jdbcContext.close();
			}
		} finally {
			resources = null;
			jdbcContext = null;
			
			rollbackToStart();
		}
	}
	
	/**
	 * Counterpart of beginTransaction: when the last read-only session ends, every table leaves
	 * read-only mode.
	 */
	private void endTransactionScope() {
		if (readOnly) {
			database.openCount--;
			assert database.openCount >= 0;
			if (database.openCount == 0) {
				for (TableStats ts: (Collection<TableStats>) database.tables.values()) {
					ts.endReadOnly();
				}
			}
		}
	}
	
	private void closeOpenTables() throws IOException {
		// Closes every TableSession, linked ones included; closeLinkedTables then finds them
		// already removed from the map.
		for (TableSession table: (Collection<TableSession>) openTables.values()) {
			table.close();
		}
		this.openTables.clear();
	}
	
	private void closeLinkedTables() throws IOException {
		if (linkedTables != null) {
			try {
				// closeLinkedTable throws TableNotFoundException only for names missing from the
				// map, so iterating its own keys cannot hit that case.
				for (String tableName: (Set<String>) linkedTables.keySet()) {
					closeLinkedTable(tableName);
				}
			}
			finally {
				linkedTables = null;
			}
		}
	}

	/**
	 * Setting openTables to null is what marks the session closed for close and checkState.
	 */
	private void releaseState() {
		openTables = null;
		lockList.clear();
		lockList = null;
		if (savepoints != null) {
			savepoints.clear();
			savepoints = null;
		}
	}

  /**
   * Leaving exclusive mode at close also clears database.opened and deletes PAGES.map; if the
   * delete fails, an IOException is thrown.
   */
  private void finishExclusive() throws IOException {
    if (exclusive) {
      database.exclusive = false;
      database.opened = false;
      File mapDir = new File(database.directory, "PAGES.map");
      if (mapDir.exists() && !FileUtils.deleteRecursively(mapDir)) {
        throw new IOException("Un acceso exclusivo ha finalizado sin volver a modo compartido y no se ha podido borrar el fichero MAP.");
      }
    }
  }

  private void closeJournal() throws IOException {
		if (journal != null) {
			// An exclusively locked database aborts the journal instead of closing it.
			if (database.exclusiveLocked) {
				journal.abort();
			}
			else {
				journal.close();
			}
			journal = null;
		}
	}

	/**
	 * Files are removed only when the database was opened and no WAL store remains in its
	 * directory.
	 */
	private void cleanUpDirectory() {
		if (database.opened && !WalStore.exists(database.directory)) {
			AppPaths.removeFiles(database.directory);
		}
	}

	/**
	 * Does not release anything now: a held lock is pushed on lockList and released when the
	 * transaction or savepoint rolls back.
	 */
	public void releaseLock(DbHandle lock) {
		if (lock.isHeld()) {
			lockList.push(lock);
		}
	}

	/**
	 * The caller's list is emptied, so from then on the locks belong only to the session.
	 */
	public void releaseLocks(List locks) {
		if (locks != null) {
			for (DbHandle lock: (List<DbHandle>) locks) {
				releaseLock(lock);
			}
			locks.clear();
		}
	}
	
	/**
	 * Each row change is recorded in the journal; checkWritable first ensures a journal exists and
	 * the session is not read-only.
	 */
	public void writeRow(TableSession table, Row result) throws IOException {
		checkWritable();
		journal.insert(table, result);
	}

	public void updateRow(TableSession table, int counter, Row result, Row newData) throws IOException {
		checkWritable();
		journal.update(table, counter, result, newData);
	}

	public void deleteRow(TableSession table, int offset, Row result) throws IOException {
		checkWritable();
		journal.delete(table, offset, result);
	}

	/**
	 * Throws DatabaseException when there is no journal or the session is read-only.
	 */
	void checkWritable() {
		if (journal != null && !readOnly) {
			return;
		}
		throw new DatabaseException("La base de datos '" + database.databaseName + "' es de s" + "\u00f3" + "lo lectura.");
	}
	
	/**
	 * The journal operation count serves as the log position that savepoints record and rollbacks
	 * compare against.
	 */
	public int logSize() {
		return journal == null ? 0 : journal.getOpCount();
	}
	
	public int lockCount() {
		return lockList.size();
	}
	
	

	/**
	 * Switches the session to read-only snapshot mode, and does nothing if it is already in it. It
	 * needs an empty transaction, and it closes open tables so later openTable calls resolve the
	 * read-only copies.
	 */
	public void beginTransaction() throws IOException {
		
		if (readOnly) {
			return;
		}
		requireNoPendingTx();
		closeOpenTables();
		
		try (Guard synchronizer = database.monitor.acquire()) {
			readOnly = true;
			database.openCount++;
			// Only the first read-only session turns read-only mode on for the tables;
			// endTransactionScope turns it off after the last one.
			if (database.openCount == 1) {
				for (TableStats ts: (Collection<TableStats>) database.tables.values()) {
					ts.beginReadOnly();
				}
			}
		}
	}
	
	public boolean isExclusive() {
		return exclusive;
	}
	
	/**
	 * False only when another session holds the database in exclusive mode.
	 */
	public boolean isReadable() {
		try (Guard synchronizer = database.monitor.acquire()) {
			return exclusive || !database.exclusive;
		}
	}
	
	/**
	 * Returns database.getCacheSize().
	 */
	public int getSessionCount() {
		return database.getCacheSize();
	}
	
		
	/**
	 * DBA only; if any session already holds exclusive mode, it returns at once. The database flag
	 * is set before waiting, so other sessions' checkState calls start failing while this one
	 * waits.
	 */
	public void enterExclusive() throws IOException {
		if (!getUserName().equals("DBA")) {
			throw new AccessDeniedException();
		}
		
		try (Guard synchronizer = database.monitor.acquire()) {
			if (database.exclusive) {
				return;
			}
			
			exclusive = true;
			database.exclusive = true;
			
			// wait until this is the only open session
			try {
				// close signals the monitor when one session remains; the loop re-checks the count
				// after each wakeup.
				while (database.sessionCount > 1) {
					synchronizer.await();
				}
			} catch (InterruptedException e) {
				// An interrupt clears both flags before the exception leaves, so the database is
				// not left marked exclusive.
				exclusive = false;
				database.exclusive = false;
				throw e;
			}
		}
		catch (InterruptedException e) {
			throw Errors.toInterruptedIO(e);
		}
		
		// Once alone, the pending transaction is committed and its locks released before the
		// checkpoint, which needs an empty transaction.
		rollbackTransaction(true);
		
		checkWritable();
		database.cacheSize = Util.defaultCacheSize();
		
		if (!checkpoint()) {
			throw new DatabaseException("No se ha podido hacer checkpoint antes del modo de acceso exclusivo.");
		}
		
		// Storage is synced and a fresh journal transaction begun so that exclusive work starts
		// from the checkpointed pages.
		syncStorage();
		journal.begin();
	}
	
	/**
	 * DBA only. It checkpoints and clears both flags, but only if this session is the exclusive
	 * one. Either way it makes sure the sync storage has the database's files.
	 */
	public void leaveExclusive() throws IOException {
		if (!getUserName().equals("DBA")) {
			throw new AccessDeniedException();
		}
		
		try (Guard synchronizer = database.monitor.acquire()) {
			if (!exclusive) {
				ensureSyncFiles();
				return;
			}
			
			if (!checkpoint()) {
				throw new DatabaseException("No se ha podido hacer checkpoint antes de finalizar el modo de acceso exclusivo.");
			}
			
			exclusive = false;
			database.exclusive = false;
			
			ensureSyncFiles();
		}
	}
	
	
	/**
	 * Records the current journal position and lock-stack size under the name; a second savepoint
	 * with the same name is refused with DuplicateAliasException.
	 */
	public void setSavepoint(String nombre) {
		
		if (journal == null || readOnly) {
			throw new DatabaseException("La base de datos '" + database.databaseName + "' es de s" + "\u00f3" + "lo lectura.");
		}
		
	    if (savepoints == null) {
	    	savepoints = new LinkedHashMap();
	    }
	    else if (savepoints.containsKey(nombre)) {
	    	throw new DuplicateAliasException("Ya se ha definido el punto de guarda " + nombre);
	    }
	
		savepoints.put(nombre, new SessionSavepoint(nombre, journal.getOpCount(), lockList.size()));
	}
	
	/**
	 * Forgets the savepoint without undoing anything; an unknown name throws.
	 */
	public void releaseSavepoint(String nombre) {
		
		if (journal == null || readOnly) {
			throw new DatabaseException("La base de datos '" + database.databaseName + "' es de s" + "\u00f3" + "lo lectura.");
		}
		
		if (savepoints == null || savepoints.remove(nombre) == null) {
			throw new DuplicateAliasException("No existe el punto de guarda " + nombre);
		}
	}
	
	
	/**
	 * Passes the flag to journal.commit only when the journal holds operations, then clears
	 * savepoints, frozen state and checkpointDone. The finally block pops and releases every lock
	 * even when the commit throws.
	 */
	public void rollbackTransaction(boolean commit) throws IOException {
		
		try {
			if (logSize() > 0) {
				journal.commit(this, commit);
			}
			if (savepoints != null) {
				savepoints.clear();
			}
			frozen = false;
			frozenCount = 0;
			checkpointDone = false;
		}
		finally {
			while (!lockList.isEmpty()) {
				((DbHandle) lockList.pop()).release();
			}
		}
	}
	
	/**
	 * Undoes the journal back to logPos and releases locks down to lockPos, then drops savepoints
	 * that now point past either position.
	 */
	public void rollbackToPosition(int logPos, int lockPos) throws IOException {

		// If freeze pushed its locks at or above lockPos, those locks are about to be popped, so
		// frozen state ends with them.
		if (frozen && frozenCount > lockPos) {
			frozen = false;
			frozenCount = 0;
		}

		try {
			if (logSize() > logPos) {
				journal.rollbackTo(this, logPos);
			}
		}
		finally {
			while (lockList.size() > lockPos) {
				((DbHandle) lockList.pop()).release();
			}
		}
		// Example: savepoints A(2,1), B(5,3) and C(7,4) with a rollback to B's (5,3): A and B are
		// kept, C is removed at the break, and the second loop removes anything after C.
		if (savepoints != null) {
			// drop the first savepoint past the position and every one defined after it
			Iterator keys = savepoints.values().iterator();
			while (keys.hasNext()) {
				SessionSavepoint savepoint = (SessionSavepoint) keys.next();
				if (savepoint.getLogPosition() > logPos || savepoint.getLockPosition() > lockPos) {
					keys.remove();
					break;
				}
			}
			while (keys.hasNext()) {
				SessionSavepoint savepoint = (SessionSavepoint) keys.next();
				assert savepoint.getLogPosition() > logPos || savepoint.getLockPosition() > lockPos;
				keys.remove();
			}
		}
		
		// Only a rollback to the very start frees the session to take its checkpoint lock again.
		checkpointDone = logPos == 0 && lockPos == 0 ? false : checkpointDone;
	}	
	
	/**
	 * Savepoints are cleared first, so rollbackToPosition has none left to scan.
	 */
	public void rollbackToStart() throws IOException {
		if (savepoints != null) {
			savepoints.clear();
		}
		rollbackToPosition(0, 0);
	}
	
	/**
	 * The named savepoint itself survives, because its own positions are not greater than the
	 * target.
	 */
	public void rollbackToSavepoint(String savepoint) throws IOException {
		final SessionSavepoint sp = savepoints == null ? null : (SessionSavepoint) savepoints.get(savepoint);
		if (sp == null) {
			throw new DuplicateAliasException("No se ha definido el punto de guarda " + savepoint);
		}
		rollbackToPosition(sp.getLogPosition(), sp.getLockPosition());
	}
	
	private long currentTime() {
		return database.pageFile.getTimestamp();
	}
	
	/**
	 * Returns false for a read-only session, or when any read-only session exists (openCount above
	 * zero), since then nothing is written. It needs an empty transaction and always ends by
	 * committing, which releases the locks acquireExclusiveLocks pushed.
	 */
	public boolean checkpoint() throws IOException {
		if (readOnly) {
			return false;
		}
		
		requireNoPendingTx();
		acquireExclusiveLocks();
		
		boolean written = false;
		
		try (Guard synchronizer = database.monitor.acquire()) {
			assert database.openCount >= 0;
			written = database.openCount == 0;
			if (written) {
				writeCheckpoint();
			}
		}
		
		rollbackTransaction(true);
		return written;
	}
	
	/**
	 * Flushes every table, then the page file, then merges. The suffix is taken from the recovery
	 * manager before the merge, and the checkpoint is recorded in storage only when storage exists
	 * and the merge reports true.
	 */
	private void writeCheckpoint() throws IOException {
		
		for (TableStats table: (Collection<TableStats>) database.tables.values()) {
			table.getTable().flush();
		}
		database.pageFile.flush();
		
		
		final boolean mezclar = database.storage != null;
		String sufijo = null;

		if (mezclar) {
			sufijo = database.recoveryManager.nextSuffix();
		}
		
		final boolean mezclado = database.pageFile.merge();

		if (mezclar && mezclado) {
			
			database.storage.recordCheckpoint(database.databaseName, currentTime(), sufijo);
			
		}
		
	}
	
	/**
	 * Under the lock manager's own lock, it acquires the lock with flag true and releases it at
	 * once, then keeps the one with flag false plus a lock per table on the lock stack until the
	 * transaction ends.
	 */
	public void acquireExclusiveLocks() throws InterruptedIOException {
		
		if (exclusive) {
			return;
		}

		database.lockManager.lock();
		try {
			acquireLock(true).release();
			releaseLock(acquireLock(false));
			checkpointDone = true;
			
			for (String tableName: (Set<String>) getTableNames()) {
				releaseLock(lockTable(tableName, false));
			}
		}
		finally {
			database.lockManager.unlock();
		}
	}
	
	public String getCatalogName() {
		return database.getName();
	}
	
	/**
	 * Reports "DBA" while useCount is above zero, which also changes every DBA check and the role
	 * walk in lookupSynonym.
	 */
	public String getUserName() {
		return useCount == 0 ? userName : "DBA";
	}

	public String getHost() {
		return this.clientHost;
	}

	/**
	 * Returns database.cleanShutdown.
	 */
	public boolean isDebug() {
		return database.cleanShutdown;
	}
	
	@Override
	public boolean isTrusted() {
		// Returns database.needsRecovery.
		return database.needsRecovery;
	}
	
	@Override
	public void incrementUse() {
		this.useCount++;
	}
	
	@Override
	public void decrementUse() {
		assert this.useCount > 0;
		this.useCount--;
	}
	
	public boolean isIdle() {
		return this.useCount == 0;
	}
	
	/**
	 * Keeps the password for a later completeAuthentication before asking the auth provider to
	 * check it.
	 */
	@Override
	public boolean authenticate(String password) throws IOException {
		this.authSecret = password;
		final AccessManager p = getAuthProvider();
		return p.checkTwoFactorWindow(this, password, closeHook);
	}
	
	@Override
	public String getAuthCode() {
		return this.twoFactorCode;
	}
	
	@Override
	public String getUserRole() {
		return getAuthProvider().getStore().getEmail(userName);
	}
	
	/**
	 * Runs the close hook first, then asks the auth provider for a new second-factor code for this
	 * session.
	 */
	@Override
	public void disconnect() throws IOException {
		if (closeHook != null) {
			closeHook.run();
		}
		getAuthProvider().requestTwoFactorCode(this);
	}
	
	/**
	 * DBA only; returns the auth provider's getPasswordHash result for the given name.
	 */
	@Override
	public byte[] readBlob(String blobName) {
		if (!getUserName().equals("DBA")) {
			throw new AccessDeniedException();
		}
		return getAuthProvider().getPasswordHash(blobName);
	}
	
	@Override
	public boolean hasTable(String tableName) {
		return findTable(tableName) != null;
	}
	
	/**
	 * False for unknown tables; otherwise asks the auth provider about the "U" privilege of the
	 * effective user on the table's owner and name.
	 */
	@Override
	public boolean hasPrivilege(String tableName) {
		
		final Table table = findTable(tableName);
		if (table == null) {
			return false;
		}
		
		TableSchema ts = table.getDefinition();
		return getAuthProvider().hasPrivilege(getUserName(), "U", ts.getOwner(), ts.getName());
	}
	
	@Override
	public void addFile(File file) {
		database.storage.addFile(file);
	}
	
	@Override
	public void removeFile(File file) {
		database.storage.removeFile(file);
	}
	
	@Override
	public Future submitTask(Runnable task) {
		return database.executor.submit(task);
	}
	
	
	public Set getTableNames() {
		return database.schema.tableNames();
	}
	
	private Table requireTable(String tableName) {
		final Table result = findTable(tableName);
		if (result == null) {
			throw new TableNotFoundException(tableName);
		}
		return result;
	}
	
	/**
	 * Names starting with '#' are looked up only among linked tables. Other names go through
	 * synonyms first, and an unqualified name without a synonym gets "DBA." prepended, so "ORDERS"
	 * becomes "DBA.ORDERS". An empty name throws StringIndexOutOfBoundsException at charAt(0).
	 */
	private Table findTable(String tableName) {
		
		if (tableName.charAt(0) == '#') {
			return findLinkedTable(tableName);
		}
		
		try (Guard synchronizer = database.monitor.acquire()) {
			
			final TableRef viewName = lookupSynonym(tableName);
			if (viewName != null) {
				tableName = viewName.getRefQualifiedName();
			}
			else {
				if (tableName.indexOf('.') == -1) {
					tableName = "DBA." + tableName;
				}
			}
			
			final TableStats ts = (TableStats) database.tables.get(tableName);
			
			// A read-only session gets the table's read-only copy.
			return ts == null ? null : (readOnly ? ts.getReadOnlyTable() : ts.getTable());
		}
	}

	private Table findLinkedTable(String tableName) {
		return linkedTables == null ? null : (Table) linkedTables.get(tableName);
	}
	
	/** Whether the session holds the linked ('#') table of that name. */
	public boolean hasLinkedTable(String tableName) {
		return findLinkedTable(tableName) != null;
	}

	public boolean hasLinkedTables() {
		return linkedTables != null && !linkedTables.isEmpty();
	}

	/**
	 * Takes this transaction's checkpoint lock with flag false, unless it is already taken.
	 */
	public void checkpointNow() throws IOException {
		checkpointInternal(false);
	}

	/**
	 * Runs after each WAL file replayed while the database opens: the redone changes are written
	 * to the pages, the file is archived and the pages are merged, so the next file starts from
	 * them.
	 */
	final void endReplay() throws IOException {
		closeOpenTables();
		writeCheckpoint();
	}

	/**
	 * Empties a linked ('#') table.
	 * @return the number of rows it had
	 */
	public int deleteAll(String tableName) throws IOException {
		final Table table = findLinkedTable(tableName);
		if (table == null) {
			throw new TableNotFoundException(tableName);
		}
		// The count is read through the linked table's session before compactRows empties it.
		final int count = openTable(tableName).rowCount();
		table.compactRows();
		table.markModified();
		return count;
	}

	/**
	 * Refuses commands on a closed session and while another session holds the database in
	 * exclusive mode.
	 */
	public void checkState() {
		if (openTables == null) {
			throw new DatabaseException("La sesi\u00f3n est\u00e1 cerrada.");
		}
		if (!isReadable()) {
			throw new DatabaseException("La base de datos '" + database.databaseName + "' est\u00e1 en uso exclusivo.");
		}
	}

	/**
	 * Runs once per transaction, and only for a writable, non-exclusive session with a journal. A
	 * full journal is checkpointed first; the lock taken with flag nv is then pushed until the
	 * transaction ends.
	 */
	private void checkpointInternal(boolean nv) throws IOException {
		if (!checkpointDone && journal != null && !readOnly && !exclusive) {
			if (journal.isFull()) {
				checkpoint();
			}
			releaseLock(acquireLock(nv));
			checkpointDone = true;
		}
	}
	
	/**
	 * An interrupted wait for the lock surfaces as InterruptedIOException.
	 */
	private DbHandle acquireLock(boolean nv) throws InterruptedIOException {
		try {
			return database.lockManager.acquire(nv, lockKey);
		}
		catch (InterruptedException e) {
			throw Errors.toInterruptedIO(e);
		}
	}

	/**
	 * Without a journal, and in read-only, exclusive or frozen state, no table lock is taken and
	 * DbHandle.NONE comes back.
	 */
	public DbHandle lockTable(String tableName, boolean nv) throws InterruptedIOException {
		return journal == null || readOnly || exclusive || frozen 
			? DbHandle.NONE : requireTable(tableName).lockRows(nv, lockKey);
	}
	
	public boolean isFrozen() {
		return frozen;
	}
	
	/**
	 * Does nothing if the session is already frozen or cannot write. freeze(true) takes the lock
	 * with flag true, either through checkpointInternal or directly if the checkpoint lock is
	 * already taken, then records the lock-stack size. freeze(false) takes the checkpoint lock if
	 * needed and locks every table instead.
	 */
	public void freeze(boolean frozen) throws IOException {
		
		if (journal == null || readOnly || exclusive || this.frozen) {
			return;
		}
		
		if (!checkpointDone) {
			checkpointInternal(frozen);
		} else {
			if (frozen) {
				releaseLock(acquireLock(frozen));
			}
		}
		
		if (frozen) {
			this.frozen = true;
			frozenCount = lockList.size();
		} else {
			for (String name: (Set<String>) getTableNames()) {
				releaseLock(lockTable(name, false));
			}
		}	
	}

	/**
	 * Unlike getSchema, this ignores synonyms, linked tables and read-only copies: it only
	 * prefixes "DBA." and looks the name up directly.
	 */
	public TableSchema getTableDef(String nombreTabla) {
		if (nombreTabla.indexOf('.') == -1)
			nombreTabla = "DBA." + nombreTabla;

		try (Guard synchronizer = database.monitor.acquire()) {
			final TableStats ts = (TableStats) database.tables.get(nombreTabla);
			if (ts == null) {
				throw new TableNotFoundException(nombreTabla);
			}
			return ts.getTable().getDefinition();
		}
	}

	public TableSchema getSchema(String nombreTabla) {
		return requireTable(nombreTabla).getDefinition();
	}
	
	/**
	 * Resolves the synonym a query should see. A synonym named by viewName wins; otherwise a
	 * synonym with the table's name counts only if it points at this very table.
	 */
	public TableRef resolveSynonym(String viewName, TableSchema definicionTabla) {

		try (Guard synchronizer = database.monitor.acquire()) {
			
			TableRef definicionVista = lookupSynonym(viewName);

			if (definicionVista == null) {
				definicionVista = lookupSynonym(definicionTabla.getName());
				if (definicionVista != null) {
					if (!definicionVista.getRefQualifiedName().equals(definicionTabla.getQualifiedName())) {
						definicionVista = null;
					}
				}
				else if (definicionTabla == SystemTables.usersTable && !"DBA".equals(userName) && !"ADMIN".equals(userName)) {
					// ordinary users only see their own row of SYS.USERS
					final FilterBuilder filtro = new FilterBuilder();
					XArray columnas = filtro.parseConditions("LOGIN='" + userName + "'");
					// createSynonym also stores the filtered synonym in database.views, so later
					// lookups for this user find it there.
					definicionVista = createSynonym(userName, "USERS", "SYS", "USERS", null, new Expression(definicionTabla, columnas));
				}
			}

			return definicionVista;
		}
	}
	
	/**
	 * Skipped for '#' and "SYS." names and when no synonyms exist. An exact match must be owned by
	 * the effective user or one of its ancestor roles. Otherwise "user.name" is tried up the role
	 * chain: with user U1 in group G1, it tries "U1.V", then "G1.V", and so on until getParentRole
	 * returns null.
	 */
	private TableRef lookupSynonym(String viewName) {
		if (!database.views.isEmpty() && viewName.charAt(0) != '#' && !viewName.startsWith ("SYS.")) {
			TableRef result = (TableRef) database.views.get(viewName);
			
			String usuario = getUserName();

			if (result == null) {
				while (usuario != null) {
					result = (TableRef) database.views.get(usuario + "." + viewName);
					if (result != null) {
						return result;
					}
					usuario = getParentRole(usuario);
				}
				
				return null;
			}

			while (usuario != null) {
				if (usuario.equals(result.getOwner())) {
					return result;
				}
				usuario = getParentRole(usuario);
			}

			return null;
		}
		return null;
	}
	
	/**
	 * DBA ends the chain; other users climb to the group the auth provider reports.
	 */
	private String getParentRole(String usuario) {
		return usuario.equals("DBA") ? null : getAuthProvider().getGroup(usuario);
	}
	
	/**
	 * Returns the cached session if the table is already open; otherwise it opens one with this
	 * session's lock key. Storage is told of the access only on that first open, and only outside
	 * exclusive mode.
	 */
	public TableSession openTable(String tableName) throws IOException {
		final Table result = requireTable(tableName);
		final TableStats ts = result.getStats();
		final TableSchema ts2 = result.getDefinition();
		final String key = ts2.getQualifiedName();
		TableSession table = (TableSession) openTables.get(key);
		if (table == null) {
			table = result.openSession(lockKey);
			openTables.put(key, table);
			if (database.storage != null && !exclusive && ts != null) {
				ts.markAccessed();
			}
		}
		return table;
	}
	
	private void createTableStorage (TableSchema definicion, IntVector raices) throws IOException {
		CreateIndexStmt.createIndexes(this, definicion, raices);

		refreshDependents(definicion);
	}

	/**
	 * Re-resolves references in every dependent table; a dependent with the same name as the
	 * definition uses the passed definition instead of the catalog's current one.
	 */
	private void refreshDependents(TableSchema definicion) {
		Collection collection = database.schema.tables();
		String tableName = definicion.getQualifiedName();
		for (String ref: (HashSet<String>)definicion.getDependents()) {
			(tableName.equals(ref) ? definicion : getSchema(ref)).resolveReferences(collection);
		}
	}

	/**
	 * Linked definitions and names already in use are refused, both inside the monitor after
	 * beginDdl.
	 */
	public void createTable(TableSchema schema) throws IOException {
		
		prepareDdl();
		
		String nombreTabla = null;
		TableStats ts = null;
		
		try (Guard synchronizer = database.monitor.acquire()) {
			
			beginDdl();
			
			nombreTabla = schema.getQualifiedName();
			
			if (schema.isLinked()) {
				throw new DatabaseException();
			}
			
			if (database.tables.containsKey (nombreTabla)) {
				throw new TableAlreadyExistsException(nombreTabla);
			}
			
			IntVector raices = new IntVector();
			ts = new TableStats(database.pageFile, database.cache, schema, raices, database.lockManager);
			// The table is registered in the tables map and the catalog before its indexes are
			// created, because createIndexes works through this session.
			database.tables.put(nombreTabla, ts);
			database.schema.addTable(schema);
			
			createTableStorage(schema, raices);
		}
		// The new table's pages and catalog rows reach the page file now: the journal redoes rows,
		// not the trees that a table made after the last checkpoint would lack after a stop.
		if (!exclusive)
			checkpoint();
	}
	
	/**
	 * Refuses a non-linked definition or a name already linked. The new table is opened at once,
	 * so countRows can later count it through openTables.
	 */
	public void linkTable(File directorio, TableSchema definicionTablaEnlazada) throws IOException {
		
		if (!definicionTablaEnlazada.isLinked()) {
			throw new DatabaseException();
		}
		
		String nombreTabla = definicionTablaEnlazada.getName();
		
		if (linkedTables == null) {
			linkedTables = new HashMap();
		}
		else if (linkedTables.containsKey(nombreTabla)) {
			throw new TableAlreadyExistsException(nombreTabla);
		}
		
		Table tabla = new Table(directorio, new CacheFactory(32), definicionTablaEnlazada);
		
		Object tablaAntigua = linkedTables.put(nombreTabla, tabla);
		if (tablaAntigua != null) {
			throw new AssertionError();
		}
		
		openTable(nombreTabla);
	}
	
	/**
	 * True only when no lock is held and the journal is empty.
	 */
	@Override
	public boolean isIdleTx() {
		return lockList.isEmpty() && logSize() == 0;
	}
	
	public void requireNoPendingTx() {
		if (!isIdleTx()) {
			throw new DatabaseException("Para utilizar las sentencias de definici" + "\u00f3" + "n de bases de datos (CREATE,ALTER,DROP...), realizar CHECKPOINT y administrar usuarios, permisos y vistas, el registro de transacci" + "\u00f3" + "n debe estar vac" + "\u00ed" + "o.");
		}
	}
	
	/**
	 * In exclusive mode only the write check applies. Otherwise an unflushed journal must
	 * checkpoint, which fails while read-only sessions exist; then storage is synced and a new
	 * journal transaction begins.
	 */
	private void prepareDdl() throws IOException {
		checkWritable();

		if (exclusive) {
			return;
		}
		
		if (!journal.isFlushed() && !checkpoint()) {
			throw new DatabaseException("No se puede hacer checkpoint antes de la sentencia de definici"+ (char)243 +"n porque hay alg"+ (char)250 +"n acceso a la base de datos en modo checkpoint.");
		}
		
		syncStorage();
		journal.begin();
	}
	
	private void beginDdl() {
		
		// copy the shared catalog before its first change
		if (database.sameSchema) {
			database.schema = new SchemaCatalog(database.schema);
			database.sameSchema = false;
		}
		
		// database.trees is set to null on every DDL change.
		database.trees = null;
	}
	
	/**
	 * Removes and closes this session's handle on the table, then refuses with DatabaseException
	 * while the table reports hasRows().
	 */
	private void closeTable(String tableName) throws IOException {
		
		TableSession session = (TableSession) openTables.remove(tableName);
		if (session != null) {
			session.close();
		}
		final TableStats ts = (TableStats) database.tables.get(tableName);
		if (ts != null && ts.getTable().hasRows()) 
			throw new DatabaseException("La tabla '" + tableName + "' est" + (char)225 + " abierta.");
	}
	
	/**
	 * Keeps the table and its definition: it truncates the data and rebuilds its storage through
	 * reopenTable.
	 */
	public void dropTableByName (String nombreTabla) throws IOException {
		
		prepareDdl();
		
		try (Guard synchronizer = database.monitor.acquire()) {
			beginDdl();
			TableSchema schema = getSchema(nombreTabla);
			nombreTabla = schema.getQualifiedName();
			if (schema.isLinked()) {
				throw new TableNotFoundException(nombreTabla);
			}
			closeTable(nombreTabla);
			
			TableStats ts = (TableStats) database.tables.get(nombreTabla);
			ts.truncate();
			reopenTable(ts);
		}
	}
	
	/**
	 * The old definition is kept so its dependents are re-resolved after the swap.
	 */
	public void alterTable(TableSchema definicion) throws IOException {
		
		prepareDdl();
		
		try (Guard synchronizer = database.monitor.acquire()) {
			beginDdl();

			String nombreTabla = definicion.getQualifiedName();
			closeTable(nombreTabla);

			// Linked definitions are refused only after closeTable has already run.
			if (definicion.isLinked()) {
				throw new TableNotFoundException(nombreTabla);
			}
			
			if (definicion.getOwner().equals("SYS")) {
				throw new AccessDeniedException();
			}
			
			TableSchema definicionAnterior = getSchema(nombreTabla);
			TableStats table = (TableStats) database.tables.get(nombreTabla);
			table.setSchema(definicion);
			database.schema.removeTable(nombreTabla);
			database.schema.addTable(definicion);
			reopenTable(table);
			refreshDependents(definicionAnterior);
		}
	}
	
	/**
	 * Metadata is dropped before the table leaves the map and the catalog; dependents of the
	 * dropped definition are re-resolved last.
	 */
	public void dropTable(String nombreTabla) throws IOException {

		prepareDdl();

		try (Guard synchronizer = database.monitor.acquire()) {
			beginDdl();

			TableSchema definicionTablaABorrar = getSchema(nombreTabla);

			if (definicionTablaABorrar.isLinked()) {
				throw new TableNotFoundException(nombreTabla);
			}

			nombreTabla = definicionTablaABorrar.getQualifiedName();
			closeTable(nombreTabla);
			DropTable.dropTableMetadata(this, definicionTablaABorrar);


			final TableStats table = (TableStats) database.tables.remove(nombreTabla);
			table.delete();

			database.schema.removeTable(nombreTabla);


			refreshDependents(definicionTablaABorrar);
		}
	}
	
	public int countRows(String tableName) throws IOException {
		
		assert tableName.charAt(0) == '#';

		final Table table = findLinkedTable(tableName);
		if (table == null) {
			throw new TableNotFoundException(tableName);
		}
		
		// Reads the linked table's session that linkTable opened; a non-zero count marks the table
		// modified.
		final int counter = ((TableSession) openTables.get(tableName)).rowCount();
		if (counter > 0) {
			table.markModified();
		}
		return counter;
	}

	/**
	 * closeLinkedTable throws for an unknown name before anything is removed.
	 */
	public void unlinkTable(String tableName) throws IOException {
		assert tableName.charAt(0) == '#';
		closeLinkedTable(tableName);
		linkedTables.remove(tableName);
	}

	private void closeLinkedTable(String tableName) throws IOException {
		
		final Table table = findLinkedTable(tableName);
		if (table == null) {
			throw new TableNotFoundException(tableName);
		}

		TableSession session = (TableSession) openTables.remove(tableName);
		if (session != null) {
			session.close();
		}
		table.dispose();
	}
	
	/**
	 * Drops the table's metadata and recreates its index storage, passing the table's current row
	 * counts.
	 */
	private void reopenTable(TableStats table) throws IOException {
		final Table result = table.getTable();
		final TableSchema definicion = result.getDefinition();
		DropTable.dropTableMetadata(this, definicion);
		createTableStorage(definicion, result.getRowCounts());
	}

	/**
	 * For each foreign key, builds the referenced primary key from this row's values and locks
	 * that row. When extractKey returns null, the key is skipped. The held locks are returned, or
	 * null if none was held.
	 */
	public ArrayList fetchRows(Row row) throws IOException {
		
		DbHandle lockCont = null;
		ArrayList result = null;
		
		TableSchema definicionOrigen = row.getSchema();
		int counter = definicionOrigen.getForeignKeyCount();
		boolean success = false;
		try {
			for (int i = 0; i < counter; i++) {
				ForeignKey rf = definicionOrigen.getForeignKey(i);
				TableSession session = openTable(rf.getReferencedTable());
				ColumnList cA = rf.getColumns();
				ColumnList c1 = session.getSchema().getPrimaryKey().getColumns();
				assert rf.getColumnCount() == c1.size();
				IndexRow key = row.extractKey(null, cA, c1);
				if (key != null) {
					lockCont = session.lockRow(false, key);
					if (lockCont.isHeld()) {
						if (result == null) {
							result = new ArrayList(counter);
						}
						result.add(lockCont);
					}
					// Cleared once the lock is in the list, so the finally block releases only a
					// lock taken but not yet recorded when an exception struck.
					lockCont = null;
				}
			}

			success = true;
			return result;
		}
		finally {
			if (lockCont != null) {
				lockCont.release();
			}
			// on failure release the locks taken so far
			if (!success) {
				LockListener.releaseAll(result);
			}
		}
	}

	/**
	 * Like fetchRows, but throws RecordNotFoundException when a referenced row is missing and
	 * copies the referenced key values into the row. The lock is taken before the lookup, so the
	 * row found stays locked.
	 */
	public ArrayList fetchRowsMatching(Row row, Row unused) throws IOException {
		
		TableSchema definicionOrigen = row.getSchema();
		assert unused == null || definicionOrigen == unused.getSchema();
		
		DbHandle lockCont = null;
		ArrayList result = null;
		
		int counter = definicionOrigen.getForeignKeyCount();
		boolean success = false;
		try {
			for (int i = 0; i < counter; i++) {
				ForeignKey rf = definicionOrigen.getForeignKey(i);
				TableSession session = openTable(rf.getReferencedTable());
				ColumnList cA = rf.getColumns();
				ColumnList c1 = session.getSchema().getPrimaryKey().getColumns();
				int counter2 = rf.getColumnCount();
				assert counter2 == c1.size();
				IndexRow key = row.extractKey(unused, cA, c1);
				if (key != null) {
					lockCont = session.lockRow(false, key);
					Row auxRow = session.findRowByKey(key);
					if (auxRow == null) {
						throw missingReferenceError(rf, key);
					}
					
					// copy the referenced key values into the row
					for (int j = 0; j < counter2; j++) {
						Object s = auxRow.getValue(key.getColumnType(j));
						row.setValue(cA.getColumnType(j), s, false);
					}
					if (lockCont.isHeld()) {
						if (result == null) {
							result = new ArrayList(counter);
						}
						result.add(lockCont);
					}
					lockCont = null;
				}
			}
			success = true;
			return result;
		}
		finally {
			if (lockCont != null) {
				lockCont.release();
			}
			if (!success) {
				LockListener.releaseAll(result);
			}
		}
	}
	
	public ArrayList fetchRowsAll(Row row) throws IOException {
		return fetchRowsMatching(row, null);
	}

	/**
	 * Same checks and copying as fetchRowsMatching, without taking any locks.
	 */
	public void updateMatching(Row row, Row unused) throws IOException {
		
		TableSchema definicionOrigen = row.getSchema();
		assert unused == null || definicionOrigen == unused.getSchema();
		int counter = definicionOrigen.getForeignKeyCount();
		
		for (int i = 0; i < counter; i++) {
			ForeignKey rf = definicionOrigen.getForeignKey(i);
			TableSession session = openTable(rf.getReferencedTable());
			ColumnList cA = rf.getColumns();
			ColumnList c1 = session.getSchema().getPrimaryKey().getColumns();
			int counter2 = rf.getColumnCount();
			assert counter2 == c1.size();
			IndexRow key = row.extractKey(unused, cA, c1);
			if (key != null) {
				Row auxRow = session.findRowByKey(key);
				if (auxRow == null) {
					throw missingReferenceError(rf, key);
				}
				for (int j = 0; j < counter2; j++) {
					Object s = auxRow.getValue(key.getColumnType(j));
					row.setValue(cA.getColumnType(j), s, false);
				}
			}
		}
	}
	
	public void updateAll(Row row) throws IOException {
		updateMatching(row, null);
	}
	
	private RecordNotFoundException missingReferenceError(ForeignKey rf, IndexRow key) {
		return new RecordNotFoundException("No se ha encontrado el registro referenciado en '" + rf.getReferencedTable() + "': " + key);
	}
	
	/**
	 * Locks the key of each unique, non-primary index of the row's own table with flag true.
	 * Primary and non-unique indexes are skipped.
	 */
	public ArrayList scanIndexMatching(Row row, Row unused) throws IOException {
		
		TableSchema schemaDef = row.getSchema();
		assert unused == null || schemaDef == unused.getSchema();
		
		TableSession session = openTable(schemaDef.getQualifiedName());
		
		int count =  schemaDef.getIndexCount();
		ArrayList result = null;
		DbHandle lockCont = null;
		boolean success = false;
		
		try {
			for (int i = 0; i < count ; i++) {
				ColumnList index = schemaDef.getIndex(i);
				if (index.isUnique () && !index.isPrimary()) {
					final IndexRow key = row.extractIndexKey(unused, index, 0);
					if (key != null) {
						lockCont = session.lockRow(true, key);
						if (lockCont.isHeld()) {
							if (result == null) {
								result = new ArrayList(count);
							}
							result.add(lockCont);
						}
						lockCont = null;
					}
				}
			}
			
			success = true;
			return result;
		}
		finally {
			if (lockCont != null) {
				lockCont.release();
			}
			if (!success) {
				LockListener.releaseAll(result);
			}
		}
	}
	
	public ArrayList scanIndexAll(Row row) throws IOException {
		return scanIndexMatching(row, null);
	}
	
	/**
	 * Walks every table that references this one and every foreign key of it that points here. It
	 * seeks that key's index for altKey and reports true as soon as the entry found there matches.
	 */
	public boolean isReferenced (TableSchema table, IndexRow altKey) throws IOException {

		final String tableName = table.getQualifiedName();
		
		Iterator iterator = table.getReferencingTables().iterator();
		while (iterator.hasNext()) {
			
			String familyName = (String) iterator.next();
			TableSession familyTable = openTable(familyName);
			TableSchema familyDef = familyTable.getSchema();
			
			int counter = familyDef.getForeignKeyCount();
			for (int i = 0; i < counter; i++) {
				ForeignKey rf = familyDef.getForeignKey(i);
				if (rf.getReferencedTable().equals(tableName)) {
					ColumnList cA = rf.getColumns();
					final IndexCursor2 cursor = familyTable.openIndexCursor(cA.getNumber());
					cursor.seek(new IndexRow(cA, altKey), true);
					if (cursor.hasCurrent() && cursor.current().matchesRow(altKey)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	

	/**
	 * Drops the cached AccessManager; getAuthProvider rebuilds it, reusing the store kept in
	 * database.listener.
	 */
	public void clearOwner() {
		try (Guard synchronizer = database.monitor.acquire()) {
			database.log = null;
		}
	}
	
	public void grantPrivilege(String grantOption, String usuario) {
		if (usuario != null) {
			getAuthProvider().checkGroupAssignment(grantOption, usuario);
		}
	}

	public void revokePrivilege(String grantOption, String password) {
		if (AccessManager.isKeyMismatch(grantOption, password)) {
			getAuthProvider().checkPassword(grantOption, password);
		}
	}

	public void connectWithPassword(String user, String password) throws IOException {
		this.authSecret = password;
		getAuthProvider().verifyPasswordAndTwoFactor(this, user, password, closeHook);
	}
	
    /**
     * Throws while a second-factor code is still pending.
     */
    public void checkTwoFactor() throws IOException {
    	if (twoFactorCode != null) {
    		throw new IOException("No se ha completado la autenticación de doble factor (2FA).");
    	}
    }
	
	public void grantTablePrivilege(String tableName, String grantOption, String usuario) {
		final String propietario = getUserName();
		if (AccessManager.isAllowedWithoutGrant(propietario, tableName, grantOption)) {
			getAuthProvider().requirePrivilege(propietario, tableName, grantOption, usuario);
		}
	}

	public void grantProcedurePrivilege(String tableName, String grantOption, String columnas, String privilege) {
		final String propietario = getUserName();
		if (AccessManager.isAllowedWithoutGrant(propietario, tableName, grantOption)) {
			getAuthProvider().requireColumnPrivilege(propietario, tableName, grantOption, columnas, privilege);
		}
	}


	/**
	 * Created lazily and shared by every procedure of this session; closeResources closes it and
	 * clears the field.
	 */
	protected bd4.jdbc.JdbcContext getJdbcContext() {
		if (jdbcContext == null) {
			jdbcContext = new bd4.jdbc.JdbcContext(accessGate, getCatalogName(), getUserName(), selfRef);
		}
		return jdbcContext;
	}

	/**
	 * Built-in procedures registered with XDriver take precedence over those stored in
	 * SYS.PROCEDURES; any failure while attaching the connection becomes a DatabaseException.
	 */
	public bd4.jdbc.Procedure getProcedure(String name) throws IOException {
		bd4.jdbc.Procedure session = findBuiltinProcedure(name);
		if (session == null) {
			session = loadStoredProcedure(name);
		}
		try {
			session.setConnection(getJdbcContext().getConnection());
			return session;
		} catch (AssertionError | Exception e) {
			throw new DatabaseException(e);
		}
	}

	private bd4.jdbc.Procedure findBuiltinProcedure(String name) {
		Class cla = XDriver.getProcedure(name);
		if (cla == null) {
			return null;
		}
		try {
			return (bd4.jdbc.Procedure) Reflection.newInstance(cla, new Object[0]);
		} catch (AssertionError | Exception e) {
			throw new DatabaseException(e);
		}
	}

	/**
	 * The row lock is held only for the lookup. The PROSCRIPT column of the row found becomes the
	 * procedure's script.
	 */
	private bd4.jdbc.Procedure loadStoredProcedure(String name) throws IOException {
		final TableSession rows = openTable("SYS.PROCEDURES");
		final TableSchema schema = rows.getSchema();
		final IndexRow key = new IndexRow(schema.getPrimaryKey().getColumns());
		key.setValue(0, name);
		key.complete();

		DbHandle lock = rows.lockRow(false, key);
		Row proc;
		try {
			proc = rows.findRowByKey(key);
		} finally {
			lock.release();
		}
		if (proc == null) {
			throw new ProcedureNotFoundError(name);
		}

		final bd4.jdbc.ProcedureLoader loader = new bd4.jdbc.ProcedureLoader();
		loader.setScript((String) proc.getValue(schema.columnIndex("PROSCRIPT")));
		return loader.build();
	}
	

	/**
	 * Stored under its qualified name, so a synonym with the same name replaces the old one.
	 */
	public TableRef createSynonym(String owner, String name, String refOwner, String refName, String columns, Expression filter) {
		try (Guard synchronizer = database.monitor.acquire()) {
			final TableRef tableName = new TableRef(owner, name, refOwner, refName, columns, filter);
			final String qname = tableName.getQualifiedName();
			database.views.put(qname, tableName);
			return tableName;
		}
	}

	public void dropSynonym(String propietario, String nombre) {
		try (Guard synchronizer = database.monitor.acquire()) {
			database.views.remove(propietario + "." + nombre);
		}
	}
	
	public int registerCursor(DataInput2 stream) {
		return resources.add(new CommandRunner(selfRef, stream));
	}
	
	public int registerStatement(DataInput2 stream) throws IOException {
		return resources.add(new PreparedCommand(selfRef, stream));
	}
	
	public CommandRunner getCursor(int i) {
		final CommandRunner command = (CommandRunner) resources.get(i);
		if (command == null) {
			throw new SentenceNotFoundException();
		}
		return command;
	}

	/**
	 * The command is taken out of the list before closing, so even a failing close leaves no
	 * handle behind; an empty slot throws SentenceNotFoundException.
	 */
	public void closeCursor (int i) {
		final CommandRunner command = (CommandRunner) resources.remove(i);
		Throwable cause = null;

		try {
			if (command == null) {
				throw new SentenceNotFoundException();
			}
		}
		catch (Throwable e) {
			cause = e;
			throw e;
		}
		finally {
			if (command != null) {
				if (cause != null) {
					try {
						command.close();
					}
					catch (Throwable e2) {
						cause.addSuppressed(e2);
					}
				} else {
					command.close();
				}
			}
		}
	}
	
	public UserManager getTracker() {
		return getAuthProvider().getStore();
	}
	
	/**
	 * One AccessManager is shared through the database and built on first use; when a store
	 * already exists from an earlier manager, it is reused. IOException is rethrown unchecked.
	 */
	private AccessManager getAuthProvider() {
		
		try (Guard synchronizer = database.monitor.acquire()) {
			if (database.log == null) {
				if (database.listener == null) {
					database.log = new AccessManager(this);
					database.listener = database.log.getStore();
				} else {
					database.log = new AccessManager(this, database.listener);
				}
			}
			return database.log;
		}
		catch (IOException e) {
			throw Errors.unchecked(e);
		}
	}
	
	private void syncAllTables() throws IOException {
		for (TableStats stats: (Collection<TableStats>) database.tables.values()) {
			stats.sync();
		}
	}

	/**
	 * Called by the last session to close: syncs every table, then closes the database in storage.
	 */
	private void commitStorage() throws IOException {
		if (database.storage != null) { 
			syncAllTables();
			database.storage.closeDatabase(database.databaseName);
		}
	}

	/**
	 * Syncs every table and marks the database dirty in storage before a new journal transaction
	 * begins.
	 */
	final void syncStorage() throws IOException {
		if (database.storage != null) {
			syncAllTables();
			database.storage.markDirty(database.databaseName);
		}
	}

	public void markDirty(String fileName) {
		if (database.storage != null) {
			database.storage.markDirty(fileName);
		}
	}

	/**
	 * Only when storage is enabled, online and does not yet hold this database. It registers the
	 * page and version files, drops the others, and uploads through a separate DBA session that
	 * try-with-resources closes again.
	 */
	private void ensureSyncFiles() throws IOException {
		if (database.storage != null && database.storage.isEnabled() && database.storage.isOnline()) {
			if (!database.storage.contains(database.databaseName)) {
				database.storage.removeFile(resolveHomeFile("BD4.ok"));
				database.storage.removeFile(resolveHomeFile("WAL.dat"));
				database.storage.removeFile(resolveHomeFile("PAGES.map"));
				database.storage.addFile(resolveHomeFile("PAGES.dat"));
				database.storage.addFile(resolveHomeFile("BD4.version"));
				database.storage.register(database.databaseName);
				try (DbSession session = database.openSession(database.schema, "DBA", null, null, "sync", null)) {
					database.storage.upload(session);
					database.storage.finish();
				}
			}
		}
	}
	
	private File resolveHomeFile(String fileName) {
		return new File(AppPaths.baseDir() + "home" + File.separator + database.databaseName + File.separator + fileName);
	}

}
