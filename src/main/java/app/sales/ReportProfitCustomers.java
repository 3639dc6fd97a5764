package app.sales;

import lib.util.XArray;

/**
 * INF_BENEFICIOS_CLIENTES (criteria): as {@link ReportProfitArticles}, the sales of a period summed
 * for each client. The criteria are (FECHAINI, FECHAFIN), each ignored when null.
 */
public class ReportProfitCustomers extends ReportProfitArticles
{
    @Override
    protected String key()
    {
        return "B.CLIENTE";
    }

    @Override
    protected StringBuilder select(XArray criteria)
    {
        StringBuilder sql = new StringBuilder("SELECT B.CLIENTE,X.NOMBREF,UNIDADES,PRECIO,DESCUENTO,PCOSTE"
            + " FROM VENALBLIN,VENALBARANES B,CLIENTES C,CONTACTOS X"
            + " WHERE ANYO=B.ANYO AND SERIE=B.SERIE AND NUMERO=B.NUMERO AND B.CLIENTE=C.CODIGO AND C.TIPO=X.TIPO AND C.CODIGO=X.CODIGO");
        where(sql, "B.FECHA>=?", criterion(criteria, 0));
        return where(sql, "B.FECHA<=?", criterion(criteria, 1));
    }
}
