/*
 * Turns selected lines of a sales order into either a delivery note or a warehouse transfer,
 * chosen by header size, and reports the resulting document number. Each branch reads the order
 * header joined to its customer. When the creditLimit argument is true it inserts a new document
 * header; otherwise it loads and validates an existing one. It then adds one document line per
 * input line after checking that the order line still has the expected remaining units and
 * article. Statements and editors are created lazily and released by close, which execute calls
 * before and after its work.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Runs one order-to-delivery step per process call and exposes the resulting document number
 * through nextRow.
 */
public class OrderDeliveryBuilder extends Procedure
{
  private PreparedStatement seriesStatement;
  private PreparedStatement customerStatement;
  private PreparedStatement lineStatement;
  private PreparedStatement lineCheckStatement;
  private PreparedStatement articleCommissionStatement;

  private DeliveryNoteEditor deliveryNoteEditor;
  /**
   * Built through createLineEditor so subclasses can supply their own QuoteLine.
   */
  private QuoteLine deliveryLineEditor;

  private TransferOrder transferEditor;
  private TransferLineEditor transferLineEditor;

  /**
   * Single-column result row holding the document number; rowType is filled by the static block
   * during class initialisation, before any instance creates this row.
   */
  private final SQLRow resultRow = createRow(rowType);
  /**
   * True from the end of a completed execute until nextRow hands the row out.
   */
  private boolean hasResult;
  private static final SQLRowType rowType = new SQLRowType();
  static
  {
    rowType.add("NUMERO", Types.INTEGER);
  }

  @Override
  public void execute(XArray args)
    throws SQLException
  {
    // Expected layout: order year, series and number, the creditLimit flag, the header array and
    // the array of line arrays.
    Iterator<Object> i = args.iterator();
    Integer orderYear = (Integer)i.next();
    String orderSerie = (String)i.next();
    Integer orderNumber = (Integer)i.next();
    boolean creditLimit = (Boolean)i.next();
    XArray header = (XArray)i.next();
    XArray lines = (XArray)i.next();
    assert(!i.hasNext());
    // Closing first drops statements left from an earlier call, so each execute prepares them anew
    // and hooks such as extraColumns are read again.
    close();
    
    // A nine-field header describes a delivery note, otherwise a warehouse transfer.
    if (header.size() == 9)
    {
      updateDeliveryNote(
        orderYear, orderSerie, orderNumber, creditLimit, 
        header, lines);
    }
    else
    {
      createDeliveryNote(
        orderYear, orderSerie, orderNumber, creditLimit, 
        header, lines);
    }
    close();
    // Set only after the branch returns without throwing.
    hasResult = true;
  }

  private void updateDeliveryNote(
    Integer orderYear, String orderSeries, Integer orderNumber, 
    boolean creditLimit, XArray header, XArray lines)
    throws SQLException
  {
    // Header layout: year, series, number, date, sales warehouse, transport, packages, weight and
    // shipping text, matching the nine-field test in execute.
    Iterator<Object> i = header.iterator();
    Integer year = (Integer)i.next();
    String series = (String)i.next();
    Integer number = (Integer)i.next();
    XDate date = (XDate)i.next();
    Integer salesWarehouse = (Integer)i.next();
    Integer transport = (Integer)i.next();
    Integer packages = (Integer)i.next();
    BigDecimal weight = (BigDecimal)i.next();
    String shipping = (String)i.next();
    assert(!i.hasNext());
    // The series row supplies the NOFACTURAR flag copied to a new header and the exempt flag that
    // blanks each line's TIPOIVA.
    ResultSet rs = findSeries(series);
    Boolean noBill = (Boolean)rs.getObject("NOFACTURAR");
    boolean exempt = rs.getBoolean("S.EXENTO");
    rs = findOrderHeader(orderYear, orderSeries, orderNumber);
    Integer customer = (Integer)rs.getObject("CLIENTE");
    // The returned number, not the one passed in, is used for the lines and the result, since an
    // insert reads the number back from the editor row.
    number = writeHeader(
      rs, creditLimit, year, series, number, date,
      transport, packages, weight, shipping, noBill);
    // Each element of lines is itself an XArray in the layout addLine expects.
    for(XArray line : (Iterable<XArray>)lines)
    {
      addLine(
        orderYear, orderSeries, orderNumber, 
        year, series, number, customer, date, 
        salesWarehouse, exempt, line);
    }
    resultRow.set("NUMERO", number);
  }

