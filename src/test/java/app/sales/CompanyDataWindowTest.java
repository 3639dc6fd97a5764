package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;

import lib.util.XDate;

/**
 * The company data window (menu PRO_DATOSEMPRESA) on company 1's first year: the DBA gives the country
 * (checked in PAISES) and activates the SII with its automatic sending and days, and the company's row of EMPRESAS in the main database stores
 * them with the date of the activation.
 */
class CompanyDataWindowTest {

    @Test
    void activatingTheSiiStoresTheTaxSettingsInTheCompanyRow() throws Exception {
	Connection year = CompanyCreationTest.year("GESTDATOS");
	InvocationHandler handler = (proxy, method, args) -> switch (method.getName()) {
	    case "getConnection" -> year;
	    case "getCredentials" -> new AccountCredentials("DBA", "SQL");
	    case "handleError" -> throw (Throwable) args[0];
	    default -> method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : null;
	};
	AppContext2 context = (AppContext2) Proxy.newProxyInstance(AppContext2.class.getClassLoader(),
		new Class<?>[] { AppContext2.class }, handler);
	CompanyDataWindow window = new CompanyDataWindow(context, new AccountingParams(year),
		BaseMenu.loadCompany(CompanyCreationTest.main, 1));
	window.open();
	CompanyDataPanel panel = (CompanyDataPanel) window.dialog;
	panel.getParams().set("CODPAIS", "ES");
	panel.getParams().set("TRIBCONFIG", 3);
	panel.getParams().set("SIIAUTO", true);
	panel.getParams().set("SIIDIAS", 5);
	panel.fields.validate();
	panel.accept();
	assertEquals(List.of("Ferretería Ejemplo,ES,3," + new XDate() + ",true,5"), CompanyCreationTest.rows(CompanyCreationTest.main,
		"SELECT NOMBRE,CODPAIS,TRIBCONFIG,TRIBFECHA,SIIAUTO,SIIDIAS FROM EMPRESAS WHERE CODIGO=1"));
	year.close();
	CompanyCreationTest.main.close();
    }
}
