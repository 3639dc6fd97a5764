package app.sales;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;

/**
* Gestiona apunte del diario.
*
* Esta clase se usa típicamente en conjunción con la de gestión de asientos.<br>
* Además de insertar, modificar o borrar registros, también actualiza los registros de otras tablas de forma automática.
 */
public class JournalLine extends AbstractLineEditor {


    private PreparedStatement renumberStatement;

    private PreparedStatement totalsStatement;

    private PreparedStatement accountStatement;

    private LedgerWriter entryWriter;



    public JournalLine() {
    }

  
    
    /**
     * Configura el gestor de líneas.
     *
     * @param argList lista de argumentos. El primer elemento es la operación ("INSERT", "UPDATE" o "DELETE"), de la que depende el asiento cuyos totales se cargan.
     */

    @Override
    public void execute(XArray argList) throws SQLException {

        String date;

        super.execute(argList);

        // The first argument must be "INSERT", "UPDATE" or "DELETE". The first two read the new
        // row's ASIENTO and DELETE reads the old row's. Any other value makes getEntryKey throw
        // AssertionError.
        date = (String)argList.get(0);

        loadTotals(date);
    }


    /**
     * Añade al tipo de fila las columnas con los totales del asiento.
     */

    @Override
    protected void defineRowType(SQLRowType type) {

        super.defineRowType(type);

        type.add("DEBETOT", 3);
        type.add("HABERTOT", 3);
    }


    /**
     * Define la tabla principal.
     *
     * @throws SQLException si ocurre algún error.
     */

    @Override
    public void defineTable() throws SQLException {
        setTable("APUNTES", "ASIENTO,LINEA");
    }



    /**
     * Inserta un apunte. Si la opción del gestor está activada, inserta también el apunte inverso, intercambiando la cuenta y la contrapartida.
     *
     * @throws SQLException Si ocurre algún error.
     */

    @Override
    public void insertRow() throws SQLException {

        SQLRow row;
        Boolean reversed;
        String account;
        String counterpart;

        row = getRow();

        // New lines always start with REPASO false.
        setValue("REPASO", false);

        validateAmount();

        super.insertRow();

        writeToLedger(row, true);

        // Here the option works as a flag: when it is true, a mirrored line is inserted after the
        // first one.
        reversed = (Boolean)getOption();

        if (reversed != null && reversed) {

            account = row.getString("CUENTA");

            counterpart = row.getString("CONTRAP");

            // The same row object is reused, so afterwards the new row holds the mirrored values.
            // If the former counterpart is missing from CUENTAS, an exception is thrown after the
            // first line is already written.
            row.set("CUENTA", counterpart);
            row.set("CONTRAP", account);

            row.set("ESDEBE", !row.getBoolean("ESDEBE"));

            row.set("IMPUTACION", getImputation(counterpart));

            super.insertRow();

            writeToLedger(row, true);
        }
    }



    /**
     * Asigna a la línea la imputación de su cuenta y la inserta.
     *
     * @throws SQLException si ocurre algún error.
     */
    public void updateImputation() throws SQLException {

        SQLRow row;

        row = getRow();

        row.set("IMPUTACION", getImputation(row.getString("CUENTA")));

        // Going through insertRow means the amount checks and ledger posting still apply.
        insertRow();
    }



    /**
     * Modifica una línea en la tabla virtual.
     *
     * @throws SQLException si ocurre algún error.
     */

    @Override
    public void updateRow() throws SQLException {

        validateAmount();

        super.updateRow();

        // The old amount is posted negated before the new one is added, so the ledger keeps only
        // the new values.
        writeToLedger(getBufferRow(), false);

        writeToLedger(getRow(), true);
    }



    /**
     * Borra una línea en la tabla virtual.
     *
     * @throws SQLException si ocurre algún error.
     */

    @Override
    public void deleteRow() throws SQLException {
        renumberLines(true);
    }



    /**
     * Borra la línea y, si se pide, renumera las líneas siguientes del asiento.
     *
     * @param close si es true se renumeran las líneas siguientes a la borrada.
     * @throws SQLException si ocurre algún error.
     */

