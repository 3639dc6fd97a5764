package app.sales;

import java.awt.BorderLayout;

/**
 * The record of a supported-VAT invoice (IVASOP) in its register window: its key, its supplier or
 * creditor, its dates, the five VAT brackets and the customs document (DUA); the window's tabs show
 * it beside the documents attached to it.
 */
class TabPage extends BaseForm {
    final SupportedVatRegister window;
    final TextField seriesName = new TextField(30), contactType = new TextField(1), contactName = new TextField(40),
	    document = new TextField(20), duaNumber = new TextField(20);
    final LookupField contactCode;
    final DateField date = new DateField(), documentDate = new DateField(), duaDate = new DateField(),
	    duaRegDate = new DateField();
    final DecimalField exempt = new DecimalField(9, 2);
    final DecimalField[] bases = new DecimalField[6], rates = new DecimalField[6], amounts = new DecimalField[6];

    TabPage(SupportedVatRegister owner) {
	super(owner, "IVASOP", "Registro de IVA soportado");
	window = owner;
	contactCode = new LookupField(owner.config.getLevelLimit());
	DataRow row = getRow();
	row.bind("ANYO", owner.amountField);
	row.bind("SERIE", owner.warningField);
	row.bind("NUMERO", owner.totalField);
	row.bind("FECHAREG", date);
	row.bind("FECHADOC", documentDate);
	row.bind("DOCUMENTO", document);
	row.bind("CONTIP", contactType);
	row.bind("CONCOD", contactCode);
	row.bind("BASEEX", exempt);
	for (int i = 1; i <= 5; i++) {
	    row.bind("IVABIM" + i, bases[i] = new DecimalField(9, 2));
	    row.bind("IVAPOR" + i, rates[i] = new DecimalField(2, 2));
	    row.bind("IVAIMP" + i, amounts[i] = new DecimalField(9, 2));
	}
	row.bind("DUANUMERO", duaNumber);
	row.bind("DUAFECHA", duaDate);
	row.bind("DUAFECHAREG", duaRegDate);
	row.addColumn("FECHAOPE");
	row.addColumn("CAMBIO");
	row.addColumn("TRIBPDTENV");
	// A record typed here is in the accounting currency.
	setDefault("CAMBIO", Amounts.ONE);
	setKeyColumns("ANYO,SERIE,NUMERO");
	DataRow s = new DataRow();
	s.bind("CODIGO", owner.warningField);
	s.bind("NOMBRE", seriesName);
	s.bind("TIPOFAC", owner.typeHolder);
	addLookup("CODIGO", s, "IVASSOP", "Serie");
	DataRow c = new DataRow();
	c.bind("TIPO", contactType);
	c.bind("CODIGO", contactCode);
	c.bind("NOMBREF", contactName);
	addLookup("TIPO,CODIGO", c, "CONTACTOS", "Proveedor");
	setFieldEnabled(seriesName, false);
	setFieldEnabled(contactName, false);
    }

    /**
     * A record without an operation date was made on its date (FECHAOPE); a new one is pending for the
     * SII's sends when the company is on the SII, as VatRecord decides for a received invoice.
     */
    @Override
    public void beforeSave() {
	if (getRow().getValue("FECHAOPE") == null) getRow().set("FECHAOPE", date.getObject());
	if (isNewRecord()) getRow().set("TRIBPDTENV", window.config.getIvaParams().isSii());
    }

    /** Puts the record and its documents in the window's tabs. */
    void buildPanel() {
	FormPanel p = new FormPanel();
	p.setBorder(new PanelBorder());
	p.addRow("Año:", window.amountField);
	p.addRow("Serie:", window.warningField, seriesName);
	p.addRow("Número:", window.totalField);
	p.addRow("Fecha:", date);
	p.addRow("Documento:", document, documentDate);
	p.addRow("Proveedor:", contactType, contactCode, contactName);
	p.addGap(4);
	p.addRow("Exento:", exempt);
	for (int i = 1; i <= 5; i++)
	    p.addRow("Base " + i + ":", bases[i], rates[i], amounts[i]);
	p.addGap(4);
	p.addRow("DUA:", duaNumber, duaDate);
	p.addRow("Registro DUA:", duaRegDate);
	window.statusCombo.addTab("Registro", p);
	window.statusCombo.addTab("Documentos", window.listModel.createPanel());
	window.getContentPane().add(window.statusCombo, BorderLayout.CENTER);
    }
}
