/*
 * Builds the contact listing report for one contact type: it supplies the printable page, a titled
 * default page and a row stream, and all three rely on buildQuery to turn the parameter row into
 * one SQL statement. The CONTIP letter chooses the tables. Clients, suppliers and creditors join
 * their own table with payment methods. Operators join operators, departments, categories and work
 * centres. Other letters read the contacts table alone. The type selector set up in the
 * constructor adds a TIPOS_COMPROBAR filter whenever it has a selection, and the detailed flag
 * adds group, representative and route columns and filters.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;

import lib.io.OutputChannel;
import lib.util.XArray;
import lib.util.XDate;

/**
 * Informe con el listado de contactos por tipo.
 */

public class ContactListing extends ReportJob
{
  // Atributos
  AccountingParams filter;
  /**
   * When true, buildQuery also selects the group columns, and for clients the representative,
   * route, delivery, rate and risk fields, and applies the group, representative and route
   * filters; otherwise those parameters are ignored.
   */
  boolean detailed;
  /**
   * Type selector whose mode and selection feed the four TIPOS_COMPROBAR arguments; a null
   * selection leaves that filter out of the query.
   */
  TypeFilter checkSelector;

  public ContactListing (AppContext2 ctx, AccountingParams filter,
    boolean detailed)
  {
    super (ctx, "Listado de contactos");
    this.filter = filter;
    this.detailed = detailed;
    checkSelector = new TypeFilter (ctx);
    // The selector is set up with seven types from TIPOSCLI whatever contact type is chosen later.
    checkSelector.setTypeCount (7);
    checkSelector.setTable ("TIPOSCLI");
    new ContactSearchForm (this);
  }

  @Override
  public ReportSection2 createPrintable (Rectangle rect, Connection conn,
    DataRow params)
  {
    return new ContactPage (this, rect, conn, params);
  }

  @Override
  public ReportSection2 createDefaultPage (Rectangle rect,
    Connection conn, DataRow params)
  {
    String title;
    // Only the first letter of CONTIP counts; for example "P" gives "Listado de proveedores". Any
    // other letter fails with AssertionError, and an empty string fails on charAt.
    switch (params.getString ("CONTIP").charAt (0))
    {
      case 'A': title = "Listado de acreedores"; break;
      case 'B': title = "Listado de bancos"; break;
      case 'C': title = "Listado de clientes"; break;
      case 'O': title = "Listado de operarios"; break;
      case 'P': title = "Listado de proveedores"; break;
      case 'R': title = "Listado de representantes"; break;
      case 'X': title = "Otros contactos"; break;
      default: throw new AssertionError ();
    }
    return new DefaultPage (rect, getOwnerName (), title);
  }

  @Override
  public RowReader createStreamWriter (OutputChannel stream, Connection conn,
    DataRow params) throws IOException
  {
    return new ContactRowReader (this, stream, conn, params);
  }

