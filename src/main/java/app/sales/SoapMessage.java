/*
 * Wraps a jakarta SOAPMessage, either a new one or a reply passed in by SoapClient. It adds
 * namespace declarations and body children, serializes the whole message to text and iterates the
 * body's descendant elements. Iteration seeds a pending XQueue with the body's children.
 * SoapElementIterator then repeatedly calls collectChildren to extend it.
 */
package app.sales;

import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.SOAPBody;
import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XQueue;
import lib.util.Errors;

public class SoapMessage implements Iterable {

	private final SOAPMessage message;

	public SoapMessage() throws SOAPException {
		message = MessageFactory.newInstance().createMessage();
	}

	public SoapMessage(SOAPMessage message) {
		this.message = message;
	}

	public void addNamespace(String prefix, String uri) throws SOAPException {
		message.getSOAPPart().getEnvelope().addNamespaceDeclaration(prefix, uri);
	}

	public XmlElement addChild(String name, String value) throws SOAPException {
		SOAPBody body = message.getSOAPPart().getEnvelope().getBody();
		return new XmlElement(body, name, value);
	}

	public SOAPMessage getMessage() {
		return message;
	}

	@Override
	public String toString() {
		// saveChanges runs before writeTo so the serialized message reflects the latest edits. The
		// bytes are decoded as UTF-8 one character at a time.
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			message.saveChanges();
			message.writeTo(stream);
			Reader reader = new InputStreamReader(new ByteArrayInputStream(stream.toByteArray()), StandardCharsets.UTF_8);
			StringBuilder builder = new StringBuilder();
			int read;
			while ((read = reader.read()) != -1)
				builder.append((char)read);
			return builder.toString();
		} catch (AssertionError | Exception e) {
			throw Errors.unchecked(e);
		}
	}

	@Override
	public Iterator iterator() {
		try {
			XQueue pending = new XQueue();
			collectChildren(pending, message.getSOAPBody());
			return new SoapElementIterator(this, pending);
		} catch (AssertionError | Exception e) {
			throw Errors.unchecked(e);
		}
	}

	/**
	 * Keeps only element children, skipping text and other node types. It adds nothing when there
	 * are none, so pending never holds an empty iterator, which SoapElementIterator would
	 * otherwise call next() on.
	 */
	void collectChildren(XQueue pending, SOAPElement parent) {
		Iterator iterator = parent.getChildElements();
		ArrayList list = new ArrayList();
		while (iterator.hasNext()) {
			Object val = iterator.next();
			if (val instanceof SOAPElement)
				list.add((SOAPElement)val);
		}
		if (!list.isEmpty())
			pending.push(list.iterator());
	}

}
