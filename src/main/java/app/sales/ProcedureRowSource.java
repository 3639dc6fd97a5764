/*
 * Adapts a stored procedure's row stream to the result protocol. Message 7 describes the columns.
 * Each fetch pulls rows into one of three shapes: the values of a single row, one pending row when
 * the fetch size is 1, or a byte buffer of serialized rows. writeTo then sends that shape as
 * message 8, preceded by the exhausted flag. When the fetch size is not positive, the batch length
 * is decided by elapsed time and buffered bytes.
 */
package app.sales;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;

public final class ProcedureRowSource extends ResultSender {
    
    // ------------------------------------------------------------------------
    // datos del procedimiento
    
    private boolean exhausted; 
    
    /**
     * Set to null by close; isClosed relies on this.
     */
    private bd4.jdbc.StoredProcedure    source;
    
    /**
     * Allocated only when not streaming; resetState tolerates it being null.
     */
    private ByteBuf              buffer;
    
    private SQLRowType         rowType;
    
    private SQLRow          currentRow;
    
    private Object[]     currentValues;
    
    /**
     * Set whenever loadReturnType finds a different type object. Because rowType starts as null,
     * the first load always sets it.
     */
    private boolean         typeChanged;
    
    private boolean             hasBlobs;
    
    private boolean            firstRow = true;
    
    private int               rowCount;
 
    // ------------------------------------------------------------------------
    // Estimación del tamaño de lote
    
    private long                   lastTime;
    
    private int                  batchSize;
    
    // ------------------------------------------------------------------------
    
    public ProcedureRowSource(bd4.jdbc.StoredProcedure source, boolean streaming) {
        super(streaming);
        this.source = source;
        loadReturnType();
        if(! streaming) {
            buffer = new ByteBuf();
        }
    }
    
    // -------------------------------------------------------------------------
    
    public void onProcedureChanged(bd4.jdbc.StoredProcedure source) {
        // The check is an identity comparison: only the same procedure instance may report a
        // change.
        if(this.source != source) {
            throw new AssertionError();
        }
        loadReturnType();
        // resetea el estado del procedimiento
        resetState();
    }
    
    private void loadReturnType() {
        final SQLRowType type = source.getReturnType();
        if(type == null) {
            throw new DatabaseException(
                    "No se ha definido el tipo de retorno del procedimiento almacenado " + source);
        }
        // This is a reference comparison, so an equal but distinct type object also counts as
        // changed.
        this.typeChanged = type != rowType;
        this.rowType     = type;
        this.hasBlobs    = type.hasBlobs();
    }
    
    // -------------------------------------------------------------------------

    @Override
    public final void setFetchSize(int newSize) {
        // Any BLOB column forces one row per fetch; for example, setFetchSize(100) becomes 1.
        super.setFetchSize(hasBlobs ? 1 : newSize);
    }
    
    @Override
    public boolean isSeekable() {
       return false; // cursor secuencial
    }
    
    @Override
    public void close() {
        // Only the first close clears the fields, so repeated calls do nothing.
        if(source != null) {
            source = null;
            currentValues = null;
            buffer = null;
        }
    }
    
    @Override
    public boolean isClosed() {
        return source == null;
    }
    
    public boolean needsMetadata() {
        return typeChanged;
    }
    
    // -------------------------------------------------------------------------
    
    @Override
    public void writeMetadata(Channel target) throws IOException {
        // Layout: the BLOB flag, a fixed label, the column count, every column name, then every
        // type code. Names are read with 1-based indexes, while the type array is walked from
        // index 0.
        final int[] table = rowType.getArray();
        target.beginMessage(7);
        target.writeBoolean(hasBlobs);
        
        // -- Cabecera del result set ---------------------------------------------------------------------------------------
        target.writeString("PROCEDURE_SQL");
        target.writeInt(table.length);
        for(int i=1; i<=table.length; i++) {
            target.writeString(rowType.getName(i));
        }
        for(int type : table) {
            target.writeInt(type);
        }
    }

    // -------------------------------------------------------------------------
    
    private void resetState() {
        // Runs at the start of every fetch, so counts and buffered bytes from the previous fetch
        // are discarded. Resetting firstRow also restarts the batch timing.
        currentRow    = null;
        firstRow      = true;
        exhausted     = false;
        rowCount      = 0;
        currentValues = null;
        if(buffer != null) {
            buffer.clear();
        }
    }
       
