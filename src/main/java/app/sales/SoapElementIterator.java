/*
 * Walks the element tree of a SOAP body for SoapMessage.iterator(). pending holds either single
 * SOAPElements or iterators over lists of sibling elements. Each call to next takes an element
 * from the top entry and asks the owner to add that element's children. The walk ends when pending
 * is empty.
 */
package app.sales;

import jakarta.xml.soap.SOAPElement;

import java.util.Iterator;

import lib.util.XQueue;

class SoapElementIterator implements Iterator {

	final SoapMessage owner;
	final XQueue pending;

	SoapElementIterator(SoapMessage owner, XQueue pending) {
		this.owner = owner;
		this.pending = pending;
	}

	@Override
	public boolean hasNext() {
		return !pending.isEmpty();
	}

	public XmlElement nextElement() {
		Object top = pending.peek();
		SOAPElement result;
		if (top instanceof SOAPElement) {
			pending.pop();
			result = (SOAPElement)top;
			owner.collectChildren(pending, result);
		} else {
			assert top instanceof Iterator;
			Iterator iterator = (Iterator)top;
			// An exhausted sibling iterator is popped before the children are added. Otherwise it
			// would stay in pending and a later next() call on it would fail.
			result = (SOAPElement)iterator.next();
			if (!iterator.hasNext())
				pending.pop();
			owner.collectChildren(pending, result);
		}
		return new XmlElement(result);
	}

	@Override
	public Object next() {
		return nextElement();
	}

}
