/*
 * Prints stock-movement pages for one article and series. The constructor reads that pair from the
 * params, builds a TableBuilder template with a heading and the movement columns, then opens the
 * owner's query. Each getPage call copies the template and fills it from the same cursor. Pages
 * therefore come out in call order, each resuming where the last one stopped, and null is returned
 * once a page gets no row.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;

/**
 * Página de movimientos de almacén de un artículo y serie.
 */

class DeliveryNoteDetail extends ReportSection2 {

	/**
	 * The queried article and series; each row is compared with this pair to decide whether its
	 * article columns are printed.
	 */
	private String articleCode;
	private String articleSeries;
	/**
	 * Cursor opened once and advanced by getPage; its position is the state carried from one page
	 * to the next.
	 */
	private SQLQuery rows;
	private TableBuilder layout;
	private final TraceReport owner;

	
	DeliveryNoteDetail (TraceReport owner, Rectangle printableArea, Connection con, DataRow params) {
		
		super (printableArea);

		this.owner = owner;
		this.articleCode = params.getString ("ARTICULO");
		this.articleSeries = params.getString ("ARTSERIE");
		
		buildLayout (params);
		this.rows = owner.queryAll (con);
	
	} // constructor


	
	private void buildLayout (DataRow params) {
				
		layout = new TableBuilder (getArea (), FontStyle.BODY);
		DecimalFormatter dc = ArticleCodeField.quantityFormat (7, owner.window);
		
		layout.addColumn ("ARTICULO", FontStyle.KEY, "Artículo", new TextFormat (15));
		layout.addGap ();
		layout.addColumn ("DESCRIP", "Descripción");
		layout.addGap ();
		layout.addColumn ("ARTSERIE", FontStyle.KEY, "Serie", new TextFormat (15));
		layout.addGap ();
		layout.addColumn ("FECHA", "Fecha", new DateFormatter ());
		layout.addGap ();
		layout.addColumn ("ALMACEN", "Alm.", new IntColumnFormat (3));
		layout.addGap ();
		layout.addColumn ("SUJETO", "", new IntColumnFormat (owner.window.getGeneralIntValue ()));
		layout.addGap ();
		layout.addColumn ("NOMBRE", "Sujeto");
		layout.addGap ();
		layout.addColumn ("DOCUMENTO", "Documento", "1234.WW.123456");
		layout.addGap ();
		layout.addColumn ("TIPO", "Tipo", "Fabricación");
		layout.addGap ();
		layout.addColumn ("ALMENT", "Entradas", dc);
		layout.addGap ();
		layout.addColumn ("ALMSAL", "Salidas", dc);
		
		// The movement columns are saved before endGroup closes them, so addColumns at the end
		// restores them beneath the two heading lines.
		ArrayList sizes = layout.getColumns ();
		layout.endGroup ();
		layout.addColumn ("TEXTO", FontStyle.HEADER);
		layout.endGroup ();
		layout.setValue ("TEXTO", "Artículo:  " + params.getValue ("ARTICULO") + " : " + params.getValue ("NOMBRE"));
		layout.setValue ("TEXTO", "   Serie:  " + params.getValue ("ARTSERIE"));
		layout.newLine (); 
		layout.newLine (); 
		layout.addColumns (sizes);
		
	} // buildLayout



	@Override
	public ReportPage getPage(int pageNumber) {
		
		ReportPage out = newPage ();
		TableBuilder builder = new TableBuilder (layout);
		
		// Free lines before any row is written; if the count is unchanged at the end, no row was
		// written and null is returned.
		final int initialCount = builder.remainingLines ();
		out.add (builder);
		
		// Stops at the cursor's end or on a full page; the unread row then opens the next page.
		while (rows.hasNext () && builder.remainingLines () > 0) {

			final boolean newSet = ! (java.util.Objects.equals (articleCode, rows.get ("ARTICULO")) 
					&& java.util.Objects.equals (articleSeries, rows.get ("ARTSERIE")));
			
			// For a row matching the queried pair, the three article columns are left unset, and
			// the newLine below starts at FECHA.
			if (newSet) {
				builder.setValue ("ARTICULO", rows.get ("ARTICULO"));
				builder.setValue ("DESCRIP", rows.get ("DESCRIP"));
				builder.setValue ("ARTSERIE", rows.get ("ARTSERIE"));
			}
				
			builder.setValue ("FECHA", rows.get ("FECHA"));
			builder.setValue ("ALMACEN", rows.get ("ALMACEN"));
			builder.setValue ("SUJETO", rows.get ("SUJETO"));
			builder.setValue ("NOMBRE", rows.get ("NOMBRE"));
			builder.setValue ("DOCUMENTO", rows.get ("DOCUMENTO"));
			builder.setValue ("TIPO", owner.tipoName (rows));
			builder.setValue ("ALMENT", rows.get ("ALMENT"));
			builder.setValue ("ALMSAL", rows.get ("ALMSAL"));
			
			if (newSet)
				// artículo distinto del consultado: se escriben también sus datos
				builder.newLine ("ARTICULO", "ALMSAL");
			else						
				// mismo artículo: solo los datos del movimiento
				builder.newLine ("FECHA", "ALMSAL");
				
			rows.next ();
		}
		
		// devuelve una pagina solo si 
		//se ha escrito al menos algo 
		if (builder.remainingLines () < initialCount)
			return out;
		else
			return null;

	} // fillPage


	
} // class DeliveryNoteDetail
