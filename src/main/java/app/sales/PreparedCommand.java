package app.sales;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import lib.util.XArray;

/**
 * Sentencia que se analiza una vez y se ejecuta varias veces con distintos parámetros.
 */
public final class PreparedCommand extends CommandRunner {
    /**
     * Parsed once in the constructor and passed to executeBlock on every execution.
     */
    private final XArray xcmd;

    /**
     * Type 68 tokens, in depth-first order; the wire index N binds to element N-1.
     */
    private final ArrayList params = new ArrayList();

    /**
     * Crea una sentencia asociada a una conexión para ejecutar varias veces una sentencia SQL.
     * @param conn Conexión con la que se va a trabajar
     * @param spec Canal con datos para ejecutar
     * @throws IOException Error de entrada/salida al ejecutar
     */
    public PreparedCommand(WeakReference conn, DataInput2 spec) throws IOException {
        super(conn, spec);
        this.xcmd = CommandParser.parse(spec);
        this.collectParams(this.xcmd);
    }

    /**
     * Obtiene los objetos que representan parámetros.
     * @param xcmd BLoque de comandos.
     */
    private void collectParams(XArray xcmd) {
        for (Object v : xcmd) {
            if (v instanceof XArray) this.collectParams((XArray)v);
            else {
                Token token = (Token)v;
                if (token.getType() == 68) this.params.add(token);
            }
        }
    }

    @Override
    public int execute(DataInput2 spec, Channel conn) throws IOException {
        // Binding runs before either reuse path, so both reuse paths and a fresh executeBlock see
        // the new values.
        this.bindParams(spec);
        try {
            // Re-runs the statement kept from the previous executeBlock and passes it the previous
            // sender to reuse. A null result gives 0, an Integer gives a count, and anything else
            // gives a sender.
            if (this.activeStatement != null) {
                Object v = this.activeStatement.executeCall(spec, conn, this.result);
                if (v == null) return 0;
                if (v instanceof Integer) return ((Integer)v).intValue();
                this.result = (ResultSender)v;
                return -1;
            }
            // Without a statement, an open cursor left from the last run is resumed instead of
            // re-parsed; the cast assumes it is a ScanCursor.
            if (this.result != null && this.result.isOpen() && !this.result.isClosed()) {
                ScanCursor scan = (ScanCursor)this.result;
                scan.resume();
                return -1;
            }
        } catch (RecoverableError err) {}
        return this.executeBlock(spec, conn, this.xcmd);
    }

    private void bindParams(DataInput2 spec) throws IOException {
        int len = spec.readCount();
        for (int ix = 0; ix < len; ++ix) {
            int type = spec.readCount();
            Object param = spec.readObject();
            // For example, index 1 sets params.get(0). An index of 0 or one beyond the list throws
            // IndexOutOfBoundsException.
            Token token = (Token)this.params.get(type - 1);
            token.setValue(param);
        }
    }
}
