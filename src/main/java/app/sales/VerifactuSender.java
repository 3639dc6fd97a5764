package app.sales;

import bd4.jdbc.Procedure;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import lib.io.TreeNode;
import lib.util.Guard;
import lib.util.GuardFactory;
import lib.util.IntList;
import lib.util.XMap;

/**
 * The server's VERI*FACTU sending service (one per server, registered by VerifactuRecorder): per
 * database it keeps the VERI*FACTU configuration, the chain records (VRFTCAD.CADENA) waiting to go
 * out and the last send error. Its thread sends them in one registration message once the wait
 * that the tax agency asked for after the previous send (TiempoEsperaEnvio) is over, and stores on
 * each record the send's CSV (ENVIO) and the agency's verdict (ESTADO, "Incorrecto: ..." for a
 * rejected one). A failed send leaves the records pending and keeps its error for getLastError
 * until a later send succeeds. All maps are touched only while holding guard.
 */
final class VerifactuSender implements Runnable {

	private final Map<String, VerifactuConfig> configs = new HashMap<>();
	private final Map<String, String> errors = new HashMap<>();
	private final Map<String, IntList> pending = new LinkedHashMap<>();
	private final GuardFactory guard = new GuardFactory();

	@Override
	public void run() {
		for (;;) {
			String database = null;
			IntList chainIds = null;
			VerifactuConfig config = null;
			try (Guard g = guard.acquire()) {
				long wait = 0;
				for (Iterator<Map.Entry<String, IntList>> it = pending.entrySet().iterator(); it.hasNext();) {
					Map.Entry<String, IntList> entry = it.next();
					VerifactuConfig candidate = configs.get(entry.getKey());
					if (candidate == null)
						continue;
					if (candidate.isValid()) {
						wait = wait == 0 ? candidate.getRemainingMillis() : Math.min(wait, candidate.getRemainingMillis());
						continue;
					}
					database = entry.getKey();
					chainIds = entry.getValue();
					config = candidate;
					it.remove();
					break;
				}
				if (database == null) {
					if (wait == 0)
						g.await();
					else
						g.await(wait);
					continue;
				}
			} catch (InterruptedException e) {
				return;
			}
			send(database, config, chainIds);
		}
	}

	/** Records just registered by a session, to be sent when the wait allows. */
	void queueRecords(String database, IntList chainIds) {
		try (Guard g = guard.acquire()) {
			IntList list = pending.computeIfAbsent(database, d -> new IntList());
			for (Integer id : chainIds)
				if (!list.contains(id))
					list.add(id);
			g.signal();
		}
	}

	/** Every record of the database still unsent, found under the chain table's lock. */
	void sendPending(String database, IntList chainIds) {
		try (Guard g = guard.acquire()) {
			IntList list = new IntList();
			list.addAll(chainIds);
			pending.put(database, list);
			g.signal();
		}
	}

	/**
	 * Keeps the database's configuration, read through the session the first time. A final batch
	 * always passes its records on; otherwise only once the agency's wait is over.
	 */
	boolean shouldSend(Procedure session, String database, boolean finished) throws java.sql.SQLException {
		VerifactuConfig config;
		try (Guard g = guard.acquire()) {
			config = configs.get(database);
		}
		if (config == null) {
			config = new VerifactuConfig(session);
			try (Guard g = guard.acquire()) {
				configs.putIfAbsent(database, config);
				config = configs.get(database);
			}
		}
		return finished || !config.isValid();
	}

	boolean canSend(String database) {
		try (Guard g = guard.acquire()) {
			VerifactuConfig config = configs.get(database);
			return config != null && !config.isValid();
		}
	}

	VerifactuConfig getConfig(String database) {
		try (Guard g = guard.acquire()) {
			return configs.get(database);
		}
	}

	String getLastError(String database) {
		try (Guard g = guard.acquire()) {
			return errors.get(database);
		}
	}

	void reportError(String database, Throwable e) {
		String message = e.getMessage() == null ? e.toString() : e.getMessage();
		StringWriter trace = new StringWriter();
		PrintWriter writer = new PrintWriter(trace);
		writer.println(message);
		writer.println("#StackTrace#");
		e.printStackTrace(writer);
		writer.flush();
		try (Guard g = guard.acquire()) {
			errors.put(database, trace.toString());
		}
	}

	private void send(String database, VerifactuConfig config, IntList chainIds) {
		try (Connection con = Procedure.openConnection(database, "DBA");
			 PreparedStatement select = con.prepareStatement("SELECT DESCRIP,ENVIO FROM VRFTCAD WHERE CADENA=?");
			 PreparedStatement update = con.prepareStatement("UPDATE VRFTCAD SET ENVIO=?,ESTADO=? WHERE CADENA=?")) {
			con.setAutoCommit(false);
			VerifactuSoapRequest request = new VerifactuSoapRequest(config, false);
			Map<String, Integer> byInvoice = new HashMap<>();
			for (Integer chainId : chainIds) {
				select.setObject(1, chainId);
				ResultSet row = select.executeQuery();
				if (!row.next() || row.getObject("ENVIO") != null)
					continue;
				TreeNode record = TreeNode.parse(row.getString("DESCRIP"));
				byInvoice.put(invoiceNumber((XMap) record.getRoot()), chainId);
				request.addInvoiceRecord(record);
			}
			if (byInvoice.isEmpty())
				return;
			SoapMessage response;
			try (SoapClient client = new SoapClient(config.getServiceUrl())) {
				response = client.send(request);
			}
			String csv = null;
			String invoice = null;
			String status = null;
			for (Object item : response) {
				XmlElement element = (XmlElement) item;
				String name = element.getName().substring(element.getName().indexOf(':') + 1);
				switch (name) {
				case "CSV":
					csv = element.getText();
					break;
				case "TiempoEsperaEnvio":
					config.setValiditySeconds(Integer.parseInt(element.getText().trim()));
					break;
				case "NumSerieFactura":
					invoice = element.getText();
					break;
				case "EstadoRegistro":
					status = element.getText();
					store(update, csv, status, byInvoice.get(invoice));
					break;
				case "DescripcionErrorRegistro":
					store(update, csv, status + ": " + element.getText(), byInvoice.get(invoice));
					break;
				default:
					break;
				}
			}
			if (csv == null)
				throw new java.sql.SQLException("La Agencia Tributaria no ha devuelto el CSV del envío.");
			con.commit();
			try (Guard g = guard.acquire()) {
				errors.remove(database);
			}
		} catch (AssertionError | Exception e) {
			reportError(database, e);
			// The records stay pending; they are passed on again by the next batch.
		}
	}

	private static void store(PreparedStatement update, String csv, String status, Integer chainId)
			throws java.sql.SQLException {
		if (chainId == null)
			return;
		update.setObject(1, csv);
		update.setObject(2, status);
		update.setObject(3, chainId);
		update.executeUpdate();
	}

	/** NumSerieFactura of a registration, NumSerieFacturaAnulada of a cancellation. */
	private static String invoiceNumber(XMap record) {
		XMap body = (XMap) record.values().iterator().next();
		XMap id = (XMap) body.get("IDFactura");
		Object number = id.get("NumSerieFactura");
		return String.valueOf(number != null ? number : id.get("NumSerieFacturaAnulada"));
	}

}