  /**
   * Factory hook for the delivery line editor; called only while deliveryLineEditor is null, which
   * after the first line is never the case again for this instance.
   */
  protected QuoteLine createLineEditor()
  {
    return new QuoteLine();
  }

  private ResultSet findSeries(String series)
    throws SQLException
  {
    if (seriesStatement == null)
    {
      // Joins the series to its IVASREP row through IVASERIE to read that row's EXENTO flag as
      // S.EXENTO.
      seriesStatement = prepare(
        "SELECT NOFACTURAR,S.EXENTO FROM VENSERIES,IVASREP S "+
        "WHERE CODIGO=? AND IVASERIE=S.CODIGO");
    }
    seriesStatement.setObject(1, series);
    ResultSet rs = seriesStatement.executeQuery();
    rs.next();
    return rs;
  }

  private Integer writeHeader(
    ResultSet rs, boolean creditLimit,
    Integer year, String series, Integer number, 
    XDate date, Integer transport, Integer packages, BigDecimal weight,
    String shipping, Boolean noBill)
    throws SQLException
  {
    if (deliveryNoteEditor == null)
    {
      deliveryNoteEditor = new DeliveryNoteEditor();
      deliveryNoteEditor.attach(this);
    }
    deliveryNoteEditor.clear();
    // creditLimit true inserts a new header; false requires the note at year, series and number to
    // exist and updates it.
    if (creditLimit)
    {
      number = insertHeader(rs, year, series, number, date, 
        transport, packages, weight, shipping, noBill);
    }
    else
    {
      updateHeader(rs, year, series, number, 
        transport, packages, weight, shipping);
    } 
    return number;
  }

  private Integer insertHeader(
    ResultSet rs, Integer year, String series, Integer number, 
    XDate date, Integer transport, Integer packages, BigDecimal weight,
    String shipping, Boolean noBill)
    throws SQLException
  {
    // New header: the total starts at zero, IMPRIMIR is false, and the order-related columns are
    // filled from the order/customer row rs.
    SQLRow editorHeader = deliveryNoteEditor.getRow();
    editorHeader.set("ANYO", year);
    editorHeader.set("SERIE", series);
    editorHeader.set("NUMERO", number);
    editorHeader.set("FECHA", date);
    editorHeader.set("TOTALBARAN", Amounts.ZERO);
    editorHeader.set("NOFACTURAR", noBill);
    editorHeader.set("ATRANSPORTE", transport);
    editorHeader.set("BULTOS", packages);
    editorHeader.set("PESO", weight);
    editorHeader.set("VOLUMEN", shipping);
    // RUTA and TOBSERV come from the customer side of the join, which is named with the C prefix
    // in rs.
    editorHeader.set("RUTA", rs, "C.RUTA");
    editorHeader.set("TOBSERV", rs, "C.TOBSERV");
    editorHeader.set("IMPRIMIR", false);
    editorHeader.set("OBSERV", rs);
    String[] columns1 =
    {
      "CLIENTE", "PRESANYO", "PRESSERIE", "PRESNUMERO",
      "PROYECTO", "REFERENCIA", "FORMAPAGO", "DTOCOM", "DTOESP", "DTOPPAG",
      "TARIFA", "DESCUENTO", "TARIFACLI", "CAMBIO", "TPORTES", "PORTES", "EMBALAJES",
      "REPRESENTANTE", "COMISION", "JEFEZONA", "COMISIONJ",
      "ENOMBREF", "ENOMBREC", "EDOMICILIO", "EDOMICILIO2", "ECPOSTAL", 
      "EPOBLACION", "EPROVINCIA", "EPAIS", "ETELEFONO", "EEMAIL", "ECONTACTO",
      "TNOMBREF", "TNOMBREC", "TDOMICILIO", "TDOMICILIO2", "TCPOSTAL",  
      "TPOBLACION", "TPROVINCIA", "TPAIS", "TTELEFONO", "TEMAIL","TCONTACTO",
    };
    for(String column : columns1) 
    {
      editorHeader.set(column, rs);
    }
    deliveryNoteEditor.insert();
    // Read back after insert so a number set by the editor during insert is what the caller uses.
    return (Integer)editorHeader.get("NUMERO");
  } 

