package app.sales;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

/**
 * Nodo de árbol que implementa TreeNode del API de Swing.
 */

public class TreeEntry implements TreeNode
{
	// Estas variables son asignadas en el constructor
	private WeakReference parentRef; // nodo padre (necesario para poder navegar)
	private String name, label;
	private Icon icon;
	private ArrayList children;

	// Cada nodo se añade a la lista de hijos de su padre al ser creado.
	TreeEntry(String title)
	{	label=title;
		children=new ArrayList();
	}
	
	/**
	 * Creates a node that can hold children but has no name or icon. It adds itself to the
	 * parent's list.
	 */
	private TreeEntry(TreeEntry root, String title)
	{	parentRef=new WeakReference(root);
		root.children.add(this);
		label=title;
		children=new ArrayList();
	}
	
	/**
	 * children stays null here, so getChildCount returns 0 and getAllowsChildren returns false.
	 */
	TreeEntry(TreeEntry root, String n, String title, Icon ico)
	{	parentRef=new WeakReference(root);
		root.children.add(this);
		name=n;
		label=title;
		icon=ico;
	}
	
	// Métodos genéricos de acceso a información del nodo.
	
	public String getName()
	{	return name;
	}
	
	public String getLabel()
	{	return label;
	}
	
	public Icon getIcon()
	{	return icon;
	}
	
	// Métodos de TreeNode
	
	@Override public TreeNode getChildAt(int index)
	{	return (TreeNode)children.get(index);
	}
	
	/**
	 * Checks for null because nodes built with an icon have no child list.
	 */
	@Override public int getChildCount()
	{	return children==null ? 0 : children.size();
	}
	
	@Override public TreeNode getParent()
	{	return parentRef==null ? null : (TreeNode)parentRef.get();
	}
	
	// Devuelve la posición del nodo hijo indicado dentro de la lista de hijos de este nodo.
	@Override public int getIndex(TreeNode node)
	{	return children.indexOf((TreeEntry)node);
	}
	
	@Override public boolean getAllowsChildren()
	{	return children!=null;
	}
	
	@Override public boolean isLeaf()
	{	return children==null || children.isEmpty();
	}
	
	@Override public Enumeration children()
	{	if(children==null) return Collections.emptyEnumeration();
		Iterator it=children.iterator();
		return new ChildEnumeration(this, it);
	}
	
	// Métodos de la clase Object
	
	@Override public String toString()
	{	return label;
	}
}
