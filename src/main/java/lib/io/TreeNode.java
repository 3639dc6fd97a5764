package lib.io;

import java.math.BigDecimal;

import lib.util.XArray;
import lib.util.XMap;

/**
 * A node of a record tree sent to the tax agency: an object (XMap of named values and children)
 * or a list (XArray of item objects). toString gives the tree as JSON, and getRoot the XMap or
 * XArray it holds, which the SOAP requests turn into XML elements.
 */
public final class TreeNode {

    private final Object content;

    private TreeNode(Object content) {
        this.content = content;
    }

    public static TreeNode createRoot() {
        return new TreeNode(new XMap());
    }

    /** The tree that toString wrote as JSON, read back. */
    public static TreeNode parse(String json) {
        return new TreeNode(Json.parse(json));
    }

    public Object getRoot() {
        return content;
    }

    private XMap map() {
        if (!(content instanceof XMap)) {
            throw new IllegalStateException("El nodo es una lista.");
        }
        return (XMap) content;
    }

    public void put(String name, Object value) {
        map().put(name, value instanceof TreeNode ? ((TreeNode) value).content : value);
    }

    /**
     * Adds an object named name to this object.
     */
    public TreeNode addChild(String name) {
        XMap child = new XMap();
        map().put(name, child);
        return new TreeNode(child);
    }

    /**
     * Adds a list named name to this object.
     */
    public TreeNode addList(String name) {
        XArray list = new XArray();
        map().put(name, list);
        return new TreeNode(list);
    }

    /**
     * Adds an item object to this list.
     */
    public TreeNode addItem() {
        if (!(content instanceof XArray)) {
            throw new IllegalStateException("El nodo no es una lista.");
        }
        XMap item = new XMap();
        ((XArray) content).add(item);
        return new TreeNode(item);
    }

    /**
     * The object reached from this one through the named children, or null if one is missing.
     */
    public TreeNode getNode(String... path) {
        Object node = content;
        for (String name : path) {
            node = node instanceof XMap ? ((XMap) node).get(name) : null;
        }
        return node == null ? null : new TreeNode(node);
    }

    public String getString(String name) {
        return map().getString(name);
    }

    public BigDecimal getBigDecimal(String name) {
        return map().getBigDecimal(name);
    }

    @Override
    public String toString() {
        return Json.format(content);
    }
}
