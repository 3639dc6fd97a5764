package app.sales;

import java.lang.ref.WeakReference;
import java.util.Iterator;

/**
 * UPDATE CASCADE: como {@link ProcedureCall}, y si cambia la clave primaria de una fila, las filas que
 * hacían referencia a ella pasan a la clave nueva.
 */
public final class FunctionCall extends ProcedureCall {
    public FunctionCall(WeakReference instance, boolean keepOpen, String tableName, Iterator tokens) {
        super(instance, keepOpen, tableName, tokens, true);
    }
}
