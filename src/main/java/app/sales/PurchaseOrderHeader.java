/*
 * Adds the supplier's side to the shared order header: initSpecific ties the supplier code to
 * lookups that fill the terms, the name and the payment method name, and createDetailPanel builds
 * the tabs, borrowing the lines tab from the owning PurchaseOrderWindow. The menu labels added in
 * addMenuItems are matched again by text in updateMenu and onMenuAction. Receiving and adding
 * forecasts both need a stored, non-empty order and act on its year, series and number.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ConstantValue;
import lib.util.DefaultedValue;

/**
 * Header form of a purchase order (COMPEDIDOS): the order form with the supplier (PROVEEDORES, and
 * its name in CONTACTOS) giving the currency, payment method, discounts and carriage, and a menu
 * that receives the order ("Recibir el pedido", COMPEDIDOS_RECIBIR), takes the supplier's purchase
 * forecasts as lines (COMPREVISION_PEDLIN), deletes its served lines and sends it by e-mail.
 */
class PurchaseOrderHeader extends OrderFormBase {

	/**
	 * Built on the first reception and then reused for every later one.
	 */
	private PurchaseOrderReceiveDialog receiveDialog;

	PurchaseOrderHeader(PurchaseOrderWindow window) {
		super(window);
	}

	@Override
	protected void initSpecific() {
		// The CONTACTOS link below keys on this type together with the supplier code.
		ConstantValue supplierType = new ConstantValue(context.contactType);
		DataRow row = new DataRow();
		row.bind("CODIGO", department);
		row.bind("IVA", includeVat);
		row.bind("MONEDA", currencyField);
		row.bind("TPORTES", new DefaultedValue(transport, null));
		row.bind("FORMAPAGO", new DefaultedValue(paymentMethod));
		row.bind("DTOCOM", new DefaultedValue(lineDiscount));
		row.bind("DTOESP", new DefaultedValue(orderDiscount));
		row.bind("DTOPPAG", new DefaultedValue(paymentDiscount));
		// Looking up the code in the party table fills the VAT flag, the currency, the carriage,
		// the payment method and the three discounts.
		addLookup("CODIGO", row, context.partyTable, "Proveedor");

		row = new DataRow();
		row.bind("TIPO", supplierType);
		row.bind("CODIGO", department);
		row.bind("NOMBREF", departmentName);
		// A second link, on type and code in CONTACTOS, fills the name shown beside the code.
		addLink("TIPO,CODIGO", row, "CONTACTOS");
		addLookup(paymentMethod, paymentMethodName, "FORMASPAGO", "Forma de pago");
	}

	@Override
	protected JComponent createDetailPanel() {
		FormPanel data = new FormPanel();
		data.setBorder(new PanelBorder());
		data.addRow("Fecha servicio:", serviceDate);
		data.addRow("Proyecto:", project, projectCode);
		data.addRow("Presupuesto:", advanceYear, advanceSeries);
		data.addRow(advanceNumber);
		data.addRow("Referencia:", reference);
		data.addRow("Tipo de portes:", transport, transportName);
		data.addRow("Moneda:", currencyField, currencyName);
		data.addRow("Cambio:", exchangeRate, exchangeDate);
		data.addRow("Forma de pago:", paymentMethod, paymentMethodName);
		data.addRow("Dto. comercial:", lineDiscount);
		// Each append puts a total (served, cancelled, pending) on the same row as a discount, as
		// a second column.
		data.append("   Servido:");
		data.addRow(totalServed);
		data.addRow("Dto. especial:", orderDiscount);
		data.append("   Anulado:");
		data.addRow(totalCancelled);
		data.addRow("Dto. pronto pago:", paymentDiscount);
		data.append("   Pdte:");
		data.addRow(totalPending);
		FormPanel shipping = new FormPanel();
		shipping.setBorder(new PanelBorder());
		shipping.addRow("", deliveryAddressEnabled);
		shipping.addRow("Nombre fiscal:", recipientName);
		shipping.addRow("Nombre comercial:", tradeName);
		shipping.addRow("Domicilio:", street);
		shipping.addRow("'' :", street2);
		shipping.addRow("Código postal:", postalCode);
		shipping.addRow("Población:", city);
		shipping.addRow("Provincia:", province);
		shipping.addRow("País:", country);
		shipping.addRow("Contacto:", contact);
		JPanel dataPanel = new JPanel(new BorderLayout());
		dataPanel.add(data, BorderLayout.NORTH);
		TabbedPane tabs = new TabbedPane();
		tabs.addTab("Datos", dataPanel);
		// The cast means this header works only inside a PurchaseOrderWindow, whose purchaseLines
		// must exist by the time this panel is built.
		tabs.addTab("Líneas", ((PurchaseOrderWindow) context).purchaseLines.createTabs());
		tabs.addTab("Dirección envío", shipping);
		tabs.addTab("Observaciones", notes);
		tabs.addTab("Obs. internas", internalNotes);
		return tabs;
	}

