/*
 * Dialog panel that selects the sales invoices to archive by year, series, number range and date
 * range, with optional digital signing. Its fields are bound to the parameter row and to lookups
 * on IVASREP and VENFACTURAS. After confirmation, accept reads the signer settings, closes the
 * dialog and starts an InvoiceArchiveTask, which reads these fields directly.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;

import lib.util.XDate;
import lombok.SneakyThrows;

/** Panel de selección de facturas para marcarlas de archivadas
  */

class ArchiveInvoicesPanel extends BaseDialog
{
	/**
	 * Package-visible so that InvoiceArchiveTask can read their values when it calls the archive
	 * procedure.
	 */
	LookupField yearField=new LookupField(4);
	TextField serieField=new TextField(2);
	private TextField seriesNameField=new TextField(30);
	TextField startNumberField=new LookupField(6), endNumberField=new LookupField(6);
	DateField startDateField=new DateField(), endDateField=new DateField();
	private CheckBox archiveSignatureCheck=new CheckBox("Archivar facturas con firma digital");
	private CheckBox visibleSignatureCheck=new CheckBox("Firma visible al pie del documento");

	final InvoiceArchiveDialog owner;

	ArchiveInvoicesPanel(InvoiceArchiveDialog owner)
	{	super(owner);
		this.owner=owner;

		setupSignatureToggle();

		setupFilterFields();

		// Activadores
		buildLayout();
	}

	private void setupSignatureToggle()
	{	DigitalSigner signer=getContext().getSigner();
		// With no signer the option stays disabled. The listener enables the visible-signature box
		// only while signing is selected and preselects it from the signer's own visible setting.
		archiveSignatureCheck.setEnabled(signer!=null);
		archiveSignatureCheck.addChangeListener(ev->
		{	boolean b=archiveSignatureCheck.isSelected();
			visibleSignatureCheck.setEnabled(b);
			if (signer!=null)
			{	visibleSignatureCheck.setSelected(b && signer.isVisibleSignature());
			}
		});
		setDefault(archiveSignatureCheck,signer!=null);
	}

	private void setupFilterFields()
	{
		// Vincular entre sí
		DataRow dr_form=getParams();
		dr_form.bind("ANYO",yearField);
		dr_form.bind("SERIE",serieField);
		dr_form.bind("NUMINI",startNumberField);
		dr_form.bind("NUMFIN",endNumberField);
		dr_form.bind("FECHAINI",startDateField);
		dr_form.bind("FECHAFIN",endDateField);

		// Consultas
		lib.util.ValueHolder fmt1=new lib.util.ValueHolder();
		DataRow dr_ser=new DataRow();
		dr_ser.bind("CODIGO",serieField);
		dr_ser.bind("NOMBRE",seriesNameField);
		dr_ser.bind("FORMATO",fmt1);
		// The series lookup also fills the series name and loads FORMATO into a holder that the
		// form does not show.
		addLookup("CODIGO",dr_ser,"IVASREP","Serie");

		DataRow dr_numini=new DataRow();
		dr_numini.bind("ANYO",yearField);
		dr_numini.bind("SERIE",serieField);
		dr_numini.bind("NUMERO",startNumberField);
		// Both number lookups also key on year and series, so a number is looked up within the
		// chosen year and series.
		addLookup("NUMERO",dr_numini,"VENFACTURAS");

		DataRow dr_numfin=new DataRow();
		dr_numfin.bind("ANYO",yearField);
		dr_numfin.bind("SERIE",serieField);
		dr_numfin.bind("NUMERO",endNumberField);
		addLookup("NUMERO",dr_numfin,"VENFACTURAS");

		// Validaciones
		setDefault(yearField,owner.session.getDaysSinceOpening());

		addValidator(startDateField,()->checkDateInYear(startDateField,"Fecha inicio"));
		addValidator(endDateField,()->checkDateInYear(endDateField,"Fecha fin"));
	}

	@SneakyThrows
	private void checkDateInYear(DateField dateField, String message)
	{
		Integer year=yearField.getInteger();
		XDate d=dateField.getDate();
		if (d!=null)
		{
			if (year==null)
			{
				return;
			}
			if (owner.session.getDaysSinceOpeningTo(d)!=year)
			{	throw new SQLException("No se corresponde con el año: "+message);
			}
		}
	}

	/**
	 * Applies the enabled state once now and again whenever the year or the series changes.
	 */
	private void buildLayout()
	{	updateRangeFields();
		lib.util.Callback upd=this::updateRangeFields;
		onChange(yearField,upd);
		onChange(serieField,upd);

		FormPanel panel=new FormPanel();
		panel.addRow("Año:",yearField);
		panel.addRow("Serie:",serieField,seriesNameField);
		panel.addRow("Número inicio:",startNumberField);
		panel.append("  Fin:");
		panel.append(endNumberField);
		panel.addRow("Fecha inicio:",startDateField);
		panel.append("  Fin:");
		panel.append(endDateField);
		if (getContext().getSigner()!=null)
		{	panel.addGap(4);
			panel.addRow("",archiveSignatureCheck);
			panel.addRow("",visibleSignatureCheck);
		}
		getContentPane().add(panel);
	}

	/**
	 * Clearing the numbers when the range is disabled keeps values from an earlier year or series
	 * out of the selection.
	 */
	private void updateRangeFields()
	{	boolean enabled=yearField.getObject()!=null && serieField.getObject()!=null;
		startNumberField.setEnabled(enabled);
		endNumberField.setEnabled(enabled);
		if (!enabled)
		{	startNumberField.setObject((Object)null);
			endNumberField.setObject((Object)null);
		}
	}

	@Override
	public void reset() throws ValidationException, EOFException, FileNotFoundException,
		InterruptedIOException, SocketException
	{
		super.reset();
		startNumberField.setEnabled(false);
		endNumberField.setEnabled(false);
	}

	/** Pide confirmación antes de archivar las facturas seleccionadas
	  */
	@Override
	public boolean confirm()
	{
		return Dialogs.confirm(this,owner.getTitle(),
			"¿Desea archivar las facturas que cumplan la selección?","Sí","No",Dialogs.QUESTION);
	}
	@Override
	public void accept()
	{
		// The signer's visible flag is set from the checkbox and read back; if the signer reports
		// it is not valid, nothing is closed or started.
		byte[] signature=null;
		byte[] summary=null;
		boolean visible=false;
		if (archiveSignatureCheck.isSelected())
		{	DigitalSigner signer=getContext().getSigner();
			signer.setVisibleSignature(visibleSignatureCheck.isSelected());
			signature=signer.getKeyStore();
			summary=lib.util.Serializer.serialize(signer.getPassword());
			visible=signer.isVisibleSignature();
			if (!signer.isValid())
			{	return;
			}
		}
		closeDialog();
		new InvoiceArchiveTask(owner,signature,summary,visible);
	}
}
