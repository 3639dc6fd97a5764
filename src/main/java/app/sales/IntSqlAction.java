package app.sales;

import jakarta.xml.soap.SOAPException;

import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;

/**
 * Callback for SOAP actions that execute SQL and return an int result.
 */
interface IntSqlAction {
    int run() throws SOAPException, InterruptedIOException, SocketException, SQLException;
}
