/*
 * A text field whose setObject turns a payment code into a management type label in the owner
 * dialog's gestionTipoField.
 */
package app.sales;

class PaymentMethodField extends TextField {
	
	final CustomerCollectionsDialog owner;
	
	PaymentMethodField(CustomerCollectionsDialog dialog, int columns) {
		super(columns);
		owner = dialog;
	}
	
    @Override
	public void setObject (Object value) {

        // null maps to Caja, B to Banco, R to Cobrador and A to Reembolso; any other value shows a
        // row of question marks.
        if (value == null)
        	owner.gestionTipoField.setText("Caja");

        else if (value.equals("B"))
        	owner.gestionTipoField.setText("Banco");

        else if (value.equals("R"))
        	owner.gestionTipoField.setText("Cobrador");

        else if (value.equals("A"))
        	owner.gestionTipoField.setText("Reembolso");

        else
        	owner.gestionTipoField.setText("?????????");
      }
}
