/*
 * Implements java.sql.Connection over a Session that holds the server link, and forwards most
 * engine-specific calls to the session's ServerProxy through getDelegate. Connections can form a
 * tree: a child built with a parent registers itself in the parent's identity set under the
 * parent's guard, and closing a parent closes every registered child before closing its own
 * session. Savepoint names are tracked locally in insertion order and sent to the server as
 * SAVEPOINT statements through prepareStatement; commit and rollback clear that list. Many
 * optional JDBC features throw SQLFeatureNotSupportedException whose message names the calling
 * method.
 */
package bd4.jdbc;

import app.sales.AppPaths;
import app.sales.Channel;
import app.sales.DataInput2;
import app.sales.ServerProxy;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.concurrent.Future;

import lib.util.Errors;
import lib.util.XMap;

/**
 * jdbc connection.
 */
public final class EngineConnection
implements Connection {
    
    /**
     * Guards the children set and the close and flush paths; a child takes its parent's guard to
     * add or remove itself.
     */
    private final lib.util.GuardFactory lock = new lib.util.GuardFactory();
    private Session session;
    /**
     * Created on the first child; identity-based, so two connections that compare equal still
     * count as separate children. It is set to null again once the children are closed.
     */
    private java.util.Set children;
    /**
     * Held weakly so that a child does not keep its parent reachable; stays null for a connection
     * built without a parent.
     */
    private WeakReference parent;
    private XMap attributes;
    /**
     * Index for the next savepoint, used in default names such as SP0 and as the savepoint id; it
     * advances only after SET SAVEPOINT succeeds.
     */
    private int savepointCounter = 0;
    /**
     * Insertion order matters: rollback(Savepoint) drops every name after the target by walking
     * this set.
     */
    private LinkedHashSet savepointNames;
    
    public EngineConnection(String location, String user, String password)
    throws SQLException {
        // A null parent skips both the caption check and the registration.
        this(null, location, user, password);
    }
    
    /**
     * creates new connection.
     * @param parent parent connection.
     * @param location connection location.
     * @param user user name.
     * @param password user password.
     * @throws SQLException if any error occurs.
     */
    public EngineConnection(EngineConnection parent, String location, String user, String password)
    throws SQLException {
        // A child must use the same caption as its parent's root path; when the location gives
        // none, the root's caption is spliced in, and any other mismatch is refused.
        if (parent != null) {
            String rootCaption = AppPaths.getCaption(AppPaths.parse(parent.getSession().getRootPath()));
            String pathCaption = AppPaths.getCaption(AppPaths.parse(location));
            if (rootCaption.length() > 0 && pathCaption.length() == 0) {
                // Inserts the caption right after the last '/': for location "db/main" i is 3,
                // giving "db/" + rootCaption + "main"; with no '/' i is 0 and the caption is
                // prepended.
                int i = location.lastIndexOf('/') + 1;
                location = location.substring(0, i) + rootCaption + location.substring(i);
            } else if (!rootCaption.equals(pathCaption)) {
                throw new SQLException("Acceso denegado.");
            }
        }
        // The session is opened before registration, so if Session throws, the parent's children
        // set is left untouched.
        this.session = new Session(location, user, password);
        attachToParent(parent);
    }
    
    /** @exclude */
    public EngineConnection(Runnable action,
            DataInput2 in, Channel channel, String location, String user,
            WeakReference table) {
        // Builds the session from an already open channel and input; no parent is recorded, so
        // close only affects this connection's own children.
        this.session = new Session(action, in, channel, location, user, table);
    }
    
    /**
     * registers this connection as a child of the given connection.
     * @param nativeConn parent connection instance.
     */
    private void attachToParent(Connection nativeConn)
    {
        // The instanceof test also rejects null, so parents of any other Connection type are
        // silently ignored.
        if (nativeConn != null && nativeConn instanceof EngineConnection) {
            final EngineConnection parent = (EngineConnection)nativeConn;
            this.parent = new WeakReference(parent);
            try (lib.util.Guard guard = parent.lock.acquire()) {
                // Lazy creation runs under the parent's guard, so two children attaching at once
                // cannot each create a separate set.
                if (parent.children == null) {
                    parent.children = Collections.newSetFromMap(new IdentityHashMap());
                }
                parent.children.add(this);
            }
        }
    }
    
    /** @exclude */
    public Session getSession() {
        return this.session;
    }
    
    /** @exclude */
    public void checkAdmin()
    throws SQLException {
        String username = getSession().getUserName();
        // "DBA" always passes; "ADMIN" passes only when the proxy reports trusted, and the proxy
        // is consulted only for that name; any other user is refused.
        if (!"DBA".equals(username) && (!"ADMIN".equals(username) || !getDelegate().isTrusted())) {
            throw new SQLException("Acceso denegado.");
        }
    }
    
    /** @exclude */
    public void flushCache()
    throws SQLException {
        // Delegates to the proxy's use counter; release calls the matching decrement.
        getDelegate().incrementUse();
    }
    
    /** @exclude */
    public void release()
    throws SQLException {
        getDelegate().decrementUse();
    }
    
    /** @exclude */
    public boolean hasPermission(String name)
    throws SQLException {
        try {
            ServerProxy server = getDelegate();
            // Refuses once the proxy already holds an auth code; otherwise returns the proxy's
            // answer for the given name.
            if (server.getAuthCode() != null) {
                throw new SQLException("Acceso denegado.");
            }
            return server.authenticate(name);
        }
        catch (IOException ex) {
            throw Errors.toSQLException(ex);
        }
    }
    
    /** @exclude */
    public String getUser()
    throws SQLException {
        // Returns the proxy's auth code, not the user name given at construction, which is read
        // through getSession().getUserName().
        return getDelegate().getAuthCode();
    }
    
    /** @exclude */
    public void sync()
    throws SQLException {
        try {
            // IOException from the proxy is rethrown as SQLException through Errors, as in
            // hasPermission and flushAll.
            getDelegate().completeAuthentication();
        }
        catch (IOException ex) {
            throw Errors.toSQLException(ex);
        }
    }
    
    /** @exclude */
    public void flushAll()
    throws SQLException {
        try {
            getDelegate().disconnect();
        }
        catch (IOException ex) {
            throw Errors.toSQLException(ex);
        }
    }
    
    /** @exclude */
    public String getServerInfo()
    throws SQLException {
        // Returns the proxy's user role string.
        return getDelegate().getUserRole();
    }
    
    /** @exclude */
    public boolean isOpen()
    throws SQLException {
        // True when the proxy reports an idle transaction.
        return getDelegate().isIdleTx();
    }
    
    /** @exclude */
    public byte[] loadFile(String caption)
    throws SQLException {
        return getDelegate().readBlob(caption);
    }
    
    /** @exclude */
    public boolean hasFile(String caption)
    throws SQLException {
        return getDelegate().hasTable(caption);
    }
    
    /**
     * elimina un archivo del sistema.
     * @param caption caption del archivo.
     * @return si se pudo eliminar el archivo.
     * @throws SQLException if any error occurs.
     */
    public boolean removeFile(String caption)
    throws SQLException {
        // The result is whatever the proxy's hasPrivilege returns for the caption.
        return getDelegate().hasPrivilege(caption);
    }
    
    /**
     * importa un archivo al sistema.
     * @param file archivo a importar.
     * @throws SQLException if any error occurs.
     */
    public void importFile(File file)
    throws SQLException {
        // Delegates to the proxy's addFile; exportFile below delegates to its removeFile.
        getDelegate().addFile(file);
    }
    
    /**
     * exporta un archivo del sistema.
     * @param file archivo a exportar.
     * @throws SQLException if any error occurs.
     */
    public void exportFile(File file)
    throws SQLException {
        getDelegate().removeFile(file);
    }
    
    /** @exclude */
    public Future submitTask(Runnable task)
    throws SQLException {
        return getDelegate().submitTask(task);
    }
    
    private ServerProxy getDelegate()
    throws SQLException {
        // Every engine-specific method reaches the server through this proxy of the current
        // session.
        return this.session.getProxy();
    }
    
    /** @exclude */
    public boolean isLive() {
        return this.session.isConnected();
    }
    
    public Statement createStatement()
    {
        // Each call builds a new statement bound to this connection.
        return new StatementImpl(this);
    }
    
    public PreparedStatement prepareStatement(String sql)
    {
        return new PreparedStatementImpl(this, sql);
    }
    
    public CallableStatement prepareCall(String exceptions)
    throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(notSupportedMessage());
    }
    
    public String nativeSQL(String sql)
    {
        // SQL is passed through without translation.
        return sql;
    }
    
    public void setAutoCommit(boolean value)
    {
        // Auto-commit state lives in the session; setSavepoint reads it to refuse savepoints in
        // auto-commit mode.
        this.session.setAutoCommit(value);
    }
    
    public boolean getAutoCommit()
    {
        return this.session.getAutoCommit();
    }
    
    @Override
    public void commit()
    throws SQLException {
        commitWith(true);
    }
    
    /** @exclude */
    public void commitWith(boolean clearSavepoints)
    throws SQLException {
        // The local names are cleared before the session commits, so they are gone even if the
        // commit throws; the flag only reaches the session.
        if (this.savepointNames != null) {
            this.savepointNames.clear();
        }
        this.session.commit(clearSavepoints);
    }
    
    public void rollback()
    throws SQLException {
        if (this.savepointNames != null) {
            this.savepointNames.clear();
        }
        this.session.rollback();
    }
    
    public void rollback(Savepoint savepoint)
    throws SQLException {
        String name = savepoint.getSavepointName();
        // A savepoint is accepted only if its name is still in the local set, so released or
        // already dropped names are refused.
        if (this.savepointNames != null && this.savepointNames.contains(name)) {
            // drops every savepoint set after the given one
            Iterator i = this.savepointNames.iterator();
            // The empty loop consumes entries up to and including the target name.
            while (i.hasNext() && !name.equals(i.next())) {
            }
            // For names A, B, C and a rollback to B, only C is removed; A and B stay.
            while (i.hasNext()) {
                i.next();
                i.remove();
            }
            // The target savepoint itself stays registered, so it can be rolled back to again.
            try (PreparedStatement stmt = prepareStatement("ROLLBACK "+name)) {
                stmt.executeUpdate();
            }
            return;
        }
        throw new SQLException("No existe el punto de guarda '"+name+"'");
    }
    
    /** @exclude */
    public void flushPending()
    throws SQLException {
        // Skipped after close, because close sets the session to null.
        try (lib.util.Guard guard = this.lock.acquire()) {
            if (this.session != null) {
                this.session.flush();
            }
        }
    }
    
    private void detachFromParent() {
        // The parent may already have been collected, in which case there is nothing to leave.
        final EngineConnection parent = this.parent == null ? null : (EngineConnection)this.parent.get();
        if (parent != null) {
            try (lib.util.Guard guard = parent.lock.acquire()) {
                if (parent.children != null) {
                    parent.children.remove(this);
                }
            }
        }
    }
    
    private void closeChildren_()
    throws SQLException {
        try (lib.util.Guard guard = this.lock.acquire()) {
            // The field is nulled before the children close, so each child's detach finds no set
            // to remove itself from.
            java.util.Set children = this.children;
            if (children == null) {
                return;
            }
            // Snapshot taken so the set can be cleared before the children's close calls run.
            EngineConnection[] connections = (EngineConnection[])children.toArray(new EngineConnection[children.size()]);
            children.clear();
            this.children = null;
            for (int i = 0, len = connections.length; i < len; i++) {
                connections[i].close();
            }
        }
    }
    
    public void close()
    throws SQLException {
        // Closing a closed connection is a no-op, because the session is null after the first
        // close. The parent's set is left before this connection's lock is taken, so the parent's
        // lock is never requested while this one is held.
        detachFromParent();
        try (lib.util.Guard guard = this.lock.acquire()) {
            if (this.session != null) {
                try {
                    // Order: close the children, then the session.
                    closeChildren_();
                    this.session.close();
                }
                finally {
                    // Runs even if closing the children or the session throws, so isClosed reports
                    // true and a later close does nothing.
                    this.session = null;
                    this.savepointNames = null;
                }
            }
        }
    }
    
    public boolean isClosed()
    {
        // True after close, or when the session itself reports closed.
        return this.session == null || this.session.isClosed();
    }
    
    public boolean isValid(int timeout)
    {
        // Checks by sending a message on the session channel and marking the session valid; any IO
        // or SQL failure yields false rather than throwing.
        if (!isClosed() && this.session.isUsable()) {
            try {
                Channel c = this.session.getChannel();
                c.beginMessage(9);
                c.flush();
                this.session.markValid(9);
                return true;
            }
            catch (IOException ex) {
                return false;
            }
            catch (SQLException ex) {
                return false;
            }
        }
        return false;
    }
    
    public MetaData newMetaData()
    {
        // Each call returns a new MetaData bound to this connection.
        return new MetaData(this);
    }
    
    public void setReadOnly(boolean value)
    throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(notSupportedMessage());
    }
    
    public boolean isReadOnly()
    {
        return false;
    }
    
    public void setCatalog(String catalog)
    {
    }
    
    public String getCatalog()
    {
        return null;
    }
    
    public void setTransactionIsolation(int value)
    throws SQLFeatureNotSupportedException {
        // Only level 1, Connection.TRANSACTION_READ_UNCOMMITTED, is accepted;
        // getTransactionIsolation reports the same value.
        if (value != 1) {
            throw new SQLFeatureNotSupportedException(notSupportedMessage());
        }
    }
    
    public int getTransactionIsolation()
    {
        return 1;
    }
    
    public java.sql.SQLWarning getWarnings()
    {
        return null;
    }
    
    public void clearWarnings()
    {
    }
    
    public Statement createStatement(int type, int mode)
    {
        // Forwards to the one-argument form, as the two- and four-argument prepareStatement
        // overloads do.
        return createStatement();
    }
    
    public PreparedStatement prepareStatement(String query, int type, int mode)
    {
        return prepareStatement(query);
    }
    
    public CallableStatement prepareCall(String func, int type, int mode)
    throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(notSupportedMessage());
    }
    
    public java.util.Map getTypeMap()
    throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(notSupportedMessage());
    }
    
    public void setTypeMap(java.util.Map map)
    throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(notSupportedMessage());
    }
    
    public void setHoldability(int value)
    throws SQLFeatureNotSupportedException {
        // Only 2, Connection.CLOSE_CURSORS_AT_COMMIT, is refused; getHoldability always reports 1,
        // HOLD_CURSORS_OVER_COMMIT.
        if (value == 2) {
            throw new SQLFeatureNotSupportedException(notSupportedMessage());
        }
    }
    
    public int getHoldability()
    {
        return 1;
    }
    
    public Savepoint setSavepoint()
    throws SQLException {
        // With the counter at 0 this creates SP0, and a successful call moves the counter to 1.
        return setSavepoint("SP"+this.savepointCounter);
    }
    
    public Savepoint setSavepoint(String name)
    throws SQLException {
        // Checked first, so the local set is not touched in auto-commit mode.
        if (getAutoCommit()) {
            throw new SQLException("La conexión está en modo auto-commit.");
        }
        if (this.savepointNames == null) {
            this.savepointNames = new LinkedHashSet();
        }
        // The name is registered before the statement runs, so a duplicate is refused without
        // reaching the server.
        if (!this.savepointNames.add(name)) {
            throw new SQLException("Ya existe el punto de guarda '"+name+"'");
        }
        // The id is taken before the counter advances, so SP0 carries id 0.
        SavepointImpl savepoint = new SavepointImpl(this.savepointCounter, name);
        try (PreparedStatement stmt = prepareStatement("SET SAVEPOINT "+name)) {
            stmt.executeUpdate();
            this.savepointCounter++;
        }
        catch (SQLException | RuntimeException ex) {
            // The name is removed so a failed savepoint can be retried under the same name; the
            // counter keeps its value.
            this.savepointNames.remove(name);
            throw ex;
        }
        return savepoint;
    }
    
    public void releaseSavepoint(Savepoint savepoint)
    throws SQLException {
        String name = savepoint.getSavepointName();
        // The name is removed before DELETE SAVEPOINT runs, so it stays dropped locally even if
        // the statement fails.
        if (this.savepointNames != null && this.savepointNames.remove(name)) {
            try (PreparedStatement stmt = prepareStatement("DELETE SAVEPOINT "+name)) {
                stmt.executeUpdate();
            }
        }
        else {
            throw new SQLException("No existe el punto de guarda '"+name+"'");
        }
    }
    
    public Statement createStatement(int type, int mode, int holdability)
    throws SQLFeatureNotSupportedException {
        // Unlike the four-argument prepareStatement, this overload does not forward to the plain
        // form.
        throw new SQLFeatureNotSupportedException(notSupportedMessage());
    }
    
    public PreparedStatement prepareStatement(String query, int type, int mode, int holdability)
    {
        return prepareStatement(query);
    }
    
    public CallableStatement prepareCall(String func, int type, int mode, int holdability)
    throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(notSupportedMessage());
    }
    
    public PreparedStatement prepareStatement(String query, int key)
    throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(notSupportedMessage());
    }
    
    public PreparedStatement prepareStatement(String query, int[] output)
    throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(notSupportedMessage());
    }
    
    public PreparedStatement prepareStatement(String query, String[] output)
    throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(notSupportedMessage());
    }
    
    public java.sql.Clob createClob()
    throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(notSupportedMessage());
    }
    
    public java.sql.Blob createBlob()
    throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(notSupportedMessage());
    }
    
    public java.sql.NClob createNClob()
    throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(notSupportedMessage());
    }
    
    public java.sql.SQLXML createSQLXML()
    throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(notSupportedMessage());
    }
    
    public void setClientInfo(String key, String value)
    throws java.sql.SQLClientInfoException {
        // The map of failed properties passed with the exception is empty.
        throw new java.sql.SQLClientInfoException(notSupportedMessage(), new HashMap());
    }
    
    public void setClientInfo(Properties props)
    throws java.sql.SQLClientInfoException {
        throw new java.sql.SQLClientInfoException(notSupportedMessage(), new HashMap());
    }
    
    public String getClientInfo(String key)
    throws SQLFeatureNotSupportedException {
        if ("BD4ID".equals(key)) {
            // The only supported key returns the session id as a decimal string.
            return Integer.toString(this.session.getId());
        }
        throw new SQLFeatureNotSupportedException(notSupportedMessage());
    }
    
    public java.util.Properties getClientInfo()
    throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(notSupportedMessage());
    }
    
    public java.sql.Array createArrayOf(String type, Object[] values)
    throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(notSupportedMessage());
    }
    
    public java.sql.Struct createStruct(String type, Object[] values)
    throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(notSupportedMessage());
    }
    
    public Object unwrap(Class c)
    throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(notSupportedMessage());
    }
    
    public boolean isWrapperFor(Class c)
    {
        return false;
    }
    
    public void setSchema(String value)
    throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(notSupportedMessage());
    }
    
    public String getSchema()
    throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(notSupportedMessage());
    }
    
    public void abort(java.util.concurrent.Executor pool)
    throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(notSupportedMessage());
    }
    
    public void setNetworkTimeout(java.util.concurrent.Executor pool, int millis)
    throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(notSupportedMessage());
    }
    
    public int getNetworkTimeout()
    throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(notSupportedMessage());
    }
    
    // builds the message from the name of the calling method
    private static String notSupportedMessage() {
        // Frame 1 is the caller, so a call from setSchema gives "XConnection.setSchema".
        return "XConnection."+new Exception().getStackTrace()[1].getMethodName();
    }
    
    /**
     * gets connection attribute.
     * @param name attribute name.
     * @return attribute value, or null.
     */
    public Object getAttribute(String name)
    {
        // No attribute map exists until the first setAttribute, so every lookup before that
        // returns null.
        return this.attributes == null ? null : this.attributes.get(name);
    }
    
    /**
     * sets connection attribute.
     * @param name property name.
     * @param value property value.
     */
    public void setAttribute(String name, Object value)
    {
        if (this.attributes == null) {
            // Created lazily on the first attribute.
            this.attributes = new XMap();
        }
        this.attributes.put(name, value);
    }
    
    public DatabaseMetaData getMetaData()
    {
        // Returns a new MetaData on every call, through newMetaData.
        return newMetaData();
    }
    
}
