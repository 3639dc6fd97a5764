package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Window of the purchase forecasts (COMPREVISION): the PurchaseForecast form, with the units
 * decimals of the management parameters and the code widths of the accounting. Its menu makes the
 * forecasts of the articles whose stock is under its minimum (COMPREVISION_GENERAR); a purchase
 * order takes a supplier's forecasts as lines from its own menu (COMPREVISION_PEDLIN).
 */
public class PurchaseForecastWindow extends BaseFrame {

    final ManagementParams purchaseOrder;
    final AccountingParams forecastData;
    final PurchaseForecast forecast;
    private PopupMenu menu;

    public PurchaseForecastWindow(AppContext2 context, ManagementParams params) {
	super(context);
	purchaseOrder = params;
	forecastData = params.getGeneralParams();
	forecast = new PurchaseForecast(this);
	forecast.setMenuEnabled(true);
    }

    @Override
    public void showMenu() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
	if (menu == null) {
	    menu = new PopupMenu(getContext(), getTitle() + " - Menú");
	    menu.addItem("Generar las previsiones de los artículos bajo mínimos");
	}
	if ("Generar las previsiones de los artículos bajo mínimos".equals(menu.choose())) generate();
    }

    /** Makes the forecasts of the articles of every warehouse whose stock is under its minimum. */
    void generate() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
	forecast.runTask(() -> {
	    try (PreparedStatement ps = getConnection().prepareStatement("CALL COMPREVISION_GENERAR (?)")) {
		ps.setObject(1, null);
		ps.execute();
	    } catch (SQLException e) {
		throw BaseForm.sneaky(e);
	    }
	});
	forecast.refresh();
    }
}
