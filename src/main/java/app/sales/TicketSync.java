/*
 * Loads into VRFTCAD the tickets of one series that are not yet accepted, using loading methods
 * inherited from TicketKey. setConnection prepares both queries and a VerifactuRecorder on the
 * same connection, so it must run before execute. execute first processes pending records and then
 * scans the tickets whose chain is not marked Correcto for the given ENVIO value. It loads each
 * ticket the check query does not find and finally flushes the results.
 */
package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Procedimiento almacenado para cargar en la tabla <var>VRFTCAD</var>
 * los albaranes/tickets de una serie que aún no estén cargados.
 */
public class TicketSync extends TicketKey {
    private VerifactuRecorder syncHelper;
    private PreparedStatement ticketsQuery;
    private PreparedStatement checkQuery;

    /**
     * Statements are prepared here, once per connection, rather than in execute, so every execute
     * reuses them.
     */
    @Override
    public void setConnection (Connection aConnection) {
	super.setConnection(aConnection);
	syncHelper = new VerifactuRecorder();
	syncHelper.setConnection(aConnection);
	ticketsQuery = ensureSubmitter();
	checkQuery = nextInvoice();
    }

    @Override
    public void execute (XArray parameters) throws SQLException {
	int i = 0;
	Integer allowExpired = (Integer) parameters.get(i++);
	String serie = (String) parameters.get(i++);
	assert i == parameters.size();
	// Pending records are processed before the scan, so the checks below see their effect.
	syncHelper.processPendingRecords();
	loadSerie(serie);
	// The first argument is the ENVIO value that the index range of the ticket query is keyed on.
	ticketsQuery.setObject(1, allowExpired);
	// try-with-resources closes the result set even when loading a ticket throws.
	try (ResultSet tickets = ticketsQuery.executeQuery()) {
	    while (tickets.next()) {
		Integer ticket = (Integer) tickets.getObject("T.CODIGO");
		if (!isVerified(ticket)) loadTicket(ticket);
	    }
	}
	flushResults();
    }

    private PreparedStatement ensureSubmitter () {
	StringBuilder str = new StringBuilder();
	str.append("SELECT T.CODIGO FROM VRFTCAD,VRFTTPV V,TICKETS T ");
	str.append("WHERE CADENA=V.CADENA AND V.CODIGO=T.CODIGO ");
	str.append("AND ESTADO<>'Correcto' ");
	str.append("ORDER BY ENVIO,CADENA INDEX ENVIO=?");
	return prepare(str.toString());
    }

    private PreparedStatement nextInvoice () {
	return prepare("SELECT CODIGO FROM VRFTTPV,VRFTCAD C "+
		 "WHERE CADENA=C.CADENA AND (C.ENVIO=NULL "+
		 "OR C.ESTADO='Correcto') "+
		 "ORDER BY CODIGO,CADENA INDEX CODIGO=?");
    }

    /**
     * One row from the check query is enough to skip the ticket. The query's conditions on ENVIO
     * and ESTADO decide which chains count.
     */
    private boolean isVerified (Integer ticket) throws SQLException {
	checkQuery.setObject(1, ticket);
	ResultSet set = checkQuery.executeQuery();
	return set.next();
    }

    @Override
    public void close () {
	closeQuietly(ticketsQuery);
	ticketsQuery = null;
	closeQuietly(checkQuery);
	checkQuery = null;
	closeQuietly(syncHelper);
    }
}
