/*
 * Stores one record for a document attached to a web order. execute unpacks year, series, number,
 * name, banco and an input stream from the command, and cuts the name to 40 characters. It then
 * passes a map of the key fields and the current date, with the stream, to a DocumentStore that is
 * created on first use and attached to this procedure.
 */
package app.sales;

import java.io.InputStream;
import java.sql.SQLException;

import bd4.jdbc.Procedure;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 * Almacena un registro con los datos del documento adjunto al pedido web.
 */
public class OrderDocumentUploader extends Procedure {
	
	/**
	 * Almacén de documentos de pedidos.
	 */
	private DocumentStore documentTable;
	
	@Override
	public void execute(XArray command) throws SQLException {
		int indice = 0;
		final Integer anyo = (Integer)command.get(indice++);
		final String serie = (String)command.get(indice++);
		final Integer numero = (Integer)command.get(indice++);
		String nombre = (String)command.get(indice++);
		// A null element here throws NullPointerException before anything is stored.
		final int banco = ((Integer)command.get(indice++)).intValue();
		final InputStream flujo = (InputStream)command.get(indice++);
		
		// Limitar el nombre a 40 caracteres.
		if (nombre.length() > 40)	nombre = nombre.substring(0, 40).trim();
		
		assert indice == command.size();
		
		enterUser("WEBUSER");
		try	{
			if (documentTable == null)	(documentTable = new DocumentStore()).attach(this);
			
			final XMap registro = new XMap();
			registro.put("ANYO", anyo);
			registro.put("SERIE", serie);
			registro.put("NUMERO", numero);
			registro.put("NOMBRE", nombre);
			registro.put("FECHA", new XDate());
			if (documentTable == null)	(documentTable = new DocumentStore()).attach(this);
			documentTable.setTable("DOCVENPEDIDOS", "FILE");
			documentTable.store(registro, nombre, banco, flujo);
			
		}
		finally	{
			// Runs even when store throws, so the WEBUSER entered above is always exited.
			exitUser("WEBUSER");
		}
	}
	
	@Override
	public void close() {
		closeQuietly(documentTable);
	}
}
