/*
 * Form over the single PARVENTAS record, holding sales settings and outgoing mail settings on a
 * data tab and an e-mail tab. The constructor creates the fields and makes the parent window
 * resizable. It then fills the security combo, binds fields and lookups in configureFields, and
 * builds the tabs. Warehouse, delivery-note series, budget series and tax types are looked up in
 * their tables, and the cost accounts get name lookups only in debug mode. runTest hands the
 * current mail fields to the MailTest form.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ValueSource;

class SalesSettingsForm extends FormBase {



// components

private TextField warehouseField, warehouseNameField;

private TextField salesSeriesField, salesSeriesNameField;

private TextField budgetSeriesField, budgetSeriesNameField;

private TextField costTaxField, costTaxRateField;

private TextField saleTaxField, saleTaxRateField;

private TextField costTransportAccountField, costTransportAccountNameField;

private TextField costPackingAccountField, costPackingAccountNameField;

private TextField billingPeriodTextField;

private CheckBox confirmDueDatesBox, earlyPaymentDiscountBox;

private TextField mailFromField, mailBccField, smtpServerField, mailPortField, mailUserField;

private PasswordField mailPasswordField;

private ComboBox mailSecurityCombo;

private CheckBox verifyCertificateBox;

/**
 * webMenuBox stores MENUWEB and sits with the other option boxes on the data tab.
 */
private CheckBox webMenuBox;



// parent

final SalesSettingsWindow parent;



// constructor

SalesSettingsForm(SalesSettingsWindow theParent) {

super(theParent, "PARVENTAS", "Configuración de ventas");

parent = theParent;

// components

warehouseField = new LookupField(3);

warehouseNameField = new TextField(40);

salesSeriesField = new TextField(2);

salesSeriesNameField = new TextField(30);

budgetSeriesField = new TextField(2);

budgetSeriesNameField = new TextField(30);

costTaxField = new LookupField(1);

costTaxRateField = new DecimalField(4,2);

saleTaxField = new LookupField(1);

saleTaxRateField = new DecimalField(4,2);

// parent.settings is read here, so the parent field must already be set.
costTransportAccountField = new AccountCombo(parent.settings);

costTransportAccountNameField = new TextField(40);

costPackingAccountField = new AccountCombo(parent.settings);

costPackingAccountNameField = new TextField(40);

billingPeriodTextField = new TextField(40);

confirmDueDatesBox = new CheckBox("Confirmar fechas de vencimiento");

earlyPaymentDiscountBox = new CheckBox("Aplicar descuento por pronto pago en comisiones");

mailFromField = new TextField(40,120);

mailBccField = new TextField(40,120);

smtpServerField = new TextField(40,80);

mailPortField = new LookupField(5);

mailUserField = new TextField(40,80);

mailPasswordField = new PasswordField(40);

mailSecurityCombo = new ComboBox(false);

verifyCertificateBox = new CheckBox("Verificar certificado");

webMenuBox = new CheckBox("Activar el menú de configuración de la web");

// configuration

parent.setResizable(true);

setEditable(true);

setTestEnabled(true);

// The options are added before configureFields, so the default value T set there matches an
// existing option.
fillSecurityOptions();

configureFields();

addTabs();

}



private void fillSecurityOptions() {

mailSecurityCombo.addOption("Ninguna", null);

mailSecurityCombo.addOption("TLS", "T");

mailSecurityCombo.addOption("SSL", "S");

}



// business logic: configuration

private void configureFields() {

// form data

DataRow ficha = getRow();

// CODIGO has no field and is added only so the row can be keyed on it.
ficha.addColumn("CODIGO");

// data

ficha.bind("ALMACEN", warehouseField);

ficha.bind("VENCONFIRM", confirmDueDatesBox);

ficha.bind("VENSERIE", salesSeriesField);

ficha.bind("PRESUPSERIE", budgetSeriesField);

ficha.bind("IVAPORTES", costTaxField);

ficha.bind("IVAEMBAL", saleTaxField);

ficha.bind("CUPORTES", costTransportAccountField);

ficha.bind("CUEMBAL", costPackingAccountField);

ficha.bind("COMISPPAG", earlyPaymentDiscountBox);

ficha.bind("CTOSFACTXT", billingPeriodTextField);

// mail

ficha.bind("MAILFROM", mailFromField);

ficha.bind("MAILBCC", mailBccField);

ficha.bind("MAILSMTP", smtpServerField);

ficha.bind("MAILPORT", mailPortField);

ficha.bind("MAILUSER", mailUserField);

ficha.bind("MAILPASS", mailPasswordField);

ficha.bind("MAILSECUR", mailSecurityCombo);

ficha.bind("MAILTRUST", verifyCertificateBox);

ficha.bind("MENUWEB", webMenuBox);

// primary key

setKeyColumns("CODIGO");

// relations

addLookup(warehouseField, warehouseNameField, "ALMACENES", "Almacén");

setRequired(warehouseField, "Almacén");

// The cast selects the setDefault overload that takes a ValueSource, giving the billing period
// field the initial text Periodo de facturación.
setDefault((ValueSource) billingPeriodTextField, "Periodo de facturación");

addLookup(salesSeriesField, salesSeriesNameField, "VENSERIES", "Serie de albarán");

addLookup(budgetSeriesField, budgetSeriesNameField, "PRESUPSERIES", "Serie de presupuesto");

// group tax types

// cost

DataRow costTax = new DataRow();

costTax.bind("CODIGO", costTaxField);

costTax.bind("PORCENT", costTaxRateField);

addLookup("CODIGO", costTax, "IVATIPOS", "IVA de portes");

// sale

DataRow saleTax = new DataRow();

saleTax.bind("CODIGO", saleTaxField);

saleTax.bind("PORCENT",saleTaxRateField);

addLookup("CODIGO", saleTax, "IVATIPOS", "IVA de embalajes");

// groups accounts

if (AccountingParams.isDebugMode()) {

AccountBinder.bind(this, costTransportAccountField, costTransportAccountNameField, "Cuenta de portes");

AccountBinder.bind(this, costPackingAccountField, costPackingAccountNameField, "Cuenta de embalajes");

}

// initial values

setDefault(mailSecurityCombo, "T");

setDefault(verifyCertificateBox, true);

}