    public void renumberLines(boolean close) throws SQLException {

        SQLRow row;
        Integer entry;
        Integer lineno;
        int lineno2;

        row = getBufferRow();

        entry = (Integer)row.get("ASIENTO");

        lineno = (Integer)row.get("LINEA");

        super.deleteRow();

        // Posting the deleted line negated removes its contribution from the ledger.
        writeToLedger(getBufferRow(), false);

        if (close == false) {
            return;
        }

        // Prepared once and reused until close.
        if (renumberStatement == null) {
            renumberStatement = prepare("UPDATE APUNTES SET LINEA=? WHERE ASIENTO=? AND LINEA=?");
        }

        renumberStatement.setObject(2, entry);

        lineno2 = lineno;

        // Cada línea siguiente pasa a ocupar el número de la anterior.
        while (true) {

            renumberStatement.setObject(1, lineno2);

            renumberStatement.setObject(3, lineno2 + 1);

            // Lines move in ascending order, so each target number is the one just freed. Example:
            // deleting line 3 of lines 1 to 5 moves 4 to 3 and 5 to 4. The update for 6 matches no
            // row and ends the loop.
            if (renumberStatement.executeUpdate() != 1) {
                break;
            }

            lineno2 = lineno2 + 1;
        }
    }


    private void validateAmount() throws SQLException {

        boolean toDebit;
        BigDecimal amount;
        String id;
        boolean isNew;
        int sig;

        toDebit = getRow().getBoolean("ESDEBE");

        amount = getRow().getBigDecimal("VALOR");

        id = getRow().getString("DOCUM");

        isNew = getOption() == null;

        // Zero is always rejected. A negative amount with a null option becomes positive on the
        // opposite side, so -50 on debit becomes 50 on credit. With an option set, the sign is
        // kept.
        sig = amount.signum();

        if (sig == 0) {
            throw new SQLException("No se puede insertar un apunte nulo.");
        }

        if (sig < 0 && isNew) { // Un importe negativo se guarda en positivo en el lado contrario.
            getRow().set("ESDEBE", toDebit == false);

            getRow().set("VALOR", amount.negate());
        }

        if (id != null && id.length() > 20) { // El documento se recorta a 20 caracteres.
            // Spaces are trimmed after cutting, so the result may be shorter than 20.
            getRow().set("DOCUM", id.substring(0, 20).trim());
        }
    }



    private void writeToLedger(SQLRow row, boolean mayAdd) throws SQLException {

        Integer entry;
        XDate date;
        String account;
        boolean isDebit;
        BigDecimal amount;
        Integer position;
        boolean revisement;

        // Created on first use and closed in close.
        if (entryWriter == null) {
            entryWriter = new LedgerWriter();
            entryWriter.attach(this);
        }

        entry = (Integer)row.get("ASIENTO");

        date = row.getDate("FECHA");

        account = row.getString("CUENTA");

        position = (Integer)row.get("CONCEP");

        isDebit = row.getBoolean("ESDEBE");

        amount = row.getBigDecimal("VALOR");

        // With mayAdd false the amount is negated to undo an earlier posting. The last argument
        // tells the writer whether this row is the current new row.
        if (mayAdd == false) {
            amount = amount.negate();
        }

        revisement = row.getBoolean("REPASO");

        entryWriter.record(entry, date, account, position, isDebit, amount, revisement, row == getRow());
    }


    private void loadTotals(String date) throws SQLException {

        ResultSet rs;

        if (totalsStatement == null) {
            totalsStatement = prepare("SELECT DEBE,HABER FROM ASIENTOS WHERE CODIGO=?");
        }

        totalsStatement.setObject(1, getEntryKey(date));

        rs = totalsStatement.executeQuery();

        rs.next();

        getParentRow().set("DEBETOT", rs, "DEBE");
        getParentRow().set("HABERTOT", rs, "HABER");
    }


    private Object getEntryKey(String setUpDate) {

        if (setUpDate.equals("INSERT") || setUpDate.equals("UPDATE")) {
            return getRow().get("ASIENTO");
        } else if (setUpDate.equals("DELETE")) {
            return getBufferRow().get("ASIENTO");
        } else {
            throw new AssertionError();
        }
    }

    
    /**
     * Devuelve la imputación de una cuenta.
     *
     * @param account código de la cuenta.
     * @return la imputación correspondiente a la cuenta.
     * @throws SQLException si ocurre algún error.
     */
    public String getImputation(String account) throws SQLException {

        ResultSet rs;

        if (accountStatement == null) {
            accountStatement = prepare("SELECT IMPUTACION FROM CUENTAS WHERE CODIGO=?");
        }

        accountStatement.setObject(1, account);

        rs = accountStatement.executeQuery();

        if (rs.next() == false) {
            throw new SQLException("No existe la cuenta: " + account);
        }

        return rs.getString(1);
    }


    /**
     * Cierra el gestor.
     */

    @Override
    public void close() {
        super.close();

        closeQuietly(renumberStatement);
        // Fields are reset so that a later use prepares them again.
        renumberStatement = null;

        closeQuietly(totalsStatement);
        totalsStatement = null;

        closeQuietly(accountStatement);
        accountStatement = null;

        closeQuietly(entryWriter);
    }


}
