package app.sales;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Implementación de java.util.Enumeration para los hijos de un TreeEntry.
 */
 
class ChildEnumeration implements Enumeration
{	final Iterator iterator;  // lista de nodos hijos
	final TreeEntry owner;
	
	/**
	 * The iterator runs over the owner's live child list. Adding children during enumeration makes
	 * the next call throw ConcurrentModificationException.
	 */
	ChildEnumeration(TreeEntry x, Iterator it)
	{	owner=x;
		iterator=it;
	}
	
	// Métodos de la interfaz Enumeration
	
	@Override public boolean hasMoreElements()
	{	return iterator.hasNext();
	}

	/**
	 * nextElement delegates here, so mixing both calls never returns an element twice.
	 */
	public TreeEntry nextNode()
	{	return (TreeEntry)iterator.next();
	}
	
	@Override public Object nextElement()
	{	return nextNode();
	}
}
