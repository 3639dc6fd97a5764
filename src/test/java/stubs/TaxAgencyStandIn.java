package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.SOAPBody;
import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN, not the tax agency: a small local HTTPS server that takes the place of the tax
 * agency's SOAP services, SII (issued and received invoices, payments) and VERI*FACTU, and of a TicketBAI
 * address (any path, for a company's EMPRESAS.TBAIALTA), for runs and tests on this machine. Point the program
 * at it with the setting {@code -Dtax.host=localhost:PORT} and trust its certificate
 * ({@link #trustStore()}, password {@link #PASSWORD}), which it makes itself with the JDK's keytool.
 * It answers each submission from what it receives: every record ("Registro..." element of the
 * body's root) is accepted unless its invoice id lacks the issuer, the number or a dd-mm-yyyy date,
 * or it repeats an invoice already registered by a new-records submission ("A0"); the send status is
 * "Correcto", "ParcialmenteCorrecto" or "Incorrecto", and the CSV is a digest of the request.
 */
public final class TaxAgencyStandIn implements AutoCloseable {

	public static final String PASSWORD = "changeit";

	private final File keyStore;
	private final HttpsServer server;
	private final Set<String> registered = new HashSet<>();

	public TaxAgencyStandIn() throws Exception {
		this(0);
	}

	/** On the port given (0: any free port). */
	public TaxAgencyStandIn(int port) throws Exception {
		keyStore = File.createTempFile("tax-standin", ".p12");
		keyStore.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
				"-keystore", keyStore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
				.redirectErrorStream(true).start();
		keytool.getInputStream().readAllBytes();
		if (keytool.waitFor() != 0)
			throw new IllegalStateException("keytool failed");
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			store.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", exchange -> {
			byte[] answer;
			int code = 200;
			try {
				byte[] request = exchange.getRequestBody().readAllBytes();
				String text = new String(request, "UTF-8");
				answer = text.contains("<TicketBai>") ? answerTicketBai(text) : answer(request);
			} catch (Exception e) {
				code = 500;
				answer = String.valueOf(e).getBytes("UTF-8");
			}
			exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(code, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
	}

	/**
	 * Started alone (the port optional, 4443 by default): prints the tax.host setting and the
	 * trust store to give the program, and answers until stopped.
	 */
	public static void main(String[] args) throws Exception {
		TaxAgencyStandIn agency = new TaxAgencyStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 4443);
		System.out.println("-Dtax.host=" + agency.host() + " -Djavax.net.ssl.trustStore=" + agency.trustStore()
				+ " -Djavax.net.ssl.trustStorePassword=" + PASSWORD + " -Djavax.net.ssl.trustStoreType=PKCS12");
	}

	/** The host:port to give as the tax.host setting. */
	public String host() {
		return "localhost:" + server.getAddress().getPort();
	}

	/** A PKCS12 store that holds the stand-in's certificate (usable as trust store and as client key). */
	public File trustStore() {
		return keyStore;
	}

	synchronized byte[] answer(byte[] request) throws Exception {
		MessageFactory factory = MessageFactory.newInstance();
		SOAPMessage message = factory.createMessage(null, new java.io.ByteArrayInputStream(request));
		SOAPElement root = firstElement(message.getSOAPBody());
		if (root.getElementName().getLocalName().equals("RegFactuSistemaFacturacion"))
			return answerVerifactu(factory, root, request);
		SOAPElement header = child(root, "Cabecera");
		boolean newRecords = !"A1".equals(text(child(header, "TipoComunicacion")));
		String csv = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(request), 0, 8).toUpperCase();

		SOAPMessage reply = factory.createMessage();
		SOAPBody body = reply.getSOAPBody();
		String rootName = root.getElementName().getLocalName();
		String responseUri = root.getNamespaceURI().replace("SuministroLR.xsd", "RespuestaSuministro.xsd");
		SOAPElement response = body.addChildElement("Respuesta" + rootName.replace("Suministro", ""), "siiR", responseUri);
		response.addNamespaceDeclaration("sii", header.getNamespaceURI());
		response.addChildElement("CSV", "siiR").addTextNode(csv);
		SOAPElement copy = response.addChildElement("Cabecera", "siiR");
		for (SOAPElement item : children(header))
			copyInto(copy, item);
		SOAPElement status = response.addChildElement("EstadoEnvio", "siiR");
		int accepted = 0, rejected = 0;
		for (SOAPElement record : children(root)) {
			if (!record.getElementName().getLocalName().startsWith("Registro"))
				continue;
			SOAPElement id = child(record, "IDFactura");
			SOAPElement issuer = child(id, "IDEmisorFactura");
			String issuerId = text(child(issuer, "NIF"));
			if (issuerId == null)
				issuerId = text(child(child(issuer, "IDOtro"), "ID"));
			String number = text(child(id, "NumSerieFacturaEmisor"));
			String date = text(child(id, "FechaExpedicionFacturaEmisor"));
			String error = null;
			if (issuerId == null || number == null)
				error = "1100 | Falta el emisor o el número de la factura";
			else if (date == null || !date.matches("\\d\\d-\\d\\d-\\d\\d\\d\\d"))
				error = "1100 | Fecha de expedición no válida";
			else if (!registered.add(issuerId + " " + number) && newRecords)
				error = "3000 | Registro de factura duplicado";
			SOAPElement line = response.addChildElement("RespuestaLinea", "siiR");
			if (id != null)
				copyInto(line.addChildElement("IDFactura", "siiR"), children(id));
			line.addChildElement("EstadoRegistro", "siiR").addTextNode(error == null ? "Correcto" : "Incorrecto");
			if (error != null) {
				line.addChildElement("CodigoErrorRegistro", "siiR").addTextNode(error.substring(0, 4));
				line.addChildElement("DescripcionErrorRegistro", "siiR").addTextNode(error.substring(7));
				rejected++;
			} else
				accepted++;
		}
		status.addTextNode(rejected == 0 ? "Correcto" : accepted == 0 ? "Incorrecto" : "ParcialmenteCorrecto");
		reply.saveChanges();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		reply.writeTo(out);
		return out.toByteArray();
	}

	/**
	 * VERI*FACTU: each RegistroFactura holds a RegistroAlta (registration) or RegistroAnulacion
	 * (cancellation) with its IDFactura and fingerprint (Huella, 64 hex digits); a registration of
	 * an invoice already registered is rejected. The reply asks for a 60-second wait before the next
	 * send (TiempoEsperaEnvio).
	 */
	private byte[] answerVerifactu(MessageFactory factory, SOAPElement root, byte[] request) throws Exception {
		String base = root.getNamespaceURI().replace("SuministroLR.xsd", "");
		SOAPMessage reply = factory.createMessage();
		SOAPElement response = reply.getSOAPBody().addChildElement("RespuestaRegFactuSistemaFacturacion", "tikR",
				base + "RespuestaSuministro.xsd");
		response.addNamespaceDeclaration("tik", base + "SuministroInformacion.xsd");
		response.addChildElement("CSV", "tikR").addTextNode(
				HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(request), 0, 8).toUpperCase());
		SOAPElement header = response.addChildElement("Cabecera", "tikR");
		copyInto(header, children(child(root, "Cabecera")));
		response.addChildElement("TiempoEsperaEnvio", "tikR").addTextNode("60");
		SOAPElement status = response.addChildElement("EstadoEnvio", "tikR");
		int accepted = 0, rejected = 0;
		for (SOAPElement record : children(root)) {
			if (!record.getElementName().getLocalName().equals("RegistroFactura"))
				continue;
			SOAPElement body = firstElement(record);
			boolean registration = body.getElementName().getLocalName().equals("RegistroAlta");
			String suffix = registration ? "" : "Anulada";
			SOAPElement id = child(body, "IDFactura");
			String issuer = text(child(id, "IDEmisorFactura" + suffix));
			String number = text(child(id, "NumSerieFactura" + suffix));
			String date = text(child(id, "FechaExpedicionFactura" + suffix));
			String fingerprint = text(child(body, "Huella"));
			String error = null;
			if (issuer == null || number == null)
				error = "1100 | Falta el emisor o el número de la factura";
			else if (date == null || !date.matches("\\d\\d-\\d\\d-\\d\\d\\d\\d"))
				error = "1100 | Fecha de expedición no válida";
			else if (fingerprint == null || !fingerprint.matches("[0-9A-Fa-f]{64}"))
				error = "1100 | Huella no válida";
			else if (registration && !registered.add(issuer + " " + number))
				error = "3000 | Registro de factura duplicado";
			SOAPElement line = response.addChildElement("RespuestaLinea", "tikR");
			SOAPElement lineId = line.addChildElement("IDFactura", "tikR");
			lineId.addChildElement("IDEmisorFactura", "tik").addTextNode(String.valueOf(issuer));
			lineId.addChildElement("NumSerieFactura", "tik").addTextNode(String.valueOf(number));
			lineId.addChildElement("FechaExpedicionFactura", "tik").addTextNode(String.valueOf(date));
			line.addChildElement("Operacion", "tikR").addChildElement("TipoOperacion", "tik")
					.addTextNode(registration ? "Alta" : "Anulacion");
			line.addChildElement("EstadoRegistro", "tikR").addTextNode(error == null ? "Correcto" : "Incorrecto");
			if (error != null) {
				line.addChildElement("CodigoErrorRegistro", "tikR").addTextNode(error.substring(0, 4));
				line.addChildElement("DescripcionErrorRegistro", "tikR").addTextNode(error.substring(7));
				rejected++;
			} else
				accepted++;
		}
		status.addTextNode(rejected == 0 ? "Correcto" : accepted == 0 ? "Incorrecto" : "ParcialmenteCorrecto");
		reply.saveChanges();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		reply.writeTo(out);
		return out.toByteArray();
	}

	/**
	 * TicketBAI (a company's TBAIALTA address pointing here): a signed TicketBai document is
	 * accepted (Estado 00) unless it lacks the issuer's NIF or the invoice number, or repeats one
	 * already accepted; a refusal (Estado 01) gives its code and reason.
	 */
	synchronized byte[] answerTicketBai(String document) throws Exception {
		java.util.regex.Matcher issuer = java.util.regex.Pattern.compile("<Emisor><NIF>([^<]+)</NIF>").matcher(document);
		java.util.regex.Matcher number = java.util.regex.Pattern.compile("<CabeceraFactura>(?:<SerieFactura>([^<]*)</SerieFactura>)?<NumFactura>([^<]+)</NumFactura>").matcher(document);
		String error = null;
		if (!issuer.find() || !number.find())
			error = "1100 | Falta el emisor o el número de la factura";
		else if (!registered.add("TBAI " + issuer.group(1) + " " + number.group(1) + "-" + number.group(2)))
			error = "3000 | Registro de factura duplicado";
		String answer = "<TicketBaiResponse><Salida><Estado>" + (error == null ? "00" : "01") + "</Estado>"
				+ (error == null ? "" : "<ResultadosValidacion><Codigo>" + error.substring(0, 4) + "</Codigo><Descripcion>"
						+ error.substring(7) + "</Descripcion></ResultadosValidacion>")
				+ "</Salida></TicketBaiResponse>";
		return answer.getBytes("UTF-8");
	}

	private static void copyInto(SOAPElement target, List<SOAPElement> items) throws Exception {
		for (SOAPElement item : items)
			copyInto(target, item);
	}

	private static void copyInto(SOAPElement target, SOAPElement item) throws Exception {
		SOAPElement copy = target.addChildElement(item.getElementName().getLocalName(), "sii", item.getNamespaceURI());
		List<SOAPElement> nested = children(item);
		if (nested.isEmpty() && item.getValue() != null)
			copy.addTextNode(item.getValue());
		copyInto(copy, nested);
	}

	private static List<SOAPElement> children(SOAPElement parent) {
		List<SOAPElement> list = new ArrayList<>();
		if (parent != null)
			for (Iterator<?> it = parent.getChildElements(); it.hasNext();) {
				Object node = it.next();
				if (node instanceof SOAPElement)
					list.add((SOAPElement) node);
			}
		return list;
	}

	private static SOAPElement firstElement(SOAPElement parent) {
		return children(parent).get(0);
	}

	private static SOAPElement child(SOAPElement parent, String localName) {
		for (SOAPElement element : children(parent))
			if (element.getElementName().getLocalName().equals(localName))
				return element;
		return null;
	}

	private static String text(SOAPElement element) {
		return element == null ? null : element.getValue();
	}

	@Override
	public void close() throws Exception {
		server.stop(0);
		Files.deleteIfExists(keyStore.toPath());
	}

}
