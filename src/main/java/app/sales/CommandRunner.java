package app.sales;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;

import lib.util.Errors;
import lib.util.XArray;

/**
 * Ejecutor de las sentencias que se reciben de los clientes.
 *
 * <p>Se utiliza para ejecutar sólo una sentencia en un momento dado. Puede ejecutar hasta un máximo de un
 * CALL de procedimiento, y una sola consulta.
 * @see ResultSender
 */
public class CommandRunner implements AutoCloseable {
    /**
     * Held weakly, so this runner does not keep the session from being collected; getConnection
     * returns null once it has been cleared.
     */
    protected final WeakReference connRef;
    protected final boolean keepOpen;
    /** Sentencia en ejecución */
    protected BaseStatement activeStatement;
    /** Streamer del resultado de la sentencia en ejecución */
    protected ResultSender result;
    private int fetchSize;

    /**
     * Crea una instancia en un connection que la usará.
     * @param connRef Conexión con la que va a trabajar
     * @param spec Canal donde están los comandos a ejecutar
     */
    public CommandRunner(WeakReference connRef, DataInput2 spec) {
        this.connRef = connRef;
        // keepOpen is read once here and handed to every statement and sender this runner creates.
        this.keepOpen = spec.isKeepOpen();
        // The starting fetch size is 1 when keepOpen is set and 0 otherwise, until setFetchSize
        // replaces it.
        this.fetchSize = keepOpen ? 1 : 0;
    }

    /**
     * Obtiene la conexión a la base de datos.
     * @return La conexión a la base de datos o {@code null} si ya está cerrada.
     */
    protected final DbSession getConnection() {
        return (DbSession) this.connRef.get();
    }

    /**
     * Devuelve un valor que indica si el comando en ejecución es CALL.
     * @return {@code true} si la sentencia en ejecución es un CALL, {@code false} en caso contrario.
     */
    public final boolean isCallStatement() {
        return this.activeStatement instanceof CallStatement;
    }

    @Override
    public final void close() {
        // The sender is closed before the statement, since in runQuery the sender is produced by
        // the active statement.
        try {
            try {
                if (this.result != null) this.result.close();
            } finally {
                if (this.activeStatement != null) this.activeStatement.closeStatement();
            }
        } catch (AssertionError | Exception e) {
            Errors.report(e);
        } finally {
            // Both fields are cleared even when closing fails, so the next block always starts
            // with no statement and no sender.
            this.activeStatement = null;
            this.result = null;
        }
    }

    /**
     * Ejecuta un bloque de sentencias recibidas por la red.
     * @param spec Canal con datos del socket.
     * @param conn Conexión con la que se va a trabajar
     * @param xcmd Bloque de tokens que se va a ejecutar
     * @see #runQuery
     * @return Código de ejecución:
     * <ul><li>Un número >= 0 indica el número de registros afectados por la sentencia.
     * <li>-1 indica que la sentencia devuelve algún registro y retorna en {@link #getResult}
     *  el objeto que va a enviar cada fila del resultado al cliente
     * </ul>
     * @throws IOException Error de entrada/salida
     */
    protected final int executeBlock(DataInput2 spec, Channel conn, XArray xcmd) throws IOException {
        // Releases the previous statement and sender first, which keeps at most one of each alive
        // at a time.
        this.close();
        Iterator it = xcmd.iterator();
        // The first token selects the handler, and the rest of the iterator is passed on unread.
        int command = ((Token)it.next()).getType();
        // Las llamadas a procedimientos no comprueban el estado de la conexión
        if (command != 16) getConnection().checkState();
        switch (command) {
        case 3: return this.runIndexCommand(it);
        case 16: return this.runQuery(spec, conn, it);
        case 19: return this.runHasPending(it);
        case 21: return this.runComment(it);
        case 22: return this.runSetAutoCommit(it);
        case 24: return this.runSystemCommand(it);
        case 29: return this.runSetOrDrop(it);
        case 33: return this.runTableCommand(it);
        case 38: return this.runCursorOp(it);
        case 39: return this.runRevoke(it);
        case 46: return this.runSelect(it);
        case 53: return this.runGrant(it);
        case 76: return this.runSetGroup(it);
        case 77: return this.runCloseCursor(it);
        case 81: return this.runOpenCursor(it);
        case 83: return this.runTransactionControl(it);
        case 98: return this.runCall(it);
        // Every unknown or malformed token sequence in this class is reported with
        // DuplicateAliasException.
        default: throw new DuplicateAliasException();
        }
    }

