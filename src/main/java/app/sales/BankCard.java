/*
 * Defines the bank card window and the table definition used to list banks. Each constructor turns
 * on card mode and, when building, first creates the BankCardEditor and then has it lay itself
 * out, so the editor exists before setupEditor uses it. buildBankList reads bank contacts from
 * CONTACTOS, joins their BANCOS rows and derives a formatted account and the available risk. print
 * opens the bank sheet for the current cardKey.
 */
package app.sales;

import java.util.function.Function;

public class BankCard extends DictionaryBase {

	protected BankCardEditor editor;


	// ƒconstructor...........................................................
	/** @param build Si se establece {@code false}, este constructor no recrea los
	 * componentes de la clase (editor).
	 */

	public BankCard(AppContext2 a, AccountingParams as) {
		// Building is the default, so callers of this constructor always get an editor that is
		// created and laid out.
		this(a, as, true);
	}

	public BankCard(AppContext2 a, AccountingParams as, boolean build) {
		super(a, as);
		setCardMode(true);
		// With build false the editor field stays null until createEditor is called.
		if (build) {
			createEditor();
			setupEditor();
		}
	}


	// ƒcreateEditor..........................................................

	protected void createEditor() {
		editor = new BankCardEditor(this);
	}


	// ƒsetupEditor...........................................................

	protected void setupEditor() {
		editor.setBinding((BaseForm) null);
		editor.buildLayout();
	}


	// ƒonChange..............................................................

	protected void onChange(TabbedPane tabs) {}


	// ƒbuildBankList.........................................................
	/** Lista de bancos.
	 *
	 * @param a La ventana de la aplicación
	 * @param as Sesión contable
	 * @return La definición de tabla de bancos
	 */

	public static TableDefinition buildBankList(AppContext2 a, AccountingParams as) {

		// Rows are keyed by TIPO and CODIGO.
		TableDefinition table = new TableDefinition(a, "Bancos", "CONTACTOS", "TIPO,CODIGO", 1);
		table.addColumn("CODIGO", "Código", as.getLevelLimit(), "TIPO,CODIGO");
		table.addColumn("NOMBREF", "Nombre", 35, "TIPO,NOMBREF,CODIGO");
		table.addJoin("CODIGO", "CODIGO", "BANCOS B");
		table.addHiddenColumn("B.ENTIDAD");
		table.addHiddenColumn("B.SUCURSAL");
		table.addHiddenColumn("B.DCONTROL");
		table.addHiddenColumn("B.NCUENTA");
		// Joins the four account parts with dashes. For example, 1234, 5678, 90 and 0123456789
		// give 1234-5678-90-0123456789, which is 23 characters and matches the column width.
		table.addComputedColumn("Cuenta", 23, (Function<DataRow, Object>) r -> r.getValue("B.ENTIDAD") + "-" + r.getValue("B.SUCURSAL") + "-" + r.getValue("B.DCONTROL") + "-" + r.getValue("B.NCUENTA"));
		table.addHiddenColumn("B.RLIMITE");
		table.addHiddenColumn("B.RACTUAL");
		// Available risk is the limit minus the current risk. For example, 5000.00 - 1200.00 =
		// 3800.00.
		table.addComputedColumn("Riesgo Disp.", 9, 2, (Function<DataRow, Object>) r -> r.getDecimal("B.RLIMITE").subtract(r.getDecimal("B.RACTUAL")));
		table.addJoin("TIPO,CODIGO", "TIPO,CODIGO", "BANCOS");
		return table;
	}


	// ƒregisterAsCard........................................................

	@Override
	public void print() {
		// Opens the FichasBancos form keyed by the card currently shown.
		getContext().openForm("FichasBancos", cardKey);
	}
}
