package app.sales;

import java.awt.BorderLayout;

/**
 * Purchase delivery notes window (FRM_COMALBARANES): the delivery note form for purchases, a
 * supplier's note (COMALBARANES, by supplier, date and number, saved through FRM_COMALBARANES) above
 * its lines (COMALBLIN, through FRM_COMALBLIN, which moves the stock).
 */
public class PurchaseDeliveryNotesWindow extends DeliveryNoteForm {

	PurchaseDeliveryNoteHeader header;
	PurchaseDeliveryLines lines;

	public PurchaseDeliveryNotesWindow(AppContext2 context, ManagementParams params) {
		super(context, params, "COMPRAS");
		setEditable(true);
		header = new PurchaseDeliveryNoteHeader(this);
		lines = new PurchaseDeliveryLines(this);
		header.getContentPanel().add(header.createPanel(), BorderLayout.NORTH);
		header.getContentPanel().add(lines.createContent(), BorderLayout.CENTER);
	}
}
