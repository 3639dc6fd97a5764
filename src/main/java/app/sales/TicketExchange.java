package app.sales;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import bd4.jdbc.Procedure;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

/** Canjear tickets de caja por factura.
*/

public class TicketExchange extends Procedure
{
// Sentencias preparadas:
  private PreparedStatement
    ticketQuery,
    ticketLineQuery,
    updateTicketStatement,
    customerQuery,
    exchangeInsert;

  private FiscalYearResolver yearNumberer;
  private DeliveryNoteEditor deliveryNoteHandler;
  private QuoteLine deliveryNoteLineHandler;
  private InvoiceBuilder deliveryNoteCreator;
  private VatRecord taxRecordWriter;
  private JournalLine journalEntryWriter;
// Estado:
  private BigDecimal[] taxRates = new BigDecimal[6];
      // tipos (iguales para todos los tickets)
  private BigDecimal[] surchargeRates = new BigDecimal[6];
      // recargos de equivalencia (iguales para todos los tickets)
  private BigDecimal[] taxBases = new BigDecimal[6];
      // bases acumuladas por tipo (0: exento)
  private Integer insertedRows;
      // resultado de grabar el canje, que se anota en los tickets
// Parámetros:
  private String deliveryNoteSeries; // serie de los albaranes que generamos
  private String invoiceSeries; // serie de la factura canjeada
  private String counterpartAccount;
  private String accountImputation;
  private Boolean regimeFlag;
  private DecimalFormatter amountFormatter = new DecimalFormatter(9,2);
// Por cliente (código de contacto):
  private Map
    clientTaxes = new TreeMap(), // cliente: BigDecimal[] base imponible
    clientNotes = new TreeMap(); // cliente: List de descripciones de tickets
// Si se ha generado el canje:
  private boolean generated;
// Valor a devolver:
  private final SQLRow resultRow =
    createRow(rowType);

/** Nombres y tipos de los valores devueltos en las filas. */
  private static final SQLRowType rowType = new SQLRowType();
  static {
    rowType.add("ANYO", Types.INTEGER);
    rowType.add("SERIE", Types.CHAR);
    rowType.add("NUMERO", Types.INTEGER);
  }

/** Canjear los tickets.
 @param index {
   0: código del cliente
   1: XDate de redacción
   2: XTime de redacción
   3: Boolean, si se lee el parámetro REGASIR
   4: XArray, uno por cada ticket a utilizar, de {
        0: Integer código del ticket,
        1: BigDecimal total del ticket (para comprobar)
      }
 }
*/
  @Override
  public void execute(XArray index) throws SQLException {
  // Leer los parámetros:
    int i = 0;
    Integer clientKey = (Integer) index.get(i++);
    XDate creationDate = XDate.get(index.get(i++));
    XTime creationTime = XTime.get(index.get(i++));
    // A null fourth parameter throws NullPointerException on unboxing.
    final boolean generalRegime = ((Boolean) index.get(i++)).booleanValue();
    XArray ticketKeys = (XArray) index.get(i++);
    // Parameters are read by position. This checks that no extra ones were passed.
    assert i == index.size();
  // Resetear estado:
    resetState();
  // Leer los parámetros relevantes:
    loadParameters(generalRegime);
  // Comprobar el cliente:
    checkCustomerCurrency(clientKey);
  // Crear el albarán de canje asociado:
    insertDeliveryNote(clientKey, creationDate);
  // Grabar el canje:
    insertExchange();
  // Revisar los tickets:
    processTickets(ticketKeys);
  // Añadir las líneas de bases:
    addTaxLines();
  // Generar la factura del albarán de canje:
    createDeliveryNote(creationDate, creationTime);
  // Generar facturas (en "IVAREP") y asientos:
    createDocuments(clientKey, creationDate, creationTime);
  // Todo correcto:
    generated = true;
  }

  private void resetState() {
    // A null rate means no ticket has fixed it yet. Bases start at zero so amounts can be added to
    // them. Clearing here lets one instance serve several execute calls.
    Arrays.fill(taxRates, null);
    Arrays.fill(surchargeRates, null);
    Arrays.fill(taxBases, Amounts.ZERO);
    clientTaxes.clear();
    clientNotes.clear();
    generated = false;
  }

