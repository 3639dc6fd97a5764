/*
 * Dialog, titled for automatic series generation, that collects date, article, series pattern,
 * quantity and units per series for the record shown in the parent's fabricacionForm. Two tasks
 * check the series pattern and the quantity. onCalculate sends the record key, the entry warehouse
 * and the session values to FRM_FABRICENT with 'ARTSERIES'. calculate runs the base calculation
 * and then reloads desgloseForm so its lines reflect the call.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;

class SerieAutomaticaForm extends DataDialog {
	private TextField fecha = new DateField();
	private TextField articulo = new TextField(15);
	private TextField articuloDesc = new TextField(45);
	private TextField serie = new TextField(15, true);
	private TextField cantidad = new LookupField(4, false);
	private TextField unidades;
	final FabricacionBase parent;

	SerieAutomaticaForm(FabricacionBase parent) {
		super(parent.getContext(), "Fabricaci\u00f3n - Generaci\u00f3n autom\u00e1tica de series");
		this.parent = parent;
		// Built here rather than at declaration because it needs parent.params, which is set only
		// on the line above.
		unidades = new ArticleCodeField(6, this.parent.params, false);
		initComponents();
		applyDependencies();
	}

	private void initComponents() {
		// onCalculate sends this row's values by index from 1 to size, so the order of these
		// values in the procedure array follows the row's column order.
		DataRow r = getSessionState();
		r.bind("FECHA", fecha);
		r.bind("ARTICULO", articulo);
		r.bind("SERIE", serie);
		r.bind("CANTIDAD", cantidad);
		r.bind("UNIDADES", unidades);
		showPair(articulo, articuloDesc, "ARTICULOS", "Art\u00edculo");

		DataRow filter = new DataRow();
		filter.bind("ARTICULO", articulo);
		filter.bind("SERIE", serie);
		showConfirm("SERIE", filter, "ARTSERIES", true);

		setDefaultValue(fecha, XDate.CURRENT);
		setRequired(articulo, "Art\u00edculo");
		// The default "*" already passes the series check below.
		setDefaultValue((lib.util.ValueSource) serie, (Object) "*");
		setRequired(unidades, "Unidades");

		// Accepts "*" or any text ending in "-*"; for example "A-*" passes, while "A*", "A-" and
		// an empty value fail.
		addTask(serie, () -> {
			String text = serie.getString();
			if (text != null && (text.equals("*") || text.endsWith("-*")))
				return;
			throw new SQLException("La serie debe ser '*' o debe contener un prefijo seguido de '-*' para que sea autom\u00e1tica.");
		});

		addTask(cantidad, () -> {
			// Needs a non-null value of at least 1, so 0, negative numbers and an empty field are
			// all rejected.
			Integer cant = (Integer)cantidad.getObject();
			if (cant != null && cant >= 1)
				return;
			throw new SQLException("El n\u00famero de unidades debe ser mayor que 0.");
		});
	}

	private void applyDependencies() {
		FormPanel panel = new FormPanel();
		panel.setBorder(new PanelBorder());
		panel.addRow("Fecha:", fecha);
		panel.addRow("Art\u00edculo:", articulo, articuloDesc);
		panel.addRow("Serie:", serie);
		panel.addGap(6);
		panel.addRow("Cantidad:", cantidad);
		panel.append("  Unidades por serie:");
		panel.append(unidades);
		getContentPane().add(panel);
	}

	@Override
	public void calculate() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
		super.calculate();
		// The reload comes after super.calculate so desgloseForm shows the lines the call
		// produced.
		this.parent.desgloseForm.reload();
	}

	@Override
	public void onCalculate() throws SQLException {
		try (PreparedStatement st = getConnection().prepareStatement("CALL FRM_FABRICENT ('ARTSERIES',?)")) {
			DataRow r = getSessionState();
			// The array holds the parent's anyo, serie, numero and almacenEnt first, then each
			// session value; with the five bindings above, that is nine elements.
			XArray array = new XArray();
			array.add(parent.fabricacionForm.anyo.getObject());
			array.add(parent.fabricacionForm.serie.getObject());
			array.add(parent.fabricacionForm.numero.getObject());
			array.add(parent.fabricacionForm.almacenEnt.getObject());
			for (int i = 1; i <= r.size(); i++)
				array.add(r.getValue(i));
			st.setObject(1, array);
			st.executeUpdate();
		}
	}
}
