/*
 * Binds one ValueHolder through three wrappers. DefaultedValue writes its default when given null.
 * FieldValue wraps the same holder, so a write through either wrapper is seen by the other.
 * ConstantValue ignores writes.
 */
package lib.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The bindings placed in a lookup row between a looked-up record and the fields of a form. */
class FieldValueTest {

    @Test
    void copiedColumnWritesItsDefaultForNullAndAConstantKeepsItsValue() {
        List<Object> changes = new ArrayList<>();
        // onValueChanged records each value written to the holder, which shows that the null
        // arrived as "0".
        ValueHolder discount = new ValueHolder() {
            @Override
            protected void onValueChanged(Object value) {
                changes.add(value);
            }
        };
        DefaultedValue copy = new DefaultedValue(discount, "0");
        copy.setObject("5");
        copy.setObject(null);
        assertEquals("0", discount.getObject());
        assertEquals(List.of("5", "0"), changes);

        FieldValue shared = new FieldValue(discount);
        shared.setObject("7");
        // copy and shared wrap the same holder, so the 7 written through shared is read through
        // copy.
        assertEquals("7", copy.getObject());

        ConstantValue type = new ConstantValue("C");
        type.setObject("P");
        assertEquals("C", type.getObject());
    }
}
