package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;

import lib.io.TableOutput;

/**
 * Writes a header row from the constructor, then one data row per query record. The columns in
 * nextRow must match the header's order and conditions one for one, or values land under the wrong
 * titles.
 */
class ContactRowReader extends RowReader
{
  private SQLQuery query;
  private boolean showType, hasTaxFields, isCustomer, hasShipping, isSupplier, isEmployee, hasNotes;

  ContactRowReader(ContactListing owner, TableOutput source, Connection connection, DataRow params) throws IOException
  {
    super(source);
    String type = params.getString("CONTIP");
    isCustomer = "C".equals(type);
    // Creditors ("A") get the same columns as suppliers.
    isSupplier = "P".equals(type) || "A".equals(type);
    isEmployee = "O".equals(type);
    hasTaxFields = isCustomer || isSupplier;
    // The type code and name columns appear only in the detailed listing, and only for customers
    // and suppliers.
    showType = owner.detailed && hasTaxFields;
    hasShipping = owner.detailed && isCustomer;
    hasNotes = params.getBoolean("OBSERV");
    query = ContactListing.buildQuery(owner, connection, params);

    if(showType) {
      addColumn("Tipo");
      addColumn("Nombre tipo");
    }
    addColumn("Código");
    addColumn("Nombre fiscal");
    addColumn("Nombre comercial");
    addColumn("Domicilio");
    addColumn("Domicilio 2");
    addColumn("Código postal");
    addColumn("Población");
    addColumn("Provincia");
    addColumn("Código país");
    addColumn("País");
    addColumn("DNI/CIF");
    addColumn("Error DNI/CIF");
    addColumn("Teléfono 1");
    addColumn("Teléfono 2");

    addColumn("Fax");
    addColumn("e-mail");
    addColumn("Web");
    addColumn("Contacto");
    addColumn("Fecha de alta");
    addColumn("Fecha de baja");
    // The debug mode is read again in nextRow. Both checks must agree, or every later column
    // shifts.
    if(AccountingParams.isDebugMode())
      addColumn("Cuenta contable");

    if(hasTaxFields) {
      addColumn("IVA");
      // Same position for both groups, under a different title. Customers get C.REQUIV here and
      // suppliers get C.RECC.
      addColumn(isCustomer ? "Recargo equivalencia" : "RECC");
      addColumn("Moneda");
      addColumn("Forma pago");
      addColumn("Nombre forma pago");
      addColumn("Tipo forma pago");
    }
    if(isCustomer) {
      addColumn("Cuenta bancaria");
      addColumn("BIC cta. ban.");
      addColumn("ID mandato cta. ban.");
      addColumn("Fecha firma cta. ban.");
    }
    if(hasShipping) {
      addColumn("e-mail facturación");
      addColumn("Envío nombre fiscal");
      addColumn("Envío nombre comercial");
      addColumn("Envío domicilio");
      addColumn("Envío domicilio 2");
      addColumn("Envío código postal");
      addColumn("Envío población");
      addColumn("Envío provincia");
      addColumn("Envío país");
      addColumn("Tarifa por defecto");
      addColumn("Tipo descuento");
      addColumn("Tarifa propia");
      addColumn("Descuento comercial");
      addColumn("Descuento especial");
      addColumn("Descuento pronto pago");
      addColumn("Representante");
      addColumn("Nombre representante");
      addColumn("Ruta");
      addColumn("Nombre ruta");
      addColumn("Bloquear ventas");
      addColumn("Aseguradora");
      addColumn("Código aseguradora");
      addColumn("Riesgo actual");
      addColumn("Riesgo límite");
      addColumn("Riesgo disponible");
    }
    if(isSupplier) {
      addColumn("IBAN");
      addColumn("BIC");
    }
    if(isEmployee) {
      addColumn("Departamento");
      addColumn("Categoría");
      addColumn("Centro de trabajo");
      addColumn("Nº Seguridad Social");
    }
    if(hasNotes)
      addColumn("Observaciones");
    endRow();
  }

