/*
 * Edits purchase or sales order headers, chosen by the header table COMPEDIDOS or VENPEDIDOS, and
 * works on their lines in COMPEDLIN or VENPEDLIN. Besides inherited editing, it answers commands
 * that annul line quantities and commands that pass an order's lines to removal, deleting the
 * header once none remain. Header updates and deletions move the party's pending-to-serve balance
 * through notifyPending. Statements and helpers are created on first use and reused. loadHeaders
 * must set the header table before any line work, since every table and column choice follows it.
 */
package app.sales;

import bd4.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import lib.util.XArray;

public class OrderLineManager extends AbstractLineEditor {

    private PreparedStatement lineQuery;
    private PreparedStatement lockQuery;
    private PreparedStatement currencyQuery;
    private PreparedStatement stockQuery;
    private BoxCalculator stockService;
    private LineEditor lineEditor;
    private DocumentStore pendingLines;
    private AccountBalanceUpdater pendingUpdater;

    @Override
    public void execute(XArray command) throws SQLException {

        // Any action starting with ANULAR_ goes to annulLines, which treats every such action
        // other than ANULAR_RESTO as ANULAR_SINSTOCK; other actions fall through to the base
        // class.
        String action = (String) command.get(0);
        if (action.startsWith("ANULAR_"))
            annulLines(command);
        else if (action.equals(ACTION_BORRAR_SERVIDO))
            deleteServedLines(command);
        else
            super.execute(command);
    }

    public void loadHeaders(String subject) throws SQLException {
        // Only these two header tables are handled; lineTable, partyColumn and getCurrency throw
        // AssertionError for any other.
        assert subject.equals("COMPEDIDOS") || subject.equals("VENPEDIDOS");
        // stockQuery is kept because it reads ARTICULOS whatever the header table is.
        if (!subject.equals(getTableName())) {
            // Statements bound to the previous header table are prepared again for the new one.
            closeQuietly(lineQuery);
            lineQuery = null;
            closeQuietly(lockQuery);
            lockQuery = null;
            closeQuietly(currencyQuery);
            currencyQuery = null;
        }
        // ANYO,SERIE,NUMERO is the order key that find, the line cursors and the lock query bind
        // in that order.
        setTable(subject, "ANYO,SERIE,NUMERO", true);
    }

    // Extensión de AbstractLineEditor

    /** The header table a form's command names in its context (BaseForm sends the form's table). */
    @Override
    public void defineTable() throws SQLException {
        // Any option that is not a String leaves the current header table unchanged.
        if (getOption() instanceof String subject)
            loadHeaders(subject);
    }

    @Override
    public void save() throws SQLException {
        // The header flag is reset before the base class writes the header.
        setValue("SERVIDO", Boolean.FALSE);
        super.save();
    }

    @Override
    public void update() throws SQLException {
        super.update();
        SQLRow newData = getRow();
        SQLRow oldData = getBufferRow();
        // getRow holds the new header and getBufferRow the one it replaces; equal rows leave
        // balances untouched. Otherwise the old pending total is taken off and the new one added:
        // old TOTPENDIENTE 100 and new 80 for one client give -100 then +80, net -20; if the
        // client changes, the old one loses 100 and the new one gains 80.
        if (!newData.equals(oldData)) {
            checkSubjectChange();
            notifyPending(oldData);
            notifyPending(newData);
        }
    }

    /**
     * A change of party is allowed only when both parties have the same currency and the order has
     * no served units; otherwise SQLException is thrown.
     */
    private void checkSubjectChange() throws SQLException {
        String column = partyColumn();
        Integer newCode = getRow().getInteger(column);
        Integer oldCode = getBufferRow().getInteger(column);
        if (!newCode.equals(oldCode)) {
            Integer newCurrency = getCurrency(newCode);
            Integer oldCurrency = getCurrency(oldCode);
            if (!newCurrency.equals(oldCurrency))
                throw new SQLException("No se puede cambiar el sujeto porque el anterior " +
                                       "no tiene la misma moneda.");
            checkNoServedLines();
        }
    }

