package app.sales;

import java.math.BigDecimal;

/**
 * <p><strong>Propósito:</strong>Contiene la información de una línea de
 * desglose de impuestos de una factura que se necesita para generar sus
 * datos fiscales.</p>
 */
public class TaxBreakdownLine
{  /**
    * <p>Descripción de la línea.</p>
    */
   public String description;

   /**
    * <p>Tipo de cambio.</p>
    */
   public BigDecimal exchangeRate;

   /**
    * <p>Base imponible.</p>
    */
   public BigDecimal baseAmount;

   public BigDecimal surchargeAmount;

   /**
    * <p>Importe de la base con el impuesto incluido.</p>
    */
   public BigDecimal taxAmount;

   /**
    * <p>Porcentaje del impuesto.</p>
    */
   public BigDecimal taxRate;
}