  private ResultSet findOrderHeader(
    Integer year, String series, Integer number)
    throws SQLException
  {
    if (customerStatement == null)
    {
      // The order header joined to its customer through CLIENTE, including the customer's RUTA and
      // TOBSERV.
      customerStatement = prepare(
      "SELECT CLIENTE,C.RUTA,REPRESENTANTE,COMISION,JEFEZONA,COMISIONJ,"+
      "PRESANYO,PRESSERIE,PRESNUMERO,PROYECTO,REFERENCIA,FORMAPAGO,"+
      "DTOCOM,DTOESP,DTOPPAG,TARIFA,DESCUENTO,TARIFACLI,CAMBIO,TPORTES,"+
      "PORTES,EMBALAJES,"+
      "ENOMBREF,ENOMBREC,EDOMICILIO,EDOMICILIO2,ECPOSTAL,"+
      "EPOBLACION,EPROVINCIA,EPAIS,ETELEFONO,EEMAIL,ECONTACTO,"+
      "TNOMBREF,TNOMBREC,TDOMICILIO,TDOMICILIO2,TCPOSTAL,"+
      "TPOBLACION,TPROVINCIA,TPAIS,TTELEFONO,TEMAIL,TCONTACTO,"+
      "OBSERV,C.TOBSERV "+
      "FROM VENPEDIDOS,CLIENTES C "+
      "WHERE ANYO=? AND SERIE=? AND NUMERO=? AND CLIENTE=C.CODIGO");
    }
    int index = 1;
    customerStatement.setObject(index++, year);
    customerStatement.setObject(index++, series);
    customerStatement.setObject(index++, number);
    ResultSet rs = customerStatement.executeQuery();
    rs.next();
    return rs;
  }

  private boolean hasShippedLines(SQLRow editorHeader)
    throws SQLException
  {
    if (lineCheckStatement == null)
    {
      lineCheckStatement = prepare(
        "SELECT ANYO FROM VENALBLIN "+
        "ORDER BY ANYO,SERIE,NUMERO,LINEA INDEX ANYO=?,SERIE=?,NUMERO=?");
      // Only existence matters, so one row per fetch is enough.
      lineCheckStatement.setFetchSize(1);
    }
    lineCheckStatement.setObject(1, editorHeader.get("ANYO"));
    lineCheckStatement.setObject(2, editorHeader.get("SERIE"));
    lineCheckStatement.setObject(3, editorHeader.get("NUMERO"));
    ResultSet rs = lineCheckStatement.executeQuery();
    // True when at least one line exists for the note's year, series and number.
    return rs.next();
  }

