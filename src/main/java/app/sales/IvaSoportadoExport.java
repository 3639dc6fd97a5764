/*
 * Exports input-VAT documents filtered by a date range, a series, a subject type (supplier or
 * creditor) and a subject code. The filters are bound into a FolderPickAction form. A separate row
 * links type, code and name for the contact lookup and search. buildRecordList sends a fixed "SOP"
 * marker followed by the filters, and readRecord names each document as year-series-number.
 */
package app.sales;

import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Exportación de documentos de IVA soportado.
 */

public class IvaSoportadoExport extends DocumentQuery {

	private TextField	e_fechaini = new DateField();
	private TextField	e_fechafin = new DateField();
	private TextField	e_serie = new TextField(2);
	private TextField	e_serieDes = new TextField(30);
	private ComboBox	e_tipo = new ComboBox(false);
	private TextField	e_codigo;
	private TextField	e_codigoDes = new TextField(40);

/*----------------------------------------------------------*/

	public IvaSoportadoExport(AppContext2 t, AccountingParams acc) {
	
		super(t, "DOCIVASOP", "GET_DOCIVA", "IVA soportado - Exportación de documentos");
		
		// Label first, stored code second: P for a supplier, A for a creditor.
		e_tipo.clear();
		e_tipo.addOption("Proveedor", "P");
		e_tipo.addOption("Acreedor", "A");

		// The code's width comes from acc.getLevelLimit(), so it is created once acc is available.
		e_codigo = new LookupField(acc.getLevelLimit());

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
		buf.bind("CONTIP", e_tipo);
		buf.bind("CONCOD", e_codigo);

	// Auxiliares.

		form.addLookup(e_serie, e_serieDes, "IVASSOP", "Serie");

		// Type, code and name are bound into this extra row as well as the form's CONTIP and
		// CONCOD columns. The lookup can then key on TIPO and CODIGO together and fill NOMBREF
		// into the description field.
		DataRow bufx = new DataRow();
		bufx.bind("TIPO", e_tipo);
		bufx.bind("CODIGO", e_codigo);
		bufx.bind("NOMBREF", e_codigoDes);
		
		// The key "TIPO,CODIGO" means a code is resolved within the chosen subject type.
		form.addLookup("TIPO,CODIGO", bufx, "CONTACTOS", "Sujeto pasivo");
		// Search on CODIGO through ContactosPorTipo, working on the same extra row.
		form.addSearch("CODIGO", bufx, "ContactosPorTipo", false);
	}

/*----------------------------------------------------------*/

	private void buildLayout(FolderPickAction form)	{
		
		FormPanel p_filtro = new FormPanel();
	
	// Fecha.

		p_filtro.addRow("Fecha inicio:", e_fechaini);
		p_filtro.append("  Fin:", e_fechafin);
	
	// Serie.
		
		p_filtro.addRow("Serie:", e_serie, e_serieDes);

	// Proveedor/Acreedor.
		
		p_filtro.addGap(4);
		p_filtro.addRow("Tipo de sujeto:", e_tipo);
		p_filtro.addRow("Sujeto pasivo:", e_codigo, e_codigoDes);

		form.getContentPane().add(p_filtro);
	}

/*----------------------------------------------------------*/

	@Override
	protected XArray buildRecordList() {

		XArray param = new XArray();
		// Positional order: "SOP", start date, end date, series, subject type, code. The fifth
		// value is the combo's P or A, where the output-VAT export sends a fixed "C".
		param.add("SOP");
		param.add(e_fechaini.getObject());
		param.add(e_fechafin.getObject());
		param.add(e_serie.getObject());
		param.add(e_tipo.getObject());
		param.add(e_codigo.getObject());
		
		return param;
	}

/*----------------------------------------------------------*/

	@Override
	protected String readRecord(ResultSet rs) throws SQLException {
		
		// Same year-series-number key as the output-VAT export; a null column appears as the text
		// "null".
		return rs.getObject("ANYO") + "-" + rs.getObject("SERIE") + "-" + rs.getObject("NUMERO");
	}	
}