    private void checkNoServedLines() throws SQLException {
        String message = "No se puede cambiar el sujeto porque hay líneas servidas.";
        SQLRow oldData = getBufferRow();
        // A nonzero header TOTSERVIDO refuses the change before any line is read.
        if (oldData.getBigDecimal("TOTSERVIDO").signum() != 0)
            throw new SQLException(message);
        // Lines flagged SERVIDO with nonzero UNISERVIDO are sought through the SERVIDO=TRUE index;
        // one row is enough to refuse, hence fetch size 1.
        if (lockQuery == null) {
            lockQuery = prepare("SELECT EXCLUSIVE ANYO FROM " + lineTable() +
                                         " WHERE UNISERVIDO<>0 ORDER BY ANYO,SERIE,NUMERO,SERVIDO,LINEA " +
                                         "INDEX ANYO=?,SERIE=?,NUMERO=?,SERVIDO=TRUE");
            lockQuery.setFetchSize(1);
        }
        int i = 1;
        lockQuery.setObject(i++, oldData.get("ANYO"));
        lockQuery.setObject(i++, oldData.get("SERIE"));
        lockQuery.setObject(i++, oldData.get("NUMERO"));
        ResultSet rs = lockQuery.executeQuery();
        if (rs.next())
            throw new SQLException(message);
    }

    private Integer getCurrency(Integer code) throws SQLException {
        if (currencyQuery == null) {
            String table;
            if (getTableName().equals("COMPEDIDOS"))
                table = "PROVEEDORES";
            else if (getTableName().equals("VENPEDIDOS"))
                table = "CLIENTES";
            else
                throw new AssertionError();
            // Prepared once per header table, with the party table chosen by the current header
            // table.
            currencyQuery = prepare(
                    "SELECT MONEDA FROM " + table + " WHERE CODIGO=?");
        }
        currencyQuery.setObject(1, code);
        ResultSet rs = currencyQuery.executeQuery();
        rs.next();
        return (Integer) rs.getObject("MONEDA");
    }

    @Override
    public void delete() throws SQLException {

        // The lines are deleted through the line editor first, and the pending documents are
        // collected while the header still exists. The header's pending total is then taken off
        // its party and the header deleted. Only after that are the collected documents deleted.
        SQLRow header = getBufferRow();
        Integer subjectYear = header.getInteger("ANYO");
        String subjectSeries = header.getString("SERIE");
        Integer subjectNumber = header.getInteger("NUMERO");
        unserveLines(subjectYear, subjectSeries, subjectNumber);
        List pending = findPendingLines(subjectYear, subjectSeries, subjectNumber);
        // The party's pending to serve loses what the order still had pending.
        notifyPending(header);
        super.delete();
        pendingLines.deleteAll(pending);
    }

    public List findPendingLines(Integer subjectYear, String subjectSeries, Integer subjectNumber) throws SQLException {
        // The DocumentStore is created and attached once, then reused; the lookup goes by header
        // table, key string and the order key values.
        if (pendingLines == null) {
            pendingLines = new DocumentStore();
            pendingLines.attach(this);
        }
        return pendingLines.find(getTableName(), getKeyString(), new Object[]{
                subjectYear, subjectSeries, subjectNumber});
    }

    private void unserveLines(Integer subjectYear, String subjectSeries, Integer subjectNumber) throws SQLException {
        // The editor is opened on the current line table without service control. Every line of
        // the order is copied into its buffer row and deleted, highest LINEA first as the cursor
        // orders them.
        prepareLineEditor(false, false);
        SQLRow row = lineEditor.getBufferRow();
        ResultSet rs = openLineCursor(subjectYear, subjectSeries, subjectNumber);
        while (rs.next()) {
            row.set(rs);
            lineEditor.delete();
        }
    }

    private ResultSet openLineCursor(Integer subjectYear, String subjectSeries, Integer subjectNumber) throws SQLException {
        // Prepared once per header table and shared by deletion, annulment and served-line
        // removal; the INDEX placeholders take year, series and number, and rows come in
        // descending key and LINEA order.
        if (lineQuery == null)
            lineQuery = prepare(
                    "SELECT EXCLUSIVE * FROM " + lineTable() + " " +
                                         "ORDER BY ANYO DESC,SERIE DESC,NUMERO DESC,LINEA DESC INDEX ANYO=?,SERIE=?,NUMERO=?");
        int i = 1;
        lineQuery.setObject(i++, subjectYear);
        lineQuery.setObject(i++, subjectSeries);
        lineQuery.setObject(i++, subjectNumber);
        return lineQuery.executeQuery();
    }