  private void updateHeader(
    ResultSet rs, Integer year, String series, Integer number, 
    Integer transport, Integer packages, BigDecimal weight,
    String shipping)
    throws SQLException
  {
    // Loads the existing note; the checks below reject it when its customer differs from the
    // order's, when FACANYO is set, or when any of the three rate fields differs.
    deliveryNoteEditor.find(year, series, number);
    SQLRow editorHeader = deliveryNoteEditor.getRow();
    if (!( ((Integer)rs.getObject("CLIENTE"))
        .equals(editorHeader.get("CLIENTE"))))
    {
      throw new SQLException(
        "El cliente del pedido no coincide con el del albarán.");
    }
    if (editorHeader.get("FACANYO") != null)
    {
      throw new SQLException(
        "En los albaranes facturados sólo se permite modificar las "+
        "observaciones.");
    }
    if (!( sameValue(rs.getObject("TARIFA"), editorHeader.get("TARIFA"))
        && sameValue(rs.getObject("DESCUENTO"), editorHeader.get("DESCUENTO"))
        && sameValue(rs.getObject("TARIFACLI"), editorHeader.get("TARIFACLI"))))
    {
      throw new SQLException(
        "El tipo de tarifa, el tipo de descuento y la tarifa especial "+
        "del pedido no coinciden en el albarán.");
    }
    // Transport, packages, weight and shipping text are overwritten even when the note already has
    // lines.
    editorHeader.set("ATRANSPORTE", transport);
    editorHeader.set("BULTOS", packages);
    editorHeader.set("PESO", weight);
    editorHeader.set("VOLUMEN", shipping);
    // Order data is only copied while the delivery note has no lines yet.
    if (!hasShippedLines(editorHeader))
    {
      editorHeader.set("RUTA", rs, "C.RUTA");
      editorHeader.set("TOBSERV", rs, "C.TOBSERV");
      // Unlike the insert list, PRESANYO, PRESSERIE, PRESNUMERO, PROYECTO, TARIFA, DESCUENTO,
      // TARIFACLI, PORTES and EMBALAJES are left out; the three rate fields were already required
      // to match above.
      String[] columns2 =
      {
        "CLIENTE", "REFERENCIA", "FORMAPAGO", "DTOCOM", "DTOESP", "DTOPPAG",
        "CAMBIO", "TPORTES",
        "REPRESENTANTE", "COMISION", "JEFEZONA", "COMISIONJ",
        "ENOMBREF", "ENOMBREC", "EDOMICILIO", "EDOMICILIO2", "ECPOSTAL", 
        "EPOBLACION", "EPROVINCIA", "EPAIS", "ETELEFONO", "EEMAIL", "ECONTACTO",
        "TNOMBREF", "TNOMBREC", "TDOMICILIO", "TDOMICILIO2", "TCPOSTAL",  
        "TPOBLACION", "TPROVINCIA", "TPAIS", "TTELEFONO", "TEMAIL","TCONTACTO",
      };
      for(String column : columns2) 
      {
        editorHeader.set(column, rs);
      }
    }
    deliveryNoteEditor.update();
  }

