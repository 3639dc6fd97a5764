/*
 * Report of shipping conditions: the constructor registers discount, financial charge, freight and
 * pending-amount columns, and appendSql extends the base query with a join to TPORTES so the
 * freight type's name can appear as TPORTES_NOM.
 */
package app.sales;

import java.sql.Types;

import lib.util.XMap;

/**
<P>Informe de condiciones de expedici&oacute;n.
*/

public class ShippingReport extends ReportConfigBase {


    /**
    Crea el informe con los nombres de las columnas.
    */

    public ShippingReport() {
        addColumn("DTOCOM", Types.DECIMAL);
        addColumn("DTOESP", Types.DECIMAL);
        addColumn("DTOPPAG", Types.DECIMAL);
        addColumn("PGASFIN", Types.DECIMAL);
        addColumn("TPORTES", Types.INTEGER);
        addColumnAs("TP.NOMBRE", "TPORTES_NOM", Types.CHAR);
        addColumn("PAGOSPDT", Types.DECIMAL);
        addColumn("PDTSERV", Types.DECIMAL);
        addColumn("PDTFACT", Types.DECIMAL);
        addColumn("RLIMITE", Types.DECIMAL);
    }


    @Override
    protected void appendSql(XMap map, StringBuilder fields, StringBuilder from, StringBuilder where) {
        super.appendSql(map, fields, from, where);
        // TP is the alias that the TP.NOMBRE column relies on, so this join and the column must
        // stay together.
        from.append(",TPORTES TP");
        where.append(" AND TPORTES=TP.CODIGO");
    }


}
