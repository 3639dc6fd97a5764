/*
 * Form over the single PARCOMPRAS record, holding purchase settings and outgoing mail settings on
 * two tabs. The constructor creates the fields and fills the security combo, then binds everything
 * in configureFields, wires the check-box rule in addListeners and builds the tabs, in that order.
 * Tax type codes are looked up in IVATIPOS to show their rates, and the two cost accounts get name
 * lookups only in debug mode. runTest copies the mail fields into a fresh row and opens the
 * MailTest form with it.
 */
package app.sales;

import java.awt.event.ItemListener;

import javax.swing.JComponent;

class PurchaseSettingsForm extends FormBase {

// components

private TextField warehouseField, warehouseNameField;

private TextField invoiceSeriesField, invoiceSeriesNameField;

private TextField costTaxField, costTaxRateField;

private TextField saleTaxField, saleTaxRateField;

private TextField costTransportAccountField, costTransportAccountNameField;

private TextField costPackingAccountField, costPackingAccountNameField;

private CheckBox updateCostPricesBox, updateSalePricesBox, confirmPriceChangesBox, confirmDueDatesBox, confirmBreakdownBox;

private TextField mailFromField, mailBccField, smtpServerField, mailPortField, mailUserField;

private PasswordField mailPasswordField;

private ComboBox mailSecurityCombo;

private CheckBox verifyCertificateBox;

// parent

final PurchaseSettingsWindow parent;

// construction

PurchaseSettingsForm(PurchaseSettingsWindow theParent) {

super(theParent,"PARCOMPRAS","Configuración de compras");

parent = theParent;

// components

warehouseField = new LookupField(3);

warehouseNameField = new TextField(40);

invoiceSeriesField = new TextField(2);

invoiceSeriesNameField = new TextField(30);

costTaxField = new LookupField(1);

costTaxRateField = new DecimalField(4,2);

saleTaxField = new LookupField(1);

saleTaxRateField = new DecimalField(4,2);

// The account combos take parent.settings, so parent must be assigned before this line.
costTransportAccountField = new AccountCombo(parent.settings);

costTransportAccountNameField = new TextField(40);

costPackingAccountField = new AccountCombo(parent.settings);

costPackingAccountNameField = new TextField(40);

updateCostPricesBox = new CheckBox("Actualizar precios de coste de artículos");

updateSalePricesBox = new CheckBox("Actualizar precios de venta de artículos");

confirmPriceChangesBox = new CheckBox("Confirmar cambios de precios");

confirmDueDatesBox = new CheckBox("Confirmar fechas de vencimiento");

confirmBreakdownBox = new CheckBox("Confirmar desglose de bases");

mailFromField = new TextField(40,120);

mailBccField = new TextField(40,120);

smtpServerField = new TextField(40,80);

mailPortField = new LookupField(5);

mailUserField = new TextField(40,80);

mailPasswordField = new PasswordField(40);

mailSecurityCombo = new ComboBox(false);

verifyCertificateBox = new CheckBox("Verificar certificado");

// configuration

setEditable(true);

setTestEnabled(true);

// The option values null, T and S are what MAILSECUR stores. With the default set in
// configureFields, a new record starts on TLS.
mailSecurityCombo.addOption("Ninguna",null);

mailSecurityCombo.addOption("TLS","T");

mailSecurityCombo.addOption("SSL","S");

configureFields();

addListeners();

// tabs

addTabs();

}

// business logic

private void configureFields() {

// form data

DataRow ficha = getRow();

ficha.addColumn("CODIGO");

// data

ficha.bind("ALMACEN", warehouseField);

ficha.bind("APCOSTES", updateCostPricesBox);

ficha.bind("APVENTAS", updateSalePricesBox);

ficha.bind("APCONFIRM", confirmPriceChangesBox);

ficha.bind("VENCONFIRM", confirmDueDatesBox);

ficha.bind("DESCONFIRM", confirmBreakdownBox);

ficha.bind("FACSERIE", invoiceSeriesField);

ficha.bind("IVAPORTES", costTaxField);

ficha.bind("IVAEMBAL", saleTaxField);

ficha.bind("CUPORTES", costTransportAccountField);

ficha.bind("CUEMBAL", costPackingAccountField);

// mail

ficha.bind("MAILFROM", mailFromField);

ficha.bind("MAILBCC", mailBccField);

ficha.bind("MAILSMTP", smtpServerField);

ficha.bind("MAILPORT", mailPortField);

ficha.bind("MAILSECUR", mailSecurityCombo);

ficha.bind("MAILTRUST", verifyCertificateBox);

ficha.bind("MAILUSER", mailUserField);

ficha.bind("MAILPASS", mailPasswordField);

// primary key

setKeyColumns("CODIGO");

// relations

addLookup(warehouseField, warehouseNameField, "ALMACENES", "Almacén");

setRequired(warehouseField, "Almacén");

addLookup(invoiceSeriesField, invoiceSeriesNameField, "IVASSOP", "Serie de facturación");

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

private void addListeners() {

// This first call sets the enabled state from the current boxes before any listener exists.
// Without it, the dependent boxes would not follow the cost box until that box changes.
updateDependentBoxes();

// The same listener goes on all three boxes but only reads the cost box, so a change to either of
// the other two just reapplies the same rule.
ItemListener il = event -> updateDependentBoxes();

updateCostPricesBox.addItemListener(il);

updateSalePricesBox.addItemListener(il);

confirmPriceChangesBox.addItemListener(il);

}

private void addTabs() {

TabbedPane tabbedPane = new TabbedPane();

tabbedPane.addTab(" Datos ", buildDataTab());

tabbedPane.addTab(" e-mail ", buildMailTab());

getContentPanel().add(tabbedPane);

}

// layouts

private JComponent buildDataTab() {

FormPanel dataPanel = new FormPanel();

dataPanel.setBorder(new PanelBorder());

dataPanel.addRow("Almacén:", warehouseField, warehouseNameField);

dataPanel.addRow("Serie de facturación:", invoiceSeriesField, invoiceSeriesNameField);

if (AccountingParams.isDebugMode()) {

dataPanel.addGap(4);

dataPanel.addRow("Cuenta de portes:", costTransportAccountField, costTransportAccountNameField);

dataPanel.addRow("Cuenta de embalajes:", costPackingAccountField, costPackingAccountNameField);

}

dataPanel.addGap(4);

dataPanel.addRow("IVA de portes:", costTaxField, costTaxRateField);

dataPanel.append("%");

dataPanel.addRow("IVA de embalajes:", saleTaxField, saleTaxRateField);

dataPanel.append("%");

dataPanel.addGap(4);

dataPanel.addRow("", updateCostPricesBox);

dataPanel.addRow("", updateSalePricesBox);

dataPanel.addRow("", confirmPriceChangesBox);

dataPanel.addRow("", confirmDueDatesBox);

// The breakdown confirmation box is bound to DESCONFIRM in every mode but shown only in debug
// mode.
if (AccountingParams.isDebugMode()) dataPanel.addRow("", confirmBreakdownBox);

return dataPanel;

}

private JComponent buildMailTab() {

FormPanel mailPanel = new FormPanel();

mailPanel.setBorder(new PanelBorder());

mailPanel.addRow("e-mail remitente:", mailFromField);

mailPanel.addRow("e-mail CCO:", mailBccField);

mailPanel.addGap(8);

mailPanel.addRow("Servidor SMTP:", smtpServerField);

mailPanel.addRow("Puerto:", mailPortField);

mailPanel.append("(en blanco equivale al predeterminado)");

mailPanel.addRow("Seguridad:", mailSecurityCombo, " ");

mailPanel.append(verifyCertificateBox);

mailPanel.addGap(8);

mailPanel.addRow("Usuario:", mailUserField);

mailPanel.addRow("Clave:", mailPasswordField);

mailPanel.addGap(8);

return mailPanel;

}

// internal logic

private void updateDependentBoxes() {

boolean costChecked = updateCostPricesBox.isSelected();

updateSalePricesBox.setEnabled(costChecked);

confirmPriceChangesBox.setEnabled(costChecked);

if (!costChecked) {

updateSalePricesBox.setSelected(false);

confirmPriceChangesBox.setSelected(false);

}

}

// sends a test mail with the current mail settings

@Override

public void runTest() {

// The test row binds the same eight mail fields under the same column names as configureFields,
// and this row is what the MailTest form receives.
DataRow ficha = new DataRow();

ficha.bind("MAILFROM", mailFromField);

ficha.bind("MAILBCC", mailBccField);

ficha.bind("MAILSMTP", smtpServerField);

ficha.bind("MAILPORT", mailPortField);

ficha.bind("MAILSECUR", mailSecurityCombo);

ficha.bind("MAILTRUST", verifyCertificateBox);

ficha.bind("MAILUSER", mailUserField);

ficha.bind("MAILPASS", mailPasswordField);

getContext().openForm("MailTest", ficha);

}

}