  protected void addLine(
    Integer orderYear, String orderSeries, Integer orderNumber, 
    Integer year, String series, Integer number, 
    Integer customer, XDate date, Integer warehouse, boolean exempt, 
    XArray line)
    throws SQLException
  {
    // Line layout: order line number, article, article series, expected remaining units, units,
    // boxes, price, discount, DTO1 to DTO3, observations and a per-line creditLimit flag.
    Iterator<Object> i = line.iterator();
    Integer lineNumber = (Integer)i.next();
    String article = (String)i.next();
    String articleSeries = (String)i.next();
    BigDecimal remainder = (BigDecimal)i.next();
    BigDecimal units = (BigDecimal)i.next();
    Integer boxes = (Integer)i.next();
    BigDecimal price = (BigDecimal)i.next();
    BigDecimal discount = (BigDecimal)i.next();
    BigDecimal dto1 = (BigDecimal)i.next();
    BigDecimal dto2 = (BigDecimal)i.next();
    BigDecimal dto3 = (BigDecimal)i.next();
    String observ = (String)i.next();
    Boolean creditLimit = (Boolean)i.next();
    assert(!i.hasNext());
   
    // Column 1 of this row is UNIDADES-UNISERVIDO-UNIANULADO; for example 10 ordered, 3 served and
    // 2 cancelled gives 5.
    ResultSet rs = findOrderLine(
      orderYear, orderSeries, orderNumber, lineNumber);
    ResultSet commission = findArticleCommission(article);
    // compareTo ignores scale, so a remainder of 5.00 matches 5; any mismatch in remainder or
    // article throws before the line editor is touched.
    if (!( remainder.compareTo(rs.getBigDecimal(1)) == 0
        && lib.util.ObjectUtil.equal(article, rs.getString("ARTICULO"))))
    {
      throw new SQLException(
        "Las líneas del pedido han sido modificadas por otro usuario.");
    }

    if (deliveryLineEditor == null)
    {
      deliveryLineEditor = createLineEditor();
      deliveryLineEditor.attach(this);
    }
    deliveryLineEditor.defineTable();
    SQLRow editorLine = deliveryLineEditor.getRow();
    editorLine.set("ANYO", year);
    editorLine.set("SERIE", series);
    editorLine.set("NUMERO", number);
    editorLine.set("CLIENTE", customer);
    editorLine.set("FECHA", date);
    editorLine.set("ARTICULO", article);
    editorLine.set("ALMACEN", warehouse);
    editorLine.set("ARTSERIE", articleSeries);
    editorLine.set("UNIDADES", units);
    editorLine.set("CAJAS", boxes);
    editorLine.set("PRECIO", price);
    editorLine.set("DESCUENTO", discount);
    editorLine.set("DTO1", dto1);
    editorLine.set("DTO2", dto2);
    editorLine.set("DTO3", dto3);
    // Link the new line back to its order line.
    editorLine.set("PEDANYO", orderYear);
    editorLine.set("PEDSERIE", orderSeries);
    editorLine.set("PEDNUMERO", orderNumber);
    editorLine.set("PEDLINEA", lineNumber);
    editorLine.set("TIPOLIN", "N");
    editorLine.set("OBSERV", observ);
    // commission is null only when article is null; otherwise both commission columns are set from
    // the article's row.
    if (commission != null)
    {
      editorLine.set("COMISION", commission);
      editorLine.set("COMISIONJ", commission);
    }
    fillLineCosts(rs, editorLine, exempt);
    // Uses the line's own flag, not the creditLimit argument of execute.
    deliveryLineEditor.setRiskEnabled(creditLimit);
    deliveryLineEditor.insert();
  }

  /**
   * Overridable; fills NOMBRE, PCOSTE and TIPOIVA from the order line row.
   */
  protected void fillLineCosts(
    ResultSet rs, SQLRow editorLine, boolean exempt)
    throws SQLException
  {
    BigDecimal costeBruto = rs.getBigDecimal("A.COSTEBRUTO");
    BigDecimal costeFijo = rs.getBigDecimal("A.COSTEFIJO");
    BigDecimal costeTotal = null;
    // PCOSTE is the sum only when both costs are present, e.g. 12.50 + 1.25 = 13.75; if either is
    // null PCOSTE stays null.
    if (costeBruto != null && costeFijo != null)
    {
      costeTotal = costeBruto.add(costeFijo);
    }
    editorLine.set("NOMBRE", rs.getObject("NOMBRE"));
    editorLine.set("PCOSTE", costeTotal);
    // An exempt series leaves TIPOIVA null.
    editorLine.set("TIPOIVA", (exempt ? null : rs.getObject("TIPOIVA")));
  }

  /**
   * Hook for extra columns in the order line query, given without a leading comma; read only when
   * the statement is prepared.
   */
  protected String extraColumns()
  {
    return "";
  }

  private ResultSet findOrderLine(
    Integer orderYear, String orderSeries, Integer orderNumber, 
    Integer lineNumber)
    throws SQLException
  {
    if (lineStatement == null)
    {
      String extraColumns = extraColumns();
      // The comma is added only for a non-empty list, so the default empty string leaves the
      // select list unchanged.
      if (extraColumns.length() > 0)
      {
        extraColumns = ","+extraColumns;
      }
      lineStatement = prepare(
        "SELECT EXCLUSIVE UNIDADES-UNISERVIDO-UNIANULADO,NOMBRE,TIPOIVA,"+
        "ARTICULO,A.COSTEBRUTO,A.COSTEFIJO"+extraColumns+" "+
        "FROM VENPEDLIN,ARTICULOS A "+
        "WHERE ANYO=? AND SERIE=? AND NUMERO=? AND LINEA=? "+
        "AND ARTICULO=A.CODIGO");
    }
    int index = 1;
    lineStatement.setObject(index++, orderYear);
    lineStatement.setObject(index++, orderSeries);
    lineStatement.setObject(index++, orderNumber);
    lineStatement.setObject(index++, lineNumber);
    ResultSet rs = lineStatement.executeQuery();
    rs.next();
    return rs;
  }

