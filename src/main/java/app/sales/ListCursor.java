/*
 * Sends a fixed list of strings as a one-column CHAR result, either one row per call or all
 * remaining rows in a single message; both paths draw from one iterator, so a row already sent is
 * not sent again.
 */
package app.sales;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.IntSet;

/**
 * Cursor con una lista no modificable de datos.
 *
 */
public final class ListCursor extends ResultSender {
    
    private final String value;
    private final Iterator rows;

    /** 
     * @param unbounded     recorrido independientente por cada conexión.
     * @param value         identificador de la columna(s).
     * @param rows          datos de la tabla.
     */
    public ListCursor(boolean unbounded, String value, ArrayList rows) {
        super(unbounded);
        this.value = value;
        this.rows = rows.iterator();
    }
    
    @Override
    public void writeMetadata(Channel channel) throws IOException {
        channel.beginMessage(7);
        channel.writeBoolean(false);
        channel.writeString("STRING");
        channel.writeInt(1);
        channel.writeString(value);
        channel.writeInt(JdbcTypes.CHAR);
    }
    
    @Override
    public final boolean isUpdatable() {
        return false;
    }
    
    @Override
    public void close() {
    }
    
    @Override
    public boolean isDone() {
        return false;
    }
    
    @Override
    public void fetch() {
    }
    
    @Override
    public void writeTo(DataInput2 in, Channel out) 
        throws IOException
    { 
        if (isSingle()) {
            writeNextRow(out);
        } else {
            writeAllRows(out);
        }
    }

    private void writeNextRow(Channel out) throws IOException {
        Object[] row = !rows.hasNext() 
            ? null 
            : new Object[] { rows.next() };
        out.beginMessage(8);
        // The done flag is set when nothing remains after this row, so with two rows the first
        // call sends row one with false and the second sends row two with true; any later call
        // sends a null row.
        out.writeBoolean(!rows.hasNext());
        out.writeRow(row);
    }
    
    private void writeAllRows(Channel out) throws IOException {
        out.beginMessage(8);
        out.writeBoolean(true);
        // Rows are gathered in a buffer first so their total byte length can be written ahead of
        // them; each row is a one-bit mask, cleared for null with no string after it, or set and
        // followed by the string.
        ByteBuf buf = new ByteBuf();
        IntSet nulls = new IntSet(1);
        while (rows.hasNext()) {
            String s = (String) rows.next();
            if (s == null) {
                nulls.set(0, false);
                buf.writeBits(nulls);
            } else {
                nulls.set(0, true);
                buf.writeBits(nulls);
                buf.writeString(s);
            }
        }
        int n = buf.size();
        out.writeInt(n);        
        out.write(buf.toByteArray(), 0, n);
    }
}
