/*
 * Builds a result row for a table by evaluating a list of expressions over a tuple of source rows,
 * loading the values into a statement and wrapping the statement's row with the table schema.
 * close closes that statement, and any exception or AssertionError from either step is rethrown as
 * DatabaseException.
 */
package app.sales;

import bd4.jdbc.RowStatement;
import bd4.jdbc.SQLRow;

import java.util.ArrayList;
import java.util.List;

import lib.util.XArray;

/**
 * Proyección de las columnas de un ResultSet.
 *
 */
public final class ResultProjector implements AutoCloseable {

    private final TableSchema table;
    private final RowStatement statement;
    private final ArrayList expressions;
    private final XArray values;
    
    public ResultProjector(TableSchema table, 
                           RowStatement statement,
                           ArrayList expressions) {
        this.table = table;
        this.statement = statement;
        this.expressions = expressions;
        int n = this.expressions.size(); 
        this.values = new XArray(n);
        // One null per expression is added so projectRow can set each position by index; the list
        // is reused, so every call overwrites the values of the previous one.
        for (int i = 0; i < n; i++) {
            values.add(null);
        }
    }

    public List getExpressions() {
        return expressions;
    }
    
    /** Evalúa la lista de expresiones y construye la fila resultado. */
    public Row projectRow(Row[] tuple) {
        try {
            int n = expressions.size();
            for (int i = 0; i < n; i++) {
                Expression expression = (Expression) expressions.get(i);
                values.set(i, evaluate(expression, tuple));
            }
            statement.setValues(values);
            SQLRow row = statement.getRow();
            return new Row(table, row);
        } catch (AssertionError | Exception e) {
            throw new DatabaseException(e);
        }
    }

    private Object evaluate(Expression expression, Row[] tuple) {
        Object result = expression.eval(tuple);
        // A Character result is passed on as a one-character String.
        if (result instanceof Character) {
            result = String.valueOf(((Character) result).charValue());
        }
        return result;
    }    
    
    @Override
    public final void close() {
        try {
            statement.close();
        } catch (AssertionError | Exception e) {
            throw new DatabaseException(e);
        }
    }

}
