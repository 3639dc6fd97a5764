/*
 * Produces the deviation report. The constructor keeps the filter and opens the parameter form.
 * createQuery packs the five bound parameters into one array, passed as the single argument of a
 * stored procedure call, and createPrintable hands the same parameter row to the report section.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;

import lib.util.XArray;

/**
 * Generador de informe de  desfase en recepción de unidades de pedidos.
 */
public class DeviationReport extends ReportJob {
    
    AccountingParams filter;

    /**
     * Crea un nuevo informe.
     * @param context Contexto de la aplicación.
     * @param filter Parámetros de filtrado de datos.
     */
    public DeviationReport(AppContext2 context, AccountingParams filter) {
        super(context, "Compras - Desfase de unidades en recepción de pedidos");
        // Assigned before the form is built, because the form's constructor reads filter.
        this.filter = filter;
        new DeviationParamsForm(this);
    }
            
    @Override
    public ReportSection2 createPrintable(Rectangle paper, Connection connection, DataRow params) {
        return new DeviationReportSection(this, paper, connection, params);
    }
    
    @Override
    public SQLQuery createQuery(Connection connection, DataRow params) {
        // The procedure receives the values in the order SERIE, PROVEEDOR, FECHAINI, FECHAFIN,
        // DESFASE, and a null DESFASE is passed as is.
        XArray sqlParams = new XArray();
        sqlParams.add(params.getValue("SERIE"));
        sqlParams.add(params.getValue("PROVEEDOR"));
        sqlParams.add(params.getValue("FECHAINI"));
        sqlParams.add(params.getValue("FECHAFIN"));
        sqlParams.add(params.getValue("DESFASE"));
        SQLQuery query = new SQLQuery(connection, "CALL INF_COMPEDIDOS_DESFASE_UNIDADES (?)");
        query.set(1, sqlParams);
        return query;
    }

    private SQLQuery buildAllQuery(Connection connection) {
        SQLQuery query = new SQLQuery(connection, "CALL INF_COMPEDIDOS_DESFASE_UNIDADES (?)");
        query.set(1, new XArray());
        query.run();
        return query;        
    }
    
}