    /**
     * Ejecuta una sentencia leída del socket.
     * @param spec Canal con datos del socket.
     * @param conn Conexión con la que se va a trabajar
     * @see #runQuery
     * @return Código de ejecución:
     * <ul><li>Un número >= 0 indica el número de registros afectados por la sentencia.
     * <li>-1 indica que la sentencia devuelve algún registro y retorna en {@link #getResult}
     *  el objeto que va a enviar cada fila del resultado al cliente
     * </ul>
     * @throws IOException Error de entrada/salida
     */
    public int execute(DataInput2 spec, Channel conn) throws IOException {
        return this.executeBlock(spec, conn, CommandParser.parse(spec));
    }

    /**
     * @param it Bloque de tokens que se va a ejecutar
     * @throws IOException Error de entrada/salida
     * @return 0
     */
    private int runSystemCommand(Iterator it) throws IOException {
        // Subtypes 25, 71, 89, 99 and 101 are also used by runTableCommand with other handlers;
        // what they select depends on the first token.
        switch (((Token)it.next()).getType()) {
        case 25: CreateTableStmt.execute(this.getConnection(), it); return 0;
        case 71: CreateViewStmt.execute(this.getConnection(), it); return 0;
        case 89: CreateIndexStmt.execute(this.getConnection(), it); return 0;
        case 99: CreateSequenceStmt.execute(this.getConnection(), it); return 0;
        case 101: CreateProcedureStmt.execute(this.getConnection(), it); return 0;
        default: throw new DuplicateAliasException();
        }
    }

    /**
     * @param it Bloque de tokens que se va a ejecutar
     * @throws IOException Error de entrada/salida
     * @return 0
     */
    private int runTableCommand(Iterator it) throws IOException {
        switch (((Token)it.next()).getType()) {
        case 25: DatabaseCommands.renameDatabase(this.getConnection(), it); return 0;
        case 71: DropProcedure.dropProcedure(this.getConnection(), it); return 0;
        case 89: DropTable.dropTable(this.getConnection(), it); return 0;
        case 99: DropUser.dropUser(this.getConnection(), it); return 0;
        case 101: DropView.dropView(this.getConnection(), it); return 0;
        default: throw new DuplicateAliasException();
        }
    }

    /**
     * @param it Bloque de tokens que se va a ejecutar
     * @throws IOException Error de entrada/salida
     * @return 0
     */
    private int runIndexCommand(Iterator it) throws IOException {
        switch (((Token)it.next()).getType()) {
        case 71: ProcedureUpdate.updateProcedureText(this.getConnection(), it); return 0;
        case 89: AlterTable.alterTable(this.getConnection(), it); return 0;
        case 99: AlterUser.applyUserChanges(this.getConnection(), it); return 0;
        default: throw new DuplicateAliasException();
        }
    }

    /**
     * @param it Bloque de tokens que se va a ejecutar
     * @throws IOException Error de entrada/salida
     * @return Código de ejecución
     */
    private int runSelect(Iterator it) throws IOException {
        // Kept in activeStatement so that close releases it; its executeCall must return an
        // Integer here.
        this.activeStatement = new SelectStatement(this.connRef, this.keepOpen, it);
        return ((Integer)this.activeStatement.executeCall(null, null, null)).intValue();
    }

