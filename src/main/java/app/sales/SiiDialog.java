/*
 * Frame for SII submissions. It reads the auto-send setting and creates the submission form, two
 * response forms (SIIIVAREP, SIIIVASOP) and a payments form; only the submission form is built
 * here. buildSiiTable describes the SIIENVIOS browse list, sorted by descending code or date.
 */
package app.sales;

public class SiiDialog extends BaseFrame {

	boolean autoSend;

	SiiSubmissionForm sendsPanel;

	SiiResponseForm repercutidoPanel;

	SiiResponseForm soportadoPanel;

	SiiPaymentsForm summaryPanel;

	public SiiDialog(AppContext2 base, AccountingParams session) {
		super(base);
		setResizable(true);
		autoSend = session.getIvaParams().isAutoSend();
		sendsPanel = new SiiSubmissionForm(this);
		repercutidoPanel = new SiiResponseForm(this, "SIIIVAREP",
				"IVA repercutido");
		soportadoPanel = new SiiResponseForm(this, "SIIIVASOP",
				"IVA soportado");
		summaryPanel = new SiiPaymentsForm(this);
		sendsPanel.buildPanel();
	}

	public static TableDefinition buildSiiTable(AppContext2 base) {
		TableDefinition t = new TableDefinition(base, "Envíos SII",
				"SIIENVIOS", "CODIGO");
		t.addColumn("CODIGO", "Código", 9, "CODIGO DESC");
		t.addColumn("NOMBRE", "Nombre", 30);
		t.addColumn("FECHA", "Fecha", "FECHA DESC,CODIGO DESC");
		t.addColumn("HORA", "Hora");
		t.addColumn("ESTADO", "Estado", 21);
		return t;
	}
}
