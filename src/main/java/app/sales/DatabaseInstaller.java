package app.sales;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

/**
 * The menu tree: the root of groups (nodes with no name) whose leaves are the codes of the
 * permissions, FRM_ (a window), INF_ (a report), PRO_ (a process) or OPC_ (an option inside a
 * window) followed by the program code. The main window builds its menus from it, the permission
 * profiles tick its leaves and the MENUS table follows its codes.
 */
public class DatabaseInstaller implements TreeNode {

    private final List<TreeEntry> groups = new ArrayList<>();

    /** A group of the menu bar. */
    protected TreeEntry addGroup(String title) {
	TreeEntry group = new TreeEntry(title);
	groups.add(group);
	return group;
    }

    /** A leaf: the permission code and its label. */
    protected TreeEntry addItem(TreeEntry group, String code, String label) {
	return new TreeEntry(group, code, label, (Icon) null);
    }

    /** Every leaf code, in the order of the tree. */
    public Set<String> getCodes() {
	Set<String> codes = new LinkedHashSet<>();
	for (TreeEntry g : groups) collect(g, codes);
	return codes;
    }

    private static void collect(TreeEntry node, Set<String> codes) {
	if (node.getName() != null) codes.add(node.getName());
	for (int i = 0; i < node.getChildCount(); i++) collect((TreeEntry) node.getChildAt(i), codes);
    }

    @Override
    public TreeNode getChildAt(int index) {
	return groups.get(index);
    }

    @Override
    public int getChildCount() {
	return groups.size();
    }

    @Override
    public TreeNode getParent() {
	return null;
    }

    @Override
    public int getIndex(TreeNode node) {
	return groups.indexOf(node);
    }

    @Override
    public boolean getAllowsChildren() {
	return true;
    }

    @Override
    public boolean isLeaf() {
	return groups.isEmpty();
    }

    @Override
    public Enumeration<? extends TreeNode> children() {
	return new NodeEnumeration(this, groups.iterator());
    }

    @Override
    public String toString() {
	return "Menú";
    }
}
