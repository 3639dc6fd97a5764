/*
 * Marks the VAT records of one series as sent or as pending by setting their TRIBPDTENV column,
 * optionally only for records whose FECHAREG lies between two dates. VatSeriesEditor.openSend
 * fills the series code and description, which stay read-only here. isAcceptable asks the user to
 * confirm with a question built from the chosen values. onCalculate then hands each update to the
 * QUERYX procedure as an UPDATE template plus a SELECT that picks the rows. For the purchases
 * table with SII enabled, it updates the payments table before the records table.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import lib.util.XArray;
import lib.util.XDate;

@SuppressWarnings("serial")
class VatSendDialog extends DataDialog {

    final VatModuleFrame owner;

    /**
     * Package-private so VatSeriesEditor.openSend can copy the edited series into them; the
     * constructor disables both so the series cannot be changed here.
     */
    TextField serie = new TextField(2);
    TextField description = new TextField(30);
    private DateField dateFrom = new DateField();
    private DateField dateTo = new DateField();
    private ComboBox pending = new ComboBox(false);

    VatSendDialog(VatModuleFrame owner) {
        super(owner.getContext(), owner.title + " - Envio tributario");
        this.owner = owner;
        serie.setEnabled(false);
        description.setEnabled(false);
        // "Enviados" maps to FALSE and "Pendientes" to TRUE, and that Boolean is the value written
        // to TRIBPDTENV.
        pending.clear();
        pending.addOption("Enviados", Boolean.FALSE);
        pending.addOption("Pendientes", Boolean.TRUE);
        initComponents();
    }

    private void initComponents() {
        FormPanel m = new FormPanel();
        m.setBorder(new PanelBorder());
        m.addRow("Serie de IVA:", serie, description);
        m.addGap(4);
        m.addRow("Fecha inicio:", dateFrom);
        m.addRow(" Fecha fin:", dateTo);
        m.addGap(4);
        m.addRow("Marcar como:", pending, "(los registros de IVA)");
        getContentPane().add(m);
    }

    @Override
    public boolean isAcceptable() {
        StringBuilder s = new StringBuilder();
        s.append("¿Desea marcar los registros de IVA de la serie ");
        s.append(serie.getString());
        XDate p1 = dateFrom.getDate();
        XDate p2 = dateTo.getDate();
        if (p1 != null) {
            s.append(" desde " + p1);
        }
        if (p2 != null) {
            s.append(" hasta " + p2);
        }
        // TRUE, the "Pendientes" option, selects the wording about marking the records as pending.
        s.append((Boolean) pending.getObject() ? " como pendientes de envío?" : " como enviados?");
        return Dialogs.confirm(this, getTitle(), s.toString(), "Sí", "No", Dialogs.QUESTION);
    }

    @Override
    public void onCalculate() {
        // The records table is derived by dropping the owner's first four characters and prefixing
        // "IVA", so "IVASREP" gives "IVAREP" and "IVASSOP" gives "IVASOP".
        String table = "IVA" + owner.tableName.substring(4);
        String serie = this.serie.getString();
        XDate p1 = dateFrom.getDate();
        XDate p2 = dateTo.getDate();
        Boolean pb = (Boolean) pending.getObject();
        // Payments must go first because their SELECT filters IVASOP on TRIBPDTENV=!pb; once
        // updateRecords has flipped those rows to pb, the payments query would match nothing.
        if ("IVASOP".equals(table) && owner.context.getIvaParams().isSii()) {
            updatePayments(serie, p1, p2, pb);
        }
        updateRecords(table, serie, p1, p2, pb);
    }

    /**
     * Update field TRIBPDTENV in the tax records table.
     */
    private void updateRecords(String table, String serie, XDate p1, XDate p2, Boolean pb) {
        // The SELECT below returns ANYO, SERIE and NUMERO in that order, the same columns as the
        // WHERE placeholders of this template.
        String updateStatement = "UPDATE " + table + " SET TRIBPDTENV=? WHERE ANYO=? AND SERIE=? AND NUMERO=?";

        StringBuilder query = new StringBuilder();
        query.append("SELECT ANYO,SERIE,NUMERO FROM " + table);
        query.append(" ORDER BY TRIBPDTENV,SERIE,FECHAREG,ANYO,NUMERO");
        // The INDEX conditions and the XArray values must stay in the same order: TRIBPDTENV,
        // SERIE, then each date that is present.
        query.append(" INDEX TRIBPDTENV=?,SERIE=?");

        XArray p = new XArray();
        // Only rows still in the opposite state are selected, so rows already marked as requested
        // are skipped.
        p.add(!pb);
        p.add(serie);
        if (p1 != null) {
            // The bounds are strict, so a record dated exactly on the start date is not selected;
            // the same holds for the end date.
            query.append(",FECHAREG>?");
            p.add(p1);
        }
        if (p2 != null) {
            query.append(",FECHAREG<?");
            p.add(p2);
        }
        try (PreparedStatement ps = getConnection().prepareStatement("CALL QUERYX (?,?,?,?)")) {
            int pi = 1;
            ps.setObject(pi++, updateStatement);
            ps.setObject(pi++, Arrays.asList(1, pb));
            ps.setObject(pi++, query.toString());
            ps.setObject(pi++, p);
            // The loop only reads every returned row and prints its first column; nothing else is
            // done with the rows.
            ps.setFetchSize(1);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                System.out.println("Actualizando: " + rs.getInt(1));
            }
        } catch (SQLException ex) {
            // Lets the SQLException escape onCalculate, which declares no checked exceptions.
            throw rethrow(ex);
        }
    }

    /**
     * Update field TRIBPDTENV in purchase payments table.
     */
    private void updatePayments(String serie, XDate p1, XDate p2, Boolean pb) {
        String updateStatement = "UPDATE PAGOSIVA SET TRIBPDTENV=? WHERE ANYO=? AND SERIE=? AND NUMERO=?";

        StringBuilder query = new StringBuilder();
        query.append("SELECT ANYO,SERIE,NUMERO ");
        query.append("FROM IVASOP,PROVEEDORES P,ACREEDORES A ");
        // Joins each record to both the suppliers and creditors tables and keeps it only when its
        // CONTIP names the table whose RECC flag is set.
        query.append("WHERE CONCOD*=P.CODIGO AND CONCOD*=A.CODIGO AND ");
        query.append("(CONTIP='P' AND P.RECC OR CONTIP='A' AND A.RECC) ");
        query.append("ORDER BY TRIBPDTENV,SERIE,FECHAREG,ANYO,NUMERO ");
        query.append("INDEX TRIBPDTENV=?,SERIE=?");

        XArray p = new XArray();
        p.add(!pb);
        p.add(serie);
        if (p1 != null) {
            query.append(",FECHAREG>?");
            p.add(p1);
        }
        if (p2 != null) {
            query.append(",FECHAREG<?");
            p.add(p2);
        }
        try (PreparedStatement ps = getConnection().prepareStatement("CALL QUERYX (?,?,?,?)")) {
            int pi = 1;
            ps.setObject(pi++, updateStatement);
            ps.setObject(pi++, Arrays.asList(1, pb));
            ps.setObject(pi++, query.toString());
            ps.setObject(pi++, p);
            ps.setFetchSize(1);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                System.out.println("Actualizando pagos: " + rs.getInt(1));
            }
        } catch (SQLException ex) {
            throw rethrow(ex);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so the compiler asks for no throws
        // clause; the erased cast rethrows the original exception unchanged, and the return type
        // lets callers write "throw rethrow(ex)".
        throw (T) thrown;
    }

}
