package app.sales;

import lib.util.XDate;

/**
 * <p><strong>Propósito:</strong>Contiene la información de un registro
 * de una factura en xml.</p>
 */
public class InvoiceXmlRecord
{  /**
    * <p>Identificador de la factura en el formato "AAAA-XXXXX."</p>
    */
   public String invoiceId;

   /**
    * <p>Número de factura.</p>
    * <p>No incluye los ceros de relleno iniciales.</p>
    */
   public String invoiceNumber;

   /**
    * <p>Contenido xml enviado.</p>
    */
   public String xmlContent;

   /**
    * <p>Fecha de la factura.</p>
    */
   public XDate issueDate;
}
