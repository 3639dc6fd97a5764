package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;

import javax.swing.JComponent;

import lib.util.ConstantValue;
import lib.util.DefaultedValue;
import lib.util.ValueHolder;

/**
 * Header form of a purchase delivery note (COMALBARANES): the supplier, the date and number of its
 * note, its payment method and discounts (the supplier's, unless typed), carriage and packaging,
 * the quote it came from and the invoice that took it.
 */
class PurchaseDeliveryNoteHeader extends DeliveryNoteHeaderForm {

	TextField noteNumber = new TextField(15, true), supplierName = new TextField(40), paymentName = new TextField(30);
	ValueHolder currency = new ValueHolder(), exchangeRate = new ValueHolder(), invoiceDate = new ValueHolder(),
			invoiceNumber = new ValueHolder();

	PurchaseDeliveryNoteHeader(PurchaseDeliveryNotesWindow window) {
		super(window, "Compras - Albaranes", 0, false);
		setProcedure("FRM_COMALBARANES");
		setKeyColumns("PROVEEDOR,FECHA,NUMERO");
		DataRow row = getRow();
		row.bind("PROVEEDOR", customer);
		row.bind("FECHA", issueDate);
		row.bind("NUMERO", noteNumber);
		row.bind("FORMAPAGO", paymentForm);
		row.bind("DTOCOM", vatPercent);
		row.bind("DTOESP", surchargePercent);
		row.bind("DTOPPAG", retentionPercent);
		row.bind("PORTES", baseAmount);
		row.bind("EMBALAJES", taxAmount);
		row.bind("CAMBIO", exchangeRate);
		row.bind("PROYECTO", projectCode);
		row.bind("PRESANYO", year);
		row.bind("PRESSERIE", series);
		row.bind("PRESNUMERO", number);
		row.bind("FACFECHA", invoiceDate);
		row.bind("FACNUMERO", invoiceNumber);
		row.bind("OBSERV", notesField);

		// The supplier gives its VAT flag (the lines' VAT type), currency, payment method and discounts.
		DataRow supplierRow = new DataRow();
		supplierRow.bind("CODIGO", customer);
		supplierRow.bind("IVA", totalField);
		supplierRow.bind("MONEDA", currency);
		supplierRow.bind("FORMAPAGO", new DefaultedValue(paymentForm));
		supplierRow.bind("DTOCOM", new DefaultedValue(vatPercent));
		supplierRow.bind("DTOESP", new DefaultedValue(surchargePercent));
		supplierRow.bind("DTOPPAG", new DefaultedValue(retentionPercent));
		addLookup("CODIGO", supplierRow, owner.partyTable, owner.partyLabel);
		DataRow nameRow = new DataRow();
		nameRow.bind("TIPO", new ConstantValue("P"));
		nameRow.bind("CODIGO", customer);
		nameRow.bind("NOMBREF", supplierName);
		addLink("TIPO,CODIGO", nameRow, "CONTACTOS");
		addLookup(paymentForm, paymentName, "FORMASPAGO", "Forma de pago");
		setRequired(issueDate, "Fecha");
		setRequired(noteNumber, "Número");
		setFieldEnabled(year, false);
		setFieldEnabled(series, false);
		setFieldEnabled(number, false);
		buildForm();
	}

	/** The supplier, date and number of the note, its conditions, totals and remarks. */
	JComponent createPanel() {
		FormPanel panel = new FormPanel();
		panel.setBorder(new PanelBorder());
		panel.addRow("Proveedor:", customer, supplierName);
		panel.addRow("Fecha:", issueDate);
		panel.append(" Número:");
		panel.addRow(noteNumber);
		panel.addRow("Forma de pago:", paymentForm, paymentName);
		panel.addRow("Dtos.:", vatPercent, surchargePercent);
		panel.addRow(retentionPercent);
		panel.addRow("Portes:", baseAmount);
		panel.append(" Embalajes:");
		panel.addRow(taxAmount);
		panel.addRow("Proyecto:", projectCode, projectName);
		panel.addRow("Presupuesto:", year, series);
		panel.addRow(number);
		panel.addRow("Total:", totalAmount);
		panel.addRow("Observaciones:", notesField);
		return panel;
	}

	/** A new note takes the exchange rate of its supplier's currency on its date. */
	@Override
	public void store() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
			SocketException {
		if (isNewRecord())
			exchangeRate.setObject(SalesDeliveryNoteHeader.exchangeRate(this, currency.getObject(), issueDate.getObject()));
		super.store();
	}
}
