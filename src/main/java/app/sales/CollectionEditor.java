/*
 * Keeps collection rows in COBROS editable only while they are pending, and keeps each client's
 * pending balance in step with them. Inserts, updates and deletes go through the base editor. Each
 * change that moves money also calls writeReceivable, which adds or subtracts IMPORTE for the
 * row's CLIENTE and CAMBIO through a PendingAmountUpdater created on first use. The three prepared
 * statements are also created on first use and reused with new parameters. close releases them and
 * sets them to null, so a later call prepares them again.
 */
package app.sales;

import bd4.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;

/**
* Gestor de cobros.
 */
public class CollectionEditor extends AbstractLineEditor {


	private PreparedStatement groupStatement;

	private PreparedStatement markPendingStatement;

	private PreparedStatement vatCheckStatement;

	private PendingAmountUpdater receivables;



    public CollectionEditor() {
    }



    /**
	* {@inheritDoc}
	*/

    @Override
    public void defineTable() throws SQLException {

        setTable("COBROS", "CODIGO", true);
    }


    /**
     * Inserta un cobro. Sólo se admiten cobros pendientes.
     * @throws SQLException si ocurre algún error.
     */

    @Override
    public void insertRow() throws SQLException {

        SQLRow row;

        row = getRow();

        // The check runs before the base insert, so a row whose SITUACION is not "0" is never
        // stored and never counted in the balance.
        if (isPending(row) == false) {
            throw new SQLException("Sólo se pueden insertar cobros pendientes.");
        }

        super.insertRow();

        writeReceivable(row, true);
    }


    /**
	* {@inheritDoc}
	*/

    @Override
    public void updateRow() throws SQLException {

        SQLRow row;
        SQLRow beforeIt;
        HashSet changedColumns;
        boolean clientChangeable;

        row = getRow();

        beforeIt = getBufferRow();

        changedColumns = row.getDifferentColumns(beforeIt);

        // Edits to the observations are always allowed, so OBSERV is dropped before deciding
        // whether the row is locked.
        changedColumns.remove("OBSERV");

        if (changedColumns.size() > 0) {

            if (belongsToGroup()) {
                throw new SQLException("En los grupos de cobros sólo se permite modificar las observaciones");
            }

            // Pending status is read from the stored row, so a row cannot be unlocked by setting
            // SITUACION to "0" in the same edit.
            if (isPending(beforeIt) == false) {
                throw new SQLException("En los cobros no pendientes sólo se permite modificar las observaciones.");
            }
        }

        clientChangeable = sameValue(row.get("CLIENTE"), beforeIt.get("CLIENTE")) == false;

        if (clientChangeable && hasVatRecord()) {
            throw new SQLException("No se permite cambiar el cliente de un cobro asociado a un registro de IVA.");
        }


        super.updateRow();

        // The old amount is reversed under the old client and currency, then the new one is added.
        // For example, IMPORTE going from 100 to 150 for the same client gives -100 then +150, a
        // net change of +50.
        if (clientChangeable || sameValue(row.get("CAMBIO"), beforeIt.get("CAMBIO")) == false || sameValue(row.get("IMPORTE"), beforeIt.get("IMPORTE")) == false) {

            writeReceivable(beforeIt, false);

            writeReceivable(row, true);
        }
    }


    /**
	* {@inheritDoc}
	*/

    @Override
    public void deleteRow() throws SQLException {

        SQLRow row;
        boolean pullOnly;

        row = getBufferRow();

        if (isPending(row) == false) {
            throw new SQLException("Sólo se pueden borrar los cobros pendientes.");
        }

        // resetToPending returns true when some collection had this one as its GRUPO. Those rows
        // are set back to pending, and this row's own amount is then left out of the balance
        // update.
        pullOnly = resetToPending(row);

        super.deleteRow();

        if (pullOnly == false) {
            writeReceivable(row, false);
        }
    }


    private boolean isPending(SQLRow row) {

        String status;

        status = row.getString("SITUACION");

        return status.equals("0");
    }


    private boolean belongsToGroup() throws SQLException {

        ResultSet rs;

        // Only whether a row exists matters, so one row per fetch is enough; the result is true
        // when any collection names the current row's code as its GRUPO.
        if (groupStatement == null) {
            groupStatement = prepare("SELECT EXCLUSIVE GRUPO FROM COBROS ORDER BY GRUPO INDEX GRUPO=?");
            groupStatement.setFetchSize(1);
        }

        groupStatement.setObject(1, getRow().get("CODIGO"));

        rs = groupStatement.executeQuery();

        return rs.next();
    }

    private boolean resetToPending(SQLRow row) throws SQLException {

        if (markPendingStatement == null) {
            markPendingStatement = prepare("UPDATE COBROS SET SITUACION='0',FECHAPAG=NULL,GRUPO=NULL WHERE GRUPO=?");
        }

        markPendingStatement.setObject(1, row.get("CODIGO"));

        return markPendingStatement.executeUpdate() != 0;
    }

    private void writeReceivable(SQLRow row, boolean freeze) throws SQLException {

        BigDecimal total;
        
        total = row.getBigDecimal("IMPORTE");

        // When freeze is false the amount is negated, so IMPORTE 100 is added as 100 or taken back
        // as -100.
        if (freeze == false) {
            total = total.negate();
        }

        if (receivables == null) {
            receivables = new PendingAmountUpdater();
            receivables.attach(this);
        }
        
        receivables.addPendingAmount("C", row.getInteger("CLIENTE"), row.getBigDecimal("CAMBIO"), total);
    }


    private boolean hasVatRecord() throws SQLException {

        ResultSet rs;
        
        if (vatCheckStatement == null) {
            vatCheckStatement = prepare("SELECT COBRO FROM COBROSIVA WHERE COBRO=?");
        }

        vatCheckStatement.setObject(1, getRow().get("CODIGO"));

        rs = vatCheckStatement.executeQuery();

        return rs.next();
    }




    /**
     * Cierra los gestores.
     */

    @Override
    public void close() {
        super.close();

        closeQuietly(groupStatement);
        groupStatement = null;

        closeQuietly(markPendingStatement);
        markPendingStatement = null;

        closeQuietly(vatCheckStatement);
        vatCheckStatement = null;

        closeQuietly(receivables);
    }


}