    /**
     * @param it Bloque de tokens que se va a ejecutar
     * @throws IOException Error de entrada/salida
     * @return Código de ejecución
     */
    private int runCall(Iterator it) throws IOException {
        boolean isFunction = false;
        Token token = (Token)it.next();
        // An optional type 17 token before the name selects FunctionCall. For example, [17, 60
        // "f"] builds FunctionCall("f"), while [60 "p"] builds ProcedureCall("p").
        if (token.getType() == 17) {
            isFunction = true;
            token = (Token)it.next();
        }
        if (token.getType() != 60) throw new DuplicateAliasException();
        String id = token.toString();
        this.activeStatement = isFunction ? new FunctionCall(this.connRef, this.keepOpen, id, it) : new ProcedureCall(this.connRef, this.keepOpen, id, it);
        return ((Integer)this.activeStatement.executeCall(null, null, null)).intValue();
    }

    /**
     * @param it Bloque de tokens que se va a ejecutar
     * @throws IOException Error de entrada/salida
     * @return Código de ejecución
     */
    private int runSetOrDrop(Iterator it) throws IOException {
        // The selector is read before the name is checked, so a bad name is rejected whichever
        // selector came first.
        int test = ((Token)it.next()).getType();
        Token token = (Token)it.next();
        String s = token.toString();
        if (token.getType() != 60) throw new DuplicateAliasException();
        switch (test) {
        case 37:
            this.activeStatement = new DeleteStatement(this.connRef, this.keepOpen, s, it);
            return ((Integer)this.activeStatement.executeCall(null, null, null)).intValue();
        case 78:
            // Selector 78 takes only the name; any further token is rejected before the savepoint
            // is touched.
            if (it.hasNext()) throw new DuplicateAliasException();
            this.getConnection().releaseSavepoint(s);
            return 0;
        }
        throw new DuplicateAliasException();
    }

    /**
     * @param it Bloque de tokens que se va a ejecutar
     * @throws IOException Error de entrada/salida
     * @return automáticamente -1
     */
    private int runOpenCursor(Iterator it) throws IOException {
        // No activeStatement is set here; the caller reads the sender through getResult.
        this.result = CursorDefinition.create(this.connRef, this.keepOpen, it);
        return -1;
    }

    /**
     * @param spec Canal con datos del socket.
     * @param conn Conexión con la que se va a trabajar
     * @param it Bloque de tokens que se va a ejecutar
     * @throws IOException Error de entrada/salida
     * @return
     * <li>Un número >= 0 indicando el código de ejecución directo.
     * <li>-1 indicando que las filas producidas por la sentencia se
     *  recuperan dentro del objeto {@link #getResult}.
     */
    private int runQuery(DataInput2 spec, Channel conn, Iterator it) throws IOException {
        // this.result is always null at this point, because executeBlock has just closed it, so
        // CallStatement builds a new sender.
        this.activeStatement = new CallStatement(this.connRef, this.keepOpen, it);
        this.result = (ResultSender)this.activeStatement.executeCall(spec, conn, this.result);
        // Returns 0 when the procedure produced no result set, and -1 when a sender is ready in
        // getResult.
        return this.result == null ? 0 : -1;
    }

    /**
     * @param it Bloque de tokens que se va a ejecutar
     * @throws IOException Error de entrada/salida
     * @return automáticamente -1
     */
    private int runCursorOp(Iterator it) throws IOException {
        switch (((Token)it.next()).getType()) {
        // These senders receive the session itself rather than connRef.
        case 25: this.result = PrivilegeQuery.create(this.getConnection(), this.keepOpen, it); break;
        case 71: this.result = CursorScroll.create(this.getConnection(), this.keepOpen, it); break;
        case 89: this.result = CursorSeek.create(this.getConnection(), this.keepOpen, it); break;
        default: throw new DuplicateAliasException();
        }
        return -1;
    }

    /**
     * @param it Bloque de tokens que se va a ejecutar
     * @throws IOException Error de entrada/salida
     * @return automáticamente "0"
     */
    private int runTransactionControl(Iterator it) throws IOException {
        switch (((Token)it.next()).getType()) {
        case 19:
            // Each of these forms must be followed by exactly one type 57 token and nothing more.
            if (((Token)it.next()).getType() != 57 || it.hasNext()) throw new DuplicateAliasException();
            this.getConnection().beginTransaction();
            break;
        case 34:
            if (((Token)it.next()).getType() != 57 || it.hasNext()) throw new DuplicateAliasException();
            this.getConnection().enterExclusive();
            break;
        case 84:
            if (((Token)it.next()).getType() != 57 || it.hasNext()) throw new DuplicateAliasException();
            this.getConnection().leaveExclusive();
            break;
        case 78: {
            Token token = (Token)it.next();
            String s = token.toString();
            if (token.getType() != 60) throw new DuplicateAliasException();
            if (it.hasNext()) throw new DuplicateAliasException();
            this.getConnection().setSavepoint(s);
            break;
        }
        default: throw new DuplicateAliasException();
        }
        return 0;
    }

