package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.math.BigDecimal;
import java.sql.Connection;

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

    @Test
    void theTillReadsTheWeightFromTheScaleThatItsSettingsName() throws Exception {
        DatabaseServer.registerProcedures();
        try (ScaleStandIn scale = new ScaleStandIn("0.750"); Connection year = CompanyCreationTest.year("GESTSCALE")) {
            // The settings: units with three decimals, the till's scale and the invoice form its tickets print on.
            CompanyCreationTest.execute(year, "UPDATE PARGEST SET ESCALAU=3");
            CompanyCreationTest.execute(year, "UPDATE CAJASPV SET BALANZADIR='localhost',BALANZAPTO=?,FORVENFAC=1", scale.port());
            // A till opened for its warehouse and number connects to its scale.
            PosScreen screen = new PosScreen(CompanyCreationTest.context(year, true), new ManagementParams(year), 1, 1);
            DecimalField units = screen.frame.lineUnits;
            for (FocusListener listener : units.getFocusListeners())
                listener.focusGained(new FocusEvent(units, FocusEvent.FOCUS_GAINED));
            long end = System.currentTimeMillis() + 5000;
            while (!new BigDecimal("0.750").equals(units.getDecimal()) && System.currentTimeMillis() < end)
                Thread.sleep(50);
            assertEquals(new BigDecimal("0.750"), units.getDecimal());
        }
        CompanyCreationTest.main.close();
    }
}
