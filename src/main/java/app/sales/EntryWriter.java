package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import bd4.jdbc.Procedure;
import lib.util.XArray;
import lib.util.XDate;

/**
 * Collects client receipts (COBROS): the receipts pass to the manager that collects them (GESTIPO,
 * GESCODIGO) and, once collected, are paid (SITUACION '2') on the date, with their journal entry
 * when the company records collection entries (PARCYP.CASIENTOS): each receipt to the credit of the
 * client's account and their total to the debit of the collecting account. Further lines of the
 * same entry go through {@link #writeEntry}.
 */
public class EntryWriter extends Procedure {

    private PreparedStatement collectionStatement, managerStatement, collectedStatement, postingStatement;
    private JournalEntry entries;
    private JournalLine lines;
    private Integer entry;
    private int line;
    private XDate date;
    private BigDecimal total = Amounts.ZERO;

    /**
     * Collects the receipts (rows whose first value is the receipt's code) through manager and
     * managerCode (kept as they are when null); when collected, they are paid on date and posted
     * against account with concept.
     */
    public void writeCollections(String manager, Integer managerCode, XDate date, boolean collected, Integer concept,
            String account, XArray collections) throws SQLException {
        if (collectionStatement == null) {
            collectionStatement = prepare("SELECT EXCLUSIVE DOCUMENTO,CAMBIO,IMPORTE,C.CUENTA FROM COBROS,CONTACTOS C"
                    + " WHERE CODIGO=? AND C.TIPO='C' AND CLIENTE=C.CODIGO");
            managerStatement = prepare("UPDATE COBROS SET GESTIPO=?,GESCODIGO=? WHERE CODIGO=?");
            collectedStatement = prepare("UPDATE COBROS SET SITUACION='2',FECHAPAG=? WHERE CODIGO=?");
        }
        this.date = date;
        entry = null;
        total = Amounts.ZERO;
        boolean posting = collected && isPosting();
        String counterpart = null;
        for (XArray collection : (Iterable<XArray>) collections) {
            Object code = collection.get(0);
            collectionStatement.setObject(1, code);
            try (ResultSet rs = collectionStatement.executeQuery()) {
                if (!rs.next()) throw new SQLException("No se ha encontrado el cobro " + code + ".");
                if (manager != null) update(managerStatement, manager, managerCode, code);
                if (!collected) continue;
                update(collectedStatement, date, code);
                BigDecimal amount = AmountMath.roundedProduct(rs.getBigDecimal("IMPORTE"), rs.getBigDecimal("CAMBIO"));
                total = total.add(amount);
                String clientAccount = rs.getString("C.CUENTA");
                counterpart = counterpart == null || counterpart.equals(clientAccount) ? clientAccount : "";
                if (posting) writeEntry(clientAccount, concept, rs.getString("DOCUMENTO"), account, false, amount);
            }
        }
        if (posting && total.signum() != 0) writeEntry(account, concept, null, counterpart.isEmpty() ? null : counterpart, true, total);
    }

    /** The total of the receipts collected by the last {@link #writeCollections}. */
    public BigDecimal getTotal() {
        return total;
    }

    /**
     * Adds a line to the entry of the last collection, which it starts when there is none; nothing
     * when the company records no collection entries.
     */
    public void writeEntry(String account, Integer concept, String document, String counterpart, boolean debit,
            BigDecimal amount) throws SQLException {
        if (!isPosting()) return;
        if (entry == null) {
            if (entries == null) {
                entries = new JournalEntry();
                entries.attach(this);
            }
            entries.clear();
            entries.setValue("FECHA", date);
            entries.insert();
            entry = entries.getRow().getInteger("CODIGO");
            line = 1;
        }
        if (lines == null) {
            lines = new JournalLine();
            lines.attach(this);
        }
        lines.defineTable();
        lines.setValue("ASIENTO", entry);
        lines.setValue("LINEA", line++);
        lines.setValue("FECHA", date);
        lines.setValue("CUENTA", account);
        lines.setValue("CONCEP", concept);
        lines.setValue("DOCUM", document);
        lines.setValue("CONTRAP", counterpart);
        lines.setValue("ESDEBE", debit);
        lines.setValue("VALOR", amount);
        lines.updateImputation();
    }

    private boolean isPosting() throws SQLException {
        if (postingStatement == null) postingStatement = prepare("SELECT CASIENTOS FROM PARCYP WHERE CODIGO=1");
        try (ResultSet rs = postingStatement.executeQuery()) {
            return rs.next() && rs.getBoolean(1);
        }
    }

    private static void update(PreparedStatement statement, Object... values) throws SQLException {
        for (int i = 0; i < values.length; i++) statement.setObject(i + 1, values[i]);
        if (statement.executeUpdate() == 0) throw new SQLException("No se ha actualizado el cobro.");
    }

    @Override
    public void close() {
        closeQuietly(collectionStatement);
        closeQuietly(managerStatement);
        closeQuietly(collectedStatement);
        closeQuietly(postingStatement);
        collectionStatement = managerStatement = collectedStatement = postingStatement = null;
        closeQuietly(entries);
        closeQuietly(lines);
    }
}
