package app.sales;

import lib.util.XDate;

/**
 * <p><strong>Propósito:</strong>Contiene la referencia a una facturas
 * que se necesita para tener los datos fiscales de una factura.</p>
 */
public class RectifiedInvoiceRef
{  /**
    * <p>Identificador de la factura en el formato "AAAA-XXXXX"</p>
    */
   public String invoiceId;

   /**
    * <p>Número de factura sin relleno.</p>
    */
   public String invoiceNumber;

   /**
    * <p>Fecha de la factura.</p>
    * <p>Fecha de grabación en la factura exclusivamente.</p>
    */
   public XDate issueDate;
}