    /**
     * @param it Bloque de tokens que se va a ejecutar
     * @return automáticamente "0"
     */
    private int runSetAutoCommit(Iterator it) throws IOException {
        // This is only checked when assertions are enabled; otherwise any extra tokens are
        // ignored.
        assert !it.hasNext();
        this.getConnection().rollbackTransaction(true);
        return 0;
    }

    /**
     * @param it Bloque de tokens que se va a ejecutar
     * @throws IOException Error de entrada/salida
     * @return "0"
     */
    private int runCloseCursor(Iterator it) throws IOException {
        // A trailing type 60 name rolls back to that savepoint, while no token at all rolls back
        // to the start.
        if (it.hasNext()) {
            Token token = (Token)it.next();
            String s = token.toString();
            if (token.getType() != 60) throw new DuplicateAliasException();
            assert !it.hasNext();
            this.getConnection().rollbackToSavepoint(s);
        } else this.getConnection().rollbackToStart();
        return 0;
    }

    /**
     * @param it Bloque de tokens que se va a ejecutar
     * @throws IOException Error de entrada/salida
     * @return 0 o 1
     */
    private int runHasPending(Iterator it) throws IOException {
        assert !it.hasNext();
        // The 1 or 0 reports checkpoint() and is not a row count.
        return this.getConnection().checkpoint() ? 1 : 0;
    }

    /**
     * @param it Bloque de tokens que se va a ejecutar
     * @throws IOException Error de entrada/salida
     * @return automáticamente "0"
     */
    private int runGrant(Iterator it) throws IOException {
        // The token after the command must be type 89, and GrantStatement reads the rest.
        if (((Token)it.next()).getType() != 89) throw new DuplicateAliasException();
        GrantStatement.execute(this.getConnection(), it);
        return 0;
    }

    /**
     * @param it Bloque de tokens que se va a ejecutar
     * @throws IOException Error de entrada/salida
     * @return automáticamente "0"
     */
    private int runRevoke(Iterator it) throws IOException {
        RevokeStatement.execute(this.getConnection(), it);
        return 0;
    }

    /**
     * @param it Bloque de tokens que se va a ejecutar
     * @throws IOException Error de entrada/salida
     * @return automáticamente "0"
     */
    private int runSetGroup(Iterator it) throws IOException {
        SetGroupStatement.execute(this.getConnection(), it);
        return 0;
    }

    /**
     * @param it Bloque de tokens que se va a ejecutar
     * @throws IOException Error de entrada/salida
     * @return automáticamente "0"
     */
    private int runComment(Iterator it) throws IOException {
        CommentStatement.commentOn(this.getConnection(), it);
        return 0;
    }

    /**
     * Resultado asociado a la sentencia anterior ejecutada.
     *
     * <p>En caso de que se retorne el código "-1" en {@link #execute}, se puede recuperar el resultado
     * mediante este método.
     * @return El resultado previamente ejecutado o {@code null} si no hay ninguno.
     */
    public final ResultSender getResult() {
        // The current fetch size is pushed on every call, so a sender created after setFetchSize
        // still receives it.
        if (this.result != null) this.result.setFetchSize(this.fetchSize);
        return this.result;
    }

    /**
     * Indica el tamaño de bloque de retorno para fetch.
     * @param fetchSize Número de registros esperados por el cliente.
     * @see ResultSender#setFetchSize
     */
    public final void setFetchSize(int fetchSize) {
        // The value is kept for later senders and applied to the current one straight away.
        this.fetchSize = fetchSize;
        if (this.result != null) this.result.setFetchSize(this.fetchSize);
    }
}
