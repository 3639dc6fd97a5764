/*
 * Edits OPERCLIENTES records, titled as possible customers per operator, each bound to an OPERARIO
 * and keyed by CODIGO. The constructor creates the fields, sets the FRM_OPERCLIENTES procedure and
 * enables documents, then initFields binds each field to its column and sets the search, required,
 * default and dictionary rules. buildPanel hosts the owner Modulo's seguimientoForm,
 * clasificacionForm and documentos panels as tabs, so those must exist before it runs. setEditable
 * and focusFirst add handling for operario on top of the base form, and showMenu passes the form
 * to Modulo.process.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;

import javax.swing.JComponent;

import lib.util.XDate;

class ClientesOperarioForm extends BaseForm {
	final Modulo parent;

	private TextField operario, operarioLabel;
	private TextField codigo;
	private TextField nombreFiscal, nombreComercial;
	private TextField domicilio, domicilio2, codigoPostal, poblacion, provincia, pais;
	private TextField telefono, fax, email, web, contacto;
	private TextField fechaAlta;
	private ComboBox tipoNif;
	private TaxIdField dnicif;
	private TextField codPais;
	private TextArea observ;

	ClientesOperarioForm(Modulo owner) {
		super(owner, "OPERCLIENTES", "Posibles clientes por operario");
		this.parent = owner;

		// These fields are built here, not at declaration, because their widths come from
		// parent.empresa, and parent is only set in the constructor body.
		operario = new LookupField(parent.empresa.getLevelLimit());
		operarioLabel = new TextField(38);

		codigo = new LookupField(this.parent.empresa.getLevelLimit());
		nombreFiscal = new TextField(40);
		nombreComercial = new TextField(40);
		domicilio = new TextField(40);
		domicilio2 = new TextField(40);
		codigoPostal = new TextField(8, true);
		poblacion = new TextField(40);
		provincia = new TextField(40);
		pais = new TextField(37);
		telefono = new TextField(15);
		fax = new TextField(15);
		email = new TextField(40);
		web = new TextField(40);
		contacto = new TextField(40);
		fechaAlta = new DateField();
		tipoNif = Dictionaries.createTaxIdTypeCombo();
		dnicif = new TaxIdField(tipoNif);
		codPais = new TextField(2, true);
		observ = new TextArea();

		setProcedure("FRM_OPERCLIENTES");
		setDocumentsEnabled(true);

		initFields();
	}

	private void initFields() {
		DataRow r = getRow();
		r.bind("OPERARIO", operario);
		r.bind("CODIGO", codigo);
		r.bind("NOMBREF", nombreFiscal);
		r.bind("NOMBREC", nombreComercial);
		r.bind("DOMICILIO", domicilio);
		r.bind("DOMICILIO2", domicilio2);
		r.bind("CPOSTAL", codigoPostal);
		r.bind("POBLACION", poblacion);
		r.bind("PROVINCIA", provincia);
		r.bind("PAIS", pais);
		r.bind("DNICIF", dnicif);
		r.bind("CODPAIS", codPais);
		r.bind("TIPONIF", tipoNif);
		r.bind("TELEFONO", telefono);
		r.bind("FAX", fax);
		r.bind("EMAIL", email);
		r.bind("WEB", web);
		r.bind("CONTACTO", contacto);
		r.bind("FALTA", fechaAlta);
		r.bind("OBSERV", observ);
		// Only CODIGO is the key, so OPERARIO is an ordinary bound column here even though it is
		// required.
		setKeyColumns("CODIGO");

		setSearchFields("CODIGO,NOMBREF");
		setRequired(nombreFiscal, "Nombre fiscal");
		setRequired(operario, "Operario");

		// focusFirst depends on this: on a new record whose operario already holds a value, focus
		// goes straight to codigo.
		keepValue(operario);
		setDefault(fechaAlta, XDate.CURRENT);

		Dictionaries.bind(this, operario, operarioLabel, "OPERARIOS", "Operario");
		// The tax-id type combo, the tax-id field (built with the same combo) and both country
		// fields are tied together in one call.
		Dictionaries.bindTaxId(this, this.tipoNif, dnicif, codPais, pais);
	}

	@Override
	public void setEditable(boolean status) {
		// super runs first, and operario is then set to the same status explicitly, so it ends up
		// matching status whatever the base call did to it.
		super.setEditable(status);
		setFieldEnabled(operario, status);
	}

	@Override
	public void focusFirst() {
		// Example: a new record with operario enabled and empty focuses operario; a new record
		// with operario filled or disabled, or any existing record, focuses codigo.
		if (isNewRecord()) {
			if (operario.isEnabled() && operario.getObject() == null)
				UiUtil.focusLater(2, operario);
			else
				UiUtil.focusLater(2, codigo);
		} else
			UiUtil.focusLater(2, codigo);
	}

	@SuppressWarnings("deprecation")
	final void buildPanel() {
		FormPanel panelGeneral = new FormPanel();
		panelGeneral.setBorder(new PanelBorder());
		panelGeneral.addRow("Operario:", operario, operarioLabel);
		panelGeneral.addGap(4);
		panelGeneral.addRow("C\u00f3digo:", codigo);
		panelGeneral.addRow("Nombre fiscal:", nombreFiscal);
		panelGeneral.addRow("''  Comercial:", nombreComercial);
		// Focus jumps from nombreComercial to tipoNif, which sits in the Datos tab and not in this
		// header panel.
		UiUtil.setNextFocus(nombreComercial, new JComponent[] { tipoNif });

		FormPanel panelMain = new FormPanel();
		panelMain.setBorder(new PanelBorder());
		panelMain.addRow("NIF:", new PairField(tipoNif, dnicif, false), new PairField(dnicif, tipoNif, false));
		panelMain.addGap(4);
		panelMain.addRow("Domicilio:", domicilio);
		panelMain.addRow("'' :", domicilio2);
		panelMain.addGap(4);
		panelMain.addRow("C\u00f3digo postal:", codigoPostal);
		panelMain.addRow("Poblaci\u00f3n:", poblacion);
		panelMain.addRow("Provincia:", provincia);
		panelMain.addRow("Pa\u00eds:", codPais, pais);

		panelMain.addRow("Tel\u00e9fono:", telefono, " Fax:");
		panelMain.append(fax);
		panelMain.addRow("e-mail:", email);
		panelMain.addRow("web:", web);
		panelMain.addRow("Contacto:", contacto);
		panelMain.addRow("Fecha de alta:", fechaAlta);

		TabbedPane tabbedPane = new TabbedPane();
		tabbedPane.addTab("Datos", panelMain);
		// Each call builds the sibling form's panel here, so seguimientoForm, clasificacionForm
		// and documentos of the owner must already exist.
		tabbedPane.addTab("Seguimiento", parent.seguimientoForm.buildPanel());
		tabbedPane.addTab("Clasificaci\u00f3n", parent.clasificacionForm.buildPanel());
		tabbedPane.addTab("Observ.", observ);
		tabbedPane.addTab("Documentos", parent.documentos.createPanel());

		getContentPanel().add(panelGeneral, BorderLayout.NORTH);
		getContentPanel().add(tabbedPane, BorderLayout.CENTER);
	}

	@Override
	public void showMenu() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		// The action is handled entirely by Modulo, which receives this form.
		Modulo.process(this);
	}
}
