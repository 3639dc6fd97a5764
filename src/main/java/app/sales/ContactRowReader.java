/*
 * Writes a contact listing as rows of cells: the constructor writes one header row, and each
 * nextRow call writes one data row for the current query record. The contact type parameter CONTIP
 * and the owner's detailed flag decide which column groups appear, and both methods test the same
 * flags in the same order, so every data cell lines up under its header. Anyone adding a column
 * must add it in the same position in both places. The two private helpers each add computed cells
 * inside the shipping and customer groups.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;

import lib.io.OutputChannel;

class ContactRowReader extends RowReader
{
  private SQLQuery query;
  /**
   * Set once in the constructor and read for every row, so the header and all data rows have the
   * same shape for the reader's lifetime.
   */
  private boolean showType, hasTaxFields, isCustomer, hasShipping, isSupplier, isEmployee, hasNotes;

  ContactRowReader(ContactListing owner, OutputChannel source, Connection connection, DataRow params) throws IOException
  {
    super(source);
    String type = params.getString("CONTIP");
    isCustomer = "C".equals(type);
    // Types "P" and "A" both get the supplier columns, including the IBAN/BIC pair.
    isSupplier = "P".equals(type) || "A".equals(type);
    isEmployee = "O".equals(type);
    hasTaxFields = isCustomer || isSupplier;
    // Type columns appear only in detailed mode and only for types C, P and A, so showType and
    // isEmployee are never both true.
    showType = owner.detailed && hasTaxFields;
    hasShipping = owner.detailed && isCustomer;
    hasNotes = params.getBoolean("OBSERV");
    // The owner builds the query from the same params; rows are only read later, by nextRow.
    query = owner.buildQuery(connection, params);

    if(showType) {
      addCell("Tipo");
      addCell("Nombre tipo");
    }
    addCell("Código");
    addCell("Nombre fiscal");
    addCell("Nombre comercial");
    addCell("Domicilio");
    addCell("Domicilio 2");
    addCell("Código postal");
    addCell("Población");
    addCell("Provincia");
    addCell("Código país");
    addCell("País");
    addCell("DNI/CIF");
    addCell("Error DNI/CIF");
    addCell("Teléfono 1");
    addCell("Teléfono 2");

    addCell("Fax");
    addCell("e-mail");
    addCell("Web");
    addCell("Contacto");
    addCell("Fecha de alta");
    addCell("Fecha de baja");
    // nextRow makes the same debug-mode check at the same position, keeping the account column
    // aligned.
    if(AccountingParams.isDebugMode())
      addCell("Cuenta contable");

    if(hasTaxFields) {
      addCell("IVA");
      // One header covers two different fields: customers show C.REQUIV here and suppliers show
      // C.RECC, chosen the same way in nextRow.
      addCell(isCustomer ? "Recargo equivalencia" : "RECC");
      addCell("Moneda");
      addCell("Forma pago");
      addCell("Nombre forma pago");
      addCell("Tipo forma pago");
    }
    if(isCustomer) {
      addCell("Cuenta bancaria");
      addCell("BIC cta. ban.");
      addCell("ID mandato cta. ban.");
      addCell("Fecha firma cta. ban.");
    }
    if(hasShipping) {
      addCell("e-mail facturación");
      addCell("Envío nombre fiscal");
      addCell("Envío nombre comercial");
      addCell("Envío domicilio");
      addCell("Envío domicilio 2");
      addCell("Envío código postal");
      addCell("Envío población");
      addCell("Envío provincia");
      addCell("Envío país");
      addCell("Tarifa por defecto");
      addCell("Tipo descuento");
      addCell("Tarifa propia");
      addCell("Descuento comercial");
      addCell("Descuento especial");
      addCell("Descuento pronto pago");
      addCell("Representante");
      addCell("Nombre representante");
      addCell("Ruta");
      addCell("Nombre ruta");
      addCell("Bloquear ventas");
      addCell("Aseguradora");
      addCell("Código aseguradora");
      addCell("Riesgo actual");
      addCell("Riesgo límite");
      addCell("Riesgo disponible");
    }
    if(isSupplier) {
      addCell("IBAN");
      addCell("BIC");
    }
    if(isEmployee) {
      addCell("Departamento");
      addCell("Categoría");
      addCell("Centro de trabajo");
      addCell("Nº Seguridad Social");
    }
    if(hasNotes)
      addCell("Observaciones");
    // Closes the header row before any data row is written.
    endRow();
  }

  @Override
  public boolean nextRow() throws IOException
  {
    // Once the query is exhausted, returns false without writing cells, which ends the listing.
    if(!query.hasNext())
      return false;

    if(showType) {
      addCell(query.get("C.TIPOG"));
      addCell(query.get("T.NOMBRE"));
    }
    addCell(query.get("CODIGO"));
    addCell(query.get("NOMBREF"));
    addCell(query.get("NOMBREC"));
    addCell(query.get("DOMICILIO"));
    addCell(query.get("DOMICILIO2"));
    addCell(query.get("CPOSTAL"));
    addCell(query.get("POBLACION"));
    addCell(query.get("PROVINCIA"));
    addCell(query.get("CODPAIS"));
    addCell(query.get("PAIS"));
    String value = query.getString("DNICIF");
    addCell(value);
    // The error column holds "X" only when TaxIdUtil rejects the tax ID; valid IDs leave the cell
    // empty.
    addCell(TaxIdUtil.isValid(value) ? null : "X");
    addCell(query.get("TELEFONO1"));
    addCell(query.get("TELEFONO2"));
    addCell(query.get("FAX"));
    addCell(query.get("EMAIL"));
    addCell(query.get("WEB"));
    addCell(query.get("CONTACTO"));
    addCell(query.get("FALTA"));
    addCell(query.get("FBAJA"));
    if(AccountingParams.isDebugMode())
      addCell(query.get("CUENTA"));
    if(hasTaxFields) {
      addCell(query.get("C.IVA"));
      addCell(isCustomer ? query.get("C.REQUIV") : query.get("C.RECC"));
      addCell(query.get("C.MONEDA"));
      addCell(query.get("C.FORMAPAGO"));
      addCell(query.get("FP.NOMBRE"));
      addCell(query.get("FT.NOMBRE"));
    }
    if(isCustomer) {
      addCell(buildBankAccount());
      addCell(query.get("CC.BIC"));
      addCell(query.get("CC.IDMANDATO"));
      addCell(query.get("CC.FECHAFIRMA"));
    }
    if(hasShipping) {
      addCell(query.get("C.FACMAIL"));
      addCell(query.get("C.ENOMBREF"));
      addCell(query.get("C.ENOMBREC"));
      addCell(query.get("C.EDOMICILIO"));
      addCell(query.get("C.EDOMICILIO2"));
      addCell(query.get("C.ECPOSTAL"));
      addCell(query.get("C.EPOBLACION"));
      addCell(query.get("C.EPROVINCIA"));
      addCell(query.get("C.EPAIS"));
      addCell(query.get("C.TARIFA"));
      addCell(query.get("C.DESCUENTO"));
      addCell(query.get("C.TARIFACLI"));
      addCell(query.get("C.DTOCOM"));
      addCell(query.get("C.DTOESP"));
      addCell(query.get("C.DTOPPAG"));
      addCell(query.get("C.REPRESENTANTE"));
      addCell(query.get("R.NOMBREF"));
      addCell(query.get("C.RUTA"));
      addCell(query.get("CR.NOMBRE"));
      addCell(query.get("C.BLOQUEADO"));
      addCell(query.get("C.SEGUROCOD"));
      addCell(query.get("C.SEGUROCLI"));
      // Writes the last three shipping-group cells, in the order of the three risk headers.
      addRiskAmounts();
    }
    if(isSupplier) {
      addCell(query.get("C.CTAIBAN"));
      addCell(query.get("C.CTABIC"));
    }
    if(isEmployee) {
      addCell(query.get("D.NOMBRE"));
      addCell(query.get("C.NOMBRE"));
      // T.NOMBRE is also written by the type columns, but those only appear for types C, P and A,
      // never for employees.
      addCell(query.get("T.NOMBRE"));
      addCell(query.get("O.NAFSS"));
    }
    if(hasNotes)
      addCell(query.get("OBSERV"));
    endRow();
    // All cells come from the current record, so the cursor advances only after the row is
    // complete.
    query.next();
    return true;
  }

  /**
   * Risk is unpaid plus unbilled services plus unbilled invoices, e.g. 100 + 20 + 30 = 150; with a
   * limit of 500 the available amount is 350. The three pending amounts are added directly, so
   * they must be non-null, while a null limit leaves the available cell empty.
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
    addCell(risk);
    addCell(creditLimit);
    addCell(available);
  }

  /**
   * A long IBAN is returned unchanged; otherwise the domestic parts are joined with dashes, e.g. a
   * null IBAN with parts 1111, 2222, 33, 4444 gives "1111-2222-33-4444", and a four-character IBAN
   * prefix is kept in front of them.
   */
  private String buildBankAccount()
  {
    String iban = query.getString("CC.IBAN");
    String bankCode = query.getString("CC.ENTIDAD");
    // A null IBAN counts as empty, so a null IBAN and a null bank code together give an empty
    // string.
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
