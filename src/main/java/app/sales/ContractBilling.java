/*
 * Bills service contracts period by period. execute selects the open contracts. For each contract,
 * the code walks the contract's lines and splits the time since each line was last billed into
 * periods of PERIODO months. For every period already due, billing mode saves a delivery note
 * header and line plus link rows in CTOSALB and CTOSLINALB, while preview mode queues result rows
 * instead. Callers then pull results through nextRow, which advances the contract cursor. The
 * current rows of contractQuery and lineQuery, one shared calendar and the lazily created helpers
 * are state used by every step.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Facturación de contratos.
 * El objeto se trata como un iterador de filas.
 */
public class ContractBilling extends Procedure {
 
  /**
   * Cursor over the selected contracts; the helpers read its current row, so it is advanced only
   * after a contract's lines, totals and finalization are done.
   */
  private SQLQuery contractQuery; 
  /**
   * Lines of the current contract, re-run with new parameters for each contract.
   */
  private SQLQuery lineQuery;
  private PreparedStatement deliveryHeaderStatement;
  private PreparedStatement deliveryLineStatement;
  private PreparedStatement finalizeStatement;
  private SQLQuery priceQuery;
  
  /**
   * Billing cutoff, from the fifth parameter: a period is billed only when its start (billed in
   * advance) or its end (billed in arrears) is on or before this date.
   */
  private XDate fromDate;
  /**
   * From the sixth parameter: stamped as FECHA on notes and lines, and used for the fiscal year
   * and the exchange rate.
   */
  private XDate toDate;
  /**
   * True to save delivery notes; false to only return the rows that would be billed.
   */
  private boolean invoicing;
  /**
   * Sales defaults loaded by loadDefaults; a null taxType is what triggers the load.
   */
  private Integer taxType;
  private Integer scale;
  private Integer warehouse;
  private String invoiceText;
  /**
   * Shared working calendar: generateLines steps through periods with it and computeMonths
   * overwrites it, so each user sets it before relying on it.
   */
  private GregorianCalendar calendar = new GregorianCalendar();
  
  /**
   * Helpers created on first use and attached to this procedure; close closes them.
   */
  private DeliveryNoteEditor headerTable;
  private QuoteLine lineTable;
  private FiscalYearResolver taxResolver;  
  private ExchangeRates exchangeRateResolver;
  private ContractSummary finalizer;
  private FiscalYearInfo dateProvider;
  
  /**
   * Preview rows waiting to be returned: per contract, one header row followed by its line rows.
   */
  private lib.util.XQueue rowBuffer = new lib.util.XQueue();
  /**
   * Progress row for billing mode, reused for every report.
   */
  private final SQLRow resultRow = new SQLRow(headerType);

  /**
   * headerType holds only the contract code for progress rows; lineType holds the header columns
   * followed by the line columns, because preview headers and lines share one row type.
   */
  static private final SQLRowType headerType = new SQLRowType();
  static private final SQLRowType lineType = new SQLRowType();

  static {
    headerType.add("CODIGO", Types.INTEGER);
    lineType.add("CONTRATO", Types.INTEGER);
    lineType.add("CLIENTE", Types.INTEGER);
    lineType.add("C.NOMBRE", Types.CHAR);
    lineType.add("SERIE", Types.CHAR);
    lineType.add("FORMAPAGO", Types.INTEGER);
    lineType.add("F.NOMBRE", Types.CHAR);
    lineType.add("DTOCOM", Types.DECIMAL);
    lineType.add("DTOESP", Types.DECIMAL);
    lineType.add("DTOPPAG", Types.DECIMAL);
    lineType.add("TOTALBARAN", Types.DECIMAL);
    lineType.add("MONEDA", Types.CHAR);
    lineType.add("ARTICULO", Types.CHAR);
    lineType.add("A.NOMBRE", Types.CHAR);
    lineType.add("FECHAINI", Types.DATE);
    lineType.add("FECHAFIN", Types.DATE);
    lineType.add("UNIDADES", Types.DECIMAL);
    lineType.add("PRECIO", Types.DECIMAL);
    lineType.add("DESCUENTO", Types.DECIMAL);
    lineType.add("IMPORTE", Types.DECIMAL);
  }

