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
		// No page without a builder or when this index is set in selected.
		if (sourceReport.pageBuilder == null || sourceReport.selected.get(index))
			return null;
		ReportPage result = sourceReport.pageBuilder.c();
		result.add(sourceReport.pageBuilder.G);
		// includeHeader is always true in this class, so headers are always added.
		if (includeHeader) {
			result.add(sourceReport.pageBuilder.H);
			if (sourceReport.pageBuilder.I != null)
				result.add(sourceReport.pageBuilder.I);
		}
		// rows is read 1-based, while selected uses index as given.
		if (((Boolean) sourceReport.rows.get(index - 1)).booleanValue()) {
			result.add(sourceReport.pageBuilder.F);
			result.add(sourceReport.pageBuilder.g);
		} else
			result.add(sourceReport.pageBuilder.f);
		return result;
	}

}
