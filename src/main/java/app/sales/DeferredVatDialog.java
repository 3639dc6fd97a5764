/*
 * Collects the year, series, number, date and time for closing the parent's deferred VAT. These go
 * to the IVA_DIFERIDO procedure together with the parent record id and its VAT record key. After
 * the call, the parent's VAT record takes the entered year and series and the NUMERO returned by
 * the procedure. calculate then refreshes the parent so it shows the result.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XDate;
import lib.util.XTime;
import lombok.SneakyThrows;

/**
 * Caja de diálogo para cierre de IVA diferido.
 */
@SuppressWarnings("serial")
class DeferredVatDialog extends DataDialog {
	
	private LookupField yearField = new LookupField(4);
	
	private TextField serieField = new TextField(2);
	
	private TextField serieNameField = new TextField(30);

	private LookupField numberField = new LookupField(6);
	
	private DateField dateField = new DateField();
	
	private TimeField timeField = new TimeField();
	
	private CheckBox registerButton = new CheckBox("Registrar asiento");
	
	final BaseEditForm parent;
	
	DeferredVatDialog(BaseEditForm parent) {
		super(parent.getOwnerWindow(), parent.getTitle() + " - Finalizar IVA diferido");
		this.parent = parent;
		DataRow r = getSessionState();
		r.bind("ANYO", yearField);
		r.bind("SERIE", serieField);
		r.bind("NUMERO", numberField);
		r.bind("FECHAREG", dateField);
		// Date and time default to the current moment. Unlike the other four fields, the time
		// field is not bound to the session row.
		setDefaultValue(dateField, XDate.CURRENT);
		setDefaultValue(timeField, XTime.CURRENT);
		FormPanel p1 = new FormPanel();
		p1.addRow("Año:", yearField);
		p1.addSeparator();
		p1.addRow("Serie:", serieField, serieNameField);
		p1.addSeparator();
		p1.addRow("Número:", numberField);
		FormPanel p2 = new FormPanel();
		p2.addRow("Fecha:", dateField);
		p2.addSeparator();
		p2.addRow("Hora:", timeField);
		BoxPanel panel = new BoxPanel(true);
		panel.setBorder(new PanelBorder());
		panel.add(p1);
		panel.add(p2);
		// The register checkbox is laid out only in debug mode, and its default below follows the
		// same flag.
		if (AccountingParams.isDebugMode()) {
			p2.addSeparator();
			p2.addRow("", registerButton);
		}
		getContentPane().add(panel);
		addDependentAction("ANYO,NUMERO", r, parent.getLookupSource(), true);
		showPair(serieField, serieNameField, parent.seriesLookup, "Serie");
		// The default year is the current date's year as computed by the parent VAT record's
		// calendar.
		setDefaultValue(yearField, parent.vatRecord.calendar.getYear(new XDate()));
		setLabel(serieField, "Serie");
		setDefaultValue(registerButton, AccountingParams.isDebugMode());
	}


	@Override
	public void calculate() throws EOFException, FileNotFoundException, 
										InterruptedIOException, SocketException, SQLException {
		super.calculate();
		parent.refresh();
	}

	@SneakyThrows
	@Override
	public void onCalculate() {
		try (PreparedStatement ps = getConnection().prepareStatement(
								"CALL IVA_DIFERIDO (?,?,?,?,?,?,?,?,?,?)")) {
			// The ten values are set in the order of the CALL's placeholders: parent id, register
			// flag, the current VAT record key, the target key, then date and time.
			int i = 1;
			ps.setObject(i++, parent.recordId);	
			ps.setObject(i++, registerButton.getObject());
			ps.setObject(i++, parent.vatRecord.yearField.getObject());
			ps.setObject(i++, parent.vatRecord.seriesField.getObject());
			ps.setObject(i++, parent.vatRecord.numberField.getObject());	
			ps.setObject(i++, yearField.getObject());
			ps.setObject(i++, serieField.getObject());
			ps.setObject(i++, numberField.getObject());
			ps.setObject(i++, dateField.getObject());
			ps.setObject(i++, timeField.getObject());	
			ResultSet result = ps.executeQuery();
			// Only the first result row is read; its NUMERO becomes the parent's VAT record
			// number.
			result.next();
			parent.vatRecord.yearField.setObject(yearField.getObject());
			parent.vatRecord.seriesField.setObject(serieField.getObject());
			parent.vatRecord.numberField.setObject(result.getObject("NUMERO"));
		}
	}

}