  @Override
  public boolean nextRow() throws IOException
  {
    // The query is already positioned on the current record. It is read first and advanced only
    // after the row is closed.
    if(!query.hasNext())
      return false;

    if(showType) {
      addColumn(query.get("C.TIPOG"));
      addColumn(query.get("T.NOMBRE"));
    }
    addColumn(query.get("CODIGO"));
    addColumn(query.get("NOMBREF"));
    addColumn(query.get("NOMBREC"));
    addColumn(query.get("DOMICILIO"));
    addColumn(query.get("DOMICILIO2"));
    addColumn(query.get("CPOSTAL"));
    addColumn(query.get("POBLACION"));
    addColumn(query.get("PROVINCIA"));
    addColumn(query.get("CODPAIS"));
    addColumn(query.get("PAIS"));
    String value = query.getString("DNICIF");
    addColumn(value);
    // Marks an invalid tax ID with "X" and leaves the cell empty when it is valid.
    addColumn(TaxIdUtil.isValid(value) ? null : "X");
    addColumn(query.get("TELEFONO1"));
    addColumn(query.get("TELEFONO2"));
    addColumn(query.get("FAX"));
    addColumn(query.get("EMAIL"));
    addColumn(query.get("WEB"));
    addColumn(query.get("CONTACTO"));
    addColumn(query.get("FALTA"));
    addColumn(query.get("FBAJA"));
    if(AccountingParams.isDebugMode())
      addColumn(query.get("CUENTA"));
    if(hasTaxFields) {
      addColumn(query.get("C.IVA"));
      addColumn(isCustomer ? query.get("C.REQUIV") : query.get("C.RECC"));
      addColumn(query.get("C.MONEDA"));
      addColumn(query.get("C.FORMAPAGO"));
      addColumn(query.get("FP.NOMBRE"));
      addColumn(query.get("FT.NOMBRE"));
    }
    if(isCustomer) {
      addColumn(buildBankAccount());
      addColumn(query.get("CC.BIC"));
      addColumn(query.get("CC.IDMANDATO"));
      addColumn(query.get("CC.FECHAFIRMA"));
    }
    if(hasShipping) {
      addColumn(query.get("C.FACMAIL"));
      addColumn(query.get("C.ENOMBREF"));
      addColumn(query.get("C.ENOMBREC"));
      addColumn(query.get("C.EDOMICILIO"));
      addColumn(query.get("C.EDOMICILIO2"));
      addColumn(query.get("C.ECPOSTAL"));
      addColumn(query.get("C.EPOBLACION"));
      addColumn(query.get("C.EPROVINCIA"));
      addColumn(query.get("C.EPAIS"));
      addColumn(query.get("C.TARIFA"));
      addColumn(query.get("C.DESCUENTO"));
      addColumn(query.get("C.TARIFACLI"));
      addColumn(query.get("C.DTOCOM"));
      addColumn(query.get("C.DTOESP"));
      addColumn(query.get("C.DTOPPAG"));
      addColumn(query.get("C.REPRESENTANTE"));
      addColumn(query.get("R.NOMBREF"));
      addColumn(query.get("C.RUTA"));
      addColumn(query.get("CR.NOMBRE"));
      addColumn(query.get("C.BLOQUEADO"));
      addColumn(query.get("C.SEGUROCOD"));
      addColumn(query.get("C.SEGUROCLI"));
      addRiskAmounts();
    }
    if(isSupplier) {
      addColumn(query.get("C.CTAIBAN"));
      addColumn(query.get("C.CTABIC"));
    }
    if(isEmployee) {
      addColumn(query.get("D.NOMBRE"));
      addColumn(query.get("C.NOMBRE"));
      addColumn(query.get("T.NOMBRE"));
      addColumn(query.get("O.NAFSS"));
    }
    if(hasNotes)
      addColumn(query.get("OBSERV"));
    endRow();
    query.next();
    return true;
  }

  /**
   * Risk is the pending payments plus the unbilled services plus the unbilled invoices. For
   * example 100 + 20 + 30 = 150, and with a limit of 200 the available amount is 50. Without a
   * limit the available cell stays empty. The three pending amounts must not be null, because add
   * would throw.
   */
  private void addRiskAmounts() throws IOException
  {
    BigDecimal creditLimit = query.getBigDecimal("C.RLIMITE");
    BigDecimal unpaid = query.getBigDecimal("C.PAGOSPDT");
    BigDecimal unbilledServices = query.getBigDecimal("C.PDTSERV");
    BigDecimal unbilledInvoices = query.getBigDecimal("C.PDTFACT");
    BigDecimal risk = unpaid.add(unbilledServices).add(unbilledInvoices);
    BigDecimal available = null;
    if(creditLimit != null)
      available = creditLimit.subtract(risk);
    addColumn(risk);
    addColumn(creditLimit);
    addColumn(available);
  }

  /**
   * Returns "" when there is neither an IBAN nor a bank code. For example "ES12" with bank parts
   * 2100, 0418, 45 and 0200051332 gives "ES12-2100-0418-45-0200051332".
   */
  private String buildBankAccount()
  {
    String iban = query.getString("CC.IBAN");
    String bankCode = query.getString("CC.ENTIDAD");
    String value = iban == null ? "" : iban;
    // Without a full IBAN, append the domestic account parts
    if(value.length() <= 4 && bankCode != null) {
      if(value.length() > 0)
        value += "-";
      value += bankCode + "-"
        + query.getString("CC.SUCURSAL") + "-"
        + query.getString("CC.DCONTROL") + "-"
        + query.getString("CC.CUENTA");
    }
    return value;
  }
}
