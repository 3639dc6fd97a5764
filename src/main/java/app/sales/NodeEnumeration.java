/*
 * Wraps an iterator of TreeEntry nodes as an Enumeration for a DatabaseInstaller; each element is
 * cast to TreeEntry when it is read.
 */
package app.sales;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Enumeración utilizada por la clase DatabaseInstaller.
 */

class NodeEnumeration implements Enumeration
{	final DatabaseInstaller owner;
	final Iterator iterator;

	NodeEnumeration(DatabaseInstaller x, Iterator it)
	{	owner=x;
		iterator=it;
	}

	// Métodos de java.util.Enumeration
	
	@Override public boolean hasMoreElements()
	{	return iterator.hasNext();
	}

	public TreeEntry nextNode()
	{	return (TreeEntry)iterator.next();
	}
	
	@Override public Object nextElement()
	{	return nextNode();
	}
}
