package app.sales;

import jakarta.xml.soap.SOAPException;

/**
 * One SII submission ("SuministroLR" + kind, e.g. "FacturasEmitidas", "FacturasRecibidas",
 * "PagosRecibidas"): the constructor writes the root and its header (version, holder, and for
 * invoices the communication type such as "A0" for new records or "A1" for changes); each
 * addRecord opens one "RegistroLR" + kind element for an invoice or payment.
 */
public class EnvelopeBuilder extends SoapMessage {

	private static final String SCHEMAS =
			"https://www2.agenciatributaria.gob.es/static_files/common/internet/dep/aplicaciones/es/aeat/ssii/fact/ws/";

	private final String kind;
	private final XmlElement root;

	public EnvelopeBuilder(String communicationType, String kind, String companyName, String companyNif)
			throws SOAPException {
		this.kind = kind;
		addNamespace("siiLR", SCHEMAS + "SuministroLR.xsd");
		addNamespace("sii", SCHEMAS + "SuministroInformacion.xsd");
		root = addChild("siiLR", "SuministroLR" + kind);
		XmlElement header = root.addChild("sii", "Cabecera");
		header.addValue("sii", "IDVersionSii", "1.1");
		XmlElement holder = header.addChild("sii", "Titular");
		holder.addValue("sii", "NombreRazon", companyName);
		holder.addValue("sii", "NIF", companyNif);
		// Payments carry no communication type.
		if (!kind.startsWith("Pagos"))
			header.addValue("sii", "TipoComunicacion", communicationType);
	}

	public XmlElement addRecord() throws SOAPException {
		return root.addChild("siiLR", "RegistroLR" + kind);
	}

}
