package app.sales;

import jakarta.xml.soap.SOAPException;

import java.sql.SQLException;
import java.util.Map;

/**
 * Callback for SOAP actions that execute SQL.
 */
interface SoapSqlAction {
    boolean run(Map request, EnvelopeBuilder envelope)
            throws SOAPException, SQLException;
}