// tabs creation

private void addTabs() {

TabbedPane tabbedPane = new TabbedPane();

tabbedPane.addTab(" Datos ", buildDataTab());

tabbedPane.addTab(" e-mail ", buildMailTab());

getContentPanel().add(tabbedPane);

}



// layouts

private JComponent buildDataTab() {

FormPanel generalForm = new FormPanel();

generalForm.setBorder(new PanelBorder());

generalForm.addRow("Almacén:", warehouseField, warehouseNameField);

generalForm.addRow("Serie albarán:", salesSeriesField, salesSeriesNameField);

generalForm.addRow("Serie presupuesto:", budgetSeriesField, budgetSeriesNameField);

if (AccountingParams.isDebugMode()) {

generalForm.addRow("Cuenta portes:", costTransportAccountField, costTransportAccountNameField);

generalForm.addRow("Cuenta embalajes:", costPackingAccountField, costPackingAccountNameField);

}

FormPanel genOptionsForm = new FormPanel();

genOptionsForm.setBorder(new PanelBorder());

genOptionsForm.addRow(confirmDueDatesBox);

genOptionsForm.addRow(earlyPaymentDiscountBox);

genOptionsForm.addRow(webMenuBox);

FormPanel taxForm = new FormPanel();

taxForm.setBorder(new PanelBorder());

taxForm.addRow("IVA portes:", costTaxField, costTaxRateField);

taxForm.append("%");

taxForm.addRow("IVA embalajes:", saleTaxField, saleTaxRateField);

taxForm.append("%");

FormPanel billingForm = new FormPanel();

billingForm.setBorder(new PanelBorder("Facturación de contratos"));

billingForm.addRow("Texto del periodo de facturación:", billingPeriodTextField);

JPanel taxAndOptions = new JPanel(new BorderLayout());

taxAndOptions.add(taxForm, BorderLayout.WEST);

taxAndOptions.add(genOptionsForm, BorderLayout.CENTER);

JPanel genPanel = new JPanel(new BorderLayout());

genPanel.add(taxAndOptions,BorderLayout.NORTH);

genPanel.add(billingForm, BorderLayout.CENTER);

JPanel dataLayout = new JPanel(new BorderLayout());

dataLayout.add(generalForm, BorderLayout.NORTH);

dataLayout.add(genPanel, BorderLayout.CENTER);

return dataLayout;

}



private JComponent buildMailTab() {

FormPanel mailForm = new FormPanel();

mailForm.setBorder(new PanelBorder());

mailForm.addRow("e-mail remitente:", mailFromField);

mailForm.addRow("e-mail CCO:", mailBccField);

mailForm.addGap(8);

mailForm.addRow("Servidor SMTP:", smtpServerField);

mailForm.addRow("Puerto:", mailPortField);

mailForm.append("(en blanco equivale al predeterminado)");

// The security combo and the certificate box share one row, with a blank label between them.
mailForm.addRow("Seguridad:", mailSecurityCombo, " ");

mailForm.append(verifyCertificateBox);

mailForm.addGap(8);

mailForm.addRow("Usuario:", mailUserField);

mailForm.addRow("Clave:", mailPasswordField);

return mailForm;

}



// sends a test mail with the current mail settings

@Override

public void runTest() {

	// A fresh row binds the same eight mail fields under the column names used in configureFields.
	// The MailTest form is then opened with that row, so the test takes its settings from these
	// fields.
	DataRow ficha = new DataRow();

	ficha.bind("MAILFROM",mailFromField);

	ficha.bind("MAILBCC",mailBccField);

	ficha.bind("MAILSMTP",smtpServerField);

	ficha.bind("MAILPORT",mailPortField);

	ficha.bind("MAILSECUR",mailSecurityCombo);

	ficha.bind("MAILTRUST",verifyCertificateBox);

	ficha.bind("MAILUSER",mailUserField);

	ficha.bind("MAILPASS",mailPasswordField);

	getContext().openForm("MailTest", ficha);

}



}
