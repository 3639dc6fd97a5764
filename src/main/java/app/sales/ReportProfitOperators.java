package app.sales;

import lib.util.XArray;

/**
 * INF_BENEFICIOS_OPERARIOS (criteria): as {@link ReportProfitCustomers}, for each operator the hours
 * of labour charged in the jobs (TRABAMOB) of a period, at their sale price and cost. The criteria
 * are (FECHAINI, FECHAFIN), each ignored when null.
 */
public class ReportProfitOperators extends ReportProfitCustomers
{
    @Override
    protected String key()
    {
        return "OPERARIO";
    }

    @Override
    protected StringBuilder select(XArray criteria)
    {
        StringBuilder sql = new StringBuilder("SELECT OPERARIO,X.NOMBREF,HORAS,PRECIO,DESCUENTO,PCOSTE"
            + " FROM TRABAMOB,CONTACTOS X WHERE 'O'=X.TIPO AND OPERARIO=X.CODIGO");
        where(sql, "FECHA>=?", criterion(criteria, 0));
        return where(sql, "FECHA<=?", criterion(criteria, 1));
    }
}
