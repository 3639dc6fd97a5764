package app.sales;

import java.io.IOException;

import lib.util.IntSet;

/**
 * Función SELECT COUNT(*). 
 */
public final class CountCursor extends ResultSender {
    
    private final TableSession table;

    // Registro único con el número de filas del resultado.
    public CountCursor(boolean unbounded, TableSession table) {
        super(unbounded);
        this.table = table;
    }
    
    @Override
    public void writeMetadata(Channel channel) throws IOException {
        channel.beginMessage(7);
        channel.writeBoolean(true);
        channel.writeString("COUNT");
        channel.writeInt(1);
        channel.writeString("COUNT");
        channel.writeInt(JdbcTypes.INTEGER);

    }
    
    @Override
    public void writeTo(DataInput2 in, Channel out) 
        throws IOException
    { 
        if (isSingle()) {
            writeCountOne(out);
        } else {
            writeCountAll(out);
        }
    }

    private void writeCountOne(Channel out) throws IOException {
        out.beginMessage(8);
        out.writeBoolean(true); // done
        // The count is read at send time, not when the cursor is built.
        out.writeRow(new Object[] { Integer.valueOf(table.rowCount()) });
    }

    private void writeCountAll(Channel out) throws IOException {
        IntSet nulls = new IntSet(1);
        nulls.set(0, true);
        out.beginMessage(8);
        out.writeBoolean(true); // done
        out.writeBoolean(true);
        out.writeBits(nulls);
        // The row count goes through writeInt after a mask whose single bit is set, so the
        // value is never marked null.
        out.writeInt(table.rowCount());
    }
    
    
    @Override
    public void fetch() {
    }
    
    @Override
    public boolean isUpdatable() {
        return false;
    }
    
    @Override
    public void close() {
    }
    
    @Override
    public boolean isDone() {
        return false;
    }
}