  /**
   * Facturación de los contratos indicados.
   *
   * @param prm Parámetros: <ol>
   *   <li>CODIGO del contrato.
   *   <li>CLIENTE de los contratos, o null para todos los clientes.
   *   <li>CFACTURAR de los contratos, o null para todos los clientes.
   *   <li>VENSERIE de los contratos.
   *   <li>Fecha hasta la que se facturan los periodos.
   *   <li>Fecha de los albaranes.
   *   <li>Se generan los albaranes; si no, solo se devuelven las líneas a facturar.
   * </ol>
   * @throws SQLException Error de acceso a la base de datos.
   */
  @Override
  public void execute(XArray prm) throws SQLException {
    // Parameters are read in the documented order; a null for the last one fails on unboxing, and
    // the assert checks the count only when assertions are enabled.
    Iterator it = prm.iterator();
    Integer code = (Integer) it.next();
    Integer client = (Integer) it.next();
    Integer invoicingClient = (Integer) it.next();
    String series = (String) it.next();
    fromDate = XDate.get(it.next());
    toDate = XDate.get(it.next());
    invoicing = (Boolean) it.next();
    assert !it.hasNext();
    
    // Releases the cursors and buffer of a previous run so the same object can be executed again.
    close();
    loadDefaults();    
    // The row type matches what nextRow will return: progress rows when invoicing, preview rows
    // otherwise.
    setRowType(invoicing ? headerType : lineType);
    openContracts(code, client, invoicingClient, series);
  }

  @Override
  public void close() {
    rowBuffer.clear();
    closeQuietly(contractQuery); contractQuery = null;
    closeQuietly(lineQuery); lineQuery = null;
    closeQuietly(deliveryHeaderStatement); deliveryHeaderStatement = null;
    closeQuietly(deliveryLineStatement); deliveryLineStatement = null;
    closeQuietly(priceQuery); priceQuery = null;
    closeQuietly(finalizeStatement); finalizeStatement = null;
    closeQuietly(headerTable);
    closeQuietly(lineTable);
    closeQuietly(taxResolver);
    closeQuietly(exchangeRateResolver);
    closeQuietly(finalizer);
    closeQuietly(dateProvider);
  }
  
  /**
   * Reads the defaults from row CODIGO 1 of both parameter tables; the result of rs.next() is not
   * checked, so that row must exist.
   */
  private void loadDefaults() throws SQLException {
    if (taxType == null) {
      try (Statement st = createStatement()) {
        ResultSet rs = st.executeQuery("SELECT TIPOIVA,ESCALAV,V.ALMACEN,V.CTOSFACTXT FROM PARGEST,PARVENTAS V WHERE CODIGO=1 AND 1=V.CODIGO");
        rs.next();
        taxType = (Integer) rs.getObject("TIPOIVA");
        scale = (Integer) rs.getObject("ESCALAV");
        warehouse = (Integer) rs.getObject("V.ALMACEN");
        invoiceText = rs.getString("V.CTOSFACTXT");
      }
    }
  }
    
