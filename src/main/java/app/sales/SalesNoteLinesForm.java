/*
 * Lists the sales delivery note lines of VENALBLIN tied to the owner's master form, keyed by order
 * line columns plus note year, series, number and line. The constructor adds the note key columns,
 * sets the composite key and builds the grid; loadData then registers the VENALBARANES table with
 * the data module using the same data row.
 */
package app.sales;

/**
 * Grid of sales delivery note lines.
 */

class SalesNoteLinesForm extends BaseNoteLinesForm {
	final AppContext owner;

	SalesNoteLinesForm(AppContext owner) {
		super(owner, "VENALBLIN",
				"Albaranes de venta");
		this.owner = owner;
		addKeyColumns(dataRow());
		String keun = "PEDANYO,PEDSERIE,PEDNUMERO,PEDLINEA,ANYO,SERIE,NUMERO,LINEA";
		setKey(keun);
		addField(owner.masterForm);
		CobrosTable table = grid();
		table.addColumn("ANYO", "Año", 4, keun);
		table.addColumn("SERIE", "S", 2, keun);
		table.addColumn("NUMERO", "Nº", 6, keun);
		table.addColumn("LINEA", " Línea ", 4, keun);
		table.addColumn("ARTICULO", "Artículo", 15);
		table.addJoin("ARTICULO", "CODIGO", "ARTICULOS A");
		table.addHiddenColumn("A.NOMBRE");
        table.addHiddenColumn("NOMBRE");
        // Shows the joined ARTICULOS name when it is not null and falls back to the line's own
        // NOMBRE otherwise, which is why both are loaded as hidden columns.
        table.addComputedColumn("Descripción", 28, 
                r -> {
                    Object nombre = r.getValue("A.NOMBRE");
                    return nombre == null? r.getValue("NOMBRE"):
                            nombre;
                });
		ArticleCodeField.addUnitsColumn(table,
				"UNIDADES", " Unidades ", 6, owner.unitFormat);
	}

	@Override
    protected void addKeyColumns(DataRow table) {
		super.addKeyColumns(table);
		table.addColumn("ANYO");
		table.addColumn("SERIE");
		table.addColumn("NUMERO");
		table.addColumn("LINEA");
	}

    /**
     * Añade la tabla de albaranes de venta al módulo de datos.
     */
    @Override
    public void loadData() {
        dataModule().addTable("VENALBARANES",
                dataRow());
    }
}
