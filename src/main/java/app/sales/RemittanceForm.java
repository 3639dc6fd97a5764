package app.sales;

import java.math.BigDecimal;
import java.util.function.Function;

/** Frame para la entrada de remesas.
*/
public class RemittanceForm extends BaseFrame {

	AccountingParams context;

	RemittanceEditor remittanceEditor;

	EffectsForm effectsForm;

	public RemittanceForm(AppContext2 appContext, AccountingParams params) {
		super(appContext);
		setResizable(true);
		this.context = params;
		// Order matters: EffectsForm calls setMaster() on remittanceEditor, so the editor must
		// exist first.
		remittanceEditor = new RemittanceEditor(this);
		effectsForm = new EffectsForm(this);
		// Must run last, because the layout embeds effectsForm's table view.
		remittanceEditor.buildLayout();
	}

	/** Define la lista de remesas.
	@return La definición de la lista.
	*/
	public static TableDefinition buildListModel(AppContext2 appContext, AccountingParams params) {
		TableDefinition def = new TableDefinition(appContext, "Remesas", "REMESAS", "CODIGO");
		def.addColumn("CODIGO", "Nº", 6, "CODIGO");
		def.addColumn("FECHA", "Fecha", "FECHA,CODIGO");
		def.addColumn("BANCO", "", params.getLevelLimit(), "BANCO,CODIGO");

		// Join para obtener el nombre del banco
		def.addJoin("'B',BANCO", "TIPO,CODIGO", "CONTACTOS B");
		def.addColumn("B.NOMBREF", "Bancos", 30);

		// Tipo de la remesa
		def.addColumn("TIPO", "T", 1);

		// El total de la remesa es la suma de los importes al cobro, pagados e impagados.
		// La última columna indica si el importe al cobro es distinto de 0.
		def.addHiddenColumn("TOTALC");
		def.addHiddenColumn("TOTPAG");
		def.addHiddenColumn("TOTIMP");
		// Sum of the three stored totals, for example 100.00 + 50.00 + 25.00 = 175.00. Each field
		// is added above so the row carries it.
		def.addComputedColumn("Total", 9, 2, (Function<DataRow, Object>) r -> {
			BigDecimal b1 = r.getDecimal("TOTALC");
			BigDecimal b2 = r.getDecimal("TOTPAG");
			BigDecimal b3 = r.getDecimal("TOTIMP");
			return b1.add(b2).add(b3);
		});
		// True whenever TOTALC is non-zero, negative values included.
		def.addComputedColumn("", (Function<DataRow, Object>) r -> {
			BigDecimal b1 = r.getDecimal("TOTALC");
			return Boolean.valueOf(b1.signum() != 0);
		});

		// B.TIPO is loaded so it can serve as the first key of the lookup below.
		def.addHiddenColumn("B.TIPO");
		def.addLink("B.TIPO,BANCO,X.NOMBREF", "TIPO,CODIGO,NOMBREF", appContext.getTableDefinition("BancosRiesgos"), new Object[0]);

		return def;
	}
}
