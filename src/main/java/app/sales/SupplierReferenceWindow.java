/*
 * Pairs an article master tab with a supplier price detail panel. The constructor builds the
 * article tab first, then the price panel (whose master is that tab), then calls buildLayout,
 * which embeds the price panel. buildReferenceTable describes a TARIFASPRO list sorted by
 * reference, with article and supplier names joined in.
 */
package app.sales;

public class SupplierReferenceWindow extends BaseFrame {
    ManagementParams window;
    SupplierArticleTab articleTab;
    SupplierPricePanel priceTab;

    public SupplierReferenceWindow(AppContext2 ctx, ManagementParams parent) {
        super(ctx);
        setResizable(true);
        window = parent;
        articleTab = new SupplierArticleTab(this);
        priceTab = new SupplierPricePanel(this);
        // buildLayout is called last, because it reads priceTab.
        articleTab.buildLayout();
    }

    public static TableDefinition buildReferenceTable(AppContext2 ctx) {
        TableDefinition table = new TableDefinition(ctx, "Referencias de artículos de proveedores", "TARIFASPRO", "REFERENCIA,ARTICULO,PROVEEDOR");
        table.addColumn("REFERENCIA", "Referencia", 15, "REFERENCIA,ARTICULO,PROVEEDOR");
        table.addJoin("ARTICULO", "CODIGO", "ARTICULOS A");
        table.addColumn("A.NOMBRE", "Artículo", 40);
        table.addJoin("PROVEEDOR", "CODIGO", "PROVEEDORES P");
        // The supplier's name comes from CONTACTOS, joined on the supplier's own TIPO and CODIGO.
        table.addJoin("P.TIPO,P.CODIGO", "TIPO,CODIGO", "CONTACTOS C");
        table.addColumn("C.NOMBREF", "Proveedor", 30);
        return table;
    }
}
