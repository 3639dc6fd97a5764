/*
 * Builds the parameter window of the supplier stock report. The constructor binds each input field
 * to a named column of the window's parameter row, pairs the code fields with their name fields
 * through lookups, and lays the fields out on two tabs: one with the filters and the report's
 * output options, and one holding the report's classification helper. refresh() reloads the base
 * window and then the helper.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;

import javax.swing.JPanel;

/**
 * Parameter window of the stock by supplier (PendingReceiptReport): the columns it binds are those
 * that PendingReceiptReport, ArticleTotalsPage and PendingReceiptRows read.
 */
class PendingReceiptParams extends ReportFrame {

	private final TextField supplierCode, supplierName = new TextField(40),
		startArticle = new TextField(15), startArticleName = new TextField(45),
		endArticle = new TextField(15), endArticleName = new TextField(45),
		familyCode = new TextField(10), familyName = new TextField(30);
	private final CheckBox pendingReceipt = new CheckBox("Unidades pendientes de recibir"),
		valuation = new CheckBox("Valorar"), series = new CheckBox("Detallar series");

	final PendingReceiptReport report;

	PendingReceiptParams(PendingReceiptReport report) {
		super(report);
		this.report = report;
		// Unlike the other fields, the supplier code field is made here, because its width comes
		// from the report context's general integer value. It must exist before the binding and
		// the Dictionaries.bind call below.
		supplierCode = new LookupField(report.context.getGeneralIntValue());
		setResizable(true);
		// These column names must match the ones queryPendingReceipt reads, such as "PROVEEDOR"
		// and "ARTINI". A renamed column would pass an empty value to the procedure.
		DataRow row = getParams();
		row.bind("PROVEEDOR", supplierCode);
		row.bind("ARTINI", startArticle);
		row.bind("ARTFIN", endArticle);
		row.bind("FAMILIA", familyCode);
		row.bind("FAM_NOM", familyName);
		row.bind("PDTRECUNI", pendingReceipt);
		row.bind("VALORAR", valuation);
		row.bind("ARTSERIES", series);
		Dictionaries.bind(this, supplierCode, supplierName, "PROVEEDORES", "Proveedor");
		addLookup(startArticle, startArticleName, "ARTICULOS", "Artículo inicio");
		addLookup(endArticle, endArticleName, "ARTICULOS", "Artículo fin");
		addLookup(familyCode, familyName, "FAMILIAS", "Familia");
		FormPanel articlePanel = new FormPanel();
		articlePanel.setBorder(new PanelBorder("Artículos"));
		articlePanel.addRow("Inicio:", startArticle, startArticleName);
		articlePanel.addRow("Fin:", endArticle, endArticleName);
		FormPanel filterPanel = new FormPanel();
		filterPanel.setBorder(new PanelBorder());
		filterPanel.addRow("Proveedor:", supplierCode, supplierName);
		filterPanel.addRow("Familia:", familyCode, familyName);
		filterPanel.addRow("", pendingReceipt);
		filterPanel.addRow("", valuation);
		filterPanel.addRow("", series);
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(articlePanel, BorderLayout.NORTH);
		mainPanel.add(filterPanel, BorderLayout.CENTER);
		mainPanel.add(report.createPanel(true), BorderLayout.SOUTH);
		TabbedPane tabs = new TabbedPane();
		tabs.addTab("Datos", mainPanel);
		// This tab shows the same TypeFilter whose mode and selection queryPendingReceipt sends to
		// INF_PRO_INVENTARIO, so the choices made here filter the report.
		tabs.addTab("Clasificación", report.helper);
		getContentPane().add(tabs);
	}

	@Override
	public void refresh() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		super.refresh();
		// The helper is not bound to the parameter row, so it gets its own refresh after the base
		// one.
		report.helper.refresh();
	}
}
