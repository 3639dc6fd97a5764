/*
 * Manages the 347 mailings: a mail form with a recipient form, plus buttons to start a new mailing
 * or send the pending messages of the mailing shown. Both buttons share one lazily created
 * preparation dialog, and its exceptions are shown to the user rather than propagated.
 */
package app.sales;

/**
 * Ventana de gestión de envíos de e-mail para el 347.
 */
@SuppressWarnings("serial")
public class Mail347Window extends BaseFrame {

	ToolButton2 sendNewButton = new ToolButton2("Nuevo env\u00edo", Icons.MAIL, false);
	
	ToolButton2 sendPendingButton = new ToolButton2("Enviar pdte.", Icons.MAIL, false);
	
	private AccountingParams config;
	
	Vat347MailForm mailForm;
	
	Vat347RecipientForm recipientForm;
	
	private Mail347PrepDialog dialog;	
	
	
	public Mail347Window(AppContext2 c, AccountingParams config) {
		super(c);
		setResizable(true);
		this.config = config;
		this.mailForm = new Vat347MailForm(this);
		this.recipientForm = new Vat347RecipientForm(this);		
		this.mailForm.createContent();		
		sendNewButton.addActionListener(e -> openPreparation());
		sendNewButton.setFocusable(false);
		sendPendingButton.addActionListener(e -> sendPending());
		sendPendingButton.setFocusable(false);
	}

	
	public static TableDefinition buildEmailTable(AppContext2 c) {
		TableDefinition t = new TableDefinition(c, "Envíos de e-mail para 347", 
																			"IVA347MAIL", "CODIGO");
		t.addColumn("CODIGO", "Código", 6, "CODIGO");
		t.addColumn("FECHA", " Fecha de env\u00edo ");
		t.addColumn("ANYO", "Año", 4);
		t.addHiddenColumn("TIPOIVA");
		// TIPOIVA R shows as clients and S as suppliers and creditors, the same codes the
		// preparation combo stores; anything else shows a question mark.
		t.addComputedColumn("Tipo de sujeto pasivo", 24, (DataRow r) -> {
			switch (r.getString("TIPOIVA")) {
			case "R":
				return "Clientes";
			case "S":
				return "Proveedores y acreedores";
			default:
				return "?";
			}
		});
		return t;
	}


	private void openPreparation() {
		if (dialog == null)
			dialog = new Mail347PrepDialog(getContext(), config);
		try {
			dialog.open();
		} catch (Exception ex) {
			showError(ex);
		}		
	}

	
	private void sendPending() {
		// Nothing happens when no mailing code is shown or the user declines the confirmation.
		Integer code = mailForm.codeField.getInteger();
		if (code == null)
			return;
		if (!Dialogs.confirm(this, "Envíos de e-mail para 347", "\u00bfDesea enviar los mensajes pendientes?", "S\u00ed", "No", Dialogs.QUESTION))
			return;
		if (dialog == null)
			dialog = new Mail347PrepDialog(getContext(), config);
		try {							
			dialog.sendMails(code);
		} 
		catch (Exception ex) {
			showError(ex);
		}			
	}
	
}
