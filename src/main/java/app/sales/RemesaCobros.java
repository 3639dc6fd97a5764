/*
 * Lists pending collections, limited to clients in currency 1 with a positive amount, and turns a
 * selection of them into a remittance. Either the selected client codes (reloadClients) or a
 * filter string built from the user's criteria (realizarTodosCobros) is stored in owner.selection,
 * and the dialog is then opened. The dialog is created on first use and reused after that.
 * realizarTodosCobros also fills total and primerVencimiento, which RemesaWindow reads. Payment
 * forms flagged REMESAS in FORMASPAGOT are switched on in the params.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XArray;
import lib.util.XDate;
import lombok.SneakyThrows;

class RemesaCobros extends CobrosForm
{
	private RemesaWindow remesaWindow;
	
	final RemesaModel owner;

	RemesaCobros(RemesaModel owner)
	{
		super(owner, owner.context, owner.getTitle());
		this.owner = owner;

		// The check is registered on the client editor but reads the currency editor. A null value
		// passes, and any value other than 1 is rejected.
		addValidator(clienteEditor, () ->
		{
			Object cliente = monedaEditor.getObject();
			if (cliente != null && (int) cliente != 1)
				throw new SQLException("No se puede realizar remesas con clientes cuya moneda no sea 1 (moneda contable).");
		});
	}

	@Override
	protected void setFormaPagoFlag(int formaPago, boolean valor)
	{
		// The flag key is "FPAGT" followed by the code, so payment form 3 sets FPAGT3.
		// initPaymentForms sets the same keys.
		getParams().set("FPAGT" + formaPago, valor);
	}

	@Override
	public void reloadClients()
	{
		// On this path owner.selection holds an XArray of client codes. In realizarTodosCobros it
		// holds a SQL condition string, so its type depends on the path taken.
		ArrayList<DataRow> clientes = tabla.getSelectedRows();
		XArray codigos = new XArray(clientes.size());
		for (DataRow cliente : clientes)
			codigos.add(cliente.getValue("CODIGO"));
		
		if (remesaWindow == null)
			remesaWindow = new RemesaWindow(owner);
		owner.selection = codigos;
		remesaWindow.open();
	}

	@Override
	protected String getFilterCondition()
	{
		// Adds two conditions to the inherited filter. The currency-1 condition matches the rule
		// enforced by the client validator.
		return super.getFilterCondition() + " AND CLIENTES.MONEDA=1 AND IMPORTE>0";
	}

	@Override
	protected void handleAction(String accion, DataRow cliente) throws ValidationException, EOFException,
			FileNotFoundException, InterruptedIOException, SocketException
	{
		// The action is matched by its menu label, so this text must stay identical to the item
		// added in addCustomButtons.
		if ("Realizar todos los cobros".equals(accion))
			realizarTodosCobros();
		else
			super.handleAction(accion, cliente);
	}

	@Override
	protected void addCustomButtons(PopupMenu menu)
	{
		super.addCustomButtons(menu);
		menu.addItem("Realizar todos los cobros");
	}

	/**
	 * Selecciona todos los cobros pendientes (SITUACION='0') respetando los criterios introducidos por el usuario,
	 * calcula su importe total y el vencimiento más antiguo, y abre la ventana de la remesa.
	 */
	private void realizarTodosCobros() throws ValidationException, EOFException, FileNotFoundException,
			InterruptedIOException, SocketException
	{
		// The total is cleared first, so it stays at zero if the calculation task fails.
		total.setObject(Amounts.ZERO); //$NON-NLS-1$
		tabla.stopEditing();

		StringBuilder selection = new StringBuilder(tabla.getFilter());
		selection.append(" ORDER BY ");
		// Without a client, rows are ordered by due date and then client. With a client, they are
		// ordered by client and then due date, and the client code is appended, giving for client
		// 25 "... SITUACION,CLIENTE,FECHAVEN INDEX SITUACION='0',CLIENTE=25".
		if (clienteEditor.getObject() == null)
			selection.append("SITUACION,FECHAVEN,CLIENTE INDEX SITUACION='0'");	//$NON-NLS-1$
		else
		{
			selection.append("SITUACION,CLIENTE,FECHAVEN INDEX SITUACION='0'");	//$NON-NLS-1$
			selection.append(",CLIENTE=" + clienteEditor.getObject());
		}
		owner.selection = selection.toString();

		// Calculamos el importe total de la remesa.
		runTask(() ->
		{
			// The procedure takes the whole selection string. Its first column is read as text and
			// parsed into a BigDecimal; if it returns no row, an SQLException is raised.
			try (PreparedStatement st = getConnection().prepareStatement("CALL REMESAS_REALIZAR (?)")) //$NON-NLS-1$
			{
				st.setObject(1, owner.selection);
				ResultSet rs = st.executeQuery();
				if (!rs.next())
					throw new SQLException("No se ha podido calcular el total de la remesa."); //$NON-NLS-1$
				total.setObject(new BigDecimal(rs.getString(1)));
			}

			// Leemos el vencimiento más antiguo.
			try (PreparedStatement st = getConnection().prepareStatement(
					"SELECT FECHAVEN FROM COBROS,CLIENTES,FORMASPAGO F WHERE CLIENTE=CLIENTES.CODIGO" + //$NON-NLS-1$
							" AND FORMAPAGO=F.CODIGO AND " + owner.selection)) //$NON-NLS-1$
			{
				st.setFetchSize(1);
				ResultSet rs = st.executeQuery();
				if (!rs.next())
					throw new SQLException("No se ha podido leer la fecha de vencimiento mínima."); //$NON-NLS-1$
				primerVencimiento = new XDate(rs.getDate("FECHAVEN"));
			}
		});

		if (remesaWindow == null)
			remesaWindow = new RemesaWindow(owner);
		remesaWindow.open();
	}

	@Override
	@SneakyThrows
	public void initPaymentForms()
	{
		super.initPaymentForms();

		// Runs after the inherited setup, so these flags are added to whatever the parent already
		// set. @SneakyThrows lets the SQLException escape without being declared.
		try (PreparedStatement st = getConnection().prepareStatement("SELECT CODIGO FROM FORMASPAGOT WHERE REMESAS=TRUE ORDER BY CODIGO")) //$NON-NLS-1$
		{
			st.setFetchSize(5);
			ResultSet rs = st.executeQuery();
			DataRow params = getParams();
			while (rs.next())
				params.set("FPAGT" + rs.getObject(1), true); //$NON-NLS-1$
		}
	}
}
