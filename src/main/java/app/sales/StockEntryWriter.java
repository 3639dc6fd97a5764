/*
 * Writes warehouse entries: execute receives one wrapped list of rows, each with warehouse, date,
 * article, article serial, line type, boxes, units and optional observations. For each row it
 * looks up the header for that warehouse and date, saving a new one when find fails, and then
 * saves one line built from the row. The header form and line helper are created on first use,
 * attached to this procedure, reused across rows and closed by close.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;

/**
<P>Escritor de apuntes de almac&eacute;n.
*/

public class StockEntryWriter extends Procedure {


    /**
    Formulario para la cabecera del documento.
    */

    private AdjustmentForm adjustmentForm;


    /**
    L&iacute;neas del documento.
    */

    private AdjustmentLines adjustmentLines;



    @Override
    public void execute(XArray rows) throws SQLException {
        assert rows.size() == 1;
        rows = (XArray) rows.get(0);
        for (Object obj : rows) {
            int i = 0;
            XArray row = (XArray) obj;
            Integer almacen = row.getInteger(i++);
            XDate date = row.getDate(i++);
            String articulo = row.getString(i++);
            String articuloSerie = row.getString(i++);
            Integer tipoLinea = row.getInteger(i++);
            Integer cajas = row.getInteger(i++);
            BigDecimal unidades = row.getBigDecimal(i++);
            // The observations column is optional: seven-element rows get null and eight-element
            // rows carry it.
            String observ = i < row.size() ? row.getString(i++) : null;
            assert i == row.size();

            writeHeader(almacen, date);
            writeLine(almacen, date, articulo, articuloSerie, tipoLinea, cajas, unidades, observ);
        }
    }


    private void writeHeader(Integer almacen, XDate date) throws SQLException {
        if (adjustmentForm == null) {
            adjustmentForm = new AdjustmentForm();
            adjustmentForm.attach(this);
        }
        // The form is cleared before each lookup because one instance is reused for every row.
        adjustmentForm.clear();
        if (!adjustmentForm.find(almacen, date))
            adjustmentForm.save();
    }


    private void writeLine(Integer almacen, XDate date, String articulo, String articuloSerie, Integer tipoLinea, Integer cajas, BigDecimal unidades, String observ) throws SQLException {
        if (adjustmentLines == null) {
            adjustmentLines = new AdjustmentLines();
            adjustmentLines.attach(this);
        }
        // Cleared per row so each save writes a line from only the values set below.
        adjustmentLines.clear();
        SQLRow row = adjustmentLines.getRow();
        row.set("ALMACEN", almacen);
        row.set("FECHA", date);
        row.set("ARTICULO", articulo);
        row.set("ARTSERIE", articuloSerie);
        row.set("TIPO", tipoLinea);
        row.set("CAJAS", cajas);
        row.set("UNIDADES", unidades);
        row.set("OBSERV", observ);
        adjustmentLines.save();
    }


    @Override
    public void close() {
        closeQuietly(adjustmentForm);
        closeQuietly(adjustmentLines);
    }


}
