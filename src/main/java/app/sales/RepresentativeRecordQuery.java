/*
 * Builds the representatives' record report with their commission, zone-manager commission and
 * zone manager, whose name is read through the CONTACTOS alias JZ that appendSql joins. When the
 * single parameter map has COMISIONES set, execute prepares a second query. For each
 * representative that applyQuery fills, that query adds detail rows with the representative's
 * client commissions. close releases the query.
 */
package app.sales;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;

import java.sql.Types;

import lib.util.XArray;
import lib.util.XMap;

/**
<P>Informe de comisiones entre representantes/jefes de zona.
*/


public class RepresentativeRecordQuery extends RepresentativeReportBase {


    /**
    Consulta opcional con las comisiones sobre clientes.
    */

    private SQLQuery comisiones;



    /**
    Crea el informe con los nombres de las columnas.
    */

    public RepresentativeRecordQuery() {
        // JEFEZONA_NOM reads JZ.NOMBREF, which only exists because appendSql adds the JZ alias to
        // the FROM clause.
        addColumn("COMISION", Types.DECIMAL);
        addColumn("COMISIONJ", Types.DECIMAL);
        addColumn("JEFEZONA", Types.INTEGER);
        addColumnAs("JZ.NOMBREF", "JEFEZONA_NOM", Types.CHAR);
        // Detail columns filled by fillComisiones: the client code, its contact name and its
        // commission percentage.
        detailColumns.add("COMISION_CLIENTE", Types.INTEGER);
        detailColumns.add("COMISION_NOMBRE", Types.CHAR);
        detailColumns.add("COMISION_PORCENT", Types.DECIMAL);
    }


    @Override
    public void execute(XArray reps) {
        super.execute(reps);
        assert reps.size() == 1;
        // The flag is read from the first and only map. Without it comisiones stays null, and
        // fillComisiones returns at once.
        if (((XMap) reps.get(0)).getBoolean("COMISIONES")) {
            String sql =
                "SELECT CLIENTE,X.NOMBREF,COMISION FROM REPCOMISIONES,CLIENTES C,CONTACTOS X " +
                "WHERE CLIENTE=C.CODIGO AND C.TIPO=X.TIPO AND C.CODIGO=X.CODIGO " +
                "ORDER BY REPRESENTANTE,CLIENTE INDEX REPRESENTANTE=?";
            comisiones = prepareQuery(sql);
        }
    }


    @Override
    protected void appendSql(XMap map, StringBuilder fields, StringBuilder from, StringBuilder where) {
        super.appendSql(map, fields, from, where);
        // With 'R' and JEFEZONA on the outer side (*=), representatives without a zone manager are
        // still listed, with JEFEZONA_NOM empty.
        from.append(",CONTACTOS JZ");
        where.append(" AND 'R'*=JZ.TIPO AND JEFEZONA*=JZ.CODIGO");
    }


    @Override
    protected void applyQuery(SQLQuery q) {
        super.applyQuery(q);
        fillComisiones(q);
    }


    /**
    Rellena las comisiones sobre clientes.
    */

    private void fillComisiones(SQLQuery q) {
        if (comisiones == null) return;
        // Binds the representative's CODIGO to the INDEX REPRESENTANTE=? placeholder, so only that
        // representative's client commissions are read.
        comisiones.set(1, q.get("CODIGO"));
        comisiones.run();
        // Each row is read before next() advances, so after run() the query already stands on its
        // first row.
        while (comisiones.hasNext()) {
            SQLRow row = newRow();
            row.set("COMISION_CLIENTE", comisiones, "CLIENTE");
            row.set("COMISION_NOMBRE", comisiones, "X.NOMBREF");
            row.set("COMISION_PORCENT", comisiones, "COMISION");
            addRow(row);
            comisiones.next();
        }
    }


    @Override
    public void close() {
        super.close();
        // Setting it to null makes a later execute without COMISIONES skip fillComisiones instead
        // of using a closed query.
        closeQuietly((AutoCloseable) comisiones);
        comisiones = null;
    }


}
