/*
 * Shows a till cash count. On open it calls the TPV_CAJASPVA procedure with "SELECT" to fill the
 * read-only totals for the host's ALMACEN and NUMERO. The user then enters the amount withdrawn
 * and the final change, and each edit of those two fields recomputes the difference against the
 * expected cash. Accepting asks for confirmation when both entries are zero or the difference is
 * not zero, then runs the inherited accept, closes the dialog, clears the host and prints the
 * CajaTPV report. Saving sends every amount to the same procedure with "INSERT" inside a
 * transaction.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JPanel;

import bd4.jdbc.Transaction;
import lib.util.Callback;
import lib.util.XMap;
import lombok.SneakyThrows;

public class CashCountDialog extends DialogWindow {
	/**
	 * Only finalChange and withdrawn stay editable; the other amounts are filled from the database
	 * or computed.
	 */
	private DecimalField initialChange, finalChange, cashCollected,
		voucherCollected, cashPaid, totalCash, cardPayments, withdrawn,
		difference;
	private TextField bank, bankName;
	/**
	 * Held weakly, so each use calls owner.get() and casts the result to DisplayHost; the dialog
	 * does not keep the host reachable by itself.
	 */
	private WeakReference owner;

/*
**		--- constructor ---
*/

	public CashCountDialog(DisplayHost host, int limit, String title) {
		super(host.getWindow(), title + " - Arqueo de caja");
		initialChange = new DecimalField(7, 2);
		finalChange = new DecimalField(7, 2);
		cashCollected = new DecimalField(7, 2);
		voucherCollected = new DecimalField(7, 2);
		cashPaid = new DecimalField(7, 2);
		totalCash = new DecimalField(7, 2);
		cardPayments = new DecimalField(7, 2);
		withdrawn = new DecimalField(7, 2);
		difference = new DecimalField(7, 2);
		bankName = new TextField(40);
		owner = new WeakReference(host);
		// The bank code is a lookup field sized by limit; wireCalculations binds it to bankName
		// through the BANCOS dictionary.
		bank = new LookupField(limit);
/*
**		Initialization:
*/
		setAutoClose(false);
		// Must run after every field above is created, because it binds and disables them and
		// registers change handlers on them; buildLayout then places the same instances.
		wireCalculations();
		buildLayout();
	}

	private void wireCalculations() {
		Dictionaries.bind(this, bank, bankName, "BANCOS", "Banco");
/*
**		Initialization:
*/
		setDefault(finalChange, Amounts.ZERO);
		setDefault(withdrawn, Amounts.ZERO);
		// These values come from loadCashCount or from the recalculation, so the user cannot edit
		// them.
		initialChange.setEnabled(false);
		cashCollected.setEnabled(false);
		cashPaid.setEnabled(false);
		totalCash.setEnabled(false);
		voucherCollected.setEnabled(false);
		cardPayments.setEnabled(false);
		difference.setEnabled(false);
/*
**		Recalculation:
*/
		Callback recalculate = () -> {
			BigDecimal finalAmount = finalChange.getDecimal();
			BigDecimal withdrawnAmount = withdrawn.getDecimal();
			BigDecimal totalAmount = totalCash.getDecimal();
			BigDecimal result = null;
			if (finalAmount != null
					&& withdrawnAmount != null
					&& totalAmount != null) {
				result = finalAmount.add(withdrawnAmount).subtract(totalAmount);
			}
			difference.setObject(result);
		};
		// Only these two fields trigger the recalculation; totalCash changes only in
		// loadCashCount, which sets difference directly.
		onChange(finalChange, recalculate);
		onChange(withdrawn, recalculate);
	}

	/**
	 * Cash figures go on the left, closing figures in the centre, and the bank lookup along the
	 * bottom.
	 */
	private void buildLayout() {
		FormPanel cashPanel = new FormPanel();
		cashPanel.setBorder(new PanelBorder());
		cashPanel.addRow("Cambio inicial:", initialChange);
		cashPanel.addRow("Cobros efectivo:", cashCollected);
		cashPanel.addRow("Pagos efectivo:", cashPaid);
		cashPanel.addRow("Total efectivo:", totalCash);
		FormPanel closingPanel = new FormPanel();
		closingPanel.setBorder(new PanelBorder());
		closingPanel.addRow("Cobros bono:", voucherCollected);
		closingPanel.addRow("Tarjeta bancaria:", cardPayments);
		closingPanel.addRow("Importe retirado:", withdrawn);
		closingPanel.addRow("Cambio final:", finalChange);
		closingPanel.addRow("Diferencias caja:", difference);
		FormPanel bankPanel = new FormPanel();
		bankPanel.setBorder(new PanelBorder());
		bankPanel.addRow("Banco:", bank, bankName);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(cashPanel, BorderLayout.WEST);
		panel.add(closingPanel, BorderLayout.CENTER);
		panel.add(bankPanel, BorderLayout.SOUTH);
		contentPanel.add(panel);
		getContentPane().add(contentPanel);
	}

	@Override
	public void onOpen() {
		try {
			// Data is loaded before focus moves to the withdrawn field, so the user starts on the
			// first editable amount.
			runTask(this::loadCashCount);
			UiUtil.requestFocus(withdrawn);
			setActive(((DisplayHost) owner.get()).isActive());
			super.onOpen();
		} catch (AssertionError | Exception e) {
			handleError(e);
		}
	}

	/**
	 * SneakyThrows lets the SQLException from the query propagate without a throws clause, up to
	 * onOpen's handler.
	 */
	@SneakyThrows
	private void loadCashCount() {
		try (PreparedStatement statement = getConnection().prepareStatement(
			"CALL TPV_CAJASPVA (?,?)")) {
			DisplayHost host = (DisplayHost) owner.get();
			XMap params = new XMap();
			// The host's page index and page count are sent as ALMACEN and NUMERO; save and accept
			// send the same two values, so all three address the same till.
			params.put("ALMACEN", host.getPageIndex());
			params.put("NUMERO", host.getPageCount());
			statement.setObject(1, "SELECT");
			statement.setObject(2, params);
			ResultSet result = statement.executeQuery();
			// Only the first returned row is read.
			result.next();
			BigDecimal initialAmount = result.getBigDecimal("CAMBIOINI");
			BigDecimal cashInAmount = result.getBigDecimal("COBROSEFECTIVO");
			BigDecimal cashOutAmount = result.getBigDecimal("PAGOSEFECTIVO");
			BigDecimal voucherAmount = result.getBigDecimal("COBROSBONO");
			BigDecimal cardAmount = result.getBigDecimal("COBROSTARJETA");
			initialChange.setObject(initialAmount);
			cashCollected.setObject(cashInAmount);
			cashPaid.setObject(cashOutAmount);
			voucherCollected.setObject(voucherAmount);
			cardPayments.setObject(cardAmount);
			// Expected cash is initial change plus cash collected minus cash paid, for example 100
			// + 250 - 50 = 300; voucher and card takings are not part of it.
			totalCash.setObject(initialAmount.add(cashInAmount).subtract(cashOutAmount));
			// The editable amounts are reset to the default on every open, and difference is
			// what they give until the user edits: the whole cash is missing.
			finalChange.setObject(Amounts.ZERO);
			withdrawn.setObject(Amounts.ZERO);
			difference.setObject(totalCash.getDecimal().negate());
		}
	}

	@Override
	public void accept() throws EOFException, FileNotFoundException,
			InterruptedIOException, SocketException, SQLException {
		// The zero test uses signum, so 0.00 counts as zero just like 0.
		BigDecimal withdrawnAmount = withdrawn.getDecimal();
		BigDecimal finalAmount = finalChange.getDecimal();
		BigDecimal differenceAmount = difference.getDecimal();
		// The first prompt covers both entries being zero; answering "No" leaves the dialog open
		// with nothing saved.
		if (withdrawnAmount.signum() == 0
				&& finalAmount.signum() == 0
				&& !Dialogs.confirm(this, getTitle(), "No se ha indicado el importe retirado ni el cambio final."
						+ "\n\n\u00bfDesea continuar?", "S\u00ed", "No", Dialogs.QUESTION)) {
			return;
		}
		// The second prompt shows any non-zero difference through a DecimalFormatter, and "No"
		// again returns without saving.
		if (differenceAmount.signum() != 0) {
			DecimalFormatter formatter = new DecimalFormatter(9, 2);
			if (!Dialogs.confirm(this, getTitle(), "Hay diferencias de caja: "
					+ formatter.format(differenceAmount) + "\n\n\u00bfDesea continuar?",
					"S\u00ed", "No", Dialogs.QUESTION)) {
				return;
			}
		}
		DisplayHost host = (DisplayHost) owner.get();
		// The host is refreshed before its date and time are read into the report keys.
		host.refresh();
		// Report keys are collected before super.accept, the close and host.clear(), then passed
		// to the CajaTPV report printed last.
		DataRow values = new DataRow("ALMACEN", "CAJA", "FECHA", "HORA");
		values.set("ALMACEN", host.getPageIndex());
		values.set("CAJA", host.getPageCount());
		values.set("FECHA", host.getDate());
		values.set("HORA", host.getTime());
		super.accept();
		// The accepted flag is set only after super.accept returns without throwing.
		setAccepted(true);
		closeDialog();
		host.clear();
		getContext().printReport("CajaTPV", values);
	}

	@Override
	@SneakyThrows
	public void save() {
		// The procedure call runs inside a Transaction, and commit is reached only after
		// executeUpdate returns; an exception skips it.
		try (Transaction transaction = new Transaction(getConnection())) {
			try (PreparedStatement statement = getConnection().prepareStatement(
					"CALL TPV_CAJASPVA (?,?)")) {
				DisplayHost host = (DisplayHost) owner.get();
				XMap params = new XMap();
				params.put("ALMACEN", host.getPageIndex());
				params.put("NUMERO", host.getPageCount());
				params.put("FECHA", host.getDate());
				params.put("HORA", host.getTime());
				// VENDEDOR comes from host.getCount().
				params.put("VENDEDOR", host.getCount());
				params.put("CAMBIOINI", initialChange.getObject());
				params.put("CAMBIOFIN", finalChange.getObject());
				params.put("RETIRADO", withdrawn.getObject());
				params.put("BANCO", bank.getObject());
				params.put("COBROSEFECTIVO", cashCollected.getObject());
				params.put("COBROSBONO", voucherCollected.getObject());
				params.put("COBROSTARJETA", cardPayments.getObject());
				params.put("PAGOSEFECTIVO", cashPaid.getObject());
				// Every amount is sent as its field object, including the computed difference,
				// together with the bank code.
				params.put("DIFERENCIAS", difference.getObject());
				// ASIENTO carries the value of AccountingParams.isDebugMode().
				params.put("ASIENTO", AccountingParams.isDebugMode());
				statement.setObject(1, "INSERT");
				statement.setObject(2, params);
				statement.executeUpdate();
				transaction.commit();
			}
		}
	}

}