  /**
   * Builds the contract query: fixed joins, then optional filters whose form depends on whether a
   * single contract code is given.
   */
  private void openContracts(Integer code, Integer client,
      Integer invoicingClient, String series) {
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT EXCLUSIVE CODIGO,");
    sql.append("CLIENTE,X.NOMBREF,CFACTURAR,XF.NOMBREF,");
    sql.append("PROYECTO,C.MONEDA,C.IVA,M.SIMBOLO,CF.MONEDA,");
    sql.append("VENSERIE,FORMAPAGO,F.NOMBRE,DTOCOM,DTOESP,DTOPPAG,");
    sql.append("REPRESENTANTE,COMISION,R.JEFEZONA,J.COMISIONJ,");
    sql.append("DESCRIP,OBSERV,PERIODO,ANTICIPADO,");
    sql.append("S.ALMACEN,S.NOFACTURAR,I.EXENTO ");
    sql.append("FROM CONTRATOS,VENSERIES S,IVASREP I,");
    sql.append("CLIENTES C,CONTACTOS X,MONEDAS M,FORMASPAGO F,");
    sql.append("CLIENTES CF,CONTACTOS XF,");
    sql.append("REPRESENTANTES R,REPRESENTANTES J ");
    sql.append("WHERE");
    // The code is written into the SQL text, while the series is bound as parameter 1 further
    // down.
    if (code != null)
      sql.append(" CODIGO=" + code + " AND"); 
    sql.append(" VENSERIE=S.CODIGO AND S.IVASERIE=I.CODIGO");
    sql.append(" AND CLIENTE=C.CODIGO");
    sql.append(" AND C.TIPO=X.TIPO AND C.CODIGO=X.CODIGO");
    sql.append(" AND C.MONEDA=M.CODIGO AND FORMAPAGO=F.CODIGO");
    // The *= outer joins keep a contract that has no separate billing client or representative,
    // which is why CFACTURAR, CF.MONEDA, XF.NOMBREF and J.COMISIONJ can be null later.
    sql.append(" AND CFACTURAR*=CF.CODIGO");
    sql.append(" AND CF.TIPO*=XF.TIPO AND CFACTURAR*=XF.CODIGO");
    sql.append(" AND REPRESENTANTE*=R.CODIGO AND R.JEFEZONA*=J.CODIGO ");
    sql.append(" AND NOT NOFACTURAR ");
    if (series != null)
      sql.append(" AND VENSERIE=?");
    // Without a code, the INDEX keys follow the ORDER BY prefix: FINALIZADO=FALSE, then CFACTURAR
    // when given, then CLIENTE when given; with a code, the same filters become plain conditions.
    if (code == null) {
      if (invoicingClient == null) {
        sql.append(" ORDER BY FINALIZADO,CLIENTE,CODIGO");
        sql.append(" INDEX FINALIZADO=FALSE");
      } else {
        sql.append(" ORDER BY FINALIZADO,CFACTURAR,CLIENTE,CODIGO");
        sql.append(" INDEX FINALIZADO=FALSE,CFACTURAR=" + invoicingClient);
      }
      if (client != null)
        sql.append(",CLIENTE=" + client);
    } else {
      sql.append(" AND NOT FINALIZADO");      
      if (client != null)
        sql.append(" AND CLIENTE=" + client);
      if (invoicingClient != null)
        sql.append(" AND CFACTURAR=" + invoicingClient);
    }
    contractQuery = createQuery(sql.toString());
    if (series != null)
      contractQuery.set(1, series);
    contractQuery.run();
  }

  /**
   * Prepares the line query once and re-runs it for the current contract.
   */
  private void loadLines() throws SQLException {
    if (lineQuery == null) {
      lineQuery = createQuery("SELECT LINEA,ARTICULO,A.NOMBRE,NOMBRE,UNIDADES,PRECIO,ANUAL,DESCUENTO,FECHAINI,FECHABAJ,OBSERV,H.FACHASTA,A.ESCALAV,A.TIPOIVA,A.COSTEBRUTO,A.COSTEFIJO,A.COMISION,A.COMISIONJ FROM CTOSLIN,ARTICULOS A,CONTRATOS_FACHASTA (CONTRATO,LINEA) H WHERE ARTICULO=A.CODIGO AND (FECHABAJ=NULL OR (FECHABAJ>H.FACHASTA AND FECHABAJ>=?)) ORDER BY CONTRATO,LINEA INDEX CONTRATO=?");         
    }
    // With this start date, the FECHABAJ condition drops lines that ended before it or whose drop
    // date is not later than H.FACHASTA, the date the line is already billed up to.
    lineQuery.set(1, getStartDate());
    lineQuery.set(2, contractQuery.get("CODIGO"));
    lineQuery.run();
  }
  
