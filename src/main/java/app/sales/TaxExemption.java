package app.sales;

import java.math.BigDecimal;

/**
 * <p><strong>Propósito:</strong>Contiene la información de una exención
 * de una factura que se necesita para generar sus datos fiscales.</p>
 */
public class TaxExemption
{  /**
    * <p>Código de la exención.</p>
    */
   public String exemptionCode;

   /**
    * <p>Base imponible del importe exento.</p>
    */
   public BigDecimal baseAmount;
}
