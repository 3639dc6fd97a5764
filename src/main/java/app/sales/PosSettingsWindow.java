/*
 * Window that edits the point-of-sale parameters in PARTPV, one record keyed by CODIGO. The
 * constructor creates every field, configurePosParams binds them to the form row and attaches
 * lookups, and buildPanels places them. Both steps use the fields, so creation comes first. Five
 * accounting concept codes are looked up in CONCONT and marked required, while the exchange note
 * and exchanged invoice series look up VENSERIES and IVASREP.
 */
package app.sales;

import java.awt.BorderLayout;

public class PosSettingsWindow extends BaseFrame {



// components

private TextField cashConceptField, cashConceptNameField;

private TextField voucherConceptField, voucherConceptNameField;

private TextField cardConceptField, cardConceptNameField;

private TextField miscConceptField, miscConceptNameField;

private TextField closingConceptField, closingConceptNameField;

private TextField exchangeNoteSeriesField, exchangeNoteSeriesNameField;

private TextField exchangedInvoiceSeriesField, exchangedInvoiceSeriesNameField;



public PosSettingsWindow(AppContext2 ctx) {

super(ctx);

// components

cashConceptField = new LookupField(3);

cashConceptNameField = new TextField(15);

voucherConceptField = new LookupField(3);

voucherConceptNameField = new TextField(15);

cardConceptField = new LookupField(3);

cardConceptNameField = new TextField(15);

miscConceptField = new LookupField(3);

miscConceptNameField = new TextField(15);

closingConceptField = new LookupField(3);

closingConceptNameField = new TextField(15);

exchangeNoteSeriesField = new TextField(2);

exchangeNoteSeriesNameField = new TextField(30);

exchangedInvoiceSeriesField = new TextField(2);

exchangedInvoiceSeriesNameField = new TextField(30);

// form panels

configurePosParams();

buildPanels();

}

private void configurePosParams() {

// build form

FormBase ficha = new FormBase(this,"PARTPV","Parámetros del punto de venta");

ficha.setEditable(true);

// values

DataRow f = ficha.getRow();

// CODIGO is added as a plain column with no field and serves only as the key set below.
f.addColumn("CODIGO");

f.bind("CONEFECTIVO", cashConceptField);

f.bind("CONBONO", voucherConceptField);

f.bind("CONTARJETA", cardConceptField);

f.bind("CONVARIOS", miscConceptField);

f.bind("CONCIERRE", closingConceptField);

f.bind("ALBSCANJE", exchangeNoteSeriesField);

f.bind("IVASCANJEADA", exchangedInvoiceSeriesField);

// pk

ficha.setKeyColumns("CODIGO");

// refs

String names = "Concepto de cobro en efectivo";

ficha.addLookup(cashConceptField,cashConceptNameField,"CONCONT", names);

ficha.setRequired(cashConceptField, names);

names = "Concepto de cobro con bono";

ficha.addLookup(voucherConceptField,voucherConceptNameField,"CONCONT", names);

ficha.setRequired(voucherConceptField, names);

names = "Concepto de cobro con tarjeta";

ficha.addLookup(cardConceptField,cardConceptNameField,"CONCONT", names);

ficha.setRequired(cardConceptField, names);

names = "Concepto de cobros y pagos varios";

ficha.addLookup(miscConceptField,miscConceptNameField,"CONCONT", names);

ficha.setRequired(miscConceptField, names);

names = "Concepto de cierre";

ficha.addLookup(closingConceptField,closingConceptNameField,"CONCONT", names);

ficha.setRequired(closingConceptField, names);

// Unlike the concepts above, the two series lookups get no setRequired call.
ficha.addLookup(exchangeNoteSeriesField, exchangeNoteSeriesNameField, "VENSERIES", "Serie del albarán de canje");

ficha.addLookup(exchangedInvoiceSeriesField, exchangedInvoiceSeriesNameField, "IVASREP", "Serie de la factura canjeada");


}

// layouts

private void buildPanels() {

// accounting concepts

if (AccountingParams.isDebugMode()) {

FormPanel breakdownPanel = new FormPanel();

breakdownPanel.setBorder(new PanelBorder());

breakdownPanel.addRow("Concepto de cobro en efectivo:", cashConceptField, cashConceptNameField);

breakdownPanel.addRow("Concepto de cobro con bono:", voucherConceptField, voucherConceptNameField);

breakdownPanel.addRow("Concepto de cobro con tarjeta:", cardConceptField, cardConceptNameField);

breakdownPanel.addRow("Concepto de cobros y pagos varios:", miscConceptField, miscConceptNameField);

breakdownPanel.addRow("Concepto de cierre:", closingConceptField, closingConceptNameField);

getContentPane().add(breakdownPanel, BorderLayout.NORTH);

}

// summary invoices

FormPanel summaryPanel = new FormPanel();

summaryPanel.setBorder(new PanelBorder("Facturas recapitulativas"));

summaryPanel.addRow("Serie de albarán de canje:", exchangeNoteSeriesField, exchangeNoteSeriesNameField);

summaryPanel.addRow("Serie de factura canjeada:", exchangedInvoiceSeriesField, exchangedInvoiceSeriesNameField);

getContentPane().add(summaryPanel, BorderLayout.CENTER);

}



}
