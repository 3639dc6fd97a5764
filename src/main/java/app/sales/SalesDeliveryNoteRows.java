/*
 * Writes the delivery-note query as a table of cells. The constructor writes the header row and
 * fixes the column set, and each nextRow call writes one data row. The result mixes note rows,
 * with ANYO set, and line rows, with ANYO null. Note values are kept in currentRow and repeated
 * before every line when breakdown is on.
 */
package app.sales;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.io.OutputChannel;

import java.io.IOException;
import java.sql.Connection;

class SalesDeliveryNoteRows extends RowReader {


	private SQLQuery 			rows;
	/**
	 * Copied from DESGLOSAR and ARTSERIE; nextRow uses them to decide whether line cells, and the
	 * series cell, follow the note cells.
	 */
	private boolean				breakdown, articleSeries;
	
	/**
	 * Note columns copied into currentRow; their count, 9 or 25 with DETALLAR, must equal the note
	 * headers written below.
	 */
	private SQLRowType 			columnTypes = new SQLRowType ();
	private SQLRow 				currentRow;
	
	
	
	SalesDeliveryNoteRows (DeliveryNoteListing owner, OutputChannel output, Connection con, DataRow params)
			throws IOException {
		
		super (output);
		
		this.breakdown = params.getBoolean ("DESGLOSAR");
		this.articleSeries = params.getBoolean ("ARTSERIE");
		this.rows = owner.runQuery (con, params);
		
		columnTypes.add ("ANYO");
		columnTypes.add ("SERIE");
		columnTypes.add ("NUMERO");
		columnTypes.add ("FECHA");
		columnTypes.add ("CLIENTE");
		columnTypes.add ("C.NOMBRE");
		columnTypes.add ("REFERENCIA");
		columnTypes.add ("SITUACION");
		columnTypes.add ("TOTALBARAN");
		
		addCell ("Año");
		addCell ("Serie");
		addCell ("Número");
		addCell ("Fecha");
		addCell ("Cliente");
		addCell ("Nombre cliente");
		addCell ("Referencia");
		addCell ("Situación");
		addCell ("Total bruto");

		if (params.getBoolean ("DETALLAR")) {
			
			columnTypes.add ("PROYECTO");
			columnTypes.add ("REPRESENTANTE");
			columnTypes.add ("COMISION");
			columnTypes.add ("ATRANSPORTE");
			columnTypes.add ("TPORTES");
			columnTypes.add ("PORTES");
			columnTypes.add ("EMBALAJES");
			columnTypes.add ("RUTA");
			columnTypes.add ("FORMAPAGO");
			columnTypes.add ("DTOCOM");
			columnTypes.add ("DTOESP");
			columnTypes.add ("DTOPPAG");
			columnTypes.add ("BULTOS");
			columnTypes.add ("PESO");
			columnTypes.add ("VOLUMEN");
			columnTypes.add ("OBSERV");

			addCell ("Proyecto");
			addCell ("Representante");
			addCell ("Comisión");
			addCell ("Agencia transporte");
			addCell ("Tipo de portes");
			addCell ("Portes");
			addCell ("Embalajes");
			addCell ("Ruta");
			addCell ("Forma de pago");
			addCell ("Dto. comercial");
			addCell ("Dto. especial");
			addCell ("Dto. pronto pago");
			addCell ("Bultos");
			addCell ("Kilos");
			addCell ("Volumen");
			addCell ("Observaciones albarán");
			
		}
		
		if (breakdown) {

			addCell ("Familia");
			addCell ("Nombre familia");
			addCell ("Artículo");
			addCell ("Descripción artículo");
			
			if (articleSeries)
				addCell ("Serie artículo");
				
			addCell ("T");
			addCell ("Cajas");
			addCell ("Unidades");
			addCell ("Precio");
			addCell ("% Dto. 1");
			addCell ("% Dto. 2");
			addCell ("% Dto. 3");
			addCell ("Importe");
			addCell ("Observaciones línea");
			
		}
		
		endRow ();
		// Created after columnTypes is complete, so it holds every note column.
		currentRow = new SQLRow (columnTypes);
		
	} // constructor
	

	
	@Override
	public boolean nextRow () throws IOException {

		if (! rows.hasNext ())
			return false;
		
		// A note row refreshes currentRow and is consumed, while a line row keeps the previous
		// note's values. With rows N1, L1, L2, N2 and breakdown on, the calls write N1+L1, N1+L2
		// and N2 alone, then return false.
		if (rows.get ("ANYO") != null) {
			currentRow.set (rows);
			rows.next ();
		}

		// SQLRow columns are numbered from 1.
		for (int i = 1; i <= columnTypes.getColumnCount (); i++)
			addCell (currentRow.get (i));
		
		// The ANYO check keeps the next note row from being read as a line.
		if (breakdown && rows.hasNext () && rows.get ("ANYO") == null) {
			
			addCell (rows.get ("FAMILIA"));
			addCell (rows.get ("F.NOMBRE"));
			addCell (rows.get ("ARTICULO"));
			addCell (rows.get ("A.NOMBRE"));
			
			if (articleSeries)
				addCell (rows.get ("ARTSERIE"));
				
			addCell (rows.get ("TIPOLIN"));
			addCell (rows.get ("CAJAS"));
			addCell (rows.get ("UNIDADES"));
			addCell (rows.get ("PRECIO"));
			addCell (rows.get ("DTO1"));
			addCell (rows.get ("DTO2"));
			addCell (rows.get ("DTO3"));
			addCell (rows.get ("IMPORTE"));
			addCell (rows.get ("OBSERV"));
			
			rows.next ();
			
		}
		
		endRow ();
		return true;
		
	} // nextRow
	
	
} // SalesDeliveryNoteRows
