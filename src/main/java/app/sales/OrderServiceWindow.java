/*
 * Serves pending sales order lines by passing the selected lines and a delivery or transfer
 * document to a stored procedure, then remembering the document produced. The lines window and the
 * delivery form supply the inputs. serveLines reads both, builds one array per line and takes the
 * document parameters from the form's selected tab. The returned number is stored in number; in
 * line-by-line mode a non-null number makes later calls add to the same document. Subclasses can
 * override createLinesPanel and serviceProcedureName, and the initialize flag lets a subclass
 * build its components itself.
 */
package app.sales;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;

public class OrderServiceWindow extends ImportWindow {

    AccountingParams settings;
    protected ManagementParams order;
    protected OrderServeWindow lines;
    protected DeliveryTransferForm serveForm;

    // Propiedades del último documento generado
    Integer year;
    /**
     * After each successful call the last* fields copy year, series and number. Only number
     * decides whether line-by-line serving reuses the document.
     */
    Integer lastYear;
    String series;
    String lastSeries;
    Integer number;
    Integer lastNumber;
    Integer lineNumber; // Línea de pedido
    BigDecimal serviceQuantity; // Unidades servidas
    BigDecimal lastServiced;


    public OrderServiceWindow (AppContext2 context, ManagementParams params) {
        this (context, params, true);
    }

    public OrderServiceWindow (AppContext2 context, ManagementParams params, boolean initialize) {
        super (context, "Ventas - Servicio de pedidos");

        settings = params.getGeneralParams();
        order = params;
        // Passing false skips initComponents, so a subclass can create its components later.
        if (initialize) initComponents();
    }


    protected void initComponents () {
        // Ventana con las líneas de pedido pendientes
        createLinesPanel();
        // Formulario para generar el documento de entrega
        new DeliveryTransferForm (this, getContext());
    }


    protected OrderServeWindow createLinesPanel () {
        return new OrderServeWindow (this, true);
    }


    protected String serviceProcedureName () {
        return "VENPEDIDOS_SERVIR";
    }


