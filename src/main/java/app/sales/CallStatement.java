package app.sales;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import lib.util.XArray;
import lib.util.XMap;

/**
 * Sentencia que ejecuta un procedimiento de la conexión.
 */
public final class CallStatement extends BaseStatement {
    private final bd4.jdbc.StoredProcedure statement;
    private final boolean hasResult;
    private final XArray argList;
    private final XArray xargs;

    /**
     * Crea una sentencia asociada a una conexión.
     * @param res Referencia a la conexión con la que se va a trabajar
     * @param keepOpen Indicador keepOpen leído del canal.
     * @param it Bloque de comandos
     * @throws IOException Error de entrada/salida
     */
    public CallStatement(WeakReference res, boolean keepOpen, Iterator it) throws IOException {
        super(res, keepOpen);
        Token procExp = (Token)it.next();
        if (procExp.getType() != 60) throw new DuplicateAliasException();
        // The procedure is looked up once here, and hasResult is fixed for every later execution.
        this.statement = this.getSession().getProcedure(procExp.toString());
        this.hasResult = this.statement instanceof bd4.jdbc.ResultProcedure;
        // At most one argument list is accepted. Without one, an empty xargs is reused on every
        // call.
        if (it.hasNext()) {
            this.argList = (XArray)it.next();
            this.xargs = new XArray(this.argList.size());
            if (it.hasNext()) throw new DuplicateAliasException();
        } else {
            this.argList = null;
            this.xargs = new XArray(0);
        }
    }

    @Override
    public Object executeCall(DataInput2 spec, Channel conn, ResultSender r) {
        bd4.jdbc.ResultProcedure pr = this.hasResult ? (bd4.jdbc.ResultProcedure)this.statement : null;
        if (this.argList != null) {
            // xargs is cleared and refilled on each run, so repeated executions see the current
            // parameter values.
            this.xargs.clear();
            for (Token token : (Iterable<Token>)this.argList) {
                Object arg = token.getObject();
                this.xargs.add(this.resolveArg(spec, conn, arg));
            }
        }
        try {
            if (this.statement instanceof bd4.jdbc.Procedure) ((bd4.jdbc.Procedure)this.statement).beforeExecute(this.xargs);
            this.statement.execute(this.xargs);
        } catch (AssertionError | Exception e) {
            throw new DatabaseException(e);
        }
        // A sender exists only when a ResultProcedure actually produced a result. A sender passed
        // in is reused, and its cast assumes it is a ProcedureRowSource.
        if (pr != null && pr.getResult() != null) {
            if (r != null) ((ProcedureRowSource)r).onProcedureChanged(pr);
            else r = new ProcedureRowSource(pr, this.keepOpen);
        } else r = null;
        return r;
    }

    private Object resolveArg(DataInput2 spec, Channel conn, Object obj) {
        // XArray and XMap arguments are resolved into new containers, so the originals keep their
        // expressions; ArgumentExpr values are replaced by new objects.
        if (obj instanceof ArgumentExpr) obj = ((ArgumentExpr)obj).evaluate(spec, conn);
        else if (obj instanceof XArray) {
            XArray arr = (XArray)obj;
            XArray copy = new XArray(arr.size());
            for (int ix = 0, len = arr.size(); ix < len; ++ix) copy.add(this.resolveArg(spec, conn, arr.get(ix)));
            obj = copy;
        } else if (obj instanceof XMap) {
            XMap copy = new XMap();
            for (Map.Entry entry : (Set<Map.Entry>)((XMap)obj).entrySet()) copy.put(entry.getKey(), this.resolveArg(spec, conn, entry.getValue()));
            obj = copy;
        }
        return obj;
    }

    @Override
    public void closeStatement() {
        try {
            this.statement.close();
        } catch (AssertionError | Exception e) {
            throw new DatabaseException(e);
        }
    }
}
