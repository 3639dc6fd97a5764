/*
 * Lists the transfer note lines of TRASPLIN tied to the owner's master form, keyed by order line
 * columns plus year, number and line, with no series column. The grid adds the ALMENT and ALMSAL
 * columns and takes the article name from an ARTICULOS join; loadData registers the TRASPASOS
 * table with the data module.
 */
package app.sales;

/**
 * Grid of transfer note lines.
 */

class TransferNoteLinesForm extends BaseNoteLinesForm {
    final AppContext owner;

    TransferNoteLinesForm(AppContext owner) {
	super(owner, "TRASPLIN",
		"Albaranes de traspaso");
	this.owner = owner;
	addKeyColumns(dataRow());
	String keun = "PEDANYO,PEDSERIE,PEDNUMERO,PEDLINEA,ANYO,NUMERO,LINEA";
	setKey(keun);
	addField(owner.masterForm);
	CobrosTable table = grid();
	table.addColumn("ANYO", "Año", 4, keun);
	table.addColumn("NUMERO", "Nº", 6, keun);
	table.addColumn("LINEA", " Línea ", 4, keun);
	table.addColumn("ALMENT", " Ent. ", 3);
	table.addColumn("ALMSAL", " Sal. ", 3);
	table.addColumn("ARTICULO", "Artículo", 15);
	table.addJoin("ARTICULO", "CODIGO", "ARTICULOS A");
	table.addColumn("A.NOMBRE", "Descropción", 28);
	ArticleCodeField.addUnitsColumn(table,
		"UNIDADES", " Unidades ", 6, owner.unitFormat);
    }

    @Override
    protected void addKeyColumns(DataRow table) {
	super.addKeyColumns(table);
	table.addColumn("ANYO");
	table.addColumn("NUMERO");
	table.addColumn("LINEA");
    }

    /**
     * Añade la tabla de traspasos al módulo de datos.
     */
    @Override
    public void loadData() {
        dataModule().addTable("TRASPASOS",
                dataRow());
    }
}
