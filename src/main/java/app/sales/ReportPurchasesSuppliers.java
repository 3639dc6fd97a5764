package app.sales;

/**
 * INF_COMPRAS_PROVEEDORES: as {@link ReportPurchasesArticles}, with the same arguments, the
 * purchases summed for each supplier (SupplierReport).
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
        return new StringBuilder("SELECT PROVEEDOR,X.NOMBREF,UNIDADES,CAJAS,PRECIO,DESCUENTO FROM COMALBLIN,COMALBARANES B,ARTICULOS A,PROVEEDORES P,CONTACTOS X"
            + " WHERE " + JOIN + " AND PROVEEDOR=P.CODIGO AND P.TIPO=X.TIPO AND P.CODIGO=X.CODIGO");
    }
}
