package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import stubs.ScaleStandIn;

/** The till's units field takes the weight read from the scale while it has the focus. */
class ScaleClientTest {

    @Test
    void focusedFieldReceivesTheWeight() throws Exception {
        try (ScaleStandIn scale = new ScaleStandIn("1.250")) {
            DecimalField units = new DecimalField(10, 3, false);
            ScaleClient client = new ScaleClient(units);
            client.connect("localhost", scale.port());
            for (FocusListener listener : units.getFocusListeners())
                listener.focusGained(new FocusEvent(units, FocusEvent.FOCUS_GAINED));
            long end = System.currentTimeMillis() + 5000;
            while (!new BigDecimal("1.250").equals(units.getDecimal()) && System.currentTimeMillis() < end)
                Thread.sleep(50);
            assertEquals(new BigDecimal("1.250"), units.getDecimal());
            client.disconnect();
        }
    }
}
