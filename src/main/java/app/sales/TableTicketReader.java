/*
 * Produces the content of an open table order for printing: first the order headers, then the
 * order lines with article names translated. execute looks up the language of the ticket format
 * configured for the warehouse and ticket number. It then runs the header and line queries for the
 * given warehouse, zone and table. The statements are created on the first execute and reused with
 * new parameter values on later ones until close. nextRow returns every header row before any line
 * row.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

public class TableTicketReader extends Procedure {

    private final SQLRow row= createRow(columnTypes);

    private static final SQLRowType columnTypes= new SQLRowType();
    static {
        columnTypes.add("MESA",Types.CHAR);
        columnTypes.add("CAMARERO",Types.CHAR);
        columnTypes.add("TOTAL",Types.DECIMAL);
        columnTypes.add("UNIDADES",Types.DECIMAL);
        columnTypes.add("ARTICULO",Types.CHAR);
        columnTypes.add("CONCEPTO",Types.CHAR);
        columnTypes.add("PRECIO",Types.DECIMAL);
        columnTypes.add("DESCUENTO",Types.DECIMAL);
    }

    private PreparedStatement languageStatement;
    private SQLQuery commandHeaders, commandLines;

    @Override
    public void execute(XArray params) throws SQLException {
        // Four positional parameters: warehouse, ticket, zone and table.
        int index=0;
        Integer warehouse= (Integer)params.get(index++);
        Integer ticket= (Integer)params.get(index++);
        Integer zone= (Integer)params.get(index++);
        Integer table= (Integer)params.get(index++);
        assert index==params.size();

        String language= queryLanguage(warehouse,ticket);
        openCommandHeaders(warehouse,zone,table);
        openCommandLines(warehouse,zone,table,language);
    }

    private String queryLanguage(Integer warehouse,Integer ticket)
            throws SQLException {
        if (languageStatement==null) {
            languageStatement= prepare("SELECT F.ARTIDIOMA "+
                "FROM CAJASPV,FORTICKETS F "+
                "WHERE ALMACEN=? AND NUMERO=? AND FORTICKET=F.CODIGO");
        }
        languageStatement.setObject(1,warehouse);
        languageStatement.setObject(2,ticket);
        ResultSet rs= languageStatement.executeQuery();
        // With no matching row the language is null, and the line query is bound with that null.
        if (!rs.next()) return null;
        return rs.getString("F.ARTIDIOMA");
    }

    private void openCommandHeaders(Integer warehouse,
            Integer zone,Integer table) {
        if (commandHeaders==null) {
            commandHeaders= createQuery("SELECT ZONA,MESA,CAMARERO,C.NOMBREF,TOTAL "+
                "FROM COMANDAS,CONTACTOS C "+
                "WHERE ALMACEN=? AND ZONA=? AND MESA=? "+
                "AND 'R'=C.TIPO AND CAMARERO=C.CODIGO");
        }
        int index= 1;
        commandHeaders.set(index++,warehouse);
        commandHeaders.set(index++,zone);
        commandHeaders.set(index++,table);
        commandHeaders.run();
    }

    private void openCommandLines(Integer warehouse,
            Integer zone,Integer table,String language) {
        if (commandLines==null) {
            commandLines= createQuery("SELECT ARTICULO,NOMBRE,A.NOMBRE,I.DESCRIP,"+
                    "UNIDADES,PRECIO,DESCUENTO "+
                "FROM COMANLIN,ARTICULOS A,ARTIDIOMAS I "+
                "WHERE ARTICULO=A.CODIGO AND ARTICULO*=I.ARTICULO "+
                "AND ?*=I.IDIOMA "+
                "ORDER BY ALMACEN,ZONA,MESA,LINEA "+
                "INDEX ALMACEN=?,ZONA=?,MESA=?");
        }
        int index= 1;
        commandLines.set(index++,language);
        commandLines.set(index++,warehouse);
        commandLines.set(index++,zone);
        commandLines.set(index++,table);
        commandLines.run();
    }

    private String tableLabel() {
        // Zone 3 and table 12 give "3 . 12".
        return commandHeaders.getInteger("ZONA")+" . "+
            commandHeaders.getInteger("MESA");
    }

    private String waiterLabel() {
        Integer waiter= commandHeaders.getInteger("CAMARERO");
        String name= commandHeaders.getString("C.NOMBREF");
        // Waiter 7 named ANA gives "7 : ANA".
        return waiter+" : "+name;
    }

    private String lineConcept() {
        String articleDescription= commandLines.getString("I.DESCRIP");
        String articleName= commandLines.getString("A.NOMBRE");
        String lineName= commandLines.getString("NOMBRE");
        // Sustituye el nombre del artículo por su descripción en el idioma.
        if (articleDescription!=null && articleName!=null &&
                lineName.startsWith(articleName)) {
            lineName= articleDescription+lineName.substring(articleName.length());
        }
        return lineName;
    }

    @Override
    public SQLRow nextRow() {
        // Null checks allow nextRow to be called before execute. It then returns null.
        if (commandHeaders!=null && commandHeaders.hasNext()) {
            row.setNulls();
            row.set("MESA",tableLabel());
            row.set("CAMARERO",waiterLabel());
            row.set("TOTAL",commandHeaders);
            commandHeaders.next();
            return row;
        } else if (commandLines!=null && commandLines.hasNext()) {
            row.setNulls();
            row.set("UNIDADES",commandLines);
            row.set("ARTICULO",commandLines);
            row.set("CONCEPTO",lineConcept());
            row.set("PRECIO",commandLines);
            row.set("DESCUENTO",commandLines);
            commandLines.next();
            return row;
        } else return null;
    }

    /**
     * Fields are set to null so the next execute prepares the statement and queries again.
     */
    @Override
    public void close() {
        closeQuietly(languageStatement);
        languageStatement= null;
        closeQuietly(commandHeaders);
        commandHeaders= null;
        closeQuietly(commandLines);
        commandLines= null;
    }
}
