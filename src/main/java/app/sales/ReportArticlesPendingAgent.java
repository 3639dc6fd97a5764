package app.sales;

import lib.util.XArray;

/**
 * INF_ARTICULOS_PDTES_REPRESENTANTE (criteria): as {@link ReportArticlesPendingSubject}, the units
 * of each article pending in the sales orders (VENPEDLIN) of each representative. The criteria
 * are (REPRESENTANTE, ARTICULO), each ignored when null.
 */
public class ReportArticlesPendingAgent extends ReportArticlesPendingSubject
{
    @Override
    protected String select(XArray criteria)
    {
        sql = new StringBuilder("SELECT P.REPRESENTANTE,X.NOMBREF,ARTICULO,A.NOMBRE,UNIDADES,UNISERVIDO,UNIANULADO"
            + " FROM VENPEDLIN,VENPEDIDOS P,ARTICULOS A,CONTACTOS X WHERE ANYO=P.ANYO AND SERIE=P.SERIE AND NUMERO=P.NUMERO"
            + " AND ARTICULO=A.CODIGO AND 'R'=X.TIPO AND P.REPRESENTANTE=X.CODIGO");
        where(sql, "P.REPRESENTANTE=?", criterion(criteria, 0));
        where(sql, "ARTICULO=?", criterion(criteria, 1));
        return "P.REPRESENTANTE";
    }
}
