/*
 * Exports output-VAT documents filtered by a date range, a series and a customer. The constructor
 * gives DocumentQuery this export's names and binds the filters into a FolderPickAction form.
 * buildRecordList surrounds the filters with the fixed markers "REP" and "C", and readRecord names
 * each document as year-series-number.
 */
package app.sales;

import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Exportación de documentos de IVA repercutido.
 */

public class IvaRepercutidoExport extends DocumentQuery {

	private TextField	e_fechaini = new DateField();
	private TextField	e_fechafin = new DateField();
	private TextField	e_serie = new TextField(2);
	private TextField	e_serieDes = new TextField(30);
	private TextField	e_cliente;
	private TextField	e_clienteDes = new TextField(40);

/*----------------------------------------------------------*/

	public IvaRepercutidoExport(AppContext2 t, AccountingParams acc) {
	
		super(t, "DOCIVAREP", "GET_DOCIVA", "IVA repercutido - Exportación de documentos");
		
		// The field's width comes from acc.getLevelLimit(), so it is created here rather than as a
		// field initializer.
		e_cliente = new LookupField(acc.getLevelLimit());

		FolderPickAction form = new FolderPickAction(this);

		initParams(form);
		buildLayout(form);
	}

/*----------------------------------------------------------*/

	private void initParams(FolderPickAction form) {
		
		DataRow buf = form.getParams();

		buf.bind("FECHAINI", e_fechaini);
		buf.bind("FECHAFIN", e_fechafin);
		buf.bind("SERIE", e_serie);
		buf.bind("CLIENTE", e_cliente);

	// Auxiliares.

		form.addLookup(e_serie, e_serieDes, "IVASREP", "Serie");
		// Dictionaries ties the customer code to its CLIENTES description, shown in e_clienteDes.
		Dictionaries.bind(form, e_cliente, e_clienteDes, "CLIENTES", "Cliente");
	}

/*----------------------------------------------------------*/

	private void buildLayout(FolderPickAction form)	{
		
		FormPanel p_filtro = new FormPanel();
	
	// Fecha.

		p_filtro.addRow("Fecha inicio:", e_fechaini);
		p_filtro.append("  Fin:", e_fechafin);
	
	// Serie.
		
		p_filtro.addRow("Serie:", e_serie, e_serieDes);

	// Cliente.
		
		p_filtro.addRow("Cliente:", e_cliente, e_clienteDes);

		form.getContentPane().add(p_filtro);
	}

/*----------------------------------------------------------*/

	@Override
	protected XArray buildRecordList() {

		XArray param = new XArray();
		// Positional order: "REP", start date, end date, series, subject type "C", customer. The
		// input-VAT export sends the same layout with "SOP" and the chosen subject type.
		param.add("REP");
		param.add(e_fechaini.getObject());
		param.add(e_fechafin.getObject());
		param.add(e_serie.getObject());
		param.add("C");
		param.add(e_cliente.getObject());
		
		return param;
	}

/*----------------------------------------------------------*/

	@Override
	protected String readRecord(ResultSet rs) throws SQLException {
		
		// Joins year, series and number with hyphens; a null column appears as the text "null".
		return rs.getObject("ANYO") + "-" + rs.getObject("SERIE") + "-" + rs.getObject("NUMERO");
	}	
}