    private String lineTable() {
        if (getTableName().equals("COMPEDIDOS"))
            return "COMPEDLIN";
        else if (getTableName().equals("VENPEDIDOS"))
            return "VENPEDLIN";
        else
            throw new AssertionError();
    }

    // Anulationes

    private void annulLines(XArray command) throws SQLException {

        // Command layout: action, header table, year, series, number, and for ANULAR_SINSTOCK a
        // warehouse code as sixth element.
        Iterator iterator = command.iterator();
        String action = (String) iterator.next();
        String subject = (String) iterator.next();
        Integer documentYear = (Integer) iterator.next();
        String documentSeries = (String) iterator.next();
        Integer documentNumber = (Integer) iterator.next();
        loadHeaders(subject);
        LineFunction annuller;
        if (ACTION_RESTO.equals(action)) {
            prepareLineEditor(false, false);
            // ANULAR_RESTO annuls the whole pending quantity of each line.
            annuller = this::pendingQuantity;
        } else {
            assert ACTION_SINSTOCK.equals(action);
            prepareLineEditor(true, false);
            Integer warehouse = (Integer) iterator.next();
            // ANULAR_SINSTOCK annuls only what the given warehouse's stock leaves uncovered; the
            // lambda captures the warehouse.
            annuller = (rs) -> stockAvailable(rs, warehouse);
        }
        assert !iterator.hasNext();
        annulEachLine(documentYear, documentSeries, documentNumber, annuller);
    }

    private void annulEachLine(Integer documentYear, String documentSeries, Integer documentNumber, LineFunction annuller) throws SQLException {
        ResultSet rs = openLineCursor(documentYear, documentSeries, documentNumber);
        while (rs.next()) {
            applyAnnulment(rs, annuller);
        }
    }

    private void applyAnnulment(ResultSet rs, LineFunction annuller) throws SQLException {
        BigDecimal annulation = annuller.run(rs);
        // A zero annulment leaves the line untouched, so lines with nothing pending or fully
        // covered by stock are not written.
        if (annulation.signum() != 0) {
            BigDecimal annulated = rs.getBigDecimal("UNIANULADO");
            SQLRow newLine = lineEditor.getRow();
            SQLRow oldLine = lineEditor.getBufferRow();
            newLine.set(rs);
            oldLine.set(newLine);
            // pendingQuantity(rs) in the next step reads rs, which still holds the old UNIANULADO,
            // so it compares with the quantity pending before this annulment: 10 pending annulled
            // by 10 marks the line served, while 6 of 10 keeps the line's own flag.
            newLine.set("UNIANULADO", annulated.add(annulation));
            // Served once the annulment takes all that is pending; what stock covers stays to serve.
            newLine.set("SERVIDO", rs.getBoolean("SERVIDO") || annulation.compareTo(pendingQuantity(rs)) == 0);
            lineEditor.update();
        }
    }

    private BigDecimal pendingQuantity(ResultSet rs) throws SQLException {
        return LineEditor.pendingUnits(
                rs.getBigDecimal("UNIDADES"),
                rs.getBigDecimal("UNISERVIDO"),
                rs.getBigDecimal("UNIANULADO"));
    }

    private BigDecimal stockAvailable(ResultSet rs, Integer warehouse) throws SQLException {

        String article = rs.getString("ARTICULO");
        // A line without an article has no stock to check and is not annulled.
        if (article == null)
            return Amounts.ZERO;

        if (stockQuery == null)
            stockQuery = prepare("SELECT PSTOCKN FROM ARTICULOS WHERE CODIGO=?");
        stockQuery.setObject(1, article);
        ResultSet stockRs = stockQuery.executeQuery();
        stockRs.next();
        Boolean stockControl = (Boolean) stockRs.getObject("PSTOCKN");
        // Only an article whose PSTOCKN is FALSE is annulled; TRUE or null returns zero.
        if (stockControl != null && !stockControl) {
            BigDecimal pending = pendingQuantity(rs);
            BigDecimal stockOnHand = stockUnits(article, warehouse);
            // With pending 10: stock 4 gives 6 to annul, stock -3 counts as 0 and gives 10, and
            // stock 12 gives -2, which returns zero.
            BigDecimal availableStock = pending.subtract(stockOnHand.max(Amounts.ZERO)); // a negative stock covers nothing
            if (availableStock.signum() > 0)
                return availableStock;
        }
        return Amounts.ZERO;
    }

