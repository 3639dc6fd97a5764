/*
 * Builds a document export for accounting entries, filtered by a start date, an end date and a
 * journal code. The constructor passes the export names to DocumentQuery. It then creates a
 * FolderPickAction form, binds the three filter fields into the form's parameter row and lays them
 * out. buildRecordList hands over the filter values, and readRecord turns each result row into its
 * ASIENTO value.
 */
package app.sales;

import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Exportación de documentos de asientos.
 */

public class AsientosDocExport extends DocumentQuery {

	private TextField	e_fechaini = new DateField();
	private TextField	e_fechafin = new DateField();
	/**
	 * Journal code of width 2. The TDIARIOS lookup fills its description into e_diarioDes, which
	 * is shown but not bound to the parameter row.
	 */
	private TextField	e_diario = new LookupField(2);
	private TextField	e_diarioDes = new TextField(30);

/*----------------------------------------------------------*/

	public AsientosDocExport(AppContext2 t) {
	
		super(t, "DOCASIENTOS", "GET_DOCASIENTOS", "Asientos - Exportación de documentos");
		
		FolderPickAction form = new FolderPickAction(this);

		initParams(form);
		buildLayout(form);
	}

/*----------------------------------------------------------*/

	private void initParams(FolderPickAction form) {
		
		DataRow buf = form.getParams();

		buf.bind("FECHAINI", e_fechaini);
		buf.bind("FECHAFIN", e_fechafin);
		buf.bind("DIARIO", e_diario);

	// Diarios.

		form.addLookup(e_diario, e_diarioDes, "TDIARIOS", "Diario");
	}

/*----------------------------------------------------------*/

	private void buildLayout(FolderPickAction form) {
		
		FormPanel p_filtro = new FormPanel();
	
	// Fecha.

		p_filtro.addRow("Fecha inicio:", e_fechaini);
		p_filtro.append("  Fin:", e_fechafin);
	
	// Diario.
		
		p_filtro.addRow("Diario:", e_diario, e_diarioDes);


		form.getContentPane().add(p_filtro);
	}

/*----------------------------------------------------------*/

	@Override
	protected XArray buildRecordList() {

		// The values are positional: start date, end date, journal. Reordering them changes which
		// filter each one feeds.
		XArray param = new XArray();
		param.add(e_fechaini.getObject());
		param.add(e_fechafin.getObject());
		param.add(e_diario.getObject());
		
		return param;
	}

/*----------------------------------------------------------*/

	@Override
	protected String readRecord(ResultSet rs) throws SQLException {
		
		return rs.getString("ASIENTO");
	}	
}
