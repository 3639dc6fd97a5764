package app.sales;

import java.util.List;

/**
 * <p><strong>Propósito:</strong>Contiene la información de un regimen fiscal
 * de una factura.</p>
 */
public class TaxRegimeGroup
{  /**
    * <p>Código del regimen fiscal.</p>
    */
   public String regimeCode;

   /**
    * <p>Tasas de desgravación.</p>
    */
   public List details;
}