  /**
   * Returns null for a null article, otherwise the result set positioned on the article's row.
   */
  private ResultSet findArticleCommission(String article)
    throws SQLException
  {
    if (article == null)
    {
      return null;
    }
    if (articleCommissionStatement == null)
    {
      articleCommissionStatement = prepare(
        "SELECT COMISION,COMISIONJ FROM ARTICULOS WHERE CODIGO=?");
    }
    articleCommissionStatement.setObject(1, article);
    ResultSet rs = articleCommissionStatement.executeQuery();
    rs.next();
    return rs;
  }
  
  private void createDeliveryNote(
    Integer orderYear, String orderSeries, Integer orderNumber, 
    boolean creditLimit, XArray header, XArray lines)
    throws SQLException
  {
    // Transfer header layout: year, number, date, sales warehouse, entry warehouse; no series is
    // used.
    Iterator<Object> i = header.iterator();
    Integer year = (Integer)i.next();
    Integer number = (Integer)i.next();
    XDate date = (XDate)i.next();
    Integer salesWarehouse = (Integer)i.next();
    Integer entryWarehouse = (Integer)i.next();
    assert(!i.hasNext());
    
    ResultSet rs = findOrderHeader(orderYear, orderSeries, orderNumber);
    number = writeTransfer(
      rs, creditLimit, year, number, date, salesWarehouse, entryWarehouse);
    for(XArray line : (Iterable<XArray>)lines)
    {
      addTransferLine(
        orderYear, orderSeries, orderNumber, 
        year, number, date, salesWarehouse, entryWarehouse, line);
    }
    resultRow.set("NUMERO", number);
  }

  private Integer writeTransfer(
    ResultSet rs, boolean creditLimit, 
    Integer year, Integer number, XDate date, 
    Integer salesWarehouse, Integer entryWarehouse)
    throws SQLException
  {
    if (transferEditor == null)
    {
      transferEditor = new TransferOrder();
      transferEditor.attach(this);
    }
    transferEditor.defineTable();
    // creditLimit true inserts a new transfer; false requires an existing transfer with the same
    // date and warehouses and changes nothing on its header.
    if (creditLimit)
    {
      number = insertTransfer(rs, year, number, date, 
        salesWarehouse, entryWarehouse);
    }
    else
    {
      checkTransfer(year, number, date, salesWarehouse, entryWarehouse);
    }
    return number;
  }

  private Integer insertTransfer(
    ResultSet rs, Integer year, Integer number, XDate date,
    Integer salesWarehouse, Integer entryWarehouse)
    throws SQLException
  {
    SQLRow editorHeader = transferEditor.getRow();
    editorHeader.set("ANYO", year);
    editorHeader.set("NUMERO", number);
    editorHeader.set("FECHA", date);
    editorHeader.set("ALMSAL", salesWarehouse);
    editorHeader.set("ALMENT", entryWarehouse);
    editorHeader.set("OBSERV", rs);
    transferEditor.insert();
    // Number read back after insert, as in insertHeader.
    return editorHeader.getInteger("NUMERO");
  } 

