/*
 * Dictionary editor for representatives in card mode, with a detail form built by an overridable
 * factory. The static builder defines the browse table over CONTACTOS, keyed by TIPO and CODIGO
 * and linked to REPRESENTANTES.
 */
package app.sales;

public class RepresentativeEditor extends DictionaryBase {

	RepresentativeForm2 detailPanel;

	RepresentativeAssignDialog assignDialog;

	public RepresentativeEditor(AppContext2 base, AccountingParams session, boolean initialize) {
		super(base, session);
		setCardMode(true);
		// Passing false lets a caller or subclass create and lay out the detail panel itself.
		if (initialize) {
			initDetailPanel();
			buildDetailPanel();
		}
	}

	public RepresentativeEditor(AppContext2 base, AccountingParams session) {
		this(base, session, true);
	}

	protected void initDetailPanel() {
		detailPanel = newDetailPanel();
	}

	protected void buildDetailPanel() {
		detailPanel.layoutComponents();
	}

	protected RepresentativeForm2 newDetailPanel() {
		return new RepresentativeForm2(this, true);
	}

	public static TableDefinition buildRepresentativeTable(
			AppContext2 base, AccountingParams session) {
		TableDefinition table = new RepresentativeTable(base,
				"Representantes",
				"CONTACTOS",
				"TIPO,CODIGO",
				1);
		// Each sort order starts with TIPO, keeping the type part of the key first.
		table.addColumn("CODIGO", " Código ",
				session.getLevelLimit(), "TIPO,CODIGO");
		table.addColumn("NOMBREF", "Nombre fiscal", 30, "TIPO,NOMBREF,CODIGO");
		table.addColumn("NOMBREC", "Nombre comercial", 30, "TIPO,NOMBREC,CODIGO");
		table.addColumn("DNICIF", "NIF", 9, "TIPO,DNICIF,CODIGO");
		table.addKeyLink("TIPO,CODIGO",
				"TIPO,CODIGO",
				"REPRESENTANTES",
				true);
		return table;
	}

	@Override public void print() {
		getContext().openForm("FichasRepresentantes", cardKey);
	}

}