  SQLQuery buildQuery (Connection conn, DataRow params)
  {
    String contip = params.getString ("CONTIP");
    Integer codeFrom = params.getInteger("CODINI");
    Integer codeTo = params.getInteger("CODFIN");
    Integer groupId = params.getInteger("TIPOG");
    String zipFrom = params.getString("CPINI");
    String zipTo = params.getString("CPFIN");
    String countryCode = params.getString("CODPAIS");
    // ORDEN is checked before being pasted into ORDER BY; see checkOrderBy.
    String orderby = checkOrderBy (params.getString("ORDEN"));
    // OCULTAR must hold a Boolean, since a null value fails on unboxing; when true, BAJAREF is the
    // reference date for the registered-at condition below.
    boolean hideDeregistered = (Boolean) params.getValue("OCULTAR");
    XDate refDate = params.getDate("BAJAREF");
    XDate addedFrom = params.getDate("ALTAINI");
    XDate addedTo = params.getDate("ALTAFIN");
    XDate removedFrom = params.getDate("BAJAINI");
    XDate removedTo = params.getDate("BAJAFIN");
    XDate lastSFac1 = params.getDate("SFACINI");
    XDate lastSFac2 = params.getDate("SFACFIN");
    XDate lastCFac1 = params.getDate("CFACINI");
    XDate lastCFac2 = params.getDate("CFACFIN");
    Integer repCode = params.getInteger("REPRESENTANTE");
    Integer routeCode = params.getInteger("RUTA");
    Integer formaPagoCode = params.getInteger("FORMAPAGO");
    String mainTable = null;
    String typeTable = null;
    String typeIdTable = null;
    String invoiceZLinesFld = null;
    Boolean checkType = checkSelector.getMode ();
    XArray checkValues = checkSelector.getSelection ();
    boolean isCli = "C".equals (contip);
    boolean isOp = "O".equals (contip);
    // Only C, P and A set mainTable; for O and any other letter the four names stay null, so the
    // payment, bank and VAT-line parts below are skipped.
    if (isCli)
    {
      mainTable = "CLIENTES";
      typeTable = "CLITIPOS";
      typeIdTable = "CLIENTE";
      invoiceZLinesFld = "IVAREP";
    }
    else if ("P".equals (contip))
    {
      mainTable = "PROVEEDORES";
      typeTable = "PROTIPOS";
      typeIdTable = "PROVEEDOR";
      invoiceZLinesFld = "IVASOP";
    }
    else if ("A".equals (contip))
    {
      mainTable = "ACREEDORES";
      typeTable = "ACRTIPOS";
      typeIdTable = "ACREEDOR";
      invoiceZLinesFld = "IVASOP";
    }
    // The SFAC and CFAC filters need a VAT lines table, so they only apply to clients (IVAREP) and
    // to suppliers or creditors (IVASOP); one bound of either range is enough to turn the filter
    // on.
    boolean getLastSFac =
      invoiceZLinesFld != null && (lastSFac1 != null || lastSFac2 != null);
    boolean getLastCFac =
      invoiceZLinesFld != null && (lastCFac1 != null || lastCFac2 != null);
    StringBuilder sql = new StringBuilder ();
    sql.append ("SELECT ");
    if (mainTable != null)
    {
      if (detailed)
      {
        sql.append ("C.TIPOG,T.NOMBRE,");
        if (isCli)
        {
          sql.append ("C.REPRESENTANTE,R.NOMBREF,C.RUTA,CR.NOMBRE,");
          sql.append ("C.FACMAIL,C.ENOMBREF,C.ENOMBREC,");
          sql.append ("C.EDOMICILIO,C.EDOMICILIO2,C.ECPOSTAL,");
          sql.append ("C.EPOBLACION,C.EPROVINCIA,C.EPAIS,");
          sql.append ("C.TARIFA,C.DESCUENTO,C.TARIFACLI,");
          sql.append ("C.DTOCOM,C.DTOESP,C.DTOPPAG,C.BLOQUEADO,");
          sql.append ("C.SEGUROCOD,C.SEGUROCLI,");
          sql.append ("C.RLIMITE,C.PAGOSPDT,C.PDTSERV,C.PDTFACT,");
        }
      }
      sql.append ("C.IVA,C.MONEDA,C.FORMAPAGO,FP.NOMBRE,FT.NOMBRE,");
      // Clients carry REQUIV where suppliers and creditors carry RECC, so the column list differs
      // by type.
      sql.append (isCli ? "C.REQUIV," : "C.RECC,");
      if (isCli)
      {
        sql.append ("CC.IBAN,CC.ENTIDAD,CC.SUCURSAL,CC.DCONTROL,");
        sql.append ("CC.CUENTA,CC.BIC,CC.IDMANDATO,CC.FECHAFIRMA,");
      }
      else if ("P".equals (contip) || "A".equals (contip))
        sql.append ("C.CTAIBAN,C.CTABIC,");
    }
    // The common contact columns come after any type-specific ones and are left unqualified.
    sql.append ("CODIGO,NOMBREF,NOMBREC,CUENTA,DOMICILIO,DOMICILIO2,");
    sql.append ("CPOSTAL,POBLACION,PROVINCIA,CODPAIS,PAIS,DNICIF,");
    sql.append ("TELEFONO1,TELEFONO2,FAX,EMAIL,WEB,CONTACTO,FALTA,FBAJA");
    if (isOp)
      sql.append (",D.NOMBRE,C.NOMBRE,T.NOMBRE,O.NAFSS");
    if (params.getBoolean("OBSERV"))
      sql.append (",OBSERV");
    sql.append (" FROM CONTACTOS");
    if (mainTable != null)
    {
      sql.append ("," + mainTable + " C");
      sql.append (",FORMASPAGO FP,FORMASPAGOT FT");
      if (detailed)
      {
        // The group table name is the main table name plus T, for example CLIENTEST for clients.
        sql.append ("," + mainTable + "T T");
        if (isCli)
          sql.append (",CONTACTOS R,CLIRUTAS CR");
      }
      if (isCli)
        sql.append (",CLICUBAN CC");
      // Each subquery is a FROM item aliased SF or CF that exposes a LINEAS count per contact.
      if (getLastSFac)
        sql.append (buildLinesSubquery ("SF", invoiceZLinesFld,
          lastSFac1, lastSFac2));
      if (getLastCFac)
        sql.append (buildLinesSubquery ("CF", invoiceZLinesFld,
          lastCFac1, lastCFac2));
    }
    else if (isOp)
    {
      sql.append (",OPERARIOS O,DEPARTAMENTOS D");
      sql.append (",CATEGORIAS C,CENTROSTRAB T");
    }
    // TIPOS_COMPROBAR holds the first four ? marks of the statement, so its arguments are bound
    // first further down.
    if (checkValues != null)
      sql.append (",TIPOS_COMPROBAR (?,?,CODIGO,?,?)");
    // Conditions are collected first and joined afterwards, so the first one gets WHERE and the
    // rest get AND.
    ArrayList funneledConditions = new ArrayList ();
    if (mainTable != null)
    {
      funneledConditions.add ("CODIGO=C.CODIGO");
      funneledConditions.add ("C.FORMAPAGO=FP.CODIGO");
      funneledConditions.add ("FP.TIPO=FT.CODIGO");
      if (detailed)
      {
        funneledConditions.add ("C.TIPOG=T.CODIGO");
        if (isCli)
        {
          funneledConditions.add ("'R'*=R.TIPO AND C.REPRESENTANTE*=R.CODIGO");
          funneledConditions.add ("C.RUTA*=CR.CODIGO");
        }
        // The group, representative and route filters apply only in detailed mode, where the
        // joined tables are present.
        if (groupId != null)
          funneledConditions.add ("C.TIPOG=" + groupId);
        if (isCli)
        {
          if (repCode != null)
            funneledConditions.add ("C.REPRESENTANTE=" + repCode);
          if (routeCode != null)
            funneledConditions.add ("C.RUTA=" + routeCode);
        }
      }
      if (isCli)
        funneledConditions.add
          ("C.CODIGO*=CC.CLIENTE AND C.CUEBAN*=CC.CODIGO");
      // SF keeps contacts with no VAT lines in the SFAC range, and CF keeps those with at least
      // one line in the CFAC range.
      if (getLastSFac)
        funneledConditions.add ("SF.LINEAS=0");
      if (getLastCFac)
        funneledConditions.add ("CF.LINEAS>0");
      // A single payment method overrides the FPAGT1 to FPAGT5 type flags. With FPAGT1 and FPAGT3
      // set the condition is (FP.TIPO=1 OR FP.TIPO=3); with none set, no payment-type condition is
      // added.
      if (formaPagoCode != null)
        funneledConditions.add ("FP.CODIGO=" + formaPagoCode);
      else
      {
        ArrayList fpt = new ArrayList ();
        for (int i = 1; i <= 5; i++)
          if (params.getBoolean("FPAGT" + i))
            fpt.add (Integer.valueOf (i));
        if (!fpt.isEmpty ())
        {
          StringBuilder expr = new StringBuilder ();
          expr.append ("(FP.TIPO=" + fpt.get (0));
          for (int i = 1; i < fpt.size (); i++)
            expr.append (" OR FP.TIPO=" + fpt.get (i));
          expr.append (")");
          funneledConditions.add (expr.toString ());
        }
      }
    }
    else if (isOp)
    {
      funneledConditions.add ("CODIGO=O.CODIGO");
      funneledConditions.add ("O.DEPARTAMENTO=D.CODIGO");
      funneledConditions.add ("O.CATEGORIA=C.CODIGO");
      funneledConditions.add ("O.CENTRO=T.CODIGO");
    }
    // Keeps contacts registered on or before BAJAREF that had not been removed by that date.
    if (hideDeregistered)
    { funneledConditions.add (
        "FALTA<='" + refDate + "' " +
        "AND (FBAJA=NULL OR FBAJA>'" + refDate + "')");
    }
    if (addedFrom != null)
      funneledConditions.add ("FALTA>='" + addedFrom + "'");
    if (addedTo != null)
      funneledConditions.add ("FALTA<='" + addedTo + "'");
    if (removedFrom != null)
      funneledConditions.add ("FBAJA>='" + removedFrom + "'");
    if (removedTo != null)
      funneledConditions.add ("FBAJA<='" + removedTo + "'");
    // When ordering by CODIGO, the code range goes into the INDEX clause after ORDER BY instead of
    // the WHERE list.
    if (!orderby.equals ("CODIGO"))
    {
      if (codeFrom != null)
        funneledConditions.add ("CODIGO>=" + codeFrom);
      if (codeTo != null)
        funneledConditions.add ("CODIGO<=" + codeTo);
    }
    // Postal codes and country are bound as ? parameters in this same order, after any
    // TIPOS_COMPROBAR arguments.
    if (zipFrom != null)
      funneledConditions.add ("CPOSTAL>=?");
    if (zipTo != null)
      funneledConditions.add ("CPOSTAL<=?");
    if (countryCode != null)
      funneledConditions.add ("CODPAIS=?");
    if (checkValues != null)
      funneledConditions.add ("TIPOS_COMPROBAR");
    for (int i = 0; i < funneledConditions.size (); i++)
    {
      sql.append (i == 0 ? " WHERE" : " AND");
      sql.append (" " + (String) funneledConditions.get (i));
    }
    // ORDER BY always leads with TIPO, and INDEX TIPO=? takes CONTIP as the last parameter; with
    // ORDEN "NOMBREF" this reads ORDER BY TIPO,NOMBREF INDEX TIPO=?.
    sql.append (" ORDER BY TIPO," + orderby + " INDEX TIPO=?");
    if (orderby.equals ("CODIGO"))
    {
      if (codeFrom != null)
        sql.append (",CODIGO>" + codeFrom);
      if (codeTo != null)
        sql.append (",CODIGO<" + codeTo);
    }
    SQLQuery query = new SQLQuery (conn, sql.toString ());
    // The counter follows the order of the ? marks in the text, and each set below is guarded by
    // the same test that added its mark, which keeps the two in step. The marks inside the line
    // subqueries are not counted, because their values are written into the QUERY call itself.
    int param = 1;
    if (checkValues != null)
    {
      query.set (param++, typeTable);
      query.set (param++, typeIdTable);
      query.set (param++, checkType);
      query.set (param++, checkValues);
    }
    if (zipFrom != null)
      query.set (param++, zipFrom);
    if (zipTo != null)
      query.set (param++, zipTo);
    if (countryCode != null)
      query.set (param++, countryCode);
    query.set (param++, contip);
    // The query is run here, so callers receive it ready to read.
    query.run ();
    return query;
  }