  private void checkTransfer(
    Integer year, Integer number, XDate date, 
    Integer salesWarehouse, Integer entryWarehouse)
    throws SQLException
  {
    // Transfers are keyed by year and number only.
    transferEditor.find(new Object[]{year, number});
    SQLRow editorHeader = transferEditor.getRow();
    if (!sameValue(editorHeader.get("FECHA"), date))
    {
      throw new SQLException("No coincide la fecha del traspaso.");
    }
    if (!sameValue(editorHeader.get("ALMSAL"), salesWarehouse))
    {
      throw new SQLException("No coincide el almacén de salida.");
    }
    if (!sameValue(editorHeader.get("ALMENT"), entryWarehouse))
    {
      throw new SQLException("No coincide el almacén de entrada.");
    }
  }

  protected void addTransferLine(
    Integer orderYear, String orderSeries, Integer orderNumber, 
    Integer year, Integer number, XDate date,
    Integer salesWarehouse, Integer entryWarehouse, XArray line)
    throws SQLException
  {
    // Same layout as addLine; the price and discount positions are skipped, as transfer lines set
    // no price.
    Iterator<Object> i = line.iterator();
    Integer lineNumber = (Integer)i.next();
    String article = (String)i.next();
    String articleSeries = (String)i.next();
    BigDecimal remainder = (BigDecimal)i.next();
    BigDecimal units = (BigDecimal)i.next();
    Integer boxes = (Integer)i.next();
    i.next(); // PRECIO
    i.next(); // DESCUENTO
    i.next(); // DTO1
    i.next(); // DTO2
    i.next(); // DTO3
    String observ = (String)i.next();
    Boolean creditLimit = (Boolean)i.next();
    assert(!i.hasNext());
    
    // Same remaining-units and article check as addLine; no commission or cost is looked up for
    // transfers.
    ResultSet rs = findOrderLine(
      orderYear, orderSeries, orderNumber, lineNumber);
    if (!( remainder.compareTo(rs.getBigDecimal(1)) == 0
        && lib.util.ObjectUtil.equal(article, rs.getString("ARTICULO"))))
    {
      throw new SQLException(
        "Las líneas del pedido han sido modificadas por otro usuario.");
    }

    if (transferLineEditor == null)
    {
      transferLineEditor = new TransferLineEditor();
      transferLineEditor.attach(this);
    }
    transferLineEditor.defineTable();
    SQLRow editorLine = transferLineEditor.getRow();
    editorLine.set("ANYO", year);
    editorLine.set("NUMERO", number);
    editorLine.set("FECHA", date);
    editorLine.set("ALMSAL", salesWarehouse);
    editorLine.set("ALMENT", entryWarehouse);
    editorLine.set("ARTICULO", article);
    editorLine.set("ARTSERIE", articleSeries);
    editorLine.set("UNIDADES", units);
    editorLine.set("CAJAS", boxes);
    editorLine.set("PEDANYO", orderYear);
    editorLine.set("PEDSERIE", orderSeries);
    editorLine.set("PEDNUMERO", orderNumber);
    editorLine.set("PEDLINEA", lineNumber);
    editorLine.set("OBSERV", observ);
    // The per-line flag goes to setOptions.
    transferLineEditor.setOptions(creditLimit);
    transferLineEditor.insert();
  }
  
  @Override
  public SQLRow nextRow()
  {
    // Returns the row once per completed execute and null afterwards, so a caller iterating rows
    // sees a single row.
    boolean hasResult = this.hasResult;
    this.hasResult = false;
    return (hasResult ? resultRow : null);    
  }

  @Override
  public void close()
  {
    // Statements are nulled so they are prepared again; editors are only closed and keep their
    // references, so they are reused without a new attach.
    closeQuietly(seriesStatement);
    seriesStatement = null;
    closeQuietly(customerStatement);
    customerStatement = null;
    closeQuietly(lineStatement);
    lineStatement = null;
    closeQuietly(lineCheckStatement);
    lineCheckStatement = null;
    closeQuietly(articleCommissionStatement);
    articleCommissionStatement = null;
    closeQuietly(deliveryNoteEditor);
    closeQuietly(deliveryLineEditor);
    closeQuietly(transferEditor);
    closeQuietly(transferLineEditor);
  }
}
