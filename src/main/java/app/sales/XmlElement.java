package app.sales;

import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPException;

import java.math.BigDecimal;

import lib.util.XDate;

/**
 * One element of a SOAP message ({@link SoapMessage}): children are added by namespace prefix and
 * local name, the prefix being one declared on the envelope. Values are written as the tax
 * agency's services read them: dates as dd-mm-yyyy, amounts in plain notation.
 */
public class XmlElement {

	private final SOAPElement element;

	public XmlElement(SOAPElement element) {
		this.element = element;
	}

	/** Adds a new child element prefix:localName to parent. */
	public XmlElement(SOAPElement parent, String prefix, String localName) throws SOAPException {
		this(parent.addChildElement(localName, prefix));
	}

	/** Adds an empty child element and returns it. */
	public XmlElement addChild(String prefix, String localName) throws SOAPException {
		return new XmlElement(element, prefix, localName);
	}

	/** Adds a child element holding value as its text; a null value leaves the element empty. */
	public XmlElement addValue(String prefix, String localName, Object value) throws SOAPException {
		XmlElement child = addChild(prefix, localName);
		if (value != null)
			child.element.addTextNode(format(value));
		return child;
	}

	/** The qualified name, such as "sii:NIF". */
	public String getName() {
		return element.getElementName().getQualifiedName();
	}

	public String getText() {
		return element.getValue();
	}

	static String format(Object value) {
		if (value instanceof XDate)
			return ((XDate) value).getDMY();
		if (value instanceof BigDecimal)
			return ((BigDecimal) value).toPlainString();
		return value.toString();
	}
}
