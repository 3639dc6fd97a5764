/*
 * Sends SOAP messages to one fixed endpoint URL over a single SOAPConnection created at
 * construction. Each send wraps the reply in a new SoapMessage. close() closes the connection,
 * after which send can no longer be used.
 */
package app.sales;

import jakarta.xml.soap.SOAPConnection;
import jakarta.xml.soap.SOAPConnectionFactory;
import jakarta.xml.soap.SOAPException;

import java.net.URL;

public class SoapClient implements AutoCloseable {

	private final URL url;
	private final SOAPConnection connection;

	public SoapClient(URL url) throws SOAPException {
		this.url = url;
		connection = SOAPConnectionFactory.newInstance().createConnection();
	}

	public SoapMessage send(SoapMessage message) throws SOAPException {
		return new SoapMessage(connection.call(message.getMessage(), url));
	}

	@Override
	public void close() throws SOAPException {
		connection.close();
	}

}