  /**
   * Start date of fiscal period 0, as given by FiscalYearInfo.
   */
  private XDate getStartDate() throws SQLException {
    if (dateProvider == null) {
      dateProvider = new FiscalYearInfo();
      dateProvider.attach(this);        
    }
    return dateProvider.getPeriodDate(0);
  }
  
  private void generateLines() throws SQLException {
    // Fiscal year of toDate, stored as ANYO on notes and lines.
    Integer vatType = getTaxTypeForDate(toDate);
    String series = contractQuery.getString("VENSERIE");
    // The header is created only at the first due period, so a contract with nothing due gets no
    // note or preview row.
    Integer header = null;
    Integer client = getBillingClient();
    getRecipientName();
    boolean anticipated = contractQuery.getBoolean("ANTICIPADO");
    int period = contractQuery.getInt("PERIODO");
    loadLines();
    while (lineQuery.hasNext()) {
      XDate start = lineQuery.getDate("FECHAINI");
      XDate end = lineQuery.getDate("FECHABAJ");
      XDate prev = lineQuery.getDate("H.FACHASTA");
      // Billing resumes on the day after the last billed date; a never-billed line starts at
      // FECHAINI.
      if (prev != null) {
        calendar.setTime(prev);
        calendar.add(Calendar.DATE, 1);
        start = new XDate(calendar);
      } else {
        calendar.setTime(start);
      }
      // Example with period 3 and start 2024-01-01: the first end is 2024-03-31; if FECHABAJ is
      // 2024-05-15, the second period 2024-04-01 to 2024-06-30 is cut to end 2024-05-15.
      while (true) {
        calendar.add(Calendar.MONTH, period);
        calendar.add(Calendar.DATE, -1);
        XDate thisEnd = new XDate(calendar);
        if (end != null && thisEnd.compareTo(end) > 0) {
          thisEnd = end;
        }
        // With cutoff 2024-04-30 in that example, arrears billing stops after the first period
        // (its second end is after the cutoff), while advance billing also bills the second period
        // (its start is on or before the cutoff).
        if (fromDate.compareTo(anticipated ? start : thisEnd) >= 0) {
          if (header == null) {
            header = createHeader(vatType, series, client);
          }
          createLine(vatType, series, header, client, start, thisEnd, period);
          // The drop date is reached, so no later period exists for this line.
          if (sameValue((Object) thisEnd, (Object) end)) {
            break;
          } else {
            // Reset from start because computeMonths moved the shared calendar; the next pass adds
            // one more period to start to reach the following end.
            calendar.setTime(start);
            calendar.add(Calendar.MONTH, period);
            start = new XDate(calendar);
          }
        } else {
          break;
        }
      }
      lineQuery.next();
    }
  }

  /**
   * The billing client when set, otherwise the contract's client.
   */
  private Integer getBillingClient() {
    Integer client = contractQuery.getInteger("CFACTURAR");
    return client == null ? contractQuery.getInteger("CLIENTE") : client;
  }

  private String getRecipientName() {
    String recipient = contractQuery.getString("XF.NOMBREF");
    return recipient == null ? contractQuery.getString("X.NOMBREF") : recipient;
  }
  
