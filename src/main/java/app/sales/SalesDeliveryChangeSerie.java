/*
 * Moves an unbilled delivery note to another series and renumbers it there. execute refuses an
 * unchanged series and recomputes the note's payment method and discounts for its customer under
 * the new series. It clears line VAT types when only the new series is exempt, then rewrites SERIE
 * and NUMERO. The terms step comes first because its updates match on the old series. The new
 * number is kept in a one-column row that nextRow returns once.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;

public class SalesDeliveryChangeSerie extends Procedure {
    private PreparedStatement clientQuery;
    private PreparedStatement deliveryQuery;
    private PreparedStatement updateSalesStmt;
    private PreparedStatement clearVatStmt;
    private PreparedStatement cascadeStmt;
    private AutoNumberAllocator numberLookup;
    private boolean pending;
    private final SQLRow row = createRow(rowType);

    @Override
    public void execute(XArray args) throws SQLException {
        Iterator iterator = args.iterator();
        Integer year = (Integer) iterator.next();
        String serie = (String) iterator.next();
        Integer number = (Integer) iterator.next();
        String newSerie = (String) iterator.next();
        assert !iterator.hasNext();
        if (serie.equals(newSerie)) throw new SQLException("No se ha cambiado la serie.");
        applySeriesTerms(year, serie, number, newSerie);
        moveToSeries(year, serie, number, newSerie);
    }

    private void applySeriesTerms(Integer year, String serie, Integer number, String newSerie) throws SQLException {
        // The customer is read from the note, so the note must be loaded before the customer's
        // terms under the new series can be looked up.
        ResultSet delivery = loadDelivery(year, serie, number);
        ResultSet client = loadClientSeries(newSerie, (Integer) delivery.getObject("CLIENTE"));
        updateDeliveryTerms(year, serie, number, delivery, client);
        // I.EXENTO belongs to the old series and S.EXENTO to the new one; lines are cleared only
        // when the note moves from a non-exempt series to an exempt one.
        boolean exento = delivery.getBoolean("I.EXENTO");
        boolean seriesExento = client.getBoolean("S.EXENTO");
        if (!exento && seriesExento) clearDeliveryVat(year, serie, number);
    }

    private ResultSet loadDelivery(Integer year, String serie, Integer number) throws SQLException {
        if (deliveryQuery == null)
            deliveryQuery = prepare(
                    "SELECT EXCLUSIVE CLIENTE,FACANYO,V.CONTADO,I.EXENTO,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG"
                            + " FROM VENALBARANES,VENSERIES V,IVASREP I"
                            + " WHERE ANYO=? AND SERIE=? AND NUMERO=? AND SERIE=V.CODIGO AND V.IVASERIE=I.CODIGO"
            );
        int index = 1;
        deliveryQuery.setObject(index++, year);
        deliveryQuery.setObject(index++, serie);
        deliveryQuery.setObject(index++, number);
        ResultSet delivery = deliveryQuery.executeQuery();
        delivery.next();
        // A note with FACANYO set raises an error before any update runs.
        if (delivery.getObject("FACANYO") != null) throw new SQLException("El albar\u00e1n est\u00e1 facturado.");
        return delivery;
    }

    /**
     * F columns come from the CLIVENSER row for the customer's CFACTURAR under this series, and G
     * columns from the customer's own row. Either may come back null, which updateDeliveryTerms
     * tests.
     */
    private ResultSet loadClientSeries(String serie, Object client) throws SQLException {
        if (clientQuery == null)
            clientQuery = prepare(
                    "SELECT CONTADO,S.EXENTO,F.FORMAPAGO,F.DTOCOM,F.DTOESP,F.DTOPPAG,G.FORMAPAGO,G.DTOCOM,G.DTOESP,G.DTOPPAG"
                            + " FROM VENSERIES,IVASREP S,CLIENTES C,CLIVENSER G,CLIVENSER F"
                            + " WHERE CODIGO=? AND IVASERIE=S.CODIGO AND ?=C.CODIGO AND C.CODIGO*=G.CLIENTE AND"
                            + " CODIGO*=G.VENSERIE AND C.CFACTURAR*=F.CLIENTE AND CODIGO*=F.VENSERIE"
            );
        clientQuery.setObject(1, serie);
        clientQuery.setObject(2, client);
        ResultSet result = clientQuery.executeQuery();
        result.next();
        return result;
    }

    /**
     * Starts from the note's current terms. When neither CLIVENSER row has a FORMAPAGO, the terms
     * change only if the old series' V.CONTADO is false and the new series' CONTADO is true;
     * FORMAPAGO then becomes 1 and every discount becomes Amounts.ZERO. Otherwise all four values
     * come from a single CLIVENSER row.
     */
    private void updateDeliveryTerms(Integer year, String serie, Integer number, ResultSet delivery, ResultSet client) throws SQLException {
        if (updateSalesStmt == null)
            updateSalesStmt = prepare(
                    "UPDATE VENALBARANES SET FORMAPAGO=?,DTOCOM=?,DTOESP=?,DTOPPAG=? WHERE ANYO=? AND SERIE=? AND NUMERO=?"
            );
        Object formaPago = delivery.getObject("FORMAPAGO");
        Object dtoCom = delivery.getObject("DTOCOM");
        Object dtoEsp = delivery.getObject("DTOESP");
        Object dtoPpag = delivery.getObject("DTOPPAG");
        if (client.getObject("F.FORMAPAGO") == null && client.getObject("G.FORMAPAGO") == null) {
            boolean contado = delivery.getBoolean("V.CONTADO");
            boolean clientContado = client.getBoolean("CONTADO");
            if (!contado && clientContado) {
                formaPago = 1;
                dtoCom = dtoEsp = dtoPpag = Amounts.ZERO;
            }
        } else {
            // Billing client's terms take precedence over the client's own
            String prefix = client.getObject("F.FORMAPAGO") != null ? "F." : "G.";
            formaPago = client.getObject(prefix + "FORMAPAGO");
            dtoCom = client.getObject(prefix + "DTOCOM");
            dtoEsp = client.getObject(prefix + "DTOESP");
            dtoPpag = client.getObject(prefix + "DTOPPAG");
        }
        int index = 1;
        updateSalesStmt.setObject(index++, formaPago);
        updateSalesStmt.setObject(index++, dtoCom);
        updateSalesStmt.setObject(index++, dtoEsp);
        updateSalesStmt.setObject(index++, dtoPpag);
        updateSalesStmt.setObject(index++, year);
        updateSalesStmt.setObject(index++, serie);
        updateSalesStmt.setObject(index++, number);
        // A zero count throws before the VAT clear and the move run.
        if (updateSalesStmt.executeUpdate() == 0) throw new SQLException();
    }

    /**
     * The update count is not checked, so a note without lines passes.
     */
    private void clearDeliveryVat(Integer year, String serie, Integer number) throws SQLException {
        if (clearVatStmt == null)
            clearVatStmt = prepare("UPDATE VENALBLIN SET TIPOIVA=NULL WHERE ANYO=? AND SERIE=? AND NUMERO=?");
        int index = 1;
        clearVatStmt.setObject(index++, year);
        clearVatStmt.setObject(index++, serie);
        clearVatStmt.setObject(index++, number);
        clearVatStmt.executeUpdate();
    }

    /**
     * The number is allocated before the update so the moved note receives it. When zero rows are
     * moved the method throws before pending is set, so nextRow returns null.
     */
    private void moveToSeries(Integer year, String serie, Integer number, String newSerie) throws SQLException {
        Integer deliveryNumber = nextDeliveryNumber(year, newSerie);
        if (cascadeStmt == null)
            cascadeStmt = prepare(
                    "UPDATE CASCADE VENALBARANES SET SERIE=?,NUMERO=? WHERE ANYO=? AND SERIE=? AND NUMERO=?"
            );
        int index = 1;
        cascadeStmt.setObject(index++, newSerie);
        cascadeStmt.setObject(index++, deliveryNumber);
        cascadeStmt.setObject(index++, year);
        cascadeStmt.setObject(index++, serie);
        cascadeStmt.setObject(index++, number);
        if (cascadeStmt.executeUpdate() == 0) throw new SQLException();
        row.set("NUMERO", deliveryNumber);
        pending = true;
    }

    /**
     * The allocator is attached on first use; year and the new series are its condition values for
     * VENALBARANES keyed by ANYO,SERIE,NUMERO.
     */
    private Integer nextDeliveryNumber(Integer year, String serie) throws SQLException {
        if (numberLookup == null) {
            numberLookup = new AutoNumberAllocator();
            numberLookup.attach(this);
        }
        XArray conditionValues = new XArray();
        conditionValues.add(year);
        conditionValues.add(serie);
        return numberLookup.nextValue(true, "VENALBARANES", "ANYO,SERIE,NUMERO", conditionValues);
    }

    /**
     * Hands out the row once after a successful move, then null until the next one.
     */
    @Override
    public SQLRow nextRow() {
        boolean wasPending = pending;
        pending = false;
        return wasPending ? row : null;
    }

    /**
     * Closes and nulls every statement and the allocator, so a reused instance prepares and
     * attaches them again.
     */
    @Override
    public void close() {
        closeQuietly(clientQuery);
        clientQuery = null;
        closeQuietly(deliveryQuery);
        deliveryQuery = null;
        closeQuietly(updateSalesStmt);
        updateSalesStmt = null;
        closeQuietly(clearVatStmt);
        clearVatStmt = null;
        closeQuietly(cascadeStmt);
        cascadeStmt = null;
        closeQuietly(numberLookup);
        numberLookup = null;
    }

    /**
     * Static, so the static block fills it before any instance's row field calls createRow with
     * it.
     */
    private static final SQLRowType rowType = new SQLRowType();

    static {
        rowType.add("NUMERO", Types.INTEGER);
    }
}
