/*
 * Runs the PYMES memory report setup under the abbreviated report's own name, file name and title.
 */
package app.sales;

public class AbbreviatedMemoryReport extends PymesMemoryReport {
	
	public AbbreviatedMemoryReport(AppContext2 app, AccountingParams session) {
		super(app, session, "MEMORIA_ABREVIADA", "MemoriaAbreviada", "Memoria abreviada");
	}
	
}