  /**
   * In billing mode, saves a note header and returns its number; in preview mode, queues a header
   * row.
   */
  private Integer createHeader(Integer vatType, String series, Integer client) throws SQLException {
    if (invoicing) {
      if (headerTable == null) {
        headerTable = new DeliveryNoteEditor();
        headerTable.attach(this);
      }
      BigDecimal jChairmanCommission = contractQuery.getBigDecimal("J.COMISIONJ");
      Integer code = contractQuery.getInteger("CODIGO");
      headerTable.clear();
      SQLRow hrow = headerTable.getRow();
      hrow.set("ANYO", vatType);
      hrow.set("SERIE", series);
      hrow.set("CLIENTE", client);
      hrow.set("FECHA", toDate);
      // The two-argument set takes the value from the query column of the same name; the
      // three-argument form names the source column.
      hrow.set("PROYECTO", contractQuery);
      hrow.set("REFERENCIA", code.toString());
      hrow.set("FORMAPAGO", contractQuery);
      hrow.set("DTOCOM", contractQuery);
      hrow.set("DTOESP", contractQuery);
      hrow.set("DTOPPAG", contractQuery);
      // Throws when the billing client's currency differs from the client's.
      hrow.set("CAMBIO", getExchangeRate());
      hrow.set("TOTALBARAN", Amounts.ZERO);
      hrow.set("PORTES", Amounts.ZERO);
      hrow.set("EMBALAJES", Amounts.ZERO);
      hrow.set("NOFACTURAR", contractQuery, "S.NOFACTURAR");
      hrow.set("BULTOS", Integer.valueOf(0));
      hrow.set("PESO", Amounts.ZERO);
      hrow.set("REPRESENTANTE", contractQuery);
      hrow.set("COMISION", contractQuery);
      hrow.set("JEFEZONA", contractQuery, "R.JEFEZONA");
      // No zone chief gives a null commission from the outer join, stored as zero.
      hrow.set("COMISIONJ", jChairmanCommission == null ? Amounts.ZERO : jChairmanCommission);
      hrow.set("IMPRIMIR", Boolean.valueOf(true));
      hrow.set("OBSERV", contractQuery, "DESCRIP");
      headerTable.save();
      // The note number is read from the row after save.
      Integer number = hrow.getInteger("NUMERO");
      insertDeliveryHeader(code, vatType, series, number);
      return number;
    } else {
      SQLRow hrow = newRow();
      hrow.set("CONTRATO", contractQuery, "CODIGO");
      hrow.set("CLIENTE", client);
      hrow.set("C.NOMBRE", getRecipientName());
      hrow.set("SERIE", series);
      hrow.set("FORMAPAGO", contractQuery);
      hrow.set("F.NOMBRE", contractQuery);
      hrow.set("DTOCOM", contractQuery);
      hrow.set("DTOESP", contractQuery);
      hrow.set("DTOPPAG", contractQuery);
      hrow.set("MONEDA", contractQuery, "M.SIMBOLO");
      rowBuffer.add(hrow);
    }
    // Preview headers have no number; createLine's preview branch does not use it.
    return 0;
  }

  /**
   * Links the contract to the saved note by year, series and number.
   */
  private void insertDeliveryHeader(Integer code, Integer vatType, String series, Integer number) throws SQLException {
    if (deliveryHeaderStatement == null)
      deliveryHeaderStatement = prepareInsert("CTOSALB", 
          "CONTRATO", "ALBANYO", "ALBSERIE", "ALBNUMERO");
    int p = 1;
    deliveryHeaderStatement.setObject(p++, code);
    deliveryHeaderStatement.setObject(p++, vatType);
    deliveryHeaderStatement.setObject(p++, series);
    deliveryHeaderStatement.setObject(p++, number);
    deliveryHeaderStatement.executeUpdate();
  }

