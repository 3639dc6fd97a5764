/*
 * List of FABRICACION records whose title is chosen from the SITUACION value in the filter context
 * each time it is shown. Its filter columns put SITUACION before the record key.
 */
package app.sales;

class FabricacionesPorSituacion extends TableDefinition {
	FabricacionesPorSituacion(AppContext2 context) {
		super(context, "Fabricaciones por situaci\u00f3n", "FABRICACION", "ANYO,SERIE,NUMERO", 1);
		String filter = "SITUACION,ANYO,SERIE,NUMERO";
		addColumn("ANYO", "A\u00f1o", 4, filter);
		addColumn("SERIE", "S", 2, filter);
		addColumn("NUMERO", " N\u00famero ", 6, filter);
		addColumn("FECHA", "Fecha");
	}

	@Override
	public void showFiltered(String filter, DataRow context, boolean outer)
	{
		// '0', '1' and '2' each pick a title. Any other character throws AssertionError whether or
		// not assertions are enabled, before super.showFiltered runs.
		switch (context.getChar("SITUACION")) {
		case '0':
			setTitle("Fabricaciones en estudio");
			break;
		case '1':
			setTitle("Fabricaciones en curso");
			break;
		case '2':
			setTitle("Fabricaciones finalizadas");
			break;
		default:
			throw new AssertionError();
		}
		super.showFiltered(filter, context, outer);
	}
}
