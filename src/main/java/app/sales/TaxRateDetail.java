package app.sales;

import java.math.BigDecimal;

/**
 * <p><strong>Propósito:</strong>Contiene la información de un detalle de tasa
 * de desgravación de una factura.</p>
 */
public class TaxRateDetail
{  /**
    * <p>Base imponible.</p>
    */
   public BigDecimal baseAmount;

   /**
    * <p>Porcentaje del impuesto.</p>
    */
   public BigDecimal taxRate;

   /**
    * <p>Importe del impuesto.</p>
    */
   public BigDecimal taxAmount;

   /**
    * <p>Porcentaje del recargo de equivalencia si lo hubiere.</p>
    */
   public BigDecimal surchargeRate;

   /**
    * <p>Importe del recargo de equivalencia si lo hubiere.</p>
    */
   public BigDecimal surchargeAmount;
}