  private void createLine(Integer vatType, String series, Integer number, 
      Integer client, XDate start, XDate end, int period) throws SQLException {
    if (invoicing) {
      if (lineTable == null) {
        lineTable = new QuoteLine();
        lineTable.attach(this);
      }
      lineTable.clear();
      SQLRow lrow = lineTable.getRow();
      lrow.set("ANYO", vatType);
      lrow.set("SERIE", series);
      lrow.set("NUMERO", number);
      lrow.set("CLIENTE", client);
      lrow.set("FECHA", toDate);
      lrow.set("ARTICULO", lineQuery);
      lrow.set("NOMBRE", lineQuery);
      // The series warehouse, or the sales default when the series has none.
      lrow.set("ALMACEN", getWarehouse());
      lrow.set("UNIDADES", lineQuery);
      lrow.set("CAJAS", Integer.valueOf(0));
      // Price for just this period, prorated by computePrice.
      lrow.set("PRECIO", computePrice(start, end, period));
      lrow.set("DESCUENTO", lineQuery);
      lrow.set("DTO1", lineQuery, "DESCUENTO");
      lrow.set("DTO2", Amounts.ZERO);
      lrow.set("DTO3", Amounts.ZERO);
      lrow.set("PCOSTE", getCost());
      lrow.set("TIPOIVA", getTaxType());
      lrow.set("TIPOLIN", "N");        
      lrow.set("COMISION", lineQuery, "A.COMISION");
      lrow.set("COMISIONJ", lineQuery, "A.COMISIONJ");
      lrow.set("OBSERV", buildObservation(start, end));
      lineTable.save();
      if (deliveryLineStatement == null)
        deliveryLineStatement = prepareInsert("CTOSLINALB",
          "CONTRATO", "LINEA", "FECHAINI", "FECHAFIN", "ALBANYO", 
          "ALBSERIE", "ALBNUMERO", "ALBLINEA");
      int p = 1;
      // Records which contract line and period this note line billed.
      deliveryLineStatement.setObject(p++, contractQuery.get("CODIGO"));
      deliveryLineStatement.setObject(p++, lineQuery.get("LINEA"));
      deliveryLineStatement.setObject(p++, start);
      deliveryLineStatement.setObject(p++, end);
      deliveryLineStatement.setObject(p++, vatType);
      deliveryLineStatement.setObject(p++, series);
      deliveryLineStatement.setObject(p++, number);
      // The note line number is read back from the saved row.
      deliveryLineStatement.setObject(p++, lrow.get("LINEA"));
      deliveryLineStatement.executeUpdate();
    } else {
      // Uses the item's name, or the line's own name when that is null.
      String item = lineQuery.getString("A.NOMBRE");
      if (item == null) {
        item = lineQuery.getString("NOMBRE");
      }
      BigDecimal units = lineQuery.getBigDecimal("UNIDADES");
      BigDecimal price = computePrice(start, end, period);
      BigDecimal discount = lineQuery.getBigDecimal("DESCUENTO");
      SQLRow lrow = newRow();
      lrow.set("ARTICULO", lineQuery);
      lrow.set("A.NOMBRE", item);
      lrow.set("FECHAINI", start);
      lrow.set("FECHAFIN", end);
      lrow.set("UNIDADES", units);
      lrow.set("PRECIO", price);
      lrow.set("DESCUENTO", discount);
      // Amount from units, price and line discount, as computed by AmountMath.applyDiscount.
      lrow.set("IMPORTE", AmountMath.applyDiscount(units, price, discount));
      rowBuffer.add(lrow);
    }
  }

  private Integer getWarehouse() {
    Integer result = contractQuery.getInteger("S.ALMACEN");
    return result == null ? warehouse : result;
  }

  /**
   * Unit price times the months billed, rounded HALF_UP to the item's sales scale or the default
   * scale.
   */
  private BigDecimal computePrice(XDate start, XDate planEnd, 
      int period) throws SQLException {
    SQLQuery priceRs = selectPriceQuery(planEnd);
    BigDecimal price = priceRs.getBigDecimal("PRECIO");
    BigDecimal months = computeMonths(start, planEnd, period, 
        priceRs.getBoolean("ANUAL"));
    Integer sc = lineQuery.getInteger("A.ESCALAV");
    if (sc == null)
      sc = scale;
    return price.multiply(months).setScale(sc, RoundingMode.HALF_UP);
  }

  /**
   * The parameter receives the period end: the query returns the earliest CTOSLINANT price dated
   * after it for the current contract line.
   */
  private SQLQuery selectPriceQuery(XDate start) throws SQLException {
    if (priceQuery == null) {
      priceQuery = createQuery("SELECT PRECIO,ANUAL FROM CTOSLINANT WHERE FECHA>? ORDER BY CONTRATO,LINEA,FECHA INDEX CONTRATO=?,LINEA=?,FECHA>?");
          priceQuery.setFetchSize(1);
    }
    int p = 1;
    priceQuery.set(p++, start);
    priceQuery.set(p++, contractQuery.get("CODIGO"));
    priceQuery.set(p++, lineQuery.get("LINEA"));
    priceQuery.set(p++, start);
    priceQuery.run();
    // With no dated price, lineQuery is returned, since it exposes the same PRECIO and ANUAL
    // columns.
    return priceQuery.hasNext() ? priceQuery : lineQuery;    
  }
 
