/*
 * Either serves print rows for parts in CTOSPARTES or marks parts as printed, depending on the
 * type of open's first parameter. With a Boolean, it queries matching parts by AANYO and ANUMERO
 * and hands the first one, with the caller's count, to loadPart. After that, nextRow keeps loading
 * later parts whenever the base source returns no row. With a list of key pairs, it looks up each
 * part and sets its IMPRIMIR to FALSE, leaving partsQuery null.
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

public class PartPrintRows extends BaseRowSource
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
            // Only the first part receives count; advanceWithoutNumber passes null for every later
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
        sb.append("SELECT AANYO,ANUMERO FROM CTOSPARTES,CTOSACT C ");
        sb.append("WHERE CONTRATO=C.CONTRATO AND LINEA=C.LINEA ");
        sb.append("AND AANYO<>NULL AND ANUMERO<>NULL ");
        if (departamento != null)
            sb.append("AND C.DEPARTAMENTO='" + departamento.replace("'", "''") + "' ");
        // The INDEX clause is a comma-separated list. When the flag is true it starts with
        // IMPRIMIR=TRUE, so each date bound needs a leading comma; when false, the first bound
        // present needs none. Example: flag false with both dates set gives INDEX
        // FECHA>'f1',FECHA<'f2'. Both bounds are exclusive.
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
                + "ORDER BY AANYO,ANUMERO INDEX AANYO=?,ANUMERO=?");
        // Each lookup reads only the first matching part, so one row per fetch is requested.
        selectPartsStatement.setFetchSize(1);
        for (XArray key : (Iterable<XArray>) keys) {
            Iterator<Object> it = key.iterator();
            selectPartsStatement.setObject(1, (Integer) it.next());
            selectPartsStatement.setObject(2, (Integer) it.next());
            assert !it.hasNext();

            ResultSet rs = selectPartsStatement.executeQuery();
            rs.next();
            // The selected CONTRATO, LINEA and FECHA map in order onto the update's three
            // placeholders.
            for (int i=1; i <= 3; i++)
                updatePrintedStatement.setObject(i, rs.getObject(i));
            // An update that touches no row throws, which ends the loop so later keys are not
            // marked.
            if (updatePrintedStatement.executeUpdate() == 0)
                throw new SQLException();
        }
    }

    private void advanceParts(Integer count) throws SQLException {
        loadPart(partsQuery.getInteger("AANYO"), partsQuery.getInteger("ANUMERO"), count);
        partsQuery.next();
    }

    private void advanceWithoutNumber() throws SQLException {
        advanceParts((Integer) null);
    }

    @Override
    public SQLRow nextRow() throws SQLException {
        SQLRow row = super.nextRow();
        // Once the loaded part is exhausted, further parts are loaded until one yields a row.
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