  // Comprueba que la ordenación sea una lista de nombres de columna
  private static String checkOrderBy (String orderby)
  {
    // Accepts letters, digits, underscore, dot and comma, so "NOMBREF,CODIGO" and "C.CODIGO" pass,
    // while a space, as in "CODIGO DESC", throws. An empty string passes, and a null argument
    // fails on length.
    for (int i = 0; i < orderby.length (); i++)
    {
      char c = orderby.charAt (i);
      if (!Character.isLetterOrDigit (c) && c != '_' && c != '.' && c != ',')
        throw new IllegalArgumentException (orderby);
    }
    return orderby;
  }

  // Subconsulta con el número de registros de IVA del contacto entre
  // las fechas dadas
  private String buildLinesSubquery
    (String alias, String linesTable, XDate from, XDate to)
  {
    StringBuilder sql = new StringBuilder ();
    // Builds a QUERY(...) FROM item made of a column declaration, the inner SELECT text in quotes,
    // and then the values for its ? marks; with both dates it ends like
    // ...FECHAREG>?,FECHAREG<?',C.TIPO,C.CODIGO,'from','to') SF.
    sql.append (",QUERY('LINEAS INTEGER',");
    sql.append ("'SELECT COUNT FROM " + linesTable);
    sql.append (" ORDER BY CONTIP,CONCOD,FECHAREG");
    sql.append (" INDEX CONTIP=?,CONCOD=?");
    // Both date bounds are exclusive, and each bound present adds both a mark here and a value
    // below.
    if (from != null)
      sql.append (",FECHAREG>?");
    if (to != null)
      sql.append (",FECHAREG<?");
    // The contact type and code come from the main table alias C, so the count is taken per
    // contact row.
    sql.append ("',C.TIPO,C.CODIGO");
    if (from != null)
      sql.append (",'" + from + "'");
    if (to != null)
      sql.append (",'" + to + "'");
    sql.append (") " + alias);
    return sql.toString ();
  }
}
