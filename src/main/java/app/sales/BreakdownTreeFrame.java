package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import lib.util.Errors;

/**
 * The breakdown of an article as a tree (RawMaterialWindow's detail window): its raw materials
 * (ARTICDESGL), with their units, and under each the raw materials of its own breakdown.
 */
class BreakdownTreeFrame extends BaseFrame {

    private final JTree tree = new JTree(new DefaultMutableTreeNode());

    BreakdownTreeFrame(RawMaterialWindow owner) {
	super(owner.getContext());
	setTitle("Desglose de materias primas");
	setResizable(true);
	getContentPane().add(new JScrollPane(tree));
    }

    /** Shows the breakdown of the article, with the raw material given selected (null: none). */
    void load(String article, String material) {
	DefaultMutableTreeNode root = new DefaultMutableTreeNode(article);
	try (PreparedStatement ps = getConnection().prepareStatement("SELECT MATPRIMA,UNIDADES,A.NOMBRE FROM ARTICDESGL,ARTICULOS A "
		+ "WHERE MATPRIMA=A.CODIGO ORDER BY ARTICULO,MATPRIMA INDEX ARTICULO=?")) {
	    addMaterials(ps, root, article, new HashSet<>());
	} catch (SQLException e) {
	    throw Errors.unchecked(e);
	}
	tree.setModel(new DefaultTreeModel(root));
	for (int i = 0; i < tree.getRowCount(); i++) tree.expandRow(i);
	for (int i = 0; i < tree.getRowCount(); i++) {
	    TreePath path = tree.getPathForRow(i);
	    Object code = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
	    if (material != null && code instanceof Object[] values && material.equals(values[0])) tree.setSelectionPath(path);
	}
    }

    /** The raw materials of the article under its node; an article met again on its own branch is not opened twice. */
    private void addMaterials(PreparedStatement ps, DefaultMutableTreeNode node, String article, Set<String> branch) throws SQLException {
	if (!branch.add(article)) return;
	List<Object[]> lines = new ArrayList<>();
	ps.setObject(1, article);
	try (ResultSet rs = ps.executeQuery()) {
	    while (rs.next()) lines.add(new Object[] { rs.getString(1), rs.getBigDecimal(2), rs.getString(3) });
	}
	for (Object[] line : lines) {
	    DefaultMutableTreeNode child = new DefaultMutableTreeNode(new Object[] { line[0], line[1], line[2] }) {
		@Override
		public String toString() {
		    Object[] v = (Object[]) getUserObject();
		    return v[0] + "  " + (v[2] == null ? "" : v[2]) + "  x " + v[1];
		}
	    };
	    node.add(child);
	    addMaterials(ps, child, (String) line[0], branch);
	}
	branch.remove(article);
    }

    /** Opens the window in the program's desktop. */
    void showWindow() {
	getContext().addFrame(this);
	setVisible(true);
    }
}
