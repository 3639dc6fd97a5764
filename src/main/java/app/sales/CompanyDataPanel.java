/*
 * Edits the company record in a dialog whose parameter row binds identity, address, phone and
 * tax-submission columns, shown in two tabs. The owner window supplies the stored row
 * (owner.params). That row is used to reset the form, detect changes and decide which confirmation
 * to show. The stored tax configuration code decides which tax-submission fields appear, which are
 * required and whether the auxiliary button that regenerates the VERI*FACTU installation number is
 * shown. On save, every bound column is written to EMPRESAS by CODIGO and committed, then
 * owner.params is refreshed and the context restarted.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JLabel;
import javax.swing.JPanel;

import lib.util.XDate;

/**
 * Formulario de modificación de datos de la empresa.
 */

class CompanyDataPanel extends BaseDialog {

	private TextField	f_nombre = new TextField(40);
	private TextField	f_nif = new TaxIdField();
	private TextField	f_codpais = new TextField(2, true);
	private TextField	f_domicilio = new TextField(40);
	private TextField	f_domicilio2 = new TextField(40);
	private TextField	f_cpostal = new TextField(8, true);
	private TextField	f_poblacion = new TextField(40);
	private TextField	f_provincia = new TextField(40);
	private ComboBox	f_tipo = new ComboBox(false);
	private TextArea	f_telefonos = new TextArea(4, 4);
	private ComboBox	f_tribConfig = VatConfig.buildRegimeList();
	private CheckBox	f_siiAuto = new CheckBox("SII automático");
	private LookupField	f_siiDias = new LookupField(2, false);
	private TextField	f_numInstVrFt = new TextField(40);
	private DateField	f_fechaFinVrFt = new DateField();
	private TextArea	f_urlAlta = new TextArea(2, 2);
	private TextArea	f_urlBaja = new TextArea(2, 2);
	private TextArea	f_urlQR = new TextArea(2, 2);
	private TextField	f_epilroe = new TextField(10);
	
	final CompanyDataWindow	owner;
	
/*------------------------------------------------------*/

	CompanyDataPanel(CompanyDataWindow owner) {
		
		super(owner);
		this.owner = owner;
		
		setFrameIcon(Icons.COMPANY);
		setResizable(true);
		setPrintEnabled(false);
		setSaveSize(false);

		// The auxiliary button appears only when the stored TRIBCONFIG is a VERI*FACTU code;
		// pressing it runs secondaryAction.
		showAuxButton(VatConfig.isVeriFactuCode(owner.params.getInteger("TRIBCONFIG")));

		// initState sets options and enabled states, buildFields binds and validates, and
		// buildLayout places the already-built fields.
		initState();
		buildFields();
		buildLayout();		
	}
	
/*------------------------------------------------------*/

	private void initState() {
		
	// Tipo de persona.
		
		f_tipo.clear();
		// Label first, stored code second: J for a legal entity, F for a natural person.
		f_tipo.addOption("Persona jurídica", "J");
		f_tipo.addOption("Persona física", "F");
		
	// Configuración tributaria.

		f_tribConfig.setEnabled("DBA".equals(getContext().getCredentials().getUser()) && owner.params.isNull("TRIBCONFIG"));
		
	// Número de instalación para VERI*FACTU.
		
   		f_numInstVrFt.setEnabled(false);

		// The TicketBAI URL areas are read-only, yet they are bound and, under TicketBAI,
		// required. Validation therefore depends on values already in the stored row.
		f_urlAlta.setEditable(false);
		f_urlAlta.setLineWrap(true);
		f_urlBaja.setEditable(false);
		f_urlBaja.setLineWrap(true);
		f_urlQR.setEditable(false);
		f_urlQR.setLineWrap(true);
	}
	
/*------------------------------------------------------*/

	private void buildFields() {
		
		DataRow buf = getParams();
		buf.bind("NOMBRE", f_nombre);
		buf.bind("DNICIF", f_nif);
		buf.bind("CODPAIS", f_codpais);
		buf.bind("DOMICILIO", f_domicilio);
		buf.bind("DOMICILIO2", f_domicilio2);
		buf.bind("CPOSTAL", f_cpostal);
		buf.bind("POBLACION", f_poblacion);
		buf.bind("PROVINCIA", f_provincia);
		buf.bind("FACETIPO", f_tipo);
		buf.bind("TELEFONOS", f_telefonos);

		// The configuration combo is enabled only for the DBA user while no TRIBCONFIG is stored,
		// so once set it cannot be changed here.
		buf.bind("TRIBCONFIG", f_tribConfig);
		// TRIBFECHA has no field. It carries the stored value through the row and is filled by
		// save when a tax configuration is first set.
		buf.addColumn("TRIBFECHA");
		buf.bind("SIIAUTO", f_siiAuto);
		buf.bind("SIIDIAS", f_siiDias);
		buf.bind("VRFTNUMINS", f_numInstVrFt);
		buf.bind("VRFTFECHAFIN", f_fechaFinVrFt);

   		buf.bind("TBAIALTA", f_urlAlta);
   		buf.bind("TBAIBAJA", f_urlBaja);
   		buf.bind("TBAIQR", f_urlQR);
   		buf.bind("TBAIEPILROE", f_epilroe);
   		
	// Validaciones.
	
   		setRequired(f_nombre, "Nombre fiscal");
   		setDefault(f_codpais, "ES");
   		addLookup(f_codpais, "PAISES", "País");

		// SIIDIAS starts at 0 when no value is given.
		setDefault(f_siiDias, 0);
		
   		// Uses the stored configuration, not the combo's current choice, so the required URLs
   		// follow what is already saved.
   		Integer tribConfig = owner.params.getInteger("TRIBCONFIG");
   		if (VatConfig.isTicketBaiCode(tribConfig)) {
	   		setRequired(f_urlAlta, "URL de alta en TicketBAI");
	   		setRequired(f_urlBaja, "URL de anulación en TicketBAI");
	   		setRequired(f_urlQR, "URL de lectura de QR");
   		}
	}
	
/*------------------------------------------------------*/

