/*
 * Imports a batch of contact rows, upserting a shared CONTACTOS row per contact and then the table
 * chosen by its type letter, or the OPERCLIENTES tables for type L. execute prepares every
 * statement on first use and loads the TIPOSRET rates, then walks each row with one iterator that
 * importContact and the per-type methods advance in a fixed order, so the call sequence defines
 * the row layout. Each write tries an update first and inserts only when no row matched, and the
 * insert flag from CONTACTOS tells the type methods which of their two statements to use. close
 * releases all statements and clears the state so a later execute prepares again.
 */
package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import bd4.jdbc.Procedure;
import lib.util.Errors;
import lib.util.TextUtil;
import lib.util.XArray;
import lib.util.XDate;

/**
 * Every statement field below is bound by position, so the order of setObject calls in each import
 * method must match the placeholder order of the SQL text that prepared it.
 */
public class ContactImporter extends Procedure {
  // Objetos utilizados en la importación
  private AccountAssigner auditor;
  // Instrucciones preparadas
  private PreparedStatement updateContactStmt;
  private PreparedStatement insertContactStmt;
  private PreparedStatement updateContactAccountStmt;
  private PreparedStatement insertContactTraceStmt;
  private PreparedStatement updateClientStmt;
  private PreparedStatement insertClientStmt;
  /**
   * Unlike the other statements, this one is prepared on first use by resolveRequiv rather than in
   * ensureStatementsPrepared, and may stay null for a whole run.
   */
  private PreparedStatement selectClientRequivStmt;
  private PreparedStatement insertClientBankStmt;
  private PreparedStatement updateClientBankStmt;
  private PreparedStatement updateClientTypeStmt;
  private PreparedStatement insertClientTypeStmt;
  private PreparedStatement updateSupplierStmt;
  private PreparedStatement insertSupplierStmt;
  private PreparedStatement updateSupplierTypeStmt;
  private PreparedStatement insertSupplierTypeStmt;
  private PreparedStatement updateCreditorStmt;
  private PreparedStatement insertCreditorStmt;
  private PreparedStatement updateCreditorTypeStmt;
  private PreparedStatement insertCreditorTypeStmt;
  private PreparedStatement updateBankStmt;
  private PreparedStatement insertBankStmt;
  private PreparedStatement insertRepresentativeStmt;
  private PreparedStatement updateOperatorStmt;
  private PreparedStatement insertOperatorStmt;
  private PreparedStatement updateOperatorClientStmt;
  private PreparedStatement insertOperatorClientStmt;
  private PreparedStatement updateOperatorClientTypeStmt;
  private PreparedStatement insertOperatorClientTypeStmt;
  private PreparedStatement insertOperatorSegmentStmt;

  // Cuentas de retenciones
  private Map<Integer, VatRateAccount> retentionTypes;

  /**
   * True when the PARGEST table exists; the client, supplier, creditor and representative
   * statements then name extra columns, so it must be set before they are prepared and keep its
   * value until close.
   */
  private boolean extendedFields;

  /**
   * Expects a single element holding the list of rows; each row starts with a type letter and an
   * integer code, followed by the fields the chosen import method reads in order. Type L goes to
   * the operator-client tables without a CONTACTOS row, every other type through importContact.
   */
  @Override
  public void execute(XArray contactsArray) throws SQLException {
    // This and the later assertion only run when the JVM enables assertions.
    assert contactsArray.size() == 1;
    // Preparation happens here, so the first call pays for it and later calls reuse the statements
    // until close.
    ensureStatementsPrepared();
    XArray contacts = (XArray) contactsArray.get(0);
    for (XArray contactArray : (Iterable<XArray>) contacts) {
      // The raw iterator is shared by every import method called for this row; each one advances
      // it past the fields it reads, so the row's field order is fixed by the call sequence.
      Iterator iter = contactArray.iterator();
      String tipo = (String) iter.next();
      Integer codigo = (Integer) iter.next();
      try {
        if ("L".equals(tipo))
          importOperatorClient(iter, codigo);
        else
          importContact(iter, tipo, codigo);
        // Checks that the import methods consumed the whole row, catching a row with more fields
        // than the code reads.
        assert !iter.hasNext();
      }
      catch (SQLException ex) {
        // Adds the row's type and code to the message, e.g. a failing client 12 is reported as
        // 'C:12', and keeps the original stack trace so the failing statement stays visible.
        SQLException importEx = new SQLException("Error importando el contacto '" + tipo + ":" + codigo + "': " + Errors.describe(ex));
        importEx.setStackTrace(ex.getStackTrace());
        throw importEx;
      }
    }
  }

  /**
   * Uses retentionTypes as the prepared flag: it is assigned only as the last step, so a
   * preparation that fails part way leaves it null and the next call starts over.
   */
  private void ensureStatementsPrepared() throws SQLException {
    if (retentionTypes == null) {
      // Read once per preparation; the statement texts built below depend on it.
      extendedFields = hasTable("PARGEST");
      boolean prepared = false;
      try {
        prepareContactStatements();
        prepareClientStatements();
        prepareSupplierStatements();
        prepareCreditorStatements();
        prepareBankStatements();
        prepareRepresentativeStatements();
        prepareOperatorStatements();
        prepareOperatorClientStatements();
        // Loaded last so retentionTypes becomes non-null only after every statement is ready.
        loadRetentionTypes();
        prepared = true;
      } finally {
        // On any exception, close releases whatever was already prepared and resets the flag; the
        // exception still propagates.
        if (!prepared) close();
      }
    }
  }

  /**
   * Builds the code-to-rate map in a local variable and publishes it only after the whole TIPOSRET
   * result has been read, so the field never holds a partial map.
   */
  private void loadRetentionTypes() throws SQLException {
    Map<Integer, VatRateAccount> values = new HashMap<>();
    try (Statement stmt = createStatement()) {
      ResultSet rsTipos = stmt.executeQuery("SELECT CODIGO,PORCENT,CUENTA FROM TIPOSRET");
      while (rsTipos.next())
        values.put((Integer) rsTipos.getObject("CODIGO"), new VatRateAccount(rsTipos));
    }
    retentionTypes = values;
  }

