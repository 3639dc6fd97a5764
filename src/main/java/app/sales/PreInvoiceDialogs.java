package app.sales;

import java.awt.BorderLayout;

/**
 * Jobs window (FRM_TRABAJOS): the job record ({@link JobHeaderForm}) above its material and labour
 * lines ({@link JobMaterialsWindow}, {@link JobLaborWindow}), which take it as their master. The
 * quote window opens it on the job it generates.
 */
public class PreInvoiceDialogs extends BaseFrame {
    /** The company's parameters: the code lengths of the contacts and the VAT rates. */
    final AccountingParams database;
    /** The management parameters of the year (the default VAT type, the decimals of the units). */
    final ManagementParams context;
    final JobHeaderForm job;
    final JobMaterialsWindow materials;
    final JobLaborWindow labor;
    /** The dialog that moves the job's materials to another warehouse, made when first asked for. */
    JobMaterialsDialog materialsDialog;

    public PreInvoiceDialogs(AppContext2 context, ManagementParams data) {
	super(context);
	setResizable(true);
	this.context = data;
	this.database = data.getGeneralParams();
	job = new JobHeaderForm(this);
	materials = new JobMaterialsWindow(this);
	labor = new JobLaborWindow(this);
	TabbedPane lines = new TabbedPane();
	lines.addTab("Materiales", materials.buildPanel());
	lines.addTab("Mano de obra", labor.buildPanel());
	getContentPane().add(job.buildPanel(), BorderLayout.NORTH);
	getContentPane().add(lines, BorderLayout.CENTER);
    }

    /** Whether the window only shows the jobs. */
    boolean isReadOnly() {
	return job.isReadOnly();
    }

    /** Whether the lines carry VAT: as the customer's type says, null with no customer. */
    Boolean hasCustomTax() {
	return (Boolean) job.customerVat.getObject();
    }
}