	private void buildLayout() {
		
		FormPanel p_1 = new FormPanel();
		p_1.setBorder(new PanelBorder());
		p_1.addRow("Nombre fiscal:", f_nombre);
		p_1.addRow("DNI o CIF:", f_nif);
		p_1.append(" País:", f_codpais);
		p_1.append(" C. postal:", f_cpostal);
		p_1.addRow("Domicilio:", f_domicilio);
		p_1.addRow("'' :", f_domicilio2);
		p_1.addRow("Población:", f_poblacion);
		p_1.addRow("Provincia:", f_provincia);
		p_1.addGap(4);
		p_1.addRow("Tipo:", f_tipo);

	// Teléfonos.

		JPanel p_2 = new JPanel(new BorderLayout());
		p_2.add(new JLabel(" Teléfonos en membrete:"), BorderLayout.NORTH);
		p_2.add(f_telefonos, BorderLayout.CENTER);

	// Generar la página.

		JPanel p = new JPanel(new BorderLayout());
		p.add(p_1, BorderLayout.NORTH);
		p.add(p_2, BorderLayout.CENTER);
		TabbedPane tabbedPane = new TabbedPane();

		tabbedPane.addTab("Datos de la empresa", p);
		tabbedPane.addTab("Configuración del envío tributario", buildTributaryPanel());
		
		getContentPane().add(tabbedPane, BorderLayout.CENTER);
	}

/*------------------------------------------------------*/

	private JPanel buildTributaryPanel() {

		// Sections follow the stored configuration; choosing another value in the combo does not
		// rebuild this panel.
		Integer tribConfig = owner.params.getInteger("TRIBCONFIG");
		
		FormPanel p_1 = new FormPanel();
		p_1.setBorder(new PanelBorder());

		p_1.addRow("Envío tributario:", f_tribConfig);
		p_1.addGap(4);
		
		if (VatConfig.isVeriFactuCode(tribConfig)) {
			p_1.addRow("Nº instalación VERI*FACTU:", f_numInstVrFt);
			p_1.addRow("Fecha fin VERI*FACTU:", f_fechaFinVrFt);
		}
		
		if (VatConfig.isSiiCode(tribConfig)) {
			p_1.addRow("", f_siiAuto);
			p_1.addRow("Días de espera SII:", f_siiDias, "(excepto en la selección manual de registros)");
		}

		// Configurations other than TicketBAI get only the form. TicketBAI adds the LROE epigraph
		// and the three URL areas below it.
		if (!VatConfig.isTicketBaiCode(tribConfig))
			return p_1;
		
		p_1.addRow("Epígrafe LROE:", f_epilroe, "(para Bizkaia)");
			
		BoxPanel p_2 = new BoxPanel(true);
		p_2.add(new JLabel(" URL de alta en TicketBAI:"));
		p_2.add(f_urlAlta, 1);
		p_2.add(new JLabel(" URL de anulación en TicketBAI:"));
		p_2.add(f_urlBaja, 1);
		p_2.add(new JLabel(" URL de lectura de QR:"));
		p_2.add(f_urlQR, 1);
		
		JPanel p = new JPanel(new BorderLayout());
		p.add(p_1, BorderLayout.NORTH);
		p.add(p_2, BorderLayout.CENTER);
		
		return p;
	}
	
/*------------------------------------------------------*/

	@Override
	public boolean confirmUndo() {

		// With no differences there is nothing to undo, so no question is asked.
		if (!hasChanges())
			return false;
		
		return Dialogs.confirm(this, owner.getTitle(),
				"¿Desea deshacer los cambios?",
				"Sí", "No", Dialogs.QUESTION);
	}

/*------------------------------------------------------*/

	@Override
	public void reset() {

		// Overwrites the edited row with the stored company row.
		getParams().copyFrom(owner.params);
	}
	
/*------------------------------------------------------*/

