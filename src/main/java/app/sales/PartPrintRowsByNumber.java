/*
 * Either marks parts of CTOSPARTES as printed or serves their print rows, choosing by the type of
 * open's first parameter. In the print mode it queries parts that have all three numbering fields,
 * filtering the department directly on TDPTO. It sends the first part and the caller's count to
 * loadPartByNumber, and nextRow loads each later part with a null count whenever the base source
 * returns no row. In the marking mode, each key triple is resolved to CONTRATO, LINEA and FECHA,
 * and that part's IMPRIMIR is set to FALSE.
 */
package app.sales;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Como PartPrintRows, pero identificando los partes por los campos
 * TANYO, TDPTO y TNUMERO.
 */

public class PartPrintRowsByNumber extends BaseRowSourceAlt
{
    private SQLQuery partsQuery;
    private PreparedStatement selectPartsStatement, updatePrintedStatement;

    @Override
    public void open(XArray params) throws SQLException {
        // Closing first releases the cursor and statements left by any earlier open, since either
        // mode replaces them.
        close();

        Iterator<Object> it = params.iterator();
        Object firstParam = it.next();
        if (firstParam instanceof Boolean) {
            boolean mostrarImpresos = (Boolean) firstParam;
            XDate f1 = XDate.get(it.next());
            XDate f2 = XDate.get(it.next());
            String departamento = (String) it.next();
            Integer count = (Integer) it.next();
            assert !it.hasNext();

            queryParts(mostrarImpresos, f1, f2, departamento);
            // Only the first part receives count; advanceWithoutNumber passes null for each later
            // part.
            if (partsQuery.hasNext())
                advanceParts(count);
        } else {
            XArray keys = (XArray) firstParam;
            markPrinted(keys);
            assert !it.hasNext();
        }
    }

    private void queryParts(boolean mostrarImpresos, XDate f1, XDate f2, String departamento) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT TANYO,TDPTO,TNUMERO FROM CTOSPARTES ");
        sb.append("WHERE TANYO<>NULL AND TDPTO<>NULL AND TNUMERO<>NULL ");
        if (departamento != null)
            sb.append("AND TDPTO='" + departamento.replace("'", "''") + "' ");
        // The INDEX conditions are comma-separated. When the flag is true they start with
        // IMPRIMIR=TRUE, so every date bound needs a leading comma; when false, only a second
        // bound does. Example: flag true with only f2 gives INDEX IMPRIMIR=TRUE,FECHA<'f2'. Both
        // bounds are exclusive.
        sb.append("ORDER BY ");
        if (mostrarImpresos)
            sb.append("IMPRIMIR,FECHA,CONTRATO,LINEA INDEX IMPRIMIR=TRUE");
        else
            sb.append("FECHA,CONTRATO,LINEA INDEX ");
        if (f1 != null){
            if (mostrarImpresos)
                sb.append(',');
            sb.append("FECHA>'" + f1 + "'");
        }
        if (f2 != null) {
            if (mostrarImpresos || f1 != null)
                sb.append(',');
            sb.append("FECHA<'" + f2 + "'");
        }
        partsQuery = createQuery(sb.toString());
        partsQuery.run();
    }

    private void markPrinted(XArray keys) throws SQLException {
        updatePrintedStatement = prepare("UPDATE CTOSPARTES SET IMPRIMIR=FALSE "
                + "WHERE CONTRATO=? AND LINEA=? AND FECHA=?");
        selectPartsStatement = prepare("SELECT CONTRATO,LINEA,FECHA FROM CTOSPARTES "
                + "ORDER BY TANYO,TDPTO,TNUMERO INDEX TANYO=?,TDPTO=?,TNUMERO=?");
        // Each lookup reads only the first matching part, so one row per fetch is requested.
        selectPartsStatement.setFetchSize(1);
        for (Object rawkey : keys) {
            // n numbers the placeholders in key order: year as Integer, department as String,
            // number as Integer. A key of any other shape fails its cast.
            int n = 1;
            XArray key = (XArray) rawkey;
            Iterator<Object> it = key.iterator();
            selectPartsStatement.setObject(n++, (Integer) it.next());
            selectPartsStatement.setObject(n++, (String) it.next());
            selectPartsStatement.setObject(n++, (Integer) it.next());
            assert !it.hasNext();

            ResultSet rs = selectPartsStatement.executeQuery();
            rs.next();
            for (int i=1; i <= 3; i++)
                updatePrintedStatement.setObject(i, rs.getObject(i));
            // An update that touches no row throws, which ends the loop so later keys are not
            // marked.
            if (updatePrintedStatement.executeUpdate() == 0)
                throw new SQLException();
        }
    }

    private void advanceParts(Integer count) throws SQLException {
        loadPartByNumber(partsQuery.getInteger("TANYO"), partsQuery.getString("TDPTO"), partsQuery.getInteger("TNUMERO"), count);
        partsQuery.next();
    }

    private void advanceWithoutNumber() throws SQLException {
        advanceParts((Integer) null);
    }

    @Override
    public SQLRow nextRow() throws SQLException {
        SQLRow row = super.nextRow();
        // Once the loaded part is exhausted, later parts are loaded until one yields a row or none remain.
        while (row == null && partsQuery != null && partsQuery.hasNext()) {
            advanceWithoutNumber();
            row = super.nextRow();
        }
        return row;
    }

    @Override
    public void close() {
        // Nulling partsQuery also stops the loading loop in nextRow after close.
        super.close();
        closeQuietly(partsQuery);
        partsQuery = null;
        closeQuietly(selectPartsStatement);
        selectPartsStatement = null;
        closeQuietly(updatePrintedStatement);
        updatePrintedStatement = null;
    }
}
