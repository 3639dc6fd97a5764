/*
 * Builds each page from the parts prepared in the source report's page builder. No page is
 * returned when there is no builder or when the index is set in the selected bits. Frame, optional
 * header and company name, and either the data and signature boxes or the body box are chosen per
 * index.
 */
package app.sales;

import java.awt.Rectangle;

public class PrintLinePageBuilder extends ReportSection2 {

	final JobPrintReport sourceReport;
	private boolean includeHeader = true;

	protected PrintLinePageBuilder(JobPrintReport owner, Rectangle location) {
		super(location);
		this.sourceReport = owner;
	}

	@Override
	public ReportPage getPage(int index) {
		if (sourceReport.pageBuilder == null || sourceReport.selected.get(index))
			return null;
		ReportPage result = sourceReport.pageBuilder.newPage();
		result.add(sourceReport.pageBuilder.frame);
		if (includeHeader) {
			result.add(sourceReport.pageBuilder.titleBar);
			if (sourceReport.pageBuilder.companyName != null)
				result.add(sourceReport.pageBuilder.companyName);
		}
		// The rows list is read at index - 1, while the selected bits use the index itself. True
		// adds the data and signature boxes, false adds the body box.
		if (((Boolean) sourceReport.rows.get(index - 1)).booleanValue()) {
			result.add(sourceReport.pageBuilder.dataBox);
			result.add(sourceReport.pageBuilder.signatureBox);
		} else
			result.add(sourceReport.pageBuilder.bodyBox);
		return result;
	}

}
