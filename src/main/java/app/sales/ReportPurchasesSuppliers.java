package app.sales;

/**
 * INF_COMPRAS_PROVEEDORES (criteria): as {@link ReportPurchasesArticles}, the purchases of a
 * period summed for each supplier. The criteria are (FECHAINI, FECHAFIN, PROVEEDOR, ARTICULO),
 * each ignored when null.
 */
public class ReportPurchasesSuppliers extends ReportPurchasesArticles
{
    @Override
    protected String key()
    {
        return "PROVEEDOR";
    }

    @Override
    protected StringBuilder select()
    {
        return new StringBuilder("SELECT PROVEEDOR,X.NOMBREF,UNIDADES,PRECIO,DESCUENTO FROM COMALBLIN,PROVEEDORES P,CONTACTOS X"
            + " WHERE PROVEEDOR=P.CODIGO AND P.TIPO=X.TIPO AND P.CODIGO=X.CODIGO");
    }
}
