/*
 * Builds the SOAP body for submitting invoice records: the constructor declares the sum and sum1
 * namespaces, creates the RegFactuSistemaFacturacion root and writes its Cabecera from the
 * configuration. addChild is redirected to that root. addInvoiceRecord appends one RegistroFactura
 * per call, filled from a tree of XMap and XArray values.
 */
package app.sales;

import jakarta.xml.soap.SOAPException;

import java.util.Map;
import java.util.Set;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

public class VerifactuSoapRequest extends SoapMessage {
    private final XmlElement rootElement;

    public VerifactuSoapRequest(VerifactuConfig config, boolean withIncidence) throws SOAPException {
        addNamespace("sum", 
            "https://www2.agenciatributaria.gob.es/static_files/common/internet/dep/aplicaciones/es/aeat/tike/cont/ws/SuministroLR.xsd");
        addNamespace("sum1", 
            "https://www2.agenciatributaria.gob.es/static_files/common/internet/dep/aplicaciones/es/aeat/tike/cont/ws/SuministroInformacion.xsd");
        // Calls super.addChild because this class's override would use rootElement, which is still
        // null here.
        rootElement = super.addChild("sum", "RegFactuSistemaFacturacion");
        buildHeader(config, withIncidence);
    }

    @Override
    public XmlElement addChild(String prefix, String localName) throws SOAPException {       
        return rootElement.addChild(prefix, localName);
    }

    private void buildHeader(VerifactuConfig config, boolean withIncidence) throws SOAPException {
        XmlElement header = rootElement.addChild("sum", "Cabecera");
            XmlElement issuerElement = header.addChild("sum1", "ObligadoEmision");
                issuerElement.addValue("sum1", "NombreRazon", config.getCompanyName());
                issuerElement.addValue("sum1", "NIF", config.getNif());
            // The Representante block, with a fixed name and NIF, is added only when a seal
            // certificate is loaded.
            if (config.isReady()) {
                XmlElement representative = header.addChild("sum1", "Representante");
                representative.addValue("sum1", "NombreRazon", "EJEMPLO SOFTWARE SA");
                representative.addValue("sum1", "NIF", "B00000000");
            }
            XDate endDate = config.getEndDate();
            // RemisionVoluntaria appears only if an end date is set or an incidence is flagged,
            // and it holds just the children that apply.
            if (endDate != null || withIncidence) {
                XmlElement reminderElement = header.addChild("sum1", "RemisionVoluntaria");
                if (endDate != null) reminderElement.addValue("sum1", "FechaFinVeriFactu", endDate);
                if (withIncidence) reminderElement.addValue("sum1", "Incidencia", "S");
            }    
    }

    public void addInvoiceRecord(lib.io.TreeNode inv) throws SOAPException {
        XmlElement recordElement = rootElement.addChild("sum", "RegistroFactura");
        appendElements(recordElement, inv.getRoot());
    }

    /**
     * Añade los elementos XML recorriendo recursivamente la estructura JSON
     * 
     * @param parentElement Elemento padre
     * @param content       Objeto
     * @throws SOAPException 
     */
    private void appendElements(XmlElement parentElement, Object content) throws SOAPException {
        if (content instanceof XMap) {
            for (Map.Entry entry : (Set<Map.Entry>) ((XMap) content).entrySet()) {
                String tagName = (String) entry.getKey();
                Object value = entry.getValue();
                // Map entries become sum1 elements named after their keys; scalar values become
                // text elements via addValue.
                if (value instanceof XMap || value instanceof XArray) {
                    // Los mapas y arrays se añaden dentro de un elemento hijo con su nombre
                    XmlElement child = parentElement.addChild("sum1", tagName);
                    appendElements(child, value);
                }
                else {
                    parentElement.addValue("sum1", tagName, value);
                }
            }
        }
        else if (content instanceof XArray) {
            // Array items all go into the same parent, so an array of maps under key "X" yields
            // one X element holding every item's entries in turn.
            for (Object item : (XArray) content) {
                appendElements(parentElement, item);
            }
        }
        else {
            // Anything other than a map or array here, such as a scalar directly inside an array,
            // throws AssertionError.
            throw new AssertionError("Json rechazado.");
         }
    }


} // VerifactuSoapRequest