  /**
   * Months billed for a period: the full period, or less when planEnd falls before the full
   * period's end.
   */
  private BigDecimal computeMonths(XDate start, XDate planEnd, int period, boolean yearly) {
    assert period >= 1;
    BigDecimal months = BigDecimal.valueOf(period);
    calendar.setTime(start);
    calendar.add(Calendar.MONTH, period);
    calendar.add(Calendar.DATE, -1);
    XDate nextPlannedEnd = new XDate(calendar);
    int diff = planEnd.compareTo(nextPlannedEnd);
    assert diff <= 0;
    if (diff < 0) {
      // Facturar una fracción        
      int startDay = calendar.get(Calendar.DATE);
      // These hold the full period's end date, not the period start.
      int startMonth = calendar.get(Calendar.MONTH);
      int startYear = calendar.get(Calendar.YEAR);
      calendar.setTime(planEnd);
      int endDay = calendar.get(Calendar.DATE);
      int days = calendar.getActualMaximum(Calendar.DATE);
      // Example: start 2024-01-01, period 3, planEnd 2024-02-15 gives full end 2024-03-31, so 3 -
      // (2 - 1) + (15 - 31) / 29 = 1.448276.
      months = months
        .subtract(BigDecimal.valueOf(startMonth - calendar.get(Calendar.MONTH) + (startYear - calendar.get(Calendar.YEAR)) * 12))
        .add(BigDecimal.valueOf(endDay - startDay).divide(BigDecimal.valueOf(days), 6, RoundingMode.HALF_UP));            
    }
    // Yearly prices are per year, so the months are turned into a fraction of a year.
    if (yearly) {
      // Precio anual
      months = months.divide(Amounts.MONTHS_PER_YEAR, 8, RoundingMode.HALF_UP);
    }
    return months;
  }

  /**
   * Line notes, a newline, then invoiceText with the period in day-month-year form.
   */
  private String buildObservation(XDate start, XDate end) {
    String result = lineQuery.getString("OBSERV");
    StringBuilder sb = new StringBuilder();
    if (result != null)
      sb.append(result);
    sb.append('\n');
    sb.append(invoiceText + " ");
    sb.append(start.getDMY());        
    sb.append(" - ");
    sb.append(end.getDMY());
    return sb.toString();
  }

  /**
   * Cost is the sum of both parts only when both are set; otherwise it is null.
   */
  private BigDecimal getCost() {
    BigDecimal costeBruto = lineQuery.getBigDecimal("A.COSTEBRUTO");
    BigDecimal costeFijo = lineQuery.getBigDecimal("A.COSTEFIJO");
    BigDecimal coste = null;
    if (costeBruto != null && costeFijo != null)
      coste = costeBruto.add(costeFijo);
    return coste;
  }
  
  /**
   * No tax when the series is exempt or the client is not subject to VAT; a line without an item
   * uses the default type.
   */
  private Integer getTaxType() {
    if (contractQuery.getBoolean("I.EXENTO") || !contractQuery.getBoolean("C.IVA"))
      return null;
    if (lineQuery.getString("ARTICULO") == null)
      return taxType;
    return lineQuery.getInteger("A.TIPOIVA");
  }

  private Integer getTaxTypeForDate(XDate date) throws SQLException {
    if (taxResolver==null) {
      taxResolver = new FiscalYearResolver();
      taxResolver.attach(this);
    }
    return taxResolver.yearOf(date);
  }

  /**
   * Rate of the client's currency on toDate, from ExchangeRates.
   */
  private BigDecimal getExchangeRate() throws SQLException {
    if (exchangeRateResolver==null) {
      exchangeRateResolver = new ExchangeRates();
      exchangeRateResolver.attach(this);
    }
    Integer currency =  contractQuery.getInteger("C.MONEDA");
    Integer currencyB = contractQuery.getInteger("CF.MONEDA");
    if (currencyB!=null && !currencyB.equals(currency)) {
      throw new SQLException("El cliente " + contractQuery.get("CLIENTE") +" "
          + "no tiene la misma moneda que el cliente a facturar " + contractQuery.get("CFACTURAR") + ".");
    }
    return exchangeRateResolver.getRate(currency, toDate);
  }
  