	private boolean hasChanges() {

		DataRow buf = getParams();
		int nFields = buf.size();
		
		// Columns are numbered from 1. Every bound column, TRIBFECHA included, is compared with
		// ObjectUtil.equal, and the first difference returns true.
		for (int i = 1; i <= nFields; i++) {
			String field = buf.getColumnName(i);
			if (!lib.util.ObjectUtil.equal(buf.getValue(field), owner.params.getValue(field)))
				return true;
		}
		
		return false;
	}
	
/*------------------------------------------------------*/

	@Override
	public boolean confirm() {

		// An unchanged form just closes and returns false.
		if (!hasChanges()) {
			closeDialog();
			return false;
		}

		Integer tribConfig = (Integer) f_tribConfig.getObject();
		
	// Confirmación para sistemas tributarios.
		
		if (lib.util.ObjectUtil.equal(tribConfig, owner.params.getValue("TRIBCONFIG"))) {
			// If the combo still holds the stored configuration, a plain confirmation is enough.
			return Dialogs.confirm(this, owner.getTitle(),
				"¿Desea modificar los datos de la empresa?",
				"Sí", "No", Dialogs.WARNING);
		}
		
		assert tribConfig != null;
		
		String name = null;
		// Maps the newly chosen code to the system named in the warning; for example, 4 gives "SII
		// y TicketBAI". Any code outside 1 to 4 throws AssertionError.
		switch (tribConfig) {
		case 1: name = "VERI*FACTU"; break;
		case 2: name = "TicketBAI"; break;
		case 3: name = "SII";break;
		case 4: name = "SII y TicketBAI";break;
		default: throw new AssertionError();
		}
		
		final String msg1 =
			"ATENCIÓN:\n\n"
			+ "Se dispone a activar el envío tributario para " + name + ".\n"
			+ "Tenga en cuenta que esta operación no se puede deshacer.\n\n"
			+ "La activación del envío tributario se debe realizar antes de emitir facturas en el día actual. "
			+ "Si hoy ha emitido facturas, éstas quedarán como borradores a no ser que "
			+ "las marque como pendientes de envío y ejecute el proceo de envío de facturas."
			+ "\n\n¿Desea modificar los datos de la empresa?";

		return Dialogs.confirm(this, owner.getTitle(), msg1, "Sí", "No", Dialogs.WARNING);
	}

/*------------------------------------------------------*/

	@Override
	public void accept() throws IOException, SQLException {
		
		super.accept();
		closeDialog();
	}
	
/*------------------------------------------------------*/

	@Override
	public void save()
		throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {

		DataRow buf = getParams();
		int n = buf.size();

	// Control de inicialización de sistemas tributarios.
		
		if (owner.params.isNull("TRIBCONFIG") && !buf.isNull("TRIBCONFIG")) {
			// Only when a configuration goes from unset to set, TRIBFECHA is stamped with the
			// current date unless it already holds one, so the activation date is recorded once.
			if (buf.isNull("TRIBFECHA"))
				buf.set("TRIBFECHA", new XDate());
		}
		
	// Construir la sentencia update.
	
		StringBuilder q = new StringBuilder();
		
		q.append("UPDATE EMPRESAS SET ");
		// With n columns this yields "UPDATE EMPRESAS SET C1=?,...,Cn=? WHERE CODIGO=?", which has
		// n+1 placeholders.
		for (int i = 1; i <= n; i++) q.append(buf.getColumnName(i) + "=?,");
		// Drops the comma left after the last column.
		q.setLength(q.length() - 1);
		q.append(" WHERE CODIGO=?");

		try (
			Connection cnx = getContext().openConnection(owner.company.getCompanyCode());
			PreparedStatement st = cnx.prepareStatement(q.toString());
		) {
			// Placeholder i gets column i's value in the same order used to build the text. The
			// stored CODIGO goes last, at n+1.
			for (int i = 1; i <= n; i++) st.setObject(i, buf.getValue(i));
			st.setObject(n + 1, owner.params.getValue("CODIGO"));

			// If no row matches CODIGO, the exception is thrown before the commit and owner.params
			// stays as it was.
			if (st.executeUpdate() == 0)
				throw new SQLException("No se han podido actualizar los datos de la empresa.");
			
			cnx.commit();
			// Copied only after the commit, so the stored row matches what was written.
			owner.params.copyFrom(buf);
		}
		
		// Runs after the connection is closed so the application reloads with the new company
		// data.
		getContext().restart();
	}

/*------------------------------------------------------*/

	@Override
	public void secondaryAction() {

		if (!Dialogs.confirm(this, owner.getTitle(),
			"¿Desea actualizar el número de instalación para VERI*FACTU?\n\n"
			+ "Tenga en cuenta que esta operación sólo se debe realizar "
			+ "en caso de reinstalación de Cont4.",
			"Sí", "No", Dialogs.WARNING))
			return;

		// The field gets VatConfig's current timestamp as its new installation number. It is saved
		// like any other bound column on the next accept.
		f_numInstVrFt.setText(VatConfig.currentTimestamp());
		markModified();
	}
}
