/*
 * Shows the menu tree with a checkbox on each row and records which menu codes are granted. Only
 * leaf entries, those with a non-null name, go into selectedCodes, and a branch's state is
 * recomputed from its leaves each time a row is painted. The renderer records the selected row,
 * toggleSelected flips that row's subtree, and loadPermissions or selectAll refill the set before
 * getSelectedCodes hands it out.
 */
package app.sales;

import java.awt.FlowLayout;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import lib.util.XArray;

class MenuPermissionPanel
{
JTree tree;
CheckBox selectedLabel;  // Casilla de la fila seleccionada.
private DatabaseInstaller	model;
private HashSet		selectedCodes;
/**
 * The renderer sets this while it paints the selected row, and sets it to null when that row is
 * not a TreeEntry; toggleSelected acts on it.
 */
private TreeEntry	selectedNode;
final MenuPermissionsDialog owner;

MenuPermissionPanel(MenuPermissionsDialog owner, DatabaseInstaller model)
{
this.owner = owner;
this.selectedCodes = new HashSet();
this.model = model;

this.tree = new JTree(model, true);
this.tree.setShowsRootHandles(true);
this.tree.setRootVisible(false);
this.tree.setRowHeight(0);
this.tree.setCellRenderer((tree, treeEntry, selected, expanded, isLeaf, row, hasFocus) ->  {
	JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
	panel.setBorder(new EmptyBorder(0, 1, 0, 0));

	if (treeEntry instanceof TreeEntry)
		{
		TreeEntry t = (TreeEntry)treeEntry;
		CheckBox c = new CheckBox(" ");
		if (selected)
			{
			selectedNode = t;
			selectedLabel = c;
			}

		c.setBorder(null);
		int selection = selectionState(t);
		c.setBackground(null);
		// State 1 (partly checked) shows a checked but disabled box, state 0 an empty box, and
		// state 2 a checked, enabled box.
		c.setEnabled(selection != 1);
		c.setSelected(selection != 0);
		panel.add(c);

		JPanel p2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		p2.setBorder(new EmptyBorder(1, 1, 1, 1));
		p2.setBackground(hasFocus ? MenuPermissionsDialog.selectionColor : null);
		p2.add(new JLabel(t.getLabel(), t.getIcon(), SwingConstants.LEFT));
		panel.add(p2);
		panel.setBackground(null);
		}
		else
		{
		if (selected)
			{
			selectedNode = null;
			selectedLabel = null;
			}

		panel.add(new JLabel(treeEntry.toString()));
		panel.setBackground(hasFocus ? MenuPermissionsDialog.selectionColor : null);
		}

	return(panel);
	});

this.tree.addMouseListener(new MenuTreeMouseHandler(this, owner));
this.tree.addKeyListener(new MenuTreeKeyHandler(this, owner));
}

final void toggleSelected()
{
if (selectedNode != null)
	{
	// A subtree with nothing checked becomes fully checked, and a partly or fully checked one is
	// cleared, so a branch with one of three leaves checked ends with none.
	boolean select = selectionState(selectedNode) == 0;
	setSubtreeSelected(selectedNode, select);
	tree.repaint();
	}
}

private void setSubtreeSelected(TreeEntry entry, boolean select)
{
// A null name marks a branch, so the change is passed down to each leaf.
if (entry.getName() == null)
	{
	Enumeration e = entry.children();
	while (e.hasMoreElements())
		setSubtreeSelected((TreeEntry)e.nextElement(), select);
	}
	else
	{
	if (select)
		selectedCodes.add(entry.getName());
		else
		selectedCodes.remove(entry.getName());
	}
}

// Devuelve 0 si no hay nada seleccionado, 1 si lo está en parte y 2 si lo está todo.
private int selectionState(TreeEntry entry)
{
int rv;

if (entry.getName() == null)
	{
	int all = 0;
	int sel = 0;

	Enumeration e = entry.children();
	while (e.hasMoreElements())
		{
		// Each child adds at most 2, so three leaves with two checked give all=6 and sel=4, hence
		// state 1; a branch with no children gives 0.
		all += 2;
		sel += selectionState((TreeEntry)e.nextElement());
		}

	rv = sel == 0 ? 0 : sel < all ? 1 : 2;
	}
	else
	rv = selectedCodes.contains(entry.getName()) ? 2 : 0;

return(rv);
}

void loadPermissions(Integer permission) 
		throws SQLException
{
selectedCodes.clear();

HashSet	menus = new HashSet();
// The *= conditions are outer joins, so every menu code comes back, and L.MENPERMISO is non-null
// only where a line links that menu to the given permission.
String qs = "SELECT CODIGO,L.MENPERMISO FROM MENUS,MENLINEAS L "
				+ "WHERE ?*=L.MENPERMISO AND CODIGO*=L.MENU ORDER BY CODIGO";
try (PreparedStatement ps = owner.getConnection().prepareStatement(qs)) {
	ps.setFetchSize(1000);
	ps.setObject(1, permission);
	ResultSet rs = ps.executeQuery();
	while (rs.next()) {
		String code = rs.getString("CODIGO");
		menus.add(code);

		if (rs.getObject("L.MENPERMISO") != null)
			selectedCodes.add(code);
	}

	// Codes that start with OPC_ and have no MENUS row at all are added as granted.
	for (String key : model.getCodes()) {
		if (key.startsWith("OPC_") && !menus.contains(key)) {
			selectedCodes.add(key);
		}
	}
}
}

final void selectAll()
{
selectedCodes.clear();

for (String k : model.getCodes())
	selectedCodes.add(k);

tree.repaint();
}

final JComponent createScrollPane()
{
return(new ScrollArea(tree));
}

final XArray getSelectedCodes()
{
XArray	rv = new XArray();
// Reads the set held by the owner's menuPanel into a new XArray.
rv.addAll(owner.menuPanel.selectedCodes);

return(rv);
}

}
