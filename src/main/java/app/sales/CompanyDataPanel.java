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
	private ExemptionCombo	f_tribConfig = VatConfig.buildRegimeList();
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
		
		setFrameIcon(Icons.company);
		setResizable(true);
		setPrintEnabled(false);
		setAutoSize(true);

		// The extra action sets a new VERI*FACTU installation number. It is enabled from the
		// stored configuration, not the combo, and only while the dialog is being built.
		setExtraActionEnabled(VatConfig.isVeriFactuCode(owner.params.getInteger("TRIBCONFIG")));

		initState();
		buildFields();
		buildLayout();		
	}
	
/*------------------------------------------------------*/

	private void initState() {
		
	// Tipo de persona.
		
		f_tipo.clearOptions();
		f_tipo.addOption("Persona jurídica", "J");
		f_tipo.addOption("Persona física", "F");
		
	// Configuración tributaria.

		f_tribConfig.setEnabled("DBA".equals(getApp().getUser().getName()) && owner.params.isNull("TRIBCONFIG"));
		
	// Número de instalación para VERI*FACTU.
		
   		f_numInstVrFt.setEnabled(false);

		f_urlAlta.setInputEnabled(false);
		f_urlAlta.setLineWrapping(true);
		f_urlBaja.setInputEnabled(false);
		f_urlBaja.setLineWrapping(true);
		f_urlQR.setInputEnabled(false);
		f_urlQR.setLineWrapping(true);
	}
	
/*------------------------------------------------------*/

	private void buildFields() {
		
		DataRow buf = getBuffer();
		buf.add("NOMBRE", f_nombre);
		buf.add("DNICIF", f_nif);
		buf.add("CODPAIS", f_codpais);
		buf.add("DOMICILIO", f_domicilio);
		buf.add("DOMICILIO2", f_domicilio2);
		buf.add("CPOSTAL", f_cpostal);
		buf.add("POBLACION", f_poblacion);
		buf.add("PROVINCIA", f_provincia);
		buf.add("FACETIPO", f_tipo);
		buf.add("TELEFONOS", f_telefonos);

		buf.add("TRIBCONFIG", f_tribConfig);
		// TRIBFECHA has no visible field, but it is loaded, compared and written back with the
		// rest. save fills it on first activation.
		buf.addColumn("TRIBFECHA");
		buf.add("SIIAUTO", f_siiAuto);
		buf.add("SIIDIAS", f_siiDias);
		buf.add("VRFTNUMINS", f_numInstVrFt);
		buf.add("VRFTFECHAFIN", f_fechaFinVrFt);

   		buf.add("TBAIALTA", f_urlAlta);
   		buf.add("TBAIBAJA", f_urlBaja);
   		buf.add("TBAIQR", f_urlQR);
   		buf.add("TBAIEPILROE", f_epilroe);
   		
	// Validaciones.
	
   		requireField(f_nombre, "Nombre fiscal");
   		setDefault(f_codpais, "ES");
   		addTableCheck(f_codpais, "PAISES", "País");

		setDefault(f_siiDias, 0);
		
   		// The URLs are required only when the stored configuration is TicketBAI, the same rule
   		// that decides whether their fields are shown.
   		Integer tribConfig = owner.params.getInteger("TRIBCONFIG");
   		if (VatConfig.isTicketBaiCode(tribConfig)) {
	   		requireField(f_urlAlta, "URL de alta en TicketBAI");
	   		requireField(f_urlBaja, "URL de anulación en TicketBAI");
	   		requireField(f_urlQR, "URL de lectura de QR");
   		}
	}
	
/*------------------------------------------------------*/

	private void buildLayout() {
		
		FormPanel p_1 = new FormPanel();
		p_1.setBorder(new PanelBorder());
		p_1.addField("Nombre fiscal:", f_nombre);
		p_1.addField("DNI o CIF:", f_nif);
		p_1.appendField(" País:", f_codpais);
		p_1.appendField(" C. postal:", f_cpostal);
		p_1.addField("Domicilio:", f_domicilio);
		p_1.addField("'' :", f_domicilio2);
		p_1.addField("Población:", f_poblacion);
		p_1.addField("Provincia:", f_provincia);
		p_1.addGap(4);
		p_1.addField("Tipo:", f_tipo);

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

		// Sections are chosen from the stored configuration when the panel is built. A new
		// selection in the combo does not show its fields until the dialog is reopened.
		Integer tribConfig = owner.params.getInteger("TRIBCONFIG");
		
		FormPanel p_1 = new FormPanel();
		p_1.setBorder(new PanelBorder());

		p_1.addField("Envío tributario:", f_tribConfig);
		p_1.addGap(4);
		
		if (VatConfig.isVeriFactuCode(tribConfig)) {
			p_1.addField("Nº instalación VERI*FACTU:", f_numInstVrFt);
			p_1.addField("Fecha fin VERI*FACTU:", f_fechaFinVrFt);
		}
		
		if (VatConfig.isSiiCode(tribConfig)) {
			p_1.addField("", f_siiAuto);
			p_1.addFieldWithNote("Días de espera SII:", f_siiDias, "(excepto en la selección manual de registros)");
		}

		if (!VatConfig.isTicketBaiCode(tribConfig))
			return p_1;
		
		p_1.addFieldWithNote("Epígrafe LROE:", f_epilroe, "(para Bizkaia)");
			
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

		// With nothing changed, undo is refused without asking.
		if (!hasChanges())
			return false;
		
		return Dialogs.confirm(this, owner.getCaption(),
				"¿Desea deshacer los cambios?",
				"Sí", "No", Dialogs.QUESTION);
	}

