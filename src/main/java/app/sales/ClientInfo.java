package app.sales;

/**
 * <p><strong>Propósito:</strong>Contiene la información de un cliente que
 * se necesita para generar las facturas.</p>
 */
public class ClientInfo
{  /**
    * <p>Razón social.</p>
    */
   public String name;

   /**
    * <p>Código postal.</p>
    */
   public String postalCode;

   /**
    * <p>Dirección.</p>
    */
   public String address;

   /**
    * <p>Código de país.</p>
    */
   public String countryCode;

   /**
    * <p>Número de identificación fiscal.</p>
    */
   public String taxId;

   /**
    * <p>Código del tipo de identificación fiscal: <code>02</code>, <code>03</code>,
    * <code>04</code>, <code>05</code> o <code>06</code>.</p>
    */
   public String taxIdType;
}
