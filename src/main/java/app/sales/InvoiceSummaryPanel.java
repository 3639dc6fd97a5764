package app.sales;

/**
 * The jobs of the invoice shown in the invoice window (TRABAJOS whose FACANYO, FACSERIE and
 * FACNUMERO hold the invoice's key). Only listed here.
 */
class InvoiceSummaryPanel extends InvoiceDetailPanel {

    InvoiceSummaryPanel(InvoiceWindow owner) {
	super(owner, "TRABAJOS", "Trabajos", "DEPARTAMENTO", "D");
    }
}
