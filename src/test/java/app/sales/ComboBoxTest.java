/*
 * Binds a two-option ComboBox to a DataRow column and checks both directions: a row value selects
 * the option whose value matches it, and a selection sets the row value.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** A choice list stores the value of the chosen option; a filter list starts with an empty option. */
class ComboBoxTest {

    @Test
    void filterListMeansAnyWhenEmptyAndStoresTheChosenValue() {
        ComboBox status = new ComboBox("Situación");
        status.addOption("Pendientes", "P");
        status.addOption("Facturados", "F");
        DataRow filter = new DataRow();
        filter.bind("SITUACION", status);

        filter.set("SITUACION", "F");
        assertEquals("Facturados", status.getSelectedItem());
        // Null selects the empty first option, and reading the row back gives null.
        filter.set("SITUACION", null);
        assertEquals("", status.getSelectedItem());
        assertNull(filter.getValue("SITUACION"));

        status.removeEmptyOption();
        status.setSelectedIndex(0);
        assertEquals("P", filter.getValue("SITUACION"));
        // With no option of value X, the row reads null rather than keeping X.
        filter.set("SITUACION", "X");
        assertNull(filter.getValue("SITUACION"));
    }
}