	@Override
	protected void addMenuItems(PopupMenu menu) {
		menu.addItem("Recibir el pedido");
		menu.addItem("Añadir las previsiones de compra del proveedor");
		menu.addItem("Borrar líneas servidas");
		menu.addItem("Enviar el pedido por e-mail");
	}

	@Override
	public void updateMenu() {
		// "Borrar líneas servidas" is not set here, so it keeps whatever state the menu gives it.
		boolean enabled = !isNewRecord() && !isEmptyRecord();
		getMenu().setItemEnabled("Recibir el pedido", enabled);
		getMenu().setItemEnabled("Añadir las previsiones de compra del proveedor", enabled);
		getMenu().setItemEnabled("Enviar el pedido por e-mail", enabled);
	}

	@Override
	public void onMenuAction(Object itemLabel) throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		// The labels must match those in addMenuItems exactly, or a choice falls through and does
		// nothing.
		if ("Recibir el pedido".equals(itemLabel))
			receive();
		else if ("Añadir las previsiones de compra del proveedor".equals(itemLabel))
			addForecasts();
		else if ("Borrar líneas servidas".equals(itemLabel))
			deleteLines("servidas");
		else if ("Enviar el pedido por e-mail".equals(itemLabel))
			getContext().openForm("MailComPedidos", keyRow);
	}

	/** Makes a line of the order of each purchase forecast of its supplier (COMPREVISION_PEDLIN), which leaves the forecasts. */
	void addForecasts() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		// The procedure needs the order's key, so a new or empty record does nothing.
		if (isNewRecord() || isEmptyRecord())
			return;
		runTask(() -> {
			// The forecast codes are read into a list, and their result set is closed, before any
			// call is made, because each call deletes from COMPREVISION the forecast it uses.
			try (PreparedStatement forecasts = getConnection().prepareStatement("SELECT CODIGO FROM COMPREVISION WHERE PROVEEDOR=?");
					PreparedStatement line = getConnection().prepareStatement("CALL COMPREVISION_PEDLIN (?,?,?,?)")) {
				// department holds the supplier code, the same field the supplier lookup keys on.
				forecasts.setObject(1, department.getObject());
				List<Object> codes = new ArrayList<>();
				try (ResultSet rs = forecasts.executeQuery()) {
					while (rs.next())
						codes.add(rs.getObject(1));
				}
				// For example, a supplier with forecasts 7 and 9 gives two calls, and so two new
				// lines on this order; a supplier with no forecasts gives none.
				for (Object code : codes) {
					line.setObject(1, code);
					line.setObject(2, year.getObject());
					line.setObject(3, series.getObject());
					line.setObject(4, number.getObject());
					line.execute();
				}
			} catch (SQLException e) {
				// The task's lambda cannot declare SQLException, so the exception goes out through
				// sneaky.
				throw sneaky(e);
			}
		});
		// Refreshing afterwards shows the new lines and the totals they change.
		refresh();
	}

	/** Asks for the date and number of the supplier's delivery note, and receives what the order has pending into it. */
	void receive() {
		if (isNewRecord() || isEmptyRecord())
			return;
		// The dialog keeps this header, and reads the order's key from it each time it runs.
		if (receiveDialog == null)
			receiveDialog = new PurchaseOrderReceiveDialog(this);
		receiveDialog.open();
	}
}