    @Override
    public void writeTo(DataInput2 source, Channel target) throws IOException {
        // In single mode, currentValues is null when no row was read. With fetch size 1, an inuse
        // flag tells the receiver whether a row follows. Otherwise, the byte count is followed by
        // the raw buffer, which is cleared once it has been sent.
        if(isSingle()) {
            assert rowCount == 1  && currentValues != null
                   || rowCount == 0 && currentValues == null;
            target.beginMessage(8);
            target.writeBoolean(exhausted);
            target.writeRow(currentValues);
        }
        else if(getFetchSize() == 1) {
            final boolean inuse = rowCount == 1;
            assert inuse || rowCount == 0;
            target.beginMessage(8);
            target.writeBoolean(exhausted);
            target.writeBoolean(inuse);
            if(inuse) {
                writeRow(source, target);
            }
        }
        else {
            target.beginMessage(8);
            target.writeBoolean(exhausted);
            final int size = buffer.size();
            // ------------------------------------
            target.writeInt(size);
            // ------------------------------------
            if(size > 0) {
                target.write(buffer.array(), 0, size);
                buffer.clear();
            }
        }
    }
    
    private boolean hasNextRow() {
        if(isSingle()) {
            return rowCount == 0;  // una fila
        }
        if(getFetchSize() > 0) {
            return rowCount < getFetchSize();
        }
        return shouldFetchMore();
    }
    
    /**
     * The first row is always read. After that, reading continues while the buffer is empty, or
     * while less than 1000 ms have passed since the first row and the buffered bytes are below
     * batchSize.
     */
    private boolean shouldFetchMore() {
        final long now = System.currentTimeMillis();
        // ----
        final int age  = (int) (now - lastTime);
        if(firstRow) {
            firstRow   = false;
            this.lastTime  = now;
            this.batchSize = estimateBatchSize(batchSize, age);
            return true;     // la primera fila siempre se lee
        }
        final int remaining = buffer.size();
        // ---
        final boolean next = remaining == 0
                        || age < 1000 
                           && remaining < batchSize;     
                           
        // si el buffer se ha llenado antes del lote previsto se reduce el lote
        if(! next && batchSize > remaining) {
            this.batchSize = reduceBatchSize(remaining);
        }
        return next;
    }
    
    @Override
    public void fetch() {
        // Once nextRow has returned null, later fetches return at once and leave all state
        // untouched.
        if(exhausted) {
            return;
        }
        try {
            resetState();
            
            while(hasNextRow()) {
                currentRow = source.nextRow();
                if(currentRow == null) {
                    exhausted = true;
                    break;
                }
                // --------------------------------------------------------------------------------------
                if(currentRow.getType() != rowType) {
                    throw new SQLException("El tipo de la fila devuelta por la función "
                            + "'next' debe ser el definido como 'ReturnRowType'");
                }
                if(isSingle()) {
                    captureRowValues();
                }
                else if(getFetchSize() != 1) { 
                    writeRow(null, buffer);
                }
                rowCount++;
            }
        } 
        catch(AssertionError | Exception ex) {
            throw new DatabaseException(ex);
        }
    }

    private void captureRowValues() {
        assert rowCount == 0;
        final Object[] row = currentRow.toArray();
        if(hasBlobs) {
            final int[] typeArray = currentRow.getType().getArray();
            for(int i=0; i<typeArray.length; i++) {
                // Only non-null BLOB columns are wrapped; other values are kept as returned.
                if(typeArray[i] != JdbcTypes.BLOB || row[i] == null) {
                    continue;
                }
                row[i] = new ArgumentExpr(
                        (InputStream)row[i]
                );
            }
        }
        this.currentValues = row;
    }
    
    /**
     * Writes the header and every non-null value in column order. BLOB columns are written as
     * ArgumentExpr values, and their contents are streamed only after all the columns.
     */
    private void writeRow(DataInput2 source, Channel target) throws IOException {  
        final Object[] row = currentRow.getArray();
        target.writeHeader(row);
        final ArrayList<ArgumentExpr> valuesBlob = hasBlobs ? new ArrayList<>() : null;
        final int[] typeArray = currentRow.getType().getArray();
        for(int i=0; i<typeArray.length; ++i) {
            Object value = row[i];
            if(value == null) {
                continue;
            }
            final int type = typeArray[i];
            if(type == JdbcTypes.BLOB) {
                assert valuesBlob != null;
                valuesBlob.add(
                        (ArgumentExpr) (value = new ArgumentExpr((InputStream)value))
                );
            } 
            target.writeValue(value, type);
        }
        if(valuesBlob != null) {
            for(ArgumentExpr dt : valuesBlob) {
                dt.writeTo(source, target);
            }
        }
    }
}
