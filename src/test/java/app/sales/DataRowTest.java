/*
 * Covers DataRow in three ways: bound to form fields, copied as a snapshot, and addressed by
 * column number. A DataRow maps column names either to widgets, whose text it reads and writes, or
 * to plain columns that only hold values. The tests set values by name or index and read them back
 * typed. They also compare rows by value and clear bound fields.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import lib.util.XDate;

class DataRowTest {

    /** A record set into a form's row fills its fields, and the row reads back what the user typed. */
    @Test
    void rowBoundToFieldsLoadsAndReadsThem() {
        LookupField code = new LookupField(4);
        TextField name = new TextField(30);
        DecimalField discount = new DecimalField(6, 2);
        DateField date = new DateField();
        CheckBox blocked = new CheckBox("Bloqueado");
        DataRow row = new DataRow();
        row.bind("CODIGO", code);
        row.bind("NOMBRE", name);
        row.bind("DTO", discount);
        row.bind("FECHA", date);
        row.bind("BLOQUEO", blocked);
        // NOTA has no field behind it, and the record copied below has no NOTA column, so it stays
        // null.
        row.addColumn("NOTA");

        DataRow record = new DataRow("CODIGO", "NOMBRE", "DTO", "FECHA", "BLOQUEO");
        record.set("CODIGO", 12);
        record.set("NOMBRE", "Cliente");
        record.set("DTO", new BigDecimal("2.5"));
        record.set("FECHA", new XDate(20240315));
        record.set("BLOQUEO", Boolean.TRUE);
        // copyFrom writes each named value into the bound field of the same name. The decimal 2.5
        // shows as "2,50": two places as the DecimalField(6,2) has, with a comma. The date
        // 20240315 shows as "15-03-2024".
        row.copyFrom(record);

        assertEquals("12", code.getText());
        assertEquals("2,50", discount.getText());
        assertEquals("15-03-2024", date.getText());
        assertTrue(blocked.isSelected());
        assertNull(row.getValue("NOTA"));

        // Reads go through the fields, so getString trims the padding. The emptied decimal field
        // makes DTO read as null.
        name.setText("  Otro nombre ");
        discount.setText("");
        assertEquals("Otro nombre", row.getString("NOMBRE"));
        assertTrue(row.isNull("DTO"));
        assertEquals(Integer.valueOf(12), row.getInteger("CODIGO"));
        assertEquals(new XDate(20240315), row.getDate("FECHA"));
        assertTrue(row.getBoolean("BLOQUEO"));
        // getOtherNames joins with commas every column not in the given array, in column order.
        // This includes the unbound NOTA.
        assertEquals("DTO,FECHA,BLOQUEO,NOTA", row.getOtherNames(new String[] {"CODIGO", "NOMBRE"}));

        // clear empties every bound field: text becomes "" and the check box is unselected.
        row.clear();
        assertEquals("", name.getText());
        assertFalse(blocked.isSelected());
    }

    /** A copy keeps the values it was taken with, so a later change of the form shows against it. */
    @Test
    void copyIsASnapshotComparedByValue() {
        DecimalField price = new DecimalField(9, 2);
        DataRow row = new DataRow();
        row.bind("PRECIO", price);
        row.set("PRECIO", new BigDecimal("1.5"));
        // The copy constructor takes the current values, so text later typed into the price field
        // changes row but not snapshot.
        DataRow snapshot = new DataRow(row);

        assertTrue(row.sameValues(snapshot, new String[] {"PRECIO"}));
        price.setText("1,75");
        assertFalse(row.sameValues(snapshot, new String[] {"PRECIO"}));
        // The snapshot holds 1.50, not the 1.5 that was set, because the value went through the
        // two-place price field before it was copied.
        assertEquals(new BigDecimal("1.50"), snapshot.getDecimal("PRECIO"));

        // createRow gives a row with the same columns and no values. Setting the unknown name OTRA
        // adds a column, hence size 2.
        DataRow empty = row.createRow();
        assertNull(empty.getValue("PRECIO"));
        empty.set("OTRA", "x");
        assertEquals(2, empty.size());
    }

    /** Columns are numbered from 1, as those of a result set, and 0 tells of a column not there. */
    @Test
    void columnsAreNumberedFromOne() {
        DataRow row = new DataRow("FORMATO", "PAGANCHURA");
        row.bind("PAGALTURA", new TextField(6));
        // The two constructor columns are numbered 1 and 2, and the bound PAGALTURA becomes 3.
        // Setting by index therefore reaches a bound field too.
        for (int i = 1; i <= row.size(); i++)
            row.set(i, row.getColumnName(i).toLowerCase());

        assertEquals("formato", row.getValue("FORMATO"));
        assertEquals("pagaltura", row.getValue(3));
        assertEquals(2, row.indexOf("PAGANCHURA"));
        // indexOf returns 0 for a name the row lacks, since valid indexes start at 1.
        assertEquals(0, row.indexOf("NOMBRE"));
    }
}
