/*
 * Edits one FABRICACION record keyed by ANYO, SERIE and NUMERO, and steers the two line windows
 * owned by the FabricacionBase parent. SITUACION ("0" Estudio, "1" En curso, "2" Finalizada)
 * decides which quantity fields of those windows are editable after save, refresh and
 * refreshState, and whether their articleSerie fields are locked when the record changes. It also
 * decides whether delete is refused and whether showMenu may run the regeneration call. Changing
 * the combo also fills or clears the start time and the end date and time.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.XDate;
import lib.util.XTime;

public class FabricacionForm extends BaseForm {

	/**
	 * anyo, serie, numero and almacenEnt stay package-visible because SerieAutomaticaForm reads
	 * them to pass the current record's key and entry warehouse.
	 */
	TextField anyo = new LookupField(4);
	TextField serie = new TextField(2);
	TextField numero = new LookupField(6);
	private TextField fecha = new DateField();
	private TextField hora = new TimeField();
	TextField almacenEnt = new LookupField(3);
	private TextField almacenEntDesc = new TextField(40);
	TextField almacenSal = new LookupField(3);
	private TextField almacenSalDesc = new TextField(40);
	private TextField fechaFin = new DateField();
	private TextField horaFin = new TimeField();
	private TextArea observ = new TextArea();
	ComboBox situacion = new ComboBox(false);
	private lib.util.ValueHolder automatica = new lib.util.ValueHolder();
	private TextField operario, operarioDesc;
	final FabricacionBase parent;

	protected FabricacionForm(FabricacionBase owner, boolean init) {
		super(owner, "FABRICACION", "Fabricaci\u00f3n");
		this.parent = owner;
		// The two widths always add up to 43; with a level limit of 6, operario is 6 wide and
		// operarioDesc 37.
		operario = new LookupField(this.parent.empresa.getLevelLimit());
		operarioDesc = new TextField(43 - this.parent.empresa.getLevelLimit());

		setAutoCode(true);
		setDocumentsEnabled(true);
		setProcedure("FRM_FABRICACION");
		// With init false, a subclass can finish its own setup before calling initialize.
		if (init) initialize();
	}

	protected void initialize() {
		fillSituacion();
		initFields();
	}

	private void fillSituacion() {
		situacion.clear();
		situacion.addOption("Estudio", "0");
		situacion.addOption("En curso", "1");
		situacion.addOption("Finalizada", "2");
	}

	protected void initFields() {
		addFields(getRow());
		setKeyColumns("ANYO,SERIE,NUMERO");
		setSearchFields("ANYO,NUMERO,FECHA");

		// The series lookup gets its own row, not the form row, mapping FABSERIES columns CODIGO,
		// ALMENT, ALMSAL and AUTOMATICA onto serie, both warehouse fields and automatica.
		DataRow r = new DataRow();
		r.bind("CODIGO", serie);
		r.bind("ALMENT", new lib.util.FieldValue(almacenEnt));
		r.bind("ALMSAL", new lib.util.FieldValue(almacenSal));
		r.bind("AUTOMATICA", automatica);
		addLookup("CODIGO", r, "FABSERIES", "SERIE", "Serie");

		String titList = "Almac\u00e9n de acabados";
		addLookup(almacenEnt, almacenEntDesc, "ALMACENES", titList);
		setRequired(almacenEnt, titList);
		titList = "Almac\u00e9n de materias primas";
		addLookup(almacenSal, almacenSalDesc, "ALMACENES", titList);
		setRequired(almacenSal, titList);
		keepValue(almacenEnt);
		keepValue(almacenSal);

		Dictionaries.bind(this, operario, operarioDesc, "OPERARIOS", "Operario");

		setDefault(anyo, this.parent.empresa.getDaysSinceOpeningTo(new XDate()));
		setDefault(fecha, XDate.CURRENT);
		addValidator(fecha, this.parent.empresa.yearValidatorFor(anyo, fecha, null, null));

		// articleSerie is unlocked only when situacion is "0"; "1", "2" or no value lock it in
		// both line windows.
		onRecordChanged(() -> {
			boolean isStudy = "0".equals(situacion.getObject());
			this.parent.desgloseForm.articleSerie.setLocked(!isStudy);
			this.parent.consumoForm.articleSerie.setLocked(!isStudy);
		});

		// Fill in start time or end date/time depending on the chosen state
		situacion.addChangeListener(e -> {
			// Example: choosing "1" while fecha is today and hora is empty stamps hora with the
			// current time. Choosing "2" fills fechaFin with today only if it is empty, and fills
			// horaFin only in that same case. Any other value, "0" included, erases both end
			// fields.
			Object situ = situacion.getObject();
			if (situ.equals("1")) {
				if (new XDate().equals(fecha.getObject()) && hora.getObject() == null)
					hora.setObject(new XTime());
			} else if (situ.equals("2")) {
				if (fechaFin.getObject() == null) {
					fechaFin.setObject(new XDate());
					if (horaFin.getObject() == null)
						horaFin.setObject(new XTime());
				}
			} else {
				fechaFin.setObject((Object) null);
				horaFin.setObject((Object) null);
			}
		});
	}

	/**
	 * Binds the form's own columns; it is protected and receives the row so a subclass can bind
	 * extra columns.
	 */
	protected void addFields(DataRow r)
	{
		r.bind("ANYO", anyo);
		r.bind("SERIE", serie);
		r.bind("NUMERO", numero);
		r.bind("FECHA", fecha);
		r.bind("HORA", hora);
		r.bind("ALMENT", almacenEnt);
		r.bind("ALMSAL", almacenSal);
		r.bind("OPERARIO", operario);
		r.bind("SITUACION", situacion);
		r.bind("FECHAFIN", fechaFin);
		r.bind("HORAFIN", horaFin);
		r.bind("OBSERV", observ);
	}

	final void buildLayout() {
		TabbedPane tab = buildTabs();
		// Observaciones is appended after whatever buildTabs returns, so it is always the last
		// tab.
		tab.addTab("Observaciones", observ);

		JPanel side = new JPanel(new BorderLayout());
		side.add(buildHeader(), BorderLayout.NORTH);
		side.add(tab, BorderLayout.CENTER);
		getContentPanel().add(side);
	}

	/**
	 * Reads desgloseForm, consumoForm and helper through parent, so FabricacionBase.createForms
	 * must have run first.
	 */
	protected TabbedPane buildTabs() {
		TabbedPane tab = new TabbedPane();
		tab.addTab("Art\u00edculos acabados", this.parent.desgloseForm.createPanel());
		tab.addTab("Materias primas", this.parent.consumoForm.createPanel());
		tab.addTab("Documentos", this.parent.helper.createPanel());
		return tab;
	}

	protected FormPanel buildAlmacenPanel(boolean focus) {
		FormPanel ret = new FormPanel();
		ret.setBorder(new PanelBorder());
		ret.addRow("Almac\u00e9n de acabados:", almacenEnt, almacenEntDesc);
		ret.addRow("A. de materias primas:", almacenSal, almacenSalDesc);
		// Fecha fin is appended after the raw-material warehouse row, and its date and time fields
		// are appended after the operario row, so the label and its fields sit on separate rows.
		ret.append("  ");
		ret.append("Fecha fin:");
		ret.addRow("Operario:", operario, operarioDesc);
		ret.append("  ");
		ret.append(fechaFin);
		ret.append(horaFin);
		// Only when focus is true is the ENTER icon shown and horaFin registered with the parent;
		// buildHeader passes true.
		if (focus) {
			ret.append(Icons.ENTER);
			this.parent.registerFields(new JComponent[] { horaFin });
		}
		return ret;
	}

	protected JComponent buildHeader() {
		FormPanel cab = new FormPanel();
		cab.setBorder(new PanelBorder());
		cab.addRow("A\u00f1o:", anyo);
		cab.append(" S:");
		cab.append(serie);
		cab.append(" N\u00ba:");
		cab.append(numero);
		cab.append("  Fecha:");
		cab.append(fecha);
		cab.append(hora);
		cab.append("  Situaci\u00f3n:");
		cab.append(situacion);
		JPanel side = new JPanel(new BorderLayout());
		side.add(cab, BorderLayout.NORTH);
		side.add(buildAlmacenPanel(true), BorderLayout.CENTER);
		return side;
	}

	@Override
	public void save() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
		// Editability is recomputed only after super.save returns; if the save throws, the line
		// windows keep their previous state.
		super.save();
		updateEditability();
	}

	@Override
	public void delete() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
		// Runs before super.delete, so a finalized record raises an SQLException and nothing is
		// deleted.
		checkNotFinalized();
		super.delete();
	}

	@Override
	public void refresh() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		super.refresh();
		updateEditability();
	}

	@Override
	public void showMenu() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
		// The guard and the confirmation come before any database work. Declining the dialog
		// returns without calling refresh.
		if (!"0".equals(situacion.getObject()))
			throw new SQLException("S\u00f3lo se puede regenerar el consumo de materias primas cuando la fabricaci\u00f3n est\u00e9 en estudio.");
		if (!Dialogs.confirm(getFrame(), "Fabricaci\u00f3n - Desglose",
				"\u00bfDesea regenerar el consumo de materias primas a partir de los desgloses definidos en los art\u00edculos acabados?",
				"S\u00ed", "No", Dialogs.QUESTION))
			return;
		runTask(() -> {
			try (PreparedStatement st = getConnection().prepareStatement("CALL FRM_FABRICACION (?,?,?,?)")) {
				// Parameters are bound in order through index++: the action string first, then the
				// record key ANYO, SERIE, NUMERO, matching the four placeholders.
				int index = 1;
				st.setObject(index++, "ARTICDESGL");
				st.setObject(index++, anyo.getObject());
				st.setObject(index++, serie.getObject());
				st.setObject(index++, numero.getObject());
				st.executeUpdate();
			}
		});
		// Re-reads the record, which also reapplies updateEditability through the refresh
		// override.
		refresh();
	}

	// Only the quantity columns that fit the current state can be edited
	private void updateEditability() {
		// Per state: "0" allows only studyUnits, "1" allows units and boxes but not studyUnits,
		// and any other value, null included, locks all three in both windows. The assert is
		// checked only when assertions are enabled.
		String situation = (String)situacion.getObject();
		if ("0".equals(situation)) {
			this.parent.desgloseForm.setFieldEditable(this.parent.desgloseForm.studyUnits, true);
			this.parent.desgloseForm.setFieldEditable(this.parent.desgloseForm.units, false);
			this.parent.desgloseForm.setFieldEditable(this.parent.desgloseForm.boxes, false);
			this.parent.consumoForm.setFieldEditable(this.parent.consumoForm.studyUnits, true);
			this.parent.consumoForm.setFieldEditable(this.parent.consumoForm.units, false);
			this.parent.consumoForm.setFieldEditable(this.parent.consumoForm.boxes, false);
		} else if ("1".equals(situation)) {
			this.parent.desgloseForm.setFieldEditable(this.parent.desgloseForm.studyUnits, false);
			this.parent.desgloseForm.setFieldEditable(this.parent.desgloseForm.units, true);
			this.parent.desgloseForm.setFieldEditable(this.parent.desgloseForm.boxes, true);
			this.parent.consumoForm.setFieldEditable(this.parent.consumoForm.studyUnits, false);
			this.parent.consumoForm.setFieldEditable(this.parent.consumoForm.units, true);
			this.parent.consumoForm.setFieldEditable(this.parent.consumoForm.boxes, true);
		} else {
			assert "2".equals(situation);
			this.parent.desgloseForm.setFieldEditable(this.parent.desgloseForm.studyUnits, false);
			this.parent.desgloseForm.setFieldEditable(this.parent.desgloseForm.units, false);
			this.parent.desgloseForm.setFieldEditable(this.parent.desgloseForm.boxes, false);
			this.parent.consumoForm.setFieldEditable(this.parent.consumoForm.studyUnits, false);
			this.parent.consumoForm.setFieldEditable(this.parent.consumoForm.units, false);
			this.parent.consumoForm.setFieldEditable(this.parent.consumoForm.boxes, false);
		}
	}

	@Override
	public void refreshState() {
		// Same recalculation as after save and refresh, exposed through the base form's
		// refreshState hook.
		updateEditability();
	}

	/**
	 * Package-visible so other code can refuse changes to a finalized record, as delete does here.
	 */
	final void checkNotFinalized() throws SQLException {
		if ("2".equals(situacion.getObject()))
			throw new SQLException("La fabricaci\u00f3n est\u00e1 finalizada.");
	}
}