    // Enlaza con el procedimiento almacenado de servicio de pedidos.
    protected void serveLines (Connection conn, ArrayList lineData) {
        System.out.println("Recibiendo las líneas seleccionadas...");
        // Carga en el array los datos de las líneas que se van a servir
        XArray servedLines = new XArray (lineData.size());
        for (Iterator i = lineData.iterator(); i.hasNext();) {
            DataRow record = (DataRow) i.next();
            XArray line = new XArray (9);
            servedLines.add (line);
            line.add (record.getValue("LINEA"));  // 0: Línea
            line.add (record.getValue("ARTICULO"));     // 1: Artículo
            line.add (record.getList("#ARTSERIE")); // 2: Nºs series
            // 3: Unidades pendientes:
            line.add (pendingQuantity (record));
            line.add (record.getValue("#UNISERVIDO"));  // 4: Reparto unidades
            line.add (record.getValue("#CAJSERVIDO"));  // 5: Reparto cajas
            line.add (record.getValue("PRECIO"));       // 6: Precio
            line.add (record.getValue("DESCUENTO"));    // 7: Descuento
            line.add (record.getValue("DTO1"));         // 8: 1Dto
            line.add (record.getValue("DTO2"));         // 9: 2Dto
            line.add (record.getValue("DTO3"));         //10: 3Dto
            line.add (record.getValue("OBSERV"));       //11: Observaciones
            line.add (record.getValue("#ANULARRESTO")); //12: Anular resto
        }

        try {
            boolean newDocument = false;
            // In line-by-line mode every call after the first, once a number exists, reuses that
            // document; the first call still follows the form's checkbox.
            if (lines.serveLineByLineBox.isSelected() && (number != null)) {
                // Línea a línea se sirve siempre al mismo albarán
                newDocument = false;
            } else {
                // Según lo indicado en el formulario de entrega
                newDocument = serveForm.newDocumentCheckBox.isSelected();
            }

            // The procedure name comes from an overridable method, so a subclass can serve through
            // another procedure that takes the same six parameters.
            final String call = "CALL " + serviceProcedureName() + " (?,?,?,?,?,?)";
            try (PreparedStatement pstmt = conn.prepareStatement(call)) {
                int p = 1;
                // Parámetros de las líneas seleccionadas
                pstmt.setObject (p++, lines.yearField.getObject());
                pstmt.setObject (p++, lines.seriesField.getObject());
                pstmt.setObject (p++, lines.numberField.getObject());
                // Nuevo albarán?
                pstmt.setObject (p++, newDocument);
                // Parámetros del documento
                XArray params = new XArray();
                // Tab 0 sends nine service-delivery values and tab 1 sends five transfer values.
                // Any other tab throws AssertionError before the call.
                switch (serveForm.tabs.getSelectedIndex()) {
                    case 0: // Entrega desde un servicio
                        params.add (serveForm.yearField.getObject());
                        params.add (serveForm.seriesField.getString());
                        params.add (serveForm.numberField.getObject());
                        params.add (serveForm.dateField.getObject());
                        // Uses the form's warehouse, or the lines window's warehouse when the
                        // form's is empty.
                        params.add (resolveSeriesValue());
                        params.add (serveForm.carrierField.getObject());
                        params.add (serveForm.bultosField.getObject());
                        params.add (serveForm.kilosField.getObject());
                        params.add (serveForm.volumeField.getObject());
                        break;
                    case 1: // Albarán de traspaso
                        params.add (serveForm.transferYearField.getObject());
                        params.add (serveForm.transferNumberField.getObject());
                        params.add (serveForm.transferDateField.getObject());
                        params.add (serveForm.sourceWarehouseField.getObject());
                        params.add (serveForm.destWarehouseField.getObject());
                        break;
                    default:
                        throw new AssertionError();
                }
                pstmt.setObject (p++, params);
                // Líneas de pedido servidas
                pstmt.setObject (p++, servedLines);
                // Ejecuta
                ResultSet rs = pstmt.executeQuery();
                // Only the first result row is read, and its NUMERO becomes the current document
                // number.
                rs.next();
                number = (Integer) rs.getObject ("NUMERO");
            }

            // The new document's year and series come from the same tab. A transfer has no series,
            // so series becomes null.
            switch (serveForm.tabs.getSelectedIndex()) {
                case 0: // Albarán de servicio
                    year = (Integer) serveForm.yearField.getObject();
                    series = serveForm.seriesField.getString();
                    break;
                case 1: // Albarán de traspaso
                    year = (Integer) serveForm.transferYearField.getObject();
                    series = null;
                    break;
                default:
                    throw new AssertionError();
            }

            // Guarda los datos de la primera línea y del documento generado
            DataRow lastLine = (DataRow) lineData.get(0);
            // Expects lineData to hold at least one row; the first line's number and served units
            // are kept.
            lineNumber = (Integer) lastLine.getValue("LINEA");
            serviceQuantity = lastLine.getDecimal("#UNISERVIDO");
            lastYear = year;
            lastSeries = series;
            lastNumber = number;

        } catch (Throwable e) {
            // Every failure, checked or not, is rethrown unchanged without being declared.
            throw sneakyThrow(e);
        }
    } // serveLines


    /**
     * Pending units are ordered minus served minus cancelled; for example, 10 ordered, 3 served
     * and 2 cancelled leave 5.
     */
    BigDecimal pendingQuantity (DataRow record) {
        return record.getDecimal("UNIDADES")
            .subtract(record.getDecimal("UNISERVIDO"))
            .subtract(record.getDecimal("UNIANULADO"));
    }


    private Object resolveSeriesValue () {
        Object value = serveForm.warehouseField.getObject();
        return (value == null) ? lines.warehouseField.getObject() : value;
    }


    // Relanza la excepción sin necesidad de declararla
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T {
        throw (T) thrown;
    }

} // OrderServiceWindow
