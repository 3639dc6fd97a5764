/*
 * Builds a tree with TreeNode from named child nodes, keyed values and a list, and reads it back
 * through typed getters. It then turns the tree into text with toString and checks that Json.parse
 * gives back a structure of XMap and XArray equal to getRoot. It also checks that parse rejects an
 * unterminated object.
 */
package lib.io;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import org.junit.jupiter.api.Test;

import lib.util.XArray;
import lib.util.XMap;

class TreeNodeTest {

    @Test
    void recordTreeIsStoredAsJsonAndReadBack() {
        TreeNode root = TreeNode.createRoot();
        TreeNode alta = root.addChild("RegistroAlta");
        alta.addChild("IDFactura").put("NumSerieFactura", "A-15");
        alta.put("ImporteTotal", new BigDecimal("121.00"));
        // addList returns a node whose addItem calls append entries; here each entry gets its own
        // DetalleDesglose child.
        TreeNode desglose = alta.addList("Desglose");
        desglose.addItem().addChild("DetalleDesglose").put("TipoImpositivo", new BigDecimal("21"));
        // The quotes and the newline have to survive escaping in toString and unescaping in
        // Json.parse.
        desglose.addItem().addChild("DetalleDesglose").put("Nota", "con \"comillas\"\n");

        TreeNode record = root.getNode("RegistroAlta");
        assertEquals("A-15", record.getNode("IDFactura").getString("NumSerieFactura"));
        assertEquals(new BigDecimal("121.00"), record.getBigDecimal("ImporteTotal"));
        // A child name that was never added gives null, not an exception.
        assertNull(root.getNode("RegistroAnulacion"));

        Object back = Json.parse(root.toString());
        assertEquals(root.getRoot(), back);
        XMap alta2 = (XMap) ((XMap) back).get("RegistroAlta");
        XArray items = (XArray) alta2.get("Desglose");
        assertEquals(2, items.size());
        assertEquals("con \"comillas\"\n",
                ((XMap) ((XMap) items.get(1)).get("DetalleDesglose")).getString("Nota"));
        assertThrows(IllegalArgumentException.class, () -> Json.parse("{\"a\":1"));
    }
}
