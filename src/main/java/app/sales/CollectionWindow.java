package app.sales;

import javax.swing.JComponent;

/**
 * The collections (COBROS) of the customers, one a record, as the remittances' effects and the
 * choice of pending collections open them (openForm("COBROS", key)); they are written through
 * FRM_COBROS (CollectionEditor), which keeps the customer's pending amount.
 */
public class CollectionWindow extends BaseFrame {

    public CollectionWindow(AppContext2 session, AccountingParams params) {
	super(session);
	BaseForm form = new BaseForm(this, "COBROS", "Cobros");
	form.setProcedure("FRM_COBROS");
	LookupField code = new LookupField(8);
	LookupField customer = new LookupField(params.getLevelLimit());
	TextField customerName = new TextField(40);
	TextField situation = new TextField(1);
	DateField issued = new DateField();
	DateField due = new DateField();
	TextField document = new TextField(20);
	LookupField payment = new LookupField(2);
	TextField paymentName = new TextField(30);
	DecimalField amount = new DecimalField(9, 2);
	TextField notes = new TextField(40);
	DataRow row = form.getRow();
	row.bind("CODIGO", code);
	row.bind("CLIENTE", customer);
	row.bind("SITUACION", situation);
	row.bind("FECHADOC", issued);
	row.bind("FECHAVEN", due);
	row.bind("DOCUMENTO", document);
	row.bind("FORMAPAGO", payment);
	row.bind("IMPORTE", amount);
	row.addColumn("CAMBIO");
	row.bind("OBSERV", notes);
	form.setNumberedKey("CODIGO");
	DataRow name = new DataRow();
	name.bind("TIPO", new lib.util.ConstantValue("C"));
	name.bind("CODIGO", customer);
	name.bind("NOMBREF", customerName);
	form.addLookup("TIPO,CODIGO", name, "CONTACTOS", "Cliente");
	form.addLookup(payment, paymentName, "FORMASPAGO", "Forma de pago");
	form.setDefault(situation, "0");
	// As a payment typed in its window, a collection is in the accounting currency.
	form.setDefault("CAMBIO", Amounts.ONE);
	FormPanel panel = new FormPanel();
	panel.addRow("Código:", code);
	panel.addRow("Cliente:", customer, customerName);
	panel.addRow("Situación:", situation);
	panel.addRow("Documento:", document);
	panel.addRow("Fecha:", issued);
	panel.addRow("Vencimiento:", due);
	panel.addRow("Forma de pago:", payment, paymentName);
	panel.addRow("Importe:", amount);
	panel.addRow("Observaciones:", notes);
	registerFields(new JComponent[] { customer });
	getContentPane().add(panel);
    }
}