  /**
   * Creates the account assigner only when absent, since close sets it back to null; the
   * statements here serve the shared CONTACTOS and CONTACTOSEG tables.
   */
  private void prepareContactStatements() {
    if (auditor == null) {
      auditor = new AccountAssigner();
      auditor.attach(this);
    }
    // Update and insert take the same values in different positions: the update binds type and
    // code last as its WHERE keys, the insert binds them first and also takes FALTA.
    updateContactStmt = prepare("UPDATE CONTACTOS SET NOMBREF=?,NOMBREC=?,DOMICILIO=?,DOMICILIO2=?,CPOSTAL=?,POBLACION=?,PROVINCIA=?,PAIS=?,CODPAIS=?,DNICIF=?,TELEFONO1=?,TELEFONO2=?,FAX=?,EMAIL=?,WEB=?,CONTACTO=?,OBSERV=? WHERE TIPO=? AND CODIGO=?");
    insertContactStmt = prepare("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,NOMBREC,DOMICILIO,DOMICILIO2,CPOSTAL,POBLACION,PROVINCIA,PAIS,CODPAIS,DNICIF,TELEFONO1,TELEFONO2,FAX,EMAIL,WEB,CONTACTO,FALTA,OBSERV) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
    updateContactAccountStmt = prepare("UPDATE CONTACTOS SET CUENTA=? WHERE TIPO=? AND CODIGO=?");
    insertContactTraceStmt = prepare("INSERT INTO CONTACTOSEG (CONTIP,CONCOD,FECHA,SEGTIPO,OPERARIO,OBSERV) VALUES (?,?,?,?,?,?) INDEX (CONTIP,CONCOD,LINEA)");
  }

  /**
   * Builds the CLIENTES update and insert so both take the same placeholder sequence: the seven
   * common values, then twenty address values when extendedFields is set, then CODIGO.
   * importClient binds one list to whichever statement it picks and relies on that match.
   */
  private void prepareClientStatements() throws SQLException {
    StringBuilder sql = new StringBuilder();
    sql.append("UPDATE CLIENTES SET IVA=?,REQUIV=?,MONEDA=?,");
    sql.append("FORMAPAGO=?,DFPAGO1=?,DFPAGO2=?,FACETIPO=?");
    if (extendedFields) {
      sql.append(",ENOMBREF=?,ENOMBREC=?,EDOMICILIO=?,EDOMICILIO2=?");
      sql.append(",ECPOSTAL=?,EPOBLACION=?,EPROVINCIA=?,EPAIS=?");
      sql.append(",ETELEFONO=?,EEMAIL=?");
      sql.append(",TNOMBREF=?,TNOMBREC=?,TDOMICILIO=?,TDOMICILIO2=?");
      sql.append(",TCPOSTAL=?,TPOBLACION=?,TPROVINCIA=?,TPAIS=?");
      sql.append(",TTELEFONO=?,TEMAIL=?");
    }
    sql.append(" WHERE CODIGO=?");
    updateClientStmt = prepare(sql.toString());
    sql.setLength(0);
    sql.append("INSERT INTO CLIENTES (");
    sql.append("TIPO,PARTICULAR,IVA,REQUIV,MONEDA,FORMAPAGO,");
    sql.append("DFPAGO1,DFPAGO2,PAGOSPDT,REPASIGCOBROS,");
    sql.append("FACETIPO");
    if (extendedFields) {
      sql.append(",ENOMBREF,ENOMBREC,EDOMICILIO,EDOMICILIO2,ECPOSTAL");
      sql.append(",EPOBLACION,EPROVINCIA,EPAIS,ETELEFONO,EEMAIL");
      sql.append(",TNOMBREF,TNOMBREC,TDOMICILIO,TDOMICILIO2,TCPOSTAL");
      sql.append(",TPOBLACION,TPROVINCIA,TPAIS,TTELEFONO,TEMAIL");
    }
    // CODIGO follows the optional address columns in both the column list and the values list,
    // keeping it the last placeholder as in the update.
    sql.append(",CODIGO");
    if (extendedFields) {
      sql.append(",TIPOG,FACAUTO,NCOPIASA,NCOPIASF");
      sql.append(",IMPORTEMINF,IMPORTEMING,PDTSERV,PDTFACT");
      sql.append(",BLOQUEADO,TRADESGL,MATDESGL");
      sql.append(",WEBIVAINCL,WEBCOMPRA");
      sql.append(",TARIFA,DESCUENTO,ALBVALOR,ALBAGRUP,ALBDESGL");
      sql.append(",FARTDESGL,FARTAGRUP,DTOCOM,DTOESP,DTOPPAG,PGASFIN");
    }
    // TIPO, PARTICULAR, PAGOSPDT and REPASIGCOBROS are fixed literals, so only the six values
    // after them and FACETIPO are bound before the optional address block.
    sql.append(") VALUES ('C',TRUE,?,?,?,?,?,?,0,FALSE");
    sql.append(",?");
    if (extendedFields) {
      sql.append(",?,?,?,?,?,?,?,?,?,?");
      sql.append(",?,?,?,?,?,?,?,?,?,?");
    }
    sql.append(",?");
    if (extendedFields) {
      // The remaining defaults are copied from the CLIENTEST row with code 1 into the SQL text as
      // literals, so they are read once per preparation; a later change to that row takes effect
      // only after close and a new execute.
      ResultSet rs = querySingleRow("CLIENTEST");
      sql.append(",1,TRUE,1,1");
      sql.append(",0,0,0,0");
      sql.append(",FALSE,TRUE,TRUE");
      sql.append(",FALSE,'C'");
      // Each value is appended in its string form, so a null column becomes the SQL literal null.
      sql.append(","+rs.getObject("TARIFA"));
      sql.append(","+rs.getObject("DESCUENTO"));
      sql.append(","+rs.getObject("ALBVALOR"));
      sql.append(","+rs.getObject("ALBAGRUP"));
      sql.append(","+rs.getObject("ALBDESGL"));
      sql.append(","+rs.getObject("FARTDESGL"));
      sql.append(","+rs.getObject("FARTAGRUP"));
      sql.append(","+rs.getObject("DTOCOM"));
      sql.append(","+rs.getObject("DTOESP"));
      sql.append(","+rs.getObject("DTOPPAG"));
      sql.append(","+rs.getObject("PGASFIN"));
      // Closing the statement left open by querySingleRow also closes this result set.
      rs.getStatement().close();
    }
    sql.append(")");
    insertClientStmt = prepare(sql.toString());
    insertClientBankStmt = prepare("INSERT INTO CLICUBAN (CLIENTE,CODIGO,IBAN,BIC,IDMANDATO,FECHAFIRMA,CLAVE) VALUES (?,?,?,?,?,?,?)");
    updateClientBankStmt = prepare("UPDATE CLIENTES SET CUEBAN=? WHERE TIPO='C' AND CODIGO=?");
    updateClientTypeStmt = prepare("UPDATE CLITIPOS WHERE CLIENTE=? AND TIPO=?");
    insertClientTypeStmt = prepare("INSERT INTO CLITIPOS (CLIENTE,TIPO) VALUES (?,?)");
  }

  /**
   * Same scheme as the client statements: update and insert both take eleven bound values followed
   * by CODIGO, and the extended insert adds literal defaults copied from the PROVEEDOREST row with
   * code 1.
   */
  private void prepareSupplierStatements() throws SQLException {
    updateSupplierStmt = prepare("UPDATE PROVEEDORES SET IVA=?,RECC=?,MONEDA=?,FORMAPAGO=?,DFPAGO1=?,DFPAGO2=?,TIPORET=?,RETENCION=?,RETCUENTA=?,CTAIBAN=?,CTABIC=? WHERE CODIGO=?");
    StringBuilder sql = new StringBuilder();
    sql.append("INSERT INTO PROVEEDORES (");
    sql.append("TIPO,IVA,RECC,MONEDA,FORMAPAGO,DFPAGO1,DFPAGO2,TIPORET,");
    sql.append("RETENCION,RETCUENTA,CTAIBAN,CTABIC,PAGOSPDT,CODIGO");
    if (extendedFields)
      sql.append(",TIPOG,PDTSERV,PDTFACT,DTOCOM,DTOESP,DTOPPAG,PGASFIN");
    sql.append(") VALUES ('P',?,?,?,?,?,?,?,?,?,?,?,0,?");
    if (extendedFields) {
      ResultSet rs = querySingleRow("PROVEEDOREST");
      sql.append(",1,0,0");
      sql.append(","+rs.getObject("DTOCOM"));
      sql.append(","+rs.getObject("DTOESP"));
      sql.append(","+rs.getObject("DTOPPAG"));
      sql.append(","+rs.getObject("PGASFIN"));
      rs.getStatement().close();
    }
    sql.append(")");
    insertSupplierStmt = prepare(sql.toString());
    updateSupplierTypeStmt = prepare("UPDATE PROTIPOS WHERE PROVEEDOR=? AND TIPO=?");
    insertSupplierTypeStmt = prepare("INSERT INTO PROTIPOS (PROVEEDOR,TIPO) VALUES (?,?)");
  }

  /**
   * Mirrors the supplier statements for ACREEDORES; the extended insert only adds TIPOG set to 1,
   * so no template row is read.
   */
  private void prepareCreditorStatements() {
    updateCreditorStmt = prepare("UPDATE ACREEDORES SET IVA=?,RECC=?,MONEDA=?,FORMAPAGO=?,DFPAGO1=?,DFPAGO2=?,TIPORET=?,RETENCION=?,RETCUENTA=?,CTAIBAN=?,CTABIC=? WHERE CODIGO=?");
    StringBuilder sql = new StringBuilder();
    sql.append("INSERT INTO ACREEDORES (");
    sql.append("TIPO,IVA,RECC,MONEDA,FORMAPAGO,DFPAGO1,DFPAGO2,TIPORET,");
    sql.append("RETENCION,RETCUENTA,CTAIBAN,CTABIC,PAGOSPDT,CODIGO");
    if (extendedFields)
      sql.append(",TIPOG");
    sql.append(") VALUES ('A',?,?,?,?,?,?,?,?,?,?,?,0,?");
    if (extendedFields) {
      sql.append(",1");
    }
    sql.append(")");
    insertCreditorStmt = prepare(sql.toString());
    updateCreditorTypeStmt = prepare("UPDATE ACRTIPOS WHERE ACREEDOR=? AND TIPO=?");
    insertCreditorTypeStmt = prepare("INSERT INTO ACRTIPOS (ACREEDOR,TIPO) VALUES (?,?)");
  }

  /**
   * Both take IBAN, BIC, RLIMITE, RDIAS and CODIGO in that order; the insert fills RACTUAL,
   * REMNORMA and REMSUFIJO with fixed literals between them.
   */
  private void prepareBankStatements() {
    updateBankStmt = prepare("UPDATE BANCOS SET IBAN=?,BIC=?,RLIMITE=?,RDIAS=? WHERE CODIGO=?");
    insertBankStmt = prepare("INSERT INTO BANCOS (TIPO,IBAN,BIC,RLIMITE,RACTUAL,RDIAS,REMNORMA,REMSUFIJO,CODIGO) VALUES ('B',?,?,?,0,?,'0','000',?)");
  }

  /**
   * Only an insert exists here; it binds the code alone and, with extendedFields, sets the extra
   * columns to fixed literals.
   */
  private void prepareRepresentativeStatements() {
    StringBuilder sql = new StringBuilder();
    sql.append("INSERT INTO REPRESENTANTES (TIPO,CODIGO");
    if (extendedFields)
      sql.append(",COMISION,COMISIONJ,MAILTRUST");
    sql.append(") VALUES ('R',?");
    if (extendedFields)
      sql.append(",0,0,FALSE");
    sql.append(")");
    insertRepresentativeStmt = prepare(sql.toString());
  }

  /**
   * Both statements bind DEPARTAMENTO, CATEGORIA, CENTRO, NAFSS and CODIGO in that order; the
   * insert sets the other columns to fixed starting values.
   */
  private void prepareOperatorStatements() {
    updateOperatorStmt = prepare("UPDATE OPERARIOS SET DEPARTAMENTO=?,CATEGORIA=?,CENTRO=?,NAFSS=? WHERE CODIGO=?");
    insertOperatorStmt = prepare("INSERT INTO OPERARIOS (TIPO,DEPARTAMENTO,CATEGORIA,CENTRO,NAFSS,CODIGO,ACTIVO,COSTEDIA,HORASDIA,COSTEHORA,COSTEHORAF,HORAWEB) VALUES ('O',?,?,?,?,?,TRUE,0,0,0,0,FALSE)");
  }

  /**
   * The update binds OPERARIO first and CODIGO last while the insert binds CODIGO then OPERARIO,
   * so importOperatorClient fills them separately. The segment insert has no type column, one
   * fewer parameter than CONTACTOSEG.
   */
  private void prepareOperatorClientStatements() {
    updateOperatorClientStmt = prepare("UPDATE OPERCLIENTES SET OPERARIO=?,NOMBREF=?,NOMBREC=?,DOMICILIO=?,DOMICILIO2=?,CPOSTAL=?,POBLACION=?,PROVINCIA=?,PAIS=?,CODPAIS=?,DNICIF=?,TELEFONO=?,FAX=?,EMAIL=?,WEB=?,CONTACTO=?,OBSERV=? WHERE CODIGO=?");
    insertOperatorClientStmt = prepare("INSERT INTO OPERCLIENTES (CODIGO,OPERARIO,NOMBREF,NOMBREC,DOMICILIO,DOMICILIO2,CPOSTAL,POBLACION,PROVINCIA,PAIS,CODPAIS,DNICIF,TELEFONO,FAX,EMAIL,WEB,CONTACTO,FALTA,OBSERV) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
    updateOperatorClientTypeStmt = prepare("UPDATE OPERCLITIPOS WHERE CLIENTE=? AND TIPO=?");
    insertOperatorClientTypeStmt = prepare("INSERT INTO OPERCLITIPOS (CLIENTE,TIPO) VALUES (?,?)");
    insertOperatorSegmentStmt = prepare("INSERT INTO OPERCLISEG (CLIENTE,FECHA,SEGTIPO,OPERARIO,OBSERV) VALUES (?,?,?,?,?) INDEX (CLIENTE,LINEA)");
  }

  /**
   * Returns a result set already positioned on the row with CODIGO=1 and leaves its statement
   * open, so the caller must close it through rs.getStatement(). When no such row exists the
   * statement is closed before the exception is thrown.
   */
  private ResultSet querySingleRow(String tabla) throws SQLException {
    { Statement stmt = createStatement();
      ResultSet rs = stmt.executeQuery("SELECT * FROM " + tabla + " WHERE CODIGO=1");
      if (!rs.next()) {
        stmt.close();
        throw new SQLException("No existe la fila 1 en la tabla " + tabla + ".");
      }
      return rs;
    }
  }

  /**
   * Reads the sixteen common fields, upserts the CONTACTOS row, then hands the same iterator to
   * the method for the contact's type, which reads that type's own fields. The insert flag records
   * whether the contact is new so those methods pick their insert or update statement.
   */
  private void importContact(Iterator iter, String tipo, Integer codigo) throws SQLException {
    boolean insert = false; // Si hay que insertar el contacto en la tabla CONTACTOS
    String nombref = (String) iter.next();
    String nombrec = (String) iter.next();
    String domicilio = (String) iter.next();
    String cpostal = (String) iter.next();
    String poblacion = (String) iter.next();
    String provincia = (String) iter.next();
    String pais = (String) iter.next();
    String codpais = (String) iter.next();
    String dnicif = (String) iter.next();
    String telefono = (String) iter.next();
    String telefono2 = (String) iter.next();
    String fax = (String) iter.next();
    String email = (String) iter.next();
    String web = (String) iter.next();
    String contacto = (String) iter.next();
    String observ = (String) iter.next();
    // Must run before truncateFirstLine replaces domicilio, since both split the original text. A
    // 50-character address whose last space in the first 41 characters is at index 35 gives its
    // first 35 characters as the first line and the trimmed remaining 14 as DOMICILIO2.
    String domicilio2 = overflowLine(domicilio);
    domicilio = truncateFirstLine(domicilio);
    int i = 1; // Para el setObject()
    updateContactStmt.setObject(i++, nombref);
    updateContactStmt.setObject(i++, nombrec);
    updateContactStmt.setObject(i++, domicilio);
    updateContactStmt.setObject(i++, domicilio2);
    updateContactStmt.setObject(i++, cpostal);
    updateContactStmt.setObject(i++, poblacion);
    updateContactStmt.setObject(i++, provincia);
    updateContactStmt.setObject(i++, pais);
    updateContactStmt.setObject(i++, codpais);
    updateContactStmt.setObject(i++, dnicif);
    updateContactStmt.setObject(i++, telefono);
    updateContactStmt.setObject(i++, telefono2);
    updateContactStmt.setObject(i++, fax);
    updateContactStmt.setObject(i++, email);
    updateContactStmt.setObject(i++, web);
    updateContactStmt.setObject(i++, contacto);
    updateContactStmt.setObject(i++, observ);
    // Restricciones
    updateContactStmt.setObject(i++, tipo);
    updateContactStmt.setObject(i++, codigo);
    // Update first and insert only when no row matched, so re-importing the same type and code
    // overwrites the contact instead of adding a second row.
    if (updateContactStmt.executeUpdate() == 0) {
      insert = true;
      i=1; // Para el setObject()
      insertContactStmt.setObject(i++, tipo);
      insertContactStmt.setObject(i++, codigo);
      insertContactStmt.setObject(i++, nombref);
      insertContactStmt.setObject(i++, nombrec);
      insertContactStmt.setObject(i++, domicilio);
      insertContactStmt.setObject(i++, domicilio2);
      insertContactStmt.setObject(i++, cpostal);
      insertContactStmt.setObject(i++, poblacion);
      insertContactStmt.setObject(i++, provincia);
      insertContactStmt.setObject(i++, pais);
      insertContactStmt.setObject(i++, codpais);
      insertContactStmt.setObject(i++, dnicif);
      insertContactStmt.setObject(i++, telefono);
      insertContactStmt.setObject(i++, telefono2);
      insertContactStmt.setObject(i++, fax);
      insertContactStmt.setObject(i++, email);
      insertContactStmt.setObject(i++, web);
      insertContactStmt.setObject(i++, contacto);
      // FALTA is set only on insert, to the current date from new XDate, so later updates keep the
      // first value.
      insertContactStmt.setObject(i++, new XDate());
      insertContactStmt.setObject(i++, observ);
      insertContactStmt.executeUpdate();
    }
    // For C, P and A the type links and the follow-up entry come after the type's own fields and
    // are read in that order; both are optional trailing fields.
    if (tipo.equals("C")) {
      importClient(iter, insert, codigo, nombref, nombrec, domicilio, domicilio2, cpostal, poblacion, provincia, pais, telefono, email, dnicif);
      importTypeLinks(iter, updateClientTypeStmt, insertClientTypeStmt, codigo);
      importSegment(iter, insertContactTraceStmt, tipo, codigo);
    }
    else if (tipo.equals("P")) {
      importSupplierOrCreditor(iter, insert, tipo, codigo, nombref); // Importar datos de proveedores
      importTypeLinks(iter, updateSupplierTypeStmt, insertSupplierTypeStmt, codigo);
      importSegment(iter, insertContactTraceStmt, tipo, codigo);
    }
    else if (tipo.equals("A")) {
      importSupplierOrCreditor(iter, insert, tipo, codigo, nombref); // Importar datos de acreedores
      importTypeLinks(iter, updateCreditorTypeStmt, insertCreditorTypeStmt, codigo);
      importSegment(iter, insertContactTraceStmt, tipo, codigo);
    }
    else if (tipo.equals("B")) {
      importBank(iter, insert, codigo, nombref);
    }
    else if (tipo.equals("R")) {
      // No further fields are read for this type.
      insertRepresentative(insert, codigo);
    }
    else if (tipo.equals("O")) {
      importOperator(iter, insert, codigo);
    }
    else if (tipo.equals("X")) {
      // Otras entidades
    }
    else
      throw new SQLException("Tipo de contacto no válido: "+tipo);
  }

  /**
   * Binds the client fields to the statement chosen by insert, records the account, and for a new
   * client with an IBAN creates its first bank account line. The address values are those already
   * split by importContact.
   */
  private void importClient(Iterator iter, boolean insert, Integer codigo,
                            String nombref, String nombrec, String domicilio,
                            String domicilio2, String cpostal, String poblacion,
                            String provincia, String pais, String telefono,
                            String email, String dnicif) throws SQLException {
    String cuenta = (String) iter.next();
    Boolean iva = (Boolean) iter.next();
    Boolean requiv = (Boolean) iter.next();
    Integer moneda = (Integer) iter.next();
    Integer formapago = (Integer) iter.next();
    // A day of 0 or null means no fixed day; a value outside 1 to 31 throws.
    Integer dfpago1 = validatePaymentDay((Integer) iter.next());
    Integer dfpago2 = validatePaymentDay((Integer) iter.next());
    // Moves the second day into the first slot when only the second is given, e.g. days 0 and 20
    // become 20 and null.
    if (dfpago1 == null) {
      dfpago1 = dfpago2;
      dfpago2 = null;
    }
    String iban = (String) iter.next();
    String bic = (String) iter.next();
    String idmandato = (String) iter.next();
    XDate fechafirma = (XDate) iter.next();
    int i = 1; // Para el setObject()
    PreparedStatement stmt = (insert ? insertClientStmt : updateClientStmt);
    stmt.setObject(i++, iva);
    stmt.setObject(i++, resolveRequiv(insert, codigo, iva, requiv));
    stmt.setObject(i++, moneda);
    stmt.setObject(i++, formapago);
    stmt.setObject(i++, dfpago1);
    stmt.setObject(i++, dfpago2);
    // FACETIPO is F when TaxIdUtil.isNaturalPerson accepts the tax id, otherwise J.
    stmt.setObject(i++, (TaxIdUtil.isNaturalPerson(dnicif) ? "F" : "J"));
    // The same address, phone and email are written twice, first to the E columns and then to the
    // T columns, matching the order built in prepareClientStatements.
    if (extendedFields)
      for (int j = 0; j < 2; j++) { // Establecer datos fiscales y para facturas
        stmt.setObject(i++, nombref);
        stmt.setObject(i++, nombrec);
        stmt.setObject(i++, domicilio);
        stmt.setObject(i++, domicilio2);
        stmt.setObject(i++, cpostal);
        stmt.setObject(i++, poblacion);
        stmt.setObject(i++, provincia);
        stmt.setObject(i++, pais);
        stmt.setObject(i++, telefono);
        stmt.setObject(i++, email);
      }
    stmt.setObject(i++, codigo); // Restricción
    // For an update, zero rows means no CLIENTES row has this code; the bare exception gets type
    // and code added by execute.
    if (stmt.executeUpdate() == 0)
      throw new SQLException();
    // Runs after the CLIENTES write, so the account is stored only once that write succeeded.
    logContactChange("C", codigo, nombref, cuenta);
    // Bank data is stored only for new clients; for an existing client the IBAN, BIC, mandate id
    // and signing date are read and left unused.
    if (insert && iban != null) { // Insertar cuenta bancaria del cliente
      Integer linea = Integer.valueOf(1);
      // Masks the last four characters once the prefixed text has at least nine: ABCD12345678
      // gives IBAN ABCD1234****, while a two-character value AB gives IBAN AB, kept as is.
      String ibanClave = "IBAN " + iban;
      if (ibanClave.length() >= 9)
        ibanClave = ibanClave.substring(0, ibanClave.length() - 4) + "****";
      i = 1;
      insertClientBankStmt.setObject(i++, codigo);
      insertClientBankStmt.setObject(i++, linea);
      insertClientBankStmt.setObject(i++, iban);
      insertClientBankStmt.setObject(i++, bic);
      insertClientBankStmt.setObject(i++, idmandato);
      insertClientBankStmt.setObject(i++, fechafirma);
      insertClientBankStmt.setObject(i++, ibanClave);
      insertClientBankStmt.executeUpdate();
      i = 1;
      // Points the client at the line just inserted, which is always 1 since this runs only for a
      // new client.
      updateClientBankStmt.setObject(i++, linea);
      updateClientBankStmt.setObject(i++, codigo);
      if (updateClientBankStmt.executeUpdate() == 0)
        throw new SQLException();
    }
  }

  /**
   * Shared by P and A, whose tables take the same columns; tipo picks the statement pair and is
   * also the type stored with the account.
   */
  private void importSupplierOrCreditor(Iterator iter, boolean insert, String tipo, Integer codigo, String nombref) throws SQLException {
    String cuenta = (String) iter.next();
    Boolean iva = (Boolean) iter.next();
    Boolean requiv = (Boolean) iter.next();
    Integer moneda = (Integer) iter.next();
    Integer formapago = (Integer) iter.next();
    Integer dfpago1 = validatePaymentDay((Integer) iter.next());
    Integer dfpago2 = validatePaymentDay((Integer) iter.next());
    if (dfpago1 == null) {
      dfpago1 = dfpago2;
      dfpago2 = null;
    }
    Integer tipoRet = (Integer) iter.next();
    // Without a retention type the retention is zero and its account null; with one, both come
    // from the TIPOSRET map loaded at preparation, and an unknown code throws.
    BigDecimal retencion = Amounts.ZERO;
    String retCuenta = null;
    if (tipoRet != null) {
      VatRateAccount vatRate = findRetentionType(tipoRet);
      retencion = vatRate.percent;
      retCuenta = vatRate.account;
    }
    String iban = (String) iter.next();
    String bic = (String) iter.next();
    // Insertar o actualizar PROVEEDOR o ACREEDOR
    int i = 1; // Para el setObject()
    PreparedStatement stmt;
    if (tipo.equals("P"))      stmt = (insert ? insertSupplierStmt : updateSupplierStmt);
    else if (tipo.equals("A")) stmt = (insert ? insertCreditorStmt : updateCreditorStmt);
    else                       throw new SQLException();
    stmt.setObject(i++, iva);
    stmt.setObject(i++, requiv);
    stmt.setObject(i++, moneda);
    stmt.setObject(i++, formapago);
    stmt.setObject(i++, dfpago1);
    stmt.setObject(i++, dfpago2);
    stmt.setObject(i++, tipoRet);
    stmt.setObject(i++, retencion);
    stmt.setObject(i++, retCuenta);
    stmt.setObject(i++, iban);
    stmt.setObject(i++, bic);
    stmt.setObject(i++, codigo);
    // Zero rows means the update found no row with this code.
    if (stmt.executeUpdate() == 0)
      throw new SQLException();
    logContactChange(tipo, codigo, nombref, cuenta);
  }

  /**
   * Looks up the cached TIPOSRET entry; the map is filled once per preparation, so codes added
   * later are found only after close and a new execute.
   */
  private VatRateAccount findRetentionType(Integer tipoRet) throws SQLException {
    VatRateAccount retentionType = retentionTypes.get(tipoRet);
    if (retentionType == null) throw new SQLException("No existe el tipo de retención: " + tipoRet);
    return retentionType;
  }

  /**
   * Reads account, IBAN, BIC, limit and days, writes them to BANCOS by insert or update, then
   * records the account.
   */
  private void importBank(Iterator iter, boolean insert, Integer codigo, String nombref) throws SQLException {
    String cuenta = (String) iter.next();
    String iban = (String) iter.next();
    String bic = (String) iter.next();
    BigDecimal rlimite = (BigDecimal) iter.next();
    Integer rdias = (Integer) iter.next();
    int i = 1; // Para el setObject()
    PreparedStatement stmt = (insert ? insertBankStmt : updateBankStmt);
    stmt.setObject(i++, iban);
    stmt.setObject(i++, bic);
    stmt.setObject(i++, rlimite);
    stmt.setObject(i++, rdias);
    stmt.setObject(i++, codigo);
    if (stmt.executeUpdate() == 0)
      throw new SQLException();
    logContactChange("B", codigo, nombref, cuenta);
  }

  /**
   * Adds a REPRESENTANTES row only for a contact just inserted into CONTACTOS; an existing one is
   * left unchanged.
   */
  private void insertRepresentative(boolean insert, Integer codigo) throws SQLException {
    if (insert) {
      insertRepresentativeStmt.setObject(1, codigo);
      insertRepresentativeStmt.executeUpdate();
    }
  }

  /**
   * Reads four fields and inserts or updates the OPERARIOS row; unlike the other types it does not
   * store an account on CONTACTOS.
   */
  private void importOperator(Iterator iter, boolean insert, Integer codigo) throws SQLException {
    String departamento = (String) iter.next();
    Integer categoria = (Integer) iter.next();
    Integer centro = (Integer) iter.next();
    String nafss = (String) iter.next();
    int i = 1; // Para el setObject()
    PreparedStatement stmt = (insert ? insertOperatorStmt : updateOperatorStmt);
    stmt.setObject(i++, departamento);
    stmt.setObject(i++, categoria);
    stmt.setObject(i++, centro);
    stmt.setObject(i++, nafss);
    stmt.setObject(i++, codigo);
    if (stmt.executeUpdate() == 0)
      throw new SQLException();
  }

  /**
   * Reads the same sixteen fields as importContact plus the operator code, upserts OPERCLIENTES
   * keyed by code alone, then handles the optional type links and follow-up entry.
   */
  private void importOperatorClient(Iterator iter, Integer codigo) throws SQLException {
    String nombref = (String) iter.next();
    String nombrec = (String) iter.next();
    String domicilio = (String) iter.next();
    String cpostal = (String) iter.next();
    String poblacion = (String) iter.next();
    String provincia = (String) iter.next();
    String pais = (String) iter.next();
    String codpais = (String) iter.next();
    String dnicif = (String) iter.next();
    String telefono = (String) iter.next();
    String telefono2 = (String) iter.next();
    String fax = (String) iter.next();
    String email = (String) iter.next();
    String web = (String) iter.next();
    String contacto = (String) iter.next();
    String observ = (String) iter.next();
    Integer operario = (Integer) iter.next();
    // OPERCLIENTES has one phone column besides FAX, so a second phone replaces the fax value when
    // present; with none the fax is kept.
    if (telefono2 != null)
      fax = telefono2;
    String domicilio2 = overflowLine(domicilio);
    domicilio = truncateFirstLine(domicilio);
    int i = 1; // Para el setObject()
    updateOperatorClientStmt.setObject(i++, operario);
    updateOperatorClientStmt.setObject(i++, nombref);
    updateOperatorClientStmt.setObject(i++, nombrec);
    updateOperatorClientStmt.setObject(i++, domicilio);
    updateOperatorClientStmt.setObject(i++, domicilio2);
    updateOperatorClientStmt.setObject(i++, cpostal);
    updateOperatorClientStmt.setObject(i++, poblacion);
    updateOperatorClientStmt.setObject(i++, provincia);
    updateOperatorClientStmt.setObject(i++, pais);
    updateOperatorClientStmt.setObject(i++, codpais);
    updateOperatorClientStmt.setObject(i++, dnicif);
    updateOperatorClientStmt.setObject(i++, telefono);
    updateOperatorClientStmt.setObject(i++, fax);
    updateOperatorClientStmt.setObject(i++, email);
    updateOperatorClientStmt.setObject(i++, web);
    updateOperatorClientStmt.setObject(i++, contacto);
    updateOperatorClientStmt.setObject(i++, observ);
    // Restricciones
    updateOperatorClientStmt.setObject(i++, codigo);
    // The insert gets the same values with CODIGO first and the current date as FALTA.
    if (updateOperatorClientStmt.executeUpdate() == 0) {
      i=1; // Para el setObject()
      insertOperatorClientStmt.setObject(i++, codigo);
      insertOperatorClientStmt.setObject(i++, operario);
      insertOperatorClientStmt.setObject(i++, nombref);
      insertOperatorClientStmt.setObject(i++, nombrec);
      insertOperatorClientStmt.setObject(i++, domicilio);
      insertOperatorClientStmt.setObject(i++, domicilio2);
      insertOperatorClientStmt.setObject(i++, cpostal);
      insertOperatorClientStmt.setObject(i++, poblacion);
      insertOperatorClientStmt.setObject(i++, provincia);
      insertOperatorClientStmt.setObject(i++, pais);
      insertOperatorClientStmt.setObject(i++, codpais);
      insertOperatorClientStmt.setObject(i++, dnicif);
      insertOperatorClientStmt.setObject(i++, telefono);
      insertOperatorClientStmt.setObject(i++, fax);
      insertOperatorClientStmt.setObject(i++, email);
      insertOperatorClientStmt.setObject(i++, web);
      insertOperatorClientStmt.setObject(i++, contacto);
      insertOperatorClientStmt.setObject(i++, new XDate());
      insertOperatorClientStmt.setObject(i++, observ);
      insertOperatorClientStmt.executeUpdate();
    }
    importTypeLinks(iter, updateOperatorClientTypeStmt, insertOperatorClientTypeStmt, codigo);
    // A null type makes importSegment skip the type parameter, matching OPERCLISEG.
    importSegment(iter, insertOperatorSegmentStmt, null, codigo);
  }

  /**
   * Parses the text after the first four characters of the account and, when it equals the contact
   * code, passes account and description to the assigner; the account is then stored on the
   * CONTACTOS row in every case. With account 43000012 the tail 0012 parses to 12, so code 12
   * triggers the assigner and code 13 does not.
   */
  private void logContactChange(String tipo, Integer codigo, String descripcion, String cuenta) throws SQLException {
    if (codigo.equals(Integer.valueOf(cuenta.substring(4)))) {
      auditor.assign(cuenta, descripcion);
    }
    int i = 1; // Para el setObject()
    updateContactAccountStmt.setObject(i++, cuenta);
    updateContactAccountStmt.setObject(i++, tipo);
    updateContactAccountStmt.setObject(i++, codigo);
    // Fails when no CONTACTOS row has this type and code.
    if (updateContactAccountStmt.executeUpdate() == 0)
      throw new SQLException();
  }

  /**
   * Keeps an address of up to 40 characters unchanged. A longer one is split at the last space in
   * its first 41 characters when both trimmed halves fit in 40; otherwise the first 40 characters
   * are returned.
   */
  private String truncateFirstLine(String line) { // Retorna una versión de line que cabe como primera linea de un domicilio
    if (line != null && line.length() > 40) {
      // Searching 41 characters allows a space at index 40, right after a full 40-character first
      // line.
      int separatorIdx = line.substring(0, 41).lastIndexOf(' ');
      if (separatorIdx != -1) {
        String line1 = line.substring(0, separatorIdx).trim();
        String line2 = line.substring(separatorIdx + 1).trim();
        if (line1.length() <= 40 && line2.length() <= 40)
          return line1;
      }
      // For a 100-character address whose only space is at index 30, the second half is 69
      // characters, so this hard cut is used and overflowLine returns characters 40 to 79.
      return line.substring(0, 40).trim();
    }
    return line;
  }

  /**
   * Returns the part truncateFirstLine drops, using the same split rule, or null when the address
   * fits in 40 characters.
   */
  private String overflowLine(String line) { // Retorna la segunda línea, si la hay, que habría que utilizar en la tabla
    if (line != null && line.length() > 40) {
      int separatorIdx = line.substring(0, 41).lastIndexOf(' ');
      if (separatorIdx != -1) {
        String line1 = line.substring(0, separatorIdx).trim();
        String line2 = line.substring(separatorIdx + 1).trim();
        if (line1.length() <= 40 && line2.length() <= 40)
          return line2;
      }
      // Characters beyond the 80th are dropped, since only two 40-character lines are stored.
      return line.substring(40, Math.min(80, line.length())).trim();
    }
    return null;
  }

  /**
   * The type list is an optional trailing field: an exhausted row or a null value adds nothing.
   * Each item from TextUtil.splitList is upper-cased, tried as an update and inserted only when no
   * row matched, so repeated imports do not duplicate links.
   */
  private void importTypeLinks(Iterator iter, PreparedStatement updateStmt, PreparedStatement insertStmt, Integer codigo) throws SQLException {
    if (!iter.hasNext()) return;
    String tiposClis = (String) iter.next();
    if (tiposClis == null) return;
    // The code is bound once on both statements; JDBC keeps a parameter value until it is reset,
    // so only the second parameter changes in the loop.
    updateStmt.setObject(1, codigo);
    insertStmt.setObject(1, codigo);
    String[] items = TextUtil.splitList(tiposClis);
    for (String item : items) {
      String tipoClis = item.toUpperCase();
      updateStmt.setObject(2, tipoClis);
      if (updateStmt.executeUpdate() == 0) {
        insertStmt.setObject(2, tipoClis);
        insertStmt.executeUpdate();
      }
    }
  }

  /**
   * An optional follow-up entry: a null date or an exhausted row adds nothing, otherwise category,
   * operator and note are read and one row is inserted.
   */
  private void importSegment(Iterator iter, PreparedStatement insertStmt, String tipo, Integer codigo)
    throws SQLException {
    if (!iter.hasNext()) return;
    XDate fecha = (XDate) iter.next();
    if (fecha == null) return;
    Integer categoria = (Integer) iter.next();
    Integer operario = (Integer) iter.next();
    String nota = (String) iter.next();
    int i = 1;
    // Contact entries carry the type as their first column; operator-client entries pass null and
    // start at the code.
    if (tipo != null) insertStmt.setObject(i++, tipo);
    insertStmt.setObject(i++, codigo);
    insertStmt.setObject(i++, fecha);
    insertStmt.setObject(i++, categoria);
    insertStmt.setObject(i++, operario);
    insertStmt.setObject(i++, nota);
    insertStmt.executeUpdate();
  }

  /**
   * Chooses the REQUIV value to store: false without IVA, the given value when present, false for
   * a new client, and otherwise the value already in CLIENTES, so an unknown value leaves an
   * existing client unchanged.
   */
  private Boolean resolveRequiv(boolean insert, Integer codigo, Boolean iva, Boolean requiv) throws SQLException {
    if (!iva) return false;
    if (requiv != null) return requiv;
    // Resolver el valor desconocido
    if (insert) return false;
    // Prepared on demand because it is needed only for existing clients with IVA and no given
    // value; close releases it with the others.
    if (selectClientRequivStmt == null)
      selectClientRequivStmt = prepare("SELECT REQUIV FROM CLIENTES WHERE CODIGO=?");
    selectClientRequivStmt.setObject(1, codigo);
    ResultSet rs = selectClientRequivStmt.executeQuery();
    rs.next();
    return (Boolean) rs.getObject("REQUIV");
  }

  /**
   * Null and 0 become null, meaning no fixed day, and 1 to 31 pass through; e.g. 15 stays 15 while
   * 32 or -1 throws.
   */
  private Integer validatePaymentDay(Integer day) throws SQLException {
    if (day == null || day == 0) return null;
    if (day < 1 || day > 31) throw new SQLException("El día fijo de pago debe estar entre 1 y 31.");
    return day;
  }

  /**
   * Releases the assigner and every statement through closeQuietly and sets each to null; clearing
   * retentionTypes first marks the importer as unprepared so the next execute prepares everything
   * again. Also called by ensureStatementsPrepared after a failed preparation, when some fields
   * may still be null.
   */
  @Override
  public void close() {
    retentionTypes = null;
    closeQuietly(auditor);
    auditor = null;
    closeQuietly(updateContactStmt);
    updateContactStmt = null;
    closeQuietly(insertContactStmt);
    insertContactStmt = null;
    closeQuietly(updateContactAccountStmt);
    updateContactAccountStmt = null;
    closeQuietly(insertContactTraceStmt);
    insertContactTraceStmt = null;
    closeQuietly(updateClientStmt);
    updateClientStmt = null;
    closeQuietly(insertClientStmt);
    insertClientStmt = null;
    closeQuietly(selectClientRequivStmt);
    selectClientRequivStmt = null;
    closeQuietly(insertClientBankStmt);
    insertClientBankStmt = null;
    closeQuietly(updateClientBankStmt);
    updateClientBankStmt = null;
    closeQuietly(updateClientTypeStmt);
    updateClientTypeStmt = null;
    closeQuietly(insertClientTypeStmt);
    insertClientTypeStmt = null;
    closeQuietly(updateSupplierStmt);
    updateSupplierStmt = null;
    closeQuietly(insertSupplierStmt);
    insertSupplierStmt = null;
    closeQuietly(updateSupplierTypeStmt);
    updateSupplierTypeStmt = null;
    closeQuietly(insertSupplierTypeStmt);
    insertSupplierTypeStmt = null;
    closeQuietly(updateCreditorStmt);
    updateCreditorStmt = null;
    closeQuietly(insertCreditorStmt);
    insertCreditorStmt = null;
    closeQuietly(updateCreditorTypeStmt);
    updateCreditorTypeStmt = null;
    closeQuietly(insertCreditorTypeStmt);
    insertCreditorTypeStmt = null;
    closeQuietly(updateBankStmt);
    updateBankStmt = null;
    closeQuietly(insertBankStmt);
    insertBankStmt = null;
    closeQuietly(insertRepresentativeStmt);
    insertRepresentativeStmt = null;
    closeQuietly(updateOperatorStmt);
    updateOperatorStmt = null;
    closeQuietly(insertOperatorStmt);
    insertOperatorStmt = null;
    closeQuietly(updateOperatorClientStmt);
    updateOperatorClientStmt = null;
    closeQuietly(insertOperatorClientStmt);
    insertOperatorClientStmt = null;
    closeQuietly(updateOperatorClientTypeStmt);
    updateOperatorClientTypeStmt = null;
    closeQuietly(insertOperatorClientTypeStmt);
    insertOperatorClientTypeStmt = null;
    closeQuietly(insertOperatorSegmentStmt);
    insertOperatorSegmentStmt = null;
  }

}
