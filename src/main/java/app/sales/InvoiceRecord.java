package app.sales;

import java.math.BigDecimal;
import java.util.List;

import lib.util.XDate;
import lib.util.XTime;

/**
 * <p><strong>Propósito:</strong>Contiene la información de una factura
 * que se necesita para enviarla al organismo de control.</p>
 */
public class InvoiceRecord
{  /**
    * <p>Cada tipo de IVA genera una línea distinta con su base imponible.
    * Además hay una línea para la base exenta.</p>
    */
   public List<TaxBreakdownLine> taxLines;

   /**
    * <p>Identificador de la factura en el formato "AAAA-XXXXX."</p>
    */
   public String invoiceId;

   /**
    * <p>Número de factura.</p>
    * <p>No incluye los ceros de relleno iniciales.</p>
    */
   public String invoiceNumber;

   /**
    * <p>Nombre tomado de la serie de la factura.</p>
    */
   public String clientName;

   /**
    * <p>Fecha de la factura.</p>
    * <p>Fecha de grabación en la factura exclusivamente.</p>
    */
   public XDate issueDate;

   /**
    * <p>Fecha de operación de la factura.</p>
    */
   public XDate operationDate;

   /**
    * <p>Hora de la factura.</p>
    */
   public XTime issueTime;

   /**
    * <p>Datos del cliente al que se emite la factura, o null si es una
    * factura simplificada sin NIF.</p>
    */
   public ClientInfo client;

   /**
    * <p>Importe total de la factura.</p>
    */
   public BigDecimal totalAmount;

   public BigDecimal grossAmount;

   /**
    * <p>¿Es una factura simplificada?</p>
    */
   public boolean isSimplified;

   /**
    * <p>Es una factura rectificativa.</p>
    */
   public boolean isRectified;

   /**
    * <p>Operación no sujeta: TIPOPER = "N" y el NIF no empieza por "N".</p>
    */
   public boolean isNotSubject;

   /**
    * <p>Hay servicios en la factura.</p>
    */
   public boolean hasServices;

   /**
    * <p>Lista de facturas rectificadas por esta factura.</p>
    */
   public List rectifications;

   /**
    * <p>Lista de claves de operación de la factura.</p>
    */
   public List operationTypes;

   /**
    * <p>Lista de exenciones de IVA de la factura. Puede quedar vacía.</p>
    */
   public List exemptions;

   /**
    * <p>Lista de regimenes de facturación.</p>
    */
   public List taxRegimes;

   /**
    * <p>Último registro firmado de la serie o null en caso de no haber
    * ninguno.</p>
    */
   public InvoiceXmlRecord previousSignedInvoice;

   private BigDecimal[] taxRates = new BigDecimal[5];

   public void setTaxRate(int index, BigDecimal taxRate)
   {
      taxRates[index-1] = taxRate;
   }

   public BigDecimal getTaxRate(Integer index)
   {
      if (index==null)
      {  return Amounts.ZERO;
      }
      return taxRates[index-1];
   }
}