  private void loadParameters(boolean generalRegime) throws SQLException {
  // Parámetros almacenados:
    try (PreparedStatement parStatement = prepare(
      "SELECT"+
     " ALBSCANJE,"+
     "IVASCANJEADA,"+
     "S.CONTRAP,"+
     "C.IMPUTACION,"+
     "I.REGASIR"+
     " FROM PARTPV,IVASREP S,CUENTAS C,PARIVA I"+
     " WHERE CODIGO=1"+
     " AND IVASCANJEADA=S.CODIGO"+
     " AND S.CONTRAP=C.CODIGO"+
     " AND 1=I.CODIGO"
    )) {
      ResultSet r = parStatement.executeQuery();
      // Only the first row of the parameter query is used.
      if (!r.next()) throw new SQLException("No se han leído los parámetros.");
      deliveryNoteSeries = r.getString("ALBSCANJE");
      invoiceSeries = r.getString("IVASCANJEADA");
      counterpartAccount = r.getString("S.CONTRAP");
      accountImputation = r.getString("C.IMPUTACION");
      // REGASIR is read only for the general regime. Otherwise regimeFlag stays null, which later
      // disables the counterpart summary.
      regimeFlag = generalRegime? Boolean.valueOf(r.getBoolean("I.REGASIR") ): null;
    }
    if (deliveryNoteSeries == null)
      throw new SQLException("No se ha definido la serie del albarán de canje.");
    if (invoiceSeries == null)
      throw new SQLException("No se ha definido la serie de la factura canjeada.");
    // The counterpart account is required only when REGASIR was read.
    if (regimeFlag != null && counterpartAccount == null)
      throw new SQLException(
        "No se ha definido la contrapartida de la serie de la factura canjeada."
      );
  }

/** Comprobar si el cliente trabaja en divisa contable.
*/
  private void checkCustomerCurrency(Integer clientKey) throws SQLException {
    // Only customers whose MONEDA is 1 are accepted.
    if (queryCustomer(clientKey).getInt("MONEDA") != 1) {
      throw new SQLException(
        "El cliente "+clientKey+" no tiene la moneda contable."
      );
    }
  }

/** Consultar al cliente. */
  private ResultSet queryCustomer(Integer clientKey) throws SQLException {
  // Consultar:
    if (customerQuery == null) {
      customerQuery = prepare(
        "SELECT MONEDA,X.CUENTA,C.IMPUTACION"+
        " FROM CLIENTES,CONTACTOS X,CUENTAS C"+
        " WHERE CODIGO=?"+
          " AND 'C'=X.TIPO"+
          " AND CODIGO=X.CODIGO"+
          " AND X.CUENTA=C.CODIGO"
      );
    }
    customerQuery.setObject(1,clientKey);
    ResultSet r = customerQuery.executeQuery();
    // The returned result is positioned on the customer's row. The statement is reused, so
    // executing it again closes this result.
    if (!r.next()) throw new SQLException("No existe el cliente: "+clientKey);
    return r;
  }

/** Leer un año. */
  private Integer getFiscalYear(XDate date) throws SQLException {
    if (yearNumberer == null) {
      (yearNumberer = new FiscalYearResolver()).attach(this);
    }
    return yearNumberer.yearOf(date);
  }

/** Crear un albarán de canje. */
  private void insertDeliveryNote(Integer clientKey, XDate creationDate)
      throws SQLException {
  // Hoja de albarán:
    if (deliveryNoteHandler == null) {
      (deliveryNoteHandler = new DeliveryNoteEditor()).attach(this);
    }
    deliveryNoteHandler.clear();
  // Número y cabecera:
    int deliveryNoteYear = getFiscalYear(creationDate);
    SQLRow row = deliveryNoteHandler.getRow();
    row.set("ANYO", Integer.valueOf(deliveryNoteYear));
    row.set("SERIE", deliveryNoteSeries);
    row.set("CLIENTE", clientKey);
    row.set("FECHA", creationDate);
    row.set("FORMAPAGO", Integer.valueOf(1)); // *** número mágico
    row.set("DTOCOM", Amounts.ZERO); // sin descuentos
    row.set("DTOESP", Amounts.ZERO);
    row.set("DTOPPAG", Amounts.ZERO);
    row.set("CAMBIO", Amounts.ONE); // cambio unidad
    row.set("TOTALBARAN", Amounts.ZERO);
    row.set("PORTES", Amounts.ZERO);
    row.set("EMBALAJES", Amounts.ZERO);
    row.set("NOFACTURAR", Boolean.valueOf(false)); // queremos facturarlo
    row.set("BULTOS", Integer.valueOf(0));
    row.set("PESO", Amounts.ZERO);
    row.set("COMISION", Amounts.ZERO);
    row.set("COMISIONJ", Amounts.ZERO);
    row.set("IMPRIMIR", Boolean.valueOf(false));
    deliveryNoteHandler.save();
  }

/** Crear una nueva línea de albarán de canje. */
  private SQLRow newDeliveryNoteLine() throws SQLException {
  // Hoja de albarán:
    if (deliveryNoteLineHandler == null) {
      (deliveryNoteLineHandler = new QuoteLine()).attach(this);
    }
  // Nueva línea:
    deliveryNoteLineHandler.clear();
  // Valores:
    final SQLRow row = deliveryNoteLineHandler.getRow();
    // The header row must already exist, so insertDeliveryNote has to run before any line is
    // created.
    final SQLRow cabecera = deliveryNoteHandler.getRow();
    row.set("ANYO", cabecera);
    row.set("SERIE", cabecera);
    row.set("NUMERO", cabecera);
    row.set("CLIENTE", cabecera);
    row.set("FECHA", cabecera);
    row.set("ALMACEN", Integer.valueOf(1));
    row.set("UNIDADES", Amounts.ZERO); // en cero
    row.set("CAJAS", Integer.valueOf(0));
    row.set("PRECIO", Amounts.ZERO);
    row.set("DESCUENTO", Amounts.ZERO);
    row.set("DTO1", Amounts.ZERO); // sin descuento
    row.set("DTO2", Amounts.ZERO);
    row.set("DTO3",  Amounts.ZERO);
    row.set("TIPOLIN", "N");
    return row;
  }

/** Escribir información de un ticket en la factura. */
  private void addTicketLine(ResultSet r) throws SQLException {
    // Each ticket gets a descriptive line with zero units and zero price.
    newDeliveryNoteLine().set(
      "NOMBRE",
      describeTicketLine(r)
    );
    deliveryNoteLineHandler.save();
  }

/** Insertar el canje. */
  private void insertExchange() throws SQLException {
    if (exchangeInsert == null) {
      exchangeInsert = prepareInsert(
        "PVCANJES",
        "ANYO", "SERIE", "NUMERO", "INDEX", "CODIGO"
      );
    }
    int c = 1;
    final SQLRow row = deliveryNoteHandler.getRow();
    exchangeInsert.setObject(c++, row.get("ANYO"));
    exchangeInsert.setObject(c++, row.get("SERIE"));
    exchangeInsert.setObject(c++, row.get("NUMERO"));
    // The update count kept here is what markTicketExchanged writes into CANJEADO. The exchange
    // must therefore be inserted before any ticket is processed.
    insertedRows = Integer.valueOf(exchangeInsert.executeUpdate());
  }

/** Recorrer los tickets. */
  private void processTickets(XArray ticketKeys) throws SQLException {
    for (Iterator it = ticketKeys.iterator(); it.hasNext(); ) {
      XArray ticketKey = (XArray) it.next();
      assert ticketKey.size() == 2;

    // Consultar el ticket:
      Integer ticketId = (Integer) ticketKey.get(0);
      ResultSet r = queryTicket(
        ticketId, (BigDecimal) ticketKey.get(1)
      );

    // Recorrer las líneas:
      ResultSet lineResults = queryTicketLines(ticketId);
      Integer clientKey = getClientCode(r);
      while (lineResults.next()) {
        // A line without TIPOIVA goes to slot 0, which holds exempt amounts.
        int i = getTaxRateIndex(lineResults);
        addTaxBase(clientKey, i, lineAmount(lineResults));
      }
    }
  }

/** Consultar y comprobar un ticket. */
  private ResultSet queryTicket(Integer ticketKey, BigDecimal expectedTotal)
      throws SQLException {
  // Consulta:
    if (ticketQuery == null) {
      StringBuilder b = new StringBuilder();
      b.append("SELECT EXCLUSIVE"+
        " ANYO,ALMACEN,CAJA,NUMERO,TOTAL,"+
        "J.ANYO,J.SERIE,J.NUMERO,"+
        "I.CONCOD,HI.CONCOD"
      );
      for (int i = 1; i <= 5; ++i) {
        b.append(",I.IVAPOR"+i+",HI.IVAPOR"+i);
        b.append(",I.RECPOR"+i+",HI.RECPOR"+i);
      }
      b.append(" FROM TICKETS,PVCANJES J,");
      b.append(
        "IVAREP I,CAJASPVH H,IVAREP HI "+
        "WHERE CODIGO=? "+ // codigo
        "AND CANJEADO=J.CODIGO "+
        "AND ANYO*=I.ANYO "+
        "AND IVASERIE*=I.SERIE "+
        "AND IVANUMERO*=I.NUMERO "+
        "AND ALMACEN=H.ALMACEN "+
        "AND CAJA=H.NUMERO "+
        "AND FECHA=H.FECHA "+
        "AND H.IVAANYO=HI.ANYO "+
        "AND H.IVASERIE=HI.SERIE "+
        "AND H.IVANUMERO=HI.NUMERO "+
        "AND 'T'=TIPO" // type
      );
      ticketQuery = prepare(b.toString());
    }
    ticketQuery.setObject(1, ticketKey);
    ResultSet r = ticketQuery.executeQuery();
  // Comprobación:
    checkTicketTotal(r,expectedTotal);
    checkNotExchanged(r);
  // Acumulación de tipos e impuestos:
    accumulateTaxes(r);
  // Marcar como canjeado:
    markTicketExchanged(ticketKey);
  // Anotar cliente/ticket:
    addClientNote(r);
  // Escribir información:
    addTicketLine(r);
  // Listo:
    return r;
  }

/** Comprobar el total del ticket. */
  private void checkTicketTotal(ResultSet r, BigDecimal expectedTotal)
      throws SQLException {
    // This is the only next() on the ticket result. Every later read of r relies on the cursor
    // staying on this row, including getClientCode in processTickets, so this check must come
    // first.
    if (!r.next()) throw new SQLException("No se ha encontrado el ticket.");
    if (expectedTotal.compareTo(r.getBigDecimal("TOTAL")) != 0) {
      throw new SQLException("El total del ticket no coincide.");
    }
  }

/** Comprobar que el ticket no haya sido canjeado ya. */
  private void checkNotExchanged(ResultSet r) throws SQLException {
    // A non-null J.ANYO means the ticket already points at an exchange. The ticket is rejected
    // before it can be marked again.
    if (r.getObject("J.ANYO") != null) {
      String alreadyInvoice =
        r.getObject("J.ANYO")+"-"+
        r.getObject("J.SERIE")+"."+
        r.getObject("J.NUMERO");
      throw new SQLException(
        "El ticket "+describeTicket(r)+
        " ya ha sido canjeado en el albarán "+alreadyInvoice+"."
      );
    }
  }

/** Acumular tipos impositivos. */
  private void accumulateTaxes(ResultSet r) throws SQLException {
    final String prefix;
    // The register closing invoice (HI) takes precedence over the ticket's own invoice (I), whose
    // columns come from outer joins and may be null. getClientCode uses the same precedence.
    if (r.getObject("HI.CONCOD") != null) {
      prefix = "HI.";
    }
    else if (r.getObject("I.CONCOD") != null) {
      prefix = "I.";
    }
    else {
      throw new AssertionError();
    }
    for (int i = 1; i <= 5; ++i) {
      BigDecimal taxRate = r.getBigDecimal(prefix+"IVAPOR"+i);
      BigDecimal surchargeRate = r.getBigDecimal(prefix+"RECPOR"+i);
      // The first ticket fixes the rate for each slot, and every later ticket must match it.
      // Because compareTo is used, 21 and 21.00 count as equal. One set of rates is written onto
      // the invoice and onto every tax record.
      if (taxRates[i] == null) {
        taxRates[i] = taxRate;
      }
      else if (taxRates[i].compareTo(taxRate) != 0) {
        throw new SQLException("Hay tipos de IVA diferentes.");
      }
      if (surchargeRates[i] == null) {
        surchargeRates[i] = surchargeRate;
      }
      else if (surchargeRates[i].compareTo(surchargeRate) != 0) {
        throw new SQLException("Hay tipos de recargo diferentes.");
      }
    }
  }

/** Marcar el ticket como "canjeado". */
  private void markTicketExchanged(Integer ticketKey) throws SQLException {
    if (updateTicketStatement == null) {
      updateTicketStatement = prepare(
        "UPDATE TICKETS SET CANJEADO=? WHERE CODIGO=?"
      );
    }
    updateTicketStatement.setObject(1, insertedRows);
    updateTicketStatement.setObject(2, ticketKey);
    // If no row is updated, the ticket code was not found at update time, and the whole exchange
    // stops with an exception.
    if (updateTicketStatement.executeUpdate() == 0) {
      throw new SQLException("Ticket no actualizado: "+ticketKey);
    }
  }

/** Anotar la descripción del ticket (añadirla a su cliente). */
  private void addClientNote(ResultSet r) throws SQLException {
    Integer clientKey = getClientCode(r);
    String ticketDescription = describeTicketLine(r);
    List ticketDescriptions = (List) clientNotes.get(clientKey);
    if (ticketDescriptions == null) {
      clientNotes.put(
        clientKey,
        ticketDescriptions = new ArrayList()
      );
    }
    ticketDescriptions.add(ticketDescription);
  }

/** Leer las líneas del ticket. */
  private ResultSet queryTicketLines(Integer ticketKey) throws SQLException {
    if (ticketLineQuery == null) {
      ticketLineQuery = prepare(
        "SELECT UNIDADES,PRECIOFIN,TIPOIVA"+
          " FROM TICKETSLIN"+
          " ORDER BY TICKET,LINEA"+
          " INDEX TICKET=?"
      );
    }
    ticketLineQuery.setObject(1, ticketKey);
    return ticketLineQuery.executeQuery();
  }

/** Descripción del ticket.
  Requiere los campos ANYO, ALMACEN, CAJA y NUMERO.
*/
  private String describeTicket(ResultSet r) throws SQLException {
    return
      r.getObject("ANYO")+"-"+
      r.getObject("ALMACEN")+"."+
      r.getObject("CAJA")+"."+
      r.getObject("NUMERO");
  }

/** Descripción del ticket con su total, para la línea. */
  private String describeTicketLine(ResultSet r) throws SQLException {
    // Produces "Ticket ANYO-ALMACEN.CAJA.NUMERO: total", with the total formatted to two decimals.
    return "Ticket "+describeTicket(r)+": "+amountFormatter.format(r.getBigDecimal("TOTAL"));
  }

/** Leer el código de cliente. */
  private Integer getClientCode(ResultSet r) throws SQLException {
    Integer clientKey = (Integer) r.getObject("HI.CONCOD");
    if (clientKey == null) {
      clientKey = (Integer) r.getObject("I.CONCOD");
    }
    assert clientKey != null;
    return clientKey;
  }

/** Leer el índice de tipo de IVA. */
  private int getTaxRateIndex(ResultSet r) throws SQLException {
    Integer betaIndex = (Integer) r.getObject("TIPOIVA");
    if (betaIndex == null) return 0; // exento
    // The 1..5 range is checked only when assertions are enabled.
    assert betaIndex.intValue() >= 1 && betaIndex.intValue() <= 5;
    return betaIndex.intValue();
  }

/** Leer la base a añadir de una línea.
*/
  private BigDecimal lineAmount(ResultSet r) throws SQLException {
    // Each line is rounded before it is accumulated. For example, 3 units at 0.333 give 1.00, not
    // 0.999.
    return r.getBigDecimal("UNIDADES")
      .multiply(r.getBigDecimal("PRECIOFIN"))
      .setScale(2, RoundingMode.HALF_UP);
  }

/** Añadir base imponible para un tipo de IVA.
*/
  private void addTaxBase(Integer clientKey, int index, BigDecimal amount) {
    // Each amount goes into two places. One is the client's own array, created zero-filled on
    // first use. The other is the overall totals that feed the delivery note lines.
    BigDecimal[] taxBases = (BigDecimal[]) clientTaxes.get(clientKey);
    if (taxBases == null) {
      clientTaxes.put(
        clientKey,
        taxBases = new BigDecimal[6]
      );
      Arrays.fill(taxBases, Amounts.ZERO);
    }
    taxBases[index] = taxBases[index].add(amount);
    this.taxBases[index] = this.taxBases[index].add(amount);
  }

/** Añadir una línea por cada tipo con base acumulada, con la base sin impuestos. */
  private void addTaxLines() throws SQLException {
    // Walks from slot 5 down, so the exempt line (index 0) comes last. Slots with a zero total
    // produce no line.
    for (int i = 5; i >= 0; --i) {
      BigDecimal taxesBase = taxBases[i];
      if (taxesBase.signum() == 0) continue;
      BigDecimal taxRate = taxRates[i];
    // Base sin impuestos:
      BigDecimal netTaxesBase = netFromGross(taxesBase, taxRate);
    // Línea correspondiente:
     final SQLRow row = newDeliveryNoteLine();
      if (i == 0) { // exento
        row.set("NOMBRE", "Total exento");
        row.setNull("TIPOIVA");
      }
      else {
        row.set(
          "NOMBRE", "Base imponible al "+
          amountFormatter.format(taxRate)+"% de IVA"
        );
        row.set("TIPOIVA", Integer.valueOf(i));
      }
      row.set("UNIDADES", Amounts.ONE);
      row.set("PRECIO", netTaxesBase);
     deliveryNoteLineHandler.save();
    }
  }

/** Obtener una base imponible, a partir de un importe y un tipo porcentual. */
  private BigDecimal netFromGross(BigDecimal grossAmount, BigDecimal rate) {
  // Caso degenerado:
    if (rate == null || rate.signum() == 0) return grossAmount;
  // Búsqueda:
    BigDecimal netAmount =
      Amounts.HUNDRED.multiply(grossAmount).divide(Amounts.HUNDRED.add(rate), 2,
        RoundingMode.HALF_UP
      );
    // The first estimate is the plain division rounded to cents. It may not round back to the same
    // gross amount, so the loop below moves it in 0.01 steps in the direction that narrows the
    // gap.
    BigDecimal step = Amounts.ZERO;
    int difference = compareRounded(grossAmount, netAmount, rate);
    if (difference == 0) return netAmount;
    if (difference < 0) {
      step = new BigDecimal("-0.01"); // hay que reducir la base (y subir la cuota) para cuadrar
    }
    else if (difference > 0) {
      step = new BigDecimal("0.01");
    }
    else throw new AssertionError();
    // Stops when the comparison reaches 0, changes sign, or after 100 steps. Example at rate 21
    // with gross 10.00: 1000/121 gives 8.26, which grosses to 9.99, so the step is +0.01. 8.27
    // grosses to 10.01, the sign flips, and 8.27 is returned even though it does not give back
    // exactly 10.00.
    for (
    int count = 0, direction = step.signum();
      count < 100 && difference == direction;
      ++count) {
      netAmount = netAmount.add(step);
      difference = compareRounded(grossAmount, netAmount, rate);
    }
    return netAmount;
  }

/** Añadir el IVA sobre una base. */
  private BigDecimal grossFromNet(BigDecimal netAmount, BigDecimal rate) {
    // Rounds to cents HALF_UP. For example, 100.00 at 21 gives 121.00, and 8.26 gives 9.99.
    return netAmount.multiply(Amounts.HUNDRED.add(rate)).divide(Amounts.HUNDRED, 2,
      RoundingMode.HALF_UP
    );
  }

/** Comparar importe bruto con base y tipo impositivo. */
  private int compareRounded(
      BigDecimal grossAmount, BigDecimal netAmount, BigDecimal rate) {
    return grossAmount.compareTo(grossFromNet(netAmount,rate));
  }

/** Generar los documentos de contabilidad correspondientes a los clientes. */
  private void createDocuments(
      Integer clientKey, XDate creationDate, XTime creationTime
  ) throws SQLException {
    // Produces one tax record per client, in ascending client key order because the map is a
    // TreeMap. A journal line is added when the record gets an ASIENTO. clientNotes always has an
    // entry for each key here, since both maps are keyed through getClientCode on the same ticket.
    for (Iterator it = clientTaxes.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry e = (Map.Entry) it.next();
      Integer thisClientKey = (Integer) e.getKey();
      insertTaxRecord(
        thisClientKey, creationDate, creationTime,
        (BigDecimal[]) e.getValue(),
        (List) clientNotes.get(thisClientKey)
      );
      // Must follow insertTaxRecord, because the journal line reads the saved tax record row.
      insertJournalEntry(clientKey, thisClientKey, creationDate);
    }
  }

/** Grabar la factura en "IVAREP".
  @param bases Bases acumuladas por tipo (0: exento).
*/
  private void insertTaxRecord(
    Integer clientKey, XDate creationDate, XTime creationTime,
    BigDecimal[] bases, List ticketDescriptions) throws SQLException {
  // Registro y hoja de edición de facturas:
    if (taxRecordWriter == null) {
      (taxRecordWriter = new VatRecord()).attach(this);
    }
    taxRecordWriter.prepareRecord("IVAREP");
  // Campos:
    SQLRow row = taxRecordWriter.getRow();
    row.set("ANYO", getFiscalYear(creationDate));
    row.set("SERIE", invoiceSeries);
    row.set("CONTIP", "C"); // cliente
    row.set("CONCOD", clientKey);
    row.set("FECHAREG", creationDate);
    row.set("HORAREG", creationTime);
    row.set("FECHADOC", creationDate);
    row.set("FECHAOPE", creationDate);
    row.set("DOCUMENTO", "foo");
    row.set("CAMBIO", Amounts.ONE); // (n.º mágico)
    for (int i = 1; i <= 5; ++i) {
      // Bases are stored negated, so this record carries negative amounts, and
      // computeJournalAmount relies on that sign. Surcharge bases and amounts are zero, although
      // the surcharge rates are still copied.
      BigDecimal grossAmount = bases[i].negate(); // importe con impuestos incluidos
      BigDecimal amount = netFromGross(grossAmount, taxRates[i]); // base
      BigDecimal taxAmount = grossAmount.subtract(amount);
      row.set("IVABIM"+i, amount);
      row.set("IVAPOR"+i, taxRates[i]);
      row.set("IVAIMP"+i, taxAmount);
      row.set("RECBIM"+i, Amounts.ZERO);
      row.set("RECPOR"+i, surchargeRates[i]);
      row.set("RECIMP"+i, Amounts.ZERO);
    }
    // bases[0] is the exempt total and never goes through netFromGross.
    row.set("BASEEX", bases[0].negate()); // exento
    row.set("PRONPAGO", Amounts.ZERO); // (n.º mágico)
    row.set("GASTOSF", Amounts.ZERO); // (n.º mágico)
    row.set("SUPLIDOS", Amounts.ZERO); // (n.º mágico)
    row.set("BASERET", Amounts.ZERO); // (n.º mágico)
    row.set("PORRET", Amounts.ZERO); // (n.º mágico)
    row.set("IMPRET", Amounts.ZERO); // (n.º mágico)
    row.set("FORMAPAGO", Integer.valueOf(1));
  // Concepto:
    row.set("OBSERV", joinNotes(ticketDescriptions));
  // Opciones de grabación:
    XArray indexes = new XArray();
    indexes.clear();
    // True only when the general regime was requested and REGASIR is set.
    indexes.add(Boolean.valueOf(regimeFlag != null && regimeFlag.booleanValue()));
    indexes.add(Boolean.valueOf(false));
    indexes.add(Boolean.valueOf(false));
    indexes.add(buildTaxSummary(row));
    taxRecordWriter.setOptions(indexes);
  // Guardar:
    taxRecordWriter.save();
  }

/** Unir las descripciones de los tickets, una por línea. */
  private String joinNotes(List ticketDescriptions) {
    StringBuilder buf = new StringBuilder();
    for (Iterator it = ticketDescriptions.iterator(); it.hasNext(); ) {
      buf.append((String) it.next()).append('\n');
    }
    return buf.toString();
  }

/** Construir el resumen de contrapartida, o null si no se leyó REGASIR. */
  private XArray buildTaxSummary(SQLRow row) {
    // Without REGASIR, no counterpart summary is passed. Otherwise the amount is the sum of the
    // exempt and taxable bases, excluding tax.
    if (regimeFlag == null) return null;
  // Suma de las bases:
    BigDecimal amount = row.getBigDecimal("BASEEX");
    for (int i = 1; i <= 5; ++i) {
      amount = amount.add(row.getBigDecimal("IVABIM"+i));
    }
    XArray indexes = new XArray(3);
    indexes.add(counterpartAccount);
    indexes.add(accountImputation);
    indexes.add(amount);
    XArray summaries = new XArray(1);
    summaries.add(indexes);
    return summaries;
  }

/** Crear un apunte a partir de la factura.
*/
  private void insertJournalEntry(
      Integer clientAccountKey, Integer contactKey, XDate creationDate
  ) throws SQLException {
  // Leer datos:
    final SQLRow row = taxRecordWriter.getRow();
    Integer journalNumber = row.getInteger("ASIENTO");
    // A tax record without ASIENTO gets no journal line.
    if (journalNumber == null) return;
    ResultSet cr = queryCustomer(contactKey);
    String saleAccount = cr.getString("X.CUENTA");
    String thisAccountImputation = cr.getString("C.IMPUTACION");
    // resultRow is filled by createDeliveryNote, which execute runs before createDocuments.
    String thisDocument =
      resultRow.get("SERIE")+"."+resultRow.get("NUMERO");
    String counterpartAccount = queryCustomer(clientAccountKey).getString("X.CUENTA");
    BigDecimal amount = computeJournalAmount(row);
  // Apunte:
    if (journalEntryWriter == null) {
      (journalEntryWriter = new JournalLine()).attach(this);
    }
    journalEntryWriter.setTable("APUNTES", "ASIENTO,LINEA", true);
    SQLRow journalRow = journalEntryWriter.getRow();
    journalRow.set("ASIENTO", journalNumber);
    journalRow.set("FECHA", creationDate);
    journalRow.set("CUENTA", saleAccount);
    journalRow.set("CONCEP", Integer.valueOf(29)); // *** (n.º mágico)
    journalRow.set("DOCUM", thisDocument);
    journalRow.set("CONTRAP", counterpartAccount);
    journalRow.set("ESDEBE", Boolean.valueOf(true));
    journalRow.set("VALOR", amount);
    journalRow.set("IMPUTACION", thisAccountImputation);
  // Guardar:
    journalEntryWriter.setOptions(Boolean.valueOf(true));
    journalEntryWriter.save();
  }

/** Obtener el importe total del apunte a partir de la factura contabilizada. */
  private BigDecimal computeJournalAmount(SQLRow row) {
  // Líneas:
    BigDecimal amount =
      row.getBigDecimal("BASEEX")
      .add(row.getBigDecimal("GASTOSF"))
      .add(row.getBigDecimal("IMPRET"));
    for (int i = 1; i <= 5; ++i) {
      amount = amount.add(
        row.getBigDecimal("IVABIM"+i)
        .add(row.getBigDecimal("IVAIMP"+i))
        .add(row.getBigDecimal("RECIMP"+i))
      );
    }
  // Deberá de ser negativo:
    assert amount.signum() < 0;
    // The record amounts are negative (see insertTaxRecord), so the debit is the positive total
    // including tax.
    return amount.negate();
  }

/** Consolidar el albarán de canje y generar su factura. */
  private void createDeliveryNote(
    XDate creationDate, XTime creationTime
  ) throws SQLException {
  // Editor de facturas (albaranes):
    if (deliveryNoteCreator == null) {
      (deliveryNoteCreator = new InvoiceBuilder()).attach(this);
    }
  // Consolidar:
    SQLRow row = deliveryNoteHandler.getRow();
    Integer deliveryNoteYear = row.getInteger("ANYO");
    String deliveryNoteSeries = row.getString("SERIE");
    Integer deliveryNoteNumber = row.getInteger("NUMERO");
    // The note is consolidated before it is loaded into the invoice builder. The header array
    // below holds twelve values and must keep this exact field order.
    deliveryNoteHandler.consolidate(
      deliveryNoteYear, deliveryNoteSeries, deliveryNoteNumber
    );
  // Cabecera a facturar:
    XArray headers = new XArray(12);
    headers.add(deliveryNoteYear);
    headers.add(deliveryNoteSeries);
    headers.add(deliveryNoteNumber);
    headers.add(row.get("CLIENTE"));
    headers.add(row.get("FECHA"));
    headers.add(row.get("FORMAPAGO"));
    headers.add(row.get("DTOCOM"));
    headers.add(row.get("DTOESP"));
    headers.add(row.get("DTOPPAG"));
    headers.add(row.get("PORTES"));
    headers.add(row.get("EMBALAJES"));
    headers.add(row.get("TOTALBARAN"));
    XArray allHeaders = new XArray(1);
    allHeaders.add(headers);
    addDeliveryNoteLines(allHeaders);
    deliveryNoteCreator.generate(
      allHeaders, null, deliveryNoteYear,
      creationDate, creationTime, null, regimeFlag, false
    );
  // Valor a devolver:
    row = deliveryNoteCreator.nextRow();
    // The year, series and number of the generated invoice become the task's result.
    resultRow.set("ANYO", row);
    resultRow.set("SERIE", row);
    resultRow.set("NUMERO", row);
  }

/** Fijar los tipos de IVA y de recargo en la factura. */
  private void addDeliveryNoteLines(XArray headers) throws SQLException {
    // The rates shared by all tickets are written onto the loaded invoice before it is generated.
    deliveryNoteCreator.generateInvoice(headers, null);
    SQLRow row = deliveryNoteCreator.nextRow();
    for (int i = 1; i <= 5; ++i) {
      row.set("IVAPOR"+i, taxRates[i]);
      row.set("RECPOR"+i, surchargeRates[i]);
    }
    deliveryNoteCreator.refreshTotals();
  }

/** @return ANYO, SERIE y NUMERO generados, o null si no hay nada nuevo que devolver. */
  @Override
  public SQLRow nextRow() {
    // The result is handed out once. A second call, or a call after an execute that threw, returns
    // null.
    final boolean result = generated;
    generated = false;
    return result? resultRow: null;
  }

/** Liberar. */
  @Override
  public void close() {
    closeQuietly(ticketQuery);
    // Statements are set to null so they are prepared again the next time they are used.
    ticketQuery = null;
    closeQuietly(ticketLineQuery);
    ticketLineQuery = null;
    closeQuietly(updateTicketStatement);
    updateTicketStatement = null;
    closeQuietly(customerQuery);
    customerQuery = null;
    closeQuietly(exchangeInsert);
    exchangeInsert = null;
    closeQuietly(yearNumberer);
    closeQuietly(deliveryNoteHandler);
    closeQuietly(deliveryNoteLineHandler);
    closeQuietly(deliveryNoteCreator);
    closeQuietly(taxRecordWriter);
    closeQuietly(journalEntryWriter);
  }

}