  /**
   * Preview only: the first buffered row is the header, because the buffer was empty before
   * generateLines and the header is queued before any line.
   */
  private void updateTotals() throws SQLException {
    Iterator it = rowBuffer.iterator();
    if (!it.hasNext())
      return;
    SQLRow hrow = (SQLRow) it.next();
    BigDecimal dto1 = hrow.getBigDecimal("DTOCOM");
    BigDecimal dto2 = hrow.getBigDecimal("DTOESP");
    BigDecimal dto3 = hrow.getBigDecimal("DTOPPAG");
    // A discount left empty on the contract is none.
    if (dto1 == null) dto1 = Amounts.ZERO;
    if (dto2 == null) dto2 = Amounts.ZERO;
    if (dto3 == null) dto3 = Amounts.ZERO;
    // Reads the current contract row, so this must run before contractQuery.next().
    BigDecimal cambio = getExchangeRate();
    BigDecimal suma = Amounts.ZERO;
    while (it.hasNext()) {
      SQLRow lrow = (SQLRow) it.next();
      suma = suma.add(lrow.getBigDecimal("IMPORTE"));
    }
    // Total in contract currency after the three header discounts; IMPORTE is that total times the
    // rate, rounded to 2 decimals.
    suma = AmountMath.applyThreeDiscounts(suma, dto1, dto2, dto3);
    BigDecimal importe = suma.multiply(cambio).setScale(2, RoundingMode.HALF_UP);
    hrow.set("TOTALBARAN", suma);
    hrow.set("IMPORTE", importe);
  }
  
  /**
   * Marks the contract FINALIZADO when ContractSummary reports it as finished.
   */
  private void finalizeContract() throws SQLException {    
    if (finalizer ==null) {
      finalizer = new ContractSummary();
      finalizer.attach(this);
    }
    Integer code = contractQuery.getInteger("CODIGO");
    finalizer.load(code);
    if (finalizer.nextRow().getBoolean("FINALIZADO")) {
      if (finalizeStatement==null) {
        finalizeStatement = prepare("UPDATE CONTRATOS SET FINALIZADO=TRUE WHERE CODIGO=?");        
      }
      finalizeStatement.setObject(1, code);
      // No updated row means the contract could not be marked, which aborts with an error.
      if (finalizeStatement.executeUpdate()==0) {
        throw new SQLException("No se ha podido finalizar el contrato " + code + ".");
      }
    }    
  }
  
  /**
   * Billing mode: bills and commits one contract at a time, returning the last code once more than
   * one second has passed.
   */
  private SQLRow nextRowTimed() throws SQLException {
    long started = System.currentTimeMillis();
    while (contractQuery.hasNext()) {
      generateLines();
      finalizeContract();
      commit();
      Integer code = contractQuery.getInteger("CODIGO");
      contractQuery.next();
      if (System.currentTimeMillis() - started > 1000L) {
        resultRow.set("CODIGO", code);
        return resultRow;
      }
    }
    // Contracts done since the last report are not reported when the cursor runs out.
    return null;
  }
  
  /**
   * Preview mode: processes contracts until one yields rows, then hands them out one per call in
   * queue order.
   */
  private SQLRow nextRowUntimed() throws SQLException {
    while (rowBuffer.isEmpty()) {
      if (!contractQuery.hasNext())
        return null;
      generateLines();
      commit();
      updateTotals();
      contractQuery.next();
    }
    return (SQLRow) rowBuffer.poll();
  }
  
  @Override
  public SQLRow nextRow() throws SQLException {
    // Dispatches on the mode chosen in execute.
    return invoicing ? nextRowTimed() : nextRowUntimed();
  }
  
}