    private BigDecimal stockUnits(String article, Integer warehouse) throws SQLException {
        // The BoxCalculator is created and attached once; the query filters by article and
        // warehouse only, and the first row's STOCKUNI is taken as the stock.
        if (stockService == null) {
            stockService = new BoxCalculator();
            stockService.attach(this);
        }
        stockService.query(article, null, warehouse, null);
        SQLRow stockRow = stockService.nextRow();
        assert stockRow != null;
        return stockRow.getBigDecimal("STOCKUNI");
    }

    // Borrar líneas servidas

    private void deleteServedLines(XArray command) throws SQLException {

        Iterator iterator = command.iterator();
        String action = (String) iterator.next();
        assert ACTION_BORRAR_SERVIDO.equals(action);
        String subject = (String) iterator.next();
        Integer documentYear = (Integer) iterator.next();
        String documentSeries = (String) iterator.next();
        Integer documentNumber = (Integer) iterator.next();
        loadHeaders(subject);
        // The editor is opened with service control and deletion on; every line of the order is
        // passed to remove, with both rows holding the line as read.
        prepareLineEditor(true, true);
        ResultSet rs = openLineCursor(documentYear, documentSeries, documentNumber);
        SQLRow newLine = lineEditor.getRow();
        SQLRow oldLine = lineEditor.getBufferRow();
        while (rs.next()) {
            newLine.set(rs);
            oldLine.set(rs);
            lineEditor.remove();
        }
        // Without remaining lines the whole order is deleted
        rs = openLineCursor(documentYear, documentSeries, documentNumber);
        // delete here is this class's override, so lines, pending documents and the party's
        // balance are handled as for any header deletion.
        if (!rs.next()) {
            find(new Object[]{
                    documentYear, documentSeries, documentNumber});
            delete();
        }
    }

    // LineEditor

    private void prepareLineEditor(boolean delete, boolean serviceControl) throws SQLException {
        // One editor serves every command; it is reopened on each call on the current line table,
        // so switching header tables reuses it.
        if (lineEditor == null) {
            lineEditor = new LineEditor();
            lineEditor.attach(this);
        }
        if (serviceControl)
            lineEditor.openWithServiceControl(lineTable());
        else
            lineEditor.open(lineTable());
        lineEditor.setDelete(delete);
    }

    // AccountBalanceUpdater

    private void notifyPending(SQLRow row) throws SQLException {

        if (pendingUpdater == null) {
            pendingUpdater = new AccountBalanceUpdater();
            pendingUpdater.attach(this);
        }
        String partyColumn = partyColumn();
        // The party type is the column's first letter, P for PROVEEDOR and C for CLIENTE.
        String partyType = partyColumn.substring(0, 1);
        Integer partyCode = row.getInteger(partyColumn);
        BigDecimal currencyRate = row.getBigDecimal("CAMBIO");
        BigDecimal pendingTotal = row.getBigDecimal("TOTPENDIENTE");
        // Only the current row or the buffer row may be passed: the current row's TOTPENDIENTE is
        // added to PDTSERV at the row's CAMBIO, and the buffer row's is subtracted.
        if (row != getRow()) {
            assert row == getBufferRow();
            pendingTotal = pendingTotal.negate();
        }
        pendingUpdater.updateBalance(partyType, partyCode, "PDTSERV", currencyRate, pendingTotal);
    }

    private String partyColumn() {

        if (getTableName().equals("COMPEDIDOS"))
            return "PROVEEDOR";
        else if (getTableName().equals("VENPEDIDOS"))
            return "CLIENTE";
        else
            throw new AssertionError();
    }

    // Finalización

    @Override
    public void close() {
        super.close();
        // Statements are reset to null so a later use prepares them again.
        closeQuietly(lineQuery);
        lineQuery = null;
        closeQuietly(lockQuery);
        lockQuery = null;
        closeQuietly(currencyQuery);
        currencyQuery = null;
        closeQuietly(stockQuery);
        stockQuery = null;
        closeQuietly(stockService);
        closeQuietly(lineEditor);
        closeQuietly(pendingLines);
        closeQuietly(pendingUpdater);
    }

    private static String ACTION_RESTO = "ANULAR_RESTO";
    private static String ACTION_SINSTOCK = "ANULAR_SINSTOCK";
    private static String ACTION_BORRAR_SERVIDO = "BORRAR_SERVIDO";

}
