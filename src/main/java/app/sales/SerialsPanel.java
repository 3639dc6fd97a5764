package app.sales;

/**
 * The list of the series of an article (ARTSERIES, by ARTICULO and SERIE): the expiry, the location
 * and the stock of each series in boxes and units (STOCK_ARTSERIE).
 */
public class SerialsPanel extends TableDefinition {

    public SerialsPanel(AppContext2 context, ManagementParams params) {
	super(context, "Series del artículo", "ARTSERIES", "ARTICULO,SERIE", 1);
	addColumn("SERIE", "Serie", 15, "ARTICULO,SERIE");
	addColumn("CADUCIDAD", "Caducidad", "ARTICULO,CADUCIDAD,SERIE");
	addColumn("UBICACION", "Ubicación", 10);
	addJoin("ARTICULO", "CODIGO", "ARTICULOS A");
	addHiddenColumn("A.UNICAJA");
	addJoin("STOCK_ARTSERIE (ARTICULO,SERIE,A.UNICAJA) S");
	addColumn("S.STOCKCAJ", "Cajas", 7);
	ArticleCodeField.addUnitsColumn(this, "S.STOCKUNI", " Unidades ", 7, params);
    }
}
