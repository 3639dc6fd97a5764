package app.sales;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import lib.util.XArray;

/**
 * Recovering a cancelled sales invoice: the customer's delivery notes and jobs that have no
 * invoice, to choose the ones that make it up again (VENFACTURAS_ANULAR checks that their totals
 * match the invoice's), and whether its VAT is posted again, with equivalence surcharge or not.
 */
class RestoreInvoiceDialog {

    final InvoiceWindow owner;
    private final CobrosTable deliveryNotes, jobs;
    private final JCheckBox posting = new JCheckBox("Contabilizar el IVA", true);
    private final JCheckBox surcharge = new JCheckBox("Recargo de equivalencia");
    private boolean accepted;

    RestoreInvoiceDialog(InvoiceWindow owner) {
	this.owner = owner;
	deliveryNotes = list("VENALBARANES", "ANYO,SERIE,NUMERO", "SERIE", "S", NOTE_LABEL);
	deliveryNotes.addDecimalColumn("TOTALBARAN", "Total", 9, 2);
	jobs = list("TRABAJOS", "ANYO,DEPARTAMENTO,NUMERO", "DEPARTAMENTO", "D", JOB_LABEL);
    }

    /** What InvoiceBuilder checks of a chosen delivery note or job, after its key, against the stored one. */
    private static final String[] NOTE_LABEL = { "ANYO", "SERIE", "NUMERO", "CLIENTE", "FECHA", "FORMAPAGO", "DTOCOM", "DTOESP",
	    "DTOPPAG", "PORTES", "EMBALAJES", "TOTALBARAN" },
	    JOB_LABEL = { "ANYO", "DEPARTAMENTO", "NUMERO", "CLIENTE", "FECHAFIN", "FORMAPAGO", "DTOCOM", "DTOESP", "DTOPPAG", "IVAFIJO",
		    "IMPORTEFAC", "TOTALMAT", "TOTALMOB", "PREFACMAT", "PREFACMOB" };

    private CobrosTable list(String table, String keys, String second, String caption, String[] label) {
	CobrosTable list = new CobrosTable(6, owner.getConnection(), table, keys, 0, true);
	for (int i = 3; i < label.length; i++) if (!label[i].equals("TOTALBARAN")) list.addHiddenColumn(label[i]);
	list.addColumn("ANYO", "Año", 4, keys);
	list.addColumn(second, caption, 2, keys);
	list.addColumn("NUMERO", "Nº", 6, keys);
	list.addColumn("FECHA", "Fecha");
	list.setFilter("FACANYO IS NULL");
	return list;
    }

    /** Lists the documents of the invoice's customer that have no invoice and waits for the choice. */
    void showDialog() {
	accepted = false;
	DataRow customer = new DataRow("CLIENTE");
	customer.set("CLIENTE", owner.invoiceList.getRow().getValue("CLIENTE"));
	for (CobrosTable list : new CobrosTable[] { deliveryNotes, jobs }) {
	    list.setFilter(customer);
	    list.reload();
	}
	JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(owner), "Ventas - Facturas - Recuperar",
		JDialog.DEFAULT_MODALITY_TYPE);
	JPanel lists = new JPanel(new GridLayout(2, 1));
	lists.add(deliveryNotes);
	lists.add(jobs);
	JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	buttons.add(posting);
	buttons.add(surcharge);
	JButton accept = new JButton("Aceptar"), cancel = new JButton("Cancelar");
	accept.addActionListener(e -> {
	    accepted = true;
	    dialog.dispose();
	});
	cancel.addActionListener(e -> dialog.dispose());
	buttons.add(accept);
	buttons.add(cancel);
	dialog.getContentPane().add(lists, BorderLayout.CENTER);
	dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
	dialog.pack();
	dialog.setLocationRelativeTo(owner);
	dialog.setVisible(true);
    }

    boolean isAccepted() {
	return accepted;
    }

    /** The delivery notes chosen, each as its label (NOTE_LABEL). */
    XArray getCreditNotes() {
	return keys(deliveryNotes, NOTE_LABEL);
    }

    /** The jobs chosen, each as its label (JOB_LABEL). */
    XArray getDeliveryNotes() {
	return keys(jobs, JOB_LABEL);
    }

    boolean isIncludeShippingNotes() {
	return posting.isSelected();
    }

    boolean isIncludeServiceSheets() {
	return surcharge.isSelected();
    }

    private static XArray keys(CobrosTable list, String... columns) {
	XArray chosen = new XArray();
	for (DataRow row : list.getSelectedRows()) {
	    XArray key = new XArray();
	    for (String column : columns) key.add(row.getValue(column));
	    chosen.add(key);
	}
	return chosen;
    }
}
