/*
 * Writes the insured-sales result set as plain rows: one heading row, then one row per output
 * line. Client summary rows (null ANYO) supply the client fields. In detailed mode, every invoice
 * row repeats those fields and adds its own invoice columns. In summary mode, each client row is
 * written with its TOTAL.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

import lib.io.OutputChannel;

@SuppressWarnings("CanBeFinal")
class InsuredSalesRows extends RowReader {

    private SQLQuery query;
    private boolean detailed;
    private Object insuranceCode;
    private Object clientCode;
    private Object taxId;
    private Object legalName;
    private Object tradeName;
    private Object riskLimit;
    private Object insuredRisk;

    final InsuredSalesReport owner;

    InsuredSalesRows(InsuredSalesReport owner, OutputChannel writer,
      Connection connection, DataRow row) throws IOException {
        super(writer);
        this.owner = owner;
        // DETALLAR decides both the heading columns and the row shape. The two must stay
        // consistent.
        this.detailed = row.getBoolean("DETALLAR");
        query = owner.buildQuery(connection, row);
        addCell("Código seguro");
        addCell("DNI/CIF");
        addCell("Código cliente");
        addCell("Nombre fiscal");
        addCell("Nombre comercial");
        addCell("Riesgo límite");
        addCell("Riesgo asegurado");
        if (detailed) {
            addCell("Nº factura");
            addCell("Fecha factura");
            addCell("Fecha vencimiento");
            addCell("Importe");
            addCell("Forma pago");
        } else
            addCell("Total");
        endRow();
    }

    @Override
    public boolean nextRow() throws IOException {
        if (! query.hasNext())
            return false;
        // The client fields are cached from the summary row. In detailed mode the query then moves
        // on, so this call writes the first invoice with the client data. Later invoice rows reuse
        // the cache until the next client row.
        if (query.get("ANYO") == null) {
            insuranceCode = query.get("SEGUROCLI");
            taxId = query.get("DNICIF");
            clientCode = query.get("CLIENTE");
            legalName = query.get("NOMBREF");
            tradeName = query.get("NOMBREC");
            riskLimit = query.get("RLIMITE");
            insuredRisk = query.get("RSEGURO");
            if (detailed)
                query.next();
        }
        addCell(insuranceCode);
        addCell(taxId);
        addCell(clientCode);
        addCell(legalName);
        addCell(tradeName);
        addCell(riskLimit);
        addCell(insuredRisk);
        if (detailed) {
            addCell(query.get("DOCUMENTO"));
            addCell(query.get("FECHA"));
            addCell(query.get("FECHAVEN"));
            addCell(query.get("IMPORTE"));
            addCell(query.get("FORMAPAGO"));
        } else
            addCell(query.get("TOTAL"));
        endRow();
        // The query advances once per row written. The detailed skip above adds one extra advance
        // on client rows.
        query.next();
        return true;
    }
}
