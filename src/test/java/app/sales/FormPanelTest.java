/*
 * Builds two FormPanels and reads the GridBagConstraints of their components to check where each
 * cell lands. cells() prints gridx,gridy for a run of components.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/** Where the cells of a form land: captions and fields in rows, or flowing over a number of columns. */
class FormPanelTest {

    @Test
    void rowsHoldACaptionAndItsFieldsAndFlowingWrapsAtTheColumnCount() {
        FormPanel panel = new FormPanel();
        TextField code = new TextField(6);
        TextField name = new TextField(30);
        DateField date = new DateField();
        panel.addRow("Cliente:", code, name);
        panel.addRow("Fecha:", date);
        panel.append(" (hoy)");
        // Components 1 to 3 are the Cliente caption and its two fields on row 0. Component 4
        // starts row 1 with the Fecha caption.
        assertEquals("0,0 1,0 2,0", cells(panel, 1, 3));
        assertEquals("0,1 1,1 2,1", cells(panel, 4, 3));
        assertEquals("Fecha:", ((JLabel) panel.getComponent(4)).getText());

        FormPanel grid = new FormPanel();
        grid.setColumns(3);
        grid.append("Artículo:");
        grid.addCell(new TextField(6), 2);
        grid.append("Familia:", new TextField(4), 2);
        // With 3 columns, the caption takes column 0 and its field, 2 wide, takes columns 1 and 2
        // and fills the row. So Familia wraps to 0,1 and its field to 1,1.
        assertEquals("0,0 1,0 0,1 1,1", cells(grid, 1, 4));
        assertEquals(2, ((GridBagLayout) grid.getLayout()).getConstraints(grid.getComponent(4)).gridwidth);
    }

    private static String cells(FormPanel panel, int from, int count) {
        StringBuilder b = new StringBuilder();
        for (int i = from; i < from + count; i++) {
            Component c = panel.getComponent(i);
            GridBagConstraints g = ((GridBagLayout) panel.getLayout()).getConstraints(c);
            b.append(b.length() == 0 ? "" : " ").append(g.gridx).append(',').append(g.gridy);
        }
        return b.toString();
    }
}
