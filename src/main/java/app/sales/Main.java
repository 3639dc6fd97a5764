package app.sales;

/**
 * Starts the desktop program: the main database is "GESTION"; an only argument is the company to
 * open. The setting security.modules lists the modules of the run (default PRESUPUESTOS,REPRESENTANTES).
 */
public class Main {

    public static void main(String[] args) {
	EmpresaMenu.openEmpresaMenu(args, "GESTION", System.getProperty("security.modules", "PRESUPUESTOS,REPRESENTANTES"));
    }
}
