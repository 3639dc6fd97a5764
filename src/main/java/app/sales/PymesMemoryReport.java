/*
 * Report job whose constructors pass a report name, file name and title to the parent, then attach
 * a NotesReport to the new job.
 */
package app.sales;

public class PymesMemoryReport extends NotesReportJob {
	
	public PymesMemoryReport(AppContext2 app, AccountingParams session) {
		this(app, session, "MEMORIA_PYMES", "MemoriaPymes", "Memoria de PYMES");
	}
	
	protected PymesMemoryReport(AppContext2 app, AccountingParams session, String reportName, String fileName, String reportTitle) {
		super(app, session, reportName, fileName, reportTitle);
		
		new NotesReport(this);
	}

}
