package app.sales;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Moves the material lines of the job shown in the jobs window to another warehouse
 * (TRABAMAT_CAMBIAR_ALMACEN); the lines already in it stay as they are.
 */
@SuppressWarnings("serial")
class JobMaterialsDialog extends DataDialog {

    private final TextField warehouse = new LookupField(3);
    private final TextField warehouseName = new TextField(30);
    final PreInvoiceDialogs parent;

    JobMaterialsDialog(PreInvoiceDialogs parent) {
	super(parent.getContext(), "Trabajos - Cambiar almacén de materiales");
	this.parent = parent;
	getSessionState().bind("ALMACEN", warehouse);
	showPair(warehouse, warehouseName, "ALMACENES", "Almacén");
	setRequired(warehouse, "Almacén");
	FormPanel fp = new FormPanel();
	fp.setBorder(new PanelBorder());
	fp.addRow("Nuevo almacén:", warehouse, warehouseName);
	getContentPane().add(fp);
    }

    @Override
    public void onCalculate() throws SQLException {
	try (PreparedStatement ps = getConnection().prepareStatement("CALL TRABAMAT_CAMBIAR_ALMACEN (?,?,?,?)")) {
	    ps.setObject(1, parent.job.orderYear.getObject());
	    ps.setObject(2, parent.job.orderSeries.getObject());
	    ps.setObject(3, parent.job.orderNumber.getObject());
	    ps.setObject(4, warehouse.getObject());
	    ps.executeUpdate();
	}
    }
}