/*------------------------------------------------------*/

	@Override
	public void loadValues() {

		getBuffer().copyFrom(owner.params);
	}
	
/*------------------------------------------------------*/

	private boolean hasChanges() {

		DataRow buf = getBuffer();
		int nFields = buf.getColumnCount();
		
		// Columns are numbered from 1. Each buffer column is compared with the stored row by name.
		for (int i = 1; i <= nFields; i++) {
			String field = buf.getColumnName(i);
			if (!lib.util.ObjectUtil.equal(buf.getValue(field), owner.params.getValue(field)))
				return true;
		}
		
		return false;
	}
	
/*------------------------------------------------------*/

	@Override
	public boolean confirmAccept() {

		// Accepting with no changes closes the dialog and saves nothing.
		if (!hasChanges()) {
			closeDialog();
			return false;
		}

		Integer tribConfig = (Integer) f_tribConfig.getObject();
		
	// Confirmación para sistemas tributarios.
		
		if (lib.util.ObjectUtil.equal(tribConfig, owner.params.getValue("TRIBCONFIG"))) {
			return Dialogs.confirm(this, owner.getCaption(),
				"¿Desea modificar los datos de la empresa?",
				"Sí", "No", Dialogs.WARNING);
		}
		
		assert tribConfig != null;
		
		String name = null;
		// Codes 1 to 4 are the only ones with a name here; any other raises AssertionError. If
		// assertions are disabled, a null value fails when it is unboxed for the switch.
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

		return Dialogs.confirm(this, owner.getCaption(), msg1, "Sí", "No", Dialogs.WARNING);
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

		DataRow buf = getBuffer();
		int n = buf.getColumnCount();

	// Control de inicialización de sistemas tributarios.
		
		if (owner.params.isNull("TRIBCONFIG") && !buf.isNull("TRIBCONFIG")) {
			if (buf.isNull("TRIBFECHA"))
				buf.setValue("TRIBFECHA", new XDate());
		}
		
	// Construir la sentencia update.
	
		StringBuilder q = new StringBuilder();
		
		// Every buffer column is written in buffer order. With 3 columns this gives "UPDATE
		// EMPRESAS SET A=?,B=?,C=? WHERE CODIGO=?", and CODIGO is bound at position 4, which is
		// n+1.
		q.append("UPDATE EMPRESAS SET ");
		for (int i = 1; i <= n; i++) q.append(buf.getColumnName(i) + "=?,");
		// Removes the trailing comma left by the loop.
		q.setLength(q.length() - 1);
		q.append(" WHERE CODIGO=?");

		try (
			Connection cnx = getApp().openConnection(owner.company.getDatabase());
			PreparedStatement st = cnx.prepareStatement(q.toString());
		) {
			for (int i = 1; i <= n; i++) st.setObject(i, buf.getValueAt(i));
			st.setObject(n + 1, owner.params.getValue("CODIGO"));

			// If no row matches, nothing is committed and the stored row is left untouched.
			if (st.executeUpdate() == 0)
				throw new SQLException("No se han podido actualizar los datos de la empresa.");
			
			cnx.commit();
			// The stored row is updated only after the commit, so later change checks compare
			// against what was saved.
			owner.params.copyFrom(buf);
		}
		
		// Only reached when the update committed.
		getApp().reconnect();
	}

/*------------------------------------------------------*/

	@Override
	public void onExtraAction() {

		if (!Dialogs.confirm(this, owner.getCaption(),
			"¿Desea actualizar el número de instalación para VERI*FACTU?\n\n"
			+ "Tenga en cuenta que esta operación sólo se debe realizar "
			+ "en caso de reinstalación de Cont4.",
			"Sí", "No", Dialogs.WARNING))
			return;

		// The new number reaches the database only when the form is saved.
		f_numInstVrFt.setText(VatConfig.currentTimestamp());
		markModified();
	}
}
