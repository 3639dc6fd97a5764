/*
 * Settles a register ticket in the database and reports its year and number as one result row.
 * execute unpacks its parameters and loads the register's VAT series, rates and accounts. For
 * types T and N it then rewrites the TICKETS header, adjusting line prices when the total changes
 * and, for T only, inserting a VAT record. For type A it turns the ticket into a client delivery
 * note and deletes it. The units sold are then applied to any order linked to the ticket, and T
 * tickets go to the posting helper chosen in setConnection. Statements and helpers are created on
 * first use and kept in fields until close.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

public class TicketSettlement extends Procedure {
	/**
	 * Prepared lazily by the method that first needs each one, then reused on every later call and
	 * closed and nulled in close.
	 */
	private PreparedStatement ticketNumberQuery, ticketUpdate, lineClientUpdate,
		lineUpdate, clientQuery, deliveryNoteInsert, ticketLinesQuery,
		ticketLinesDetailQuery, orderQuery, orderLinesQuery, orderLineUpdate;

	/**
	 * Helper objects, each created on first use and attached to this procedure so they share its
	 * connection.
	 */
	private VatRecord vatReportWriter;
	private TicketLineTable ticketLines;
	private DeliveryNoteEditor deliveryNoteWriter;
	private QuoteLine deliveryNoteLineWriter;
	private ArticleLookup articleLookup;
	private TicketKey ticketAccounting;
	private TicketInvoiceSender ticketPosting;

	private boolean
		withCounterparts, // The VAT record carries a counterpart breakdown.
		accountingMode,   // Tickets are posted through TicketKey.
		stockMode,        // Tickets are sent through TicketInvoiceSender.
		pendingTribute;   // Stored in TRIBPDTENV of the VAT record.
	/**
	 * Passed unchanged to TicketKey.processTicket when accountingMode is on.
	 */
	private String seriesCode;
	private String ticketType;

	/**
	 * warehouse, register and date pick the register row in loadRegister; year is derived from
	 * date there. clientId is the register's client and becomes CONCOD of the VAT record.
	 * previousClient is compared with the new client in updateTicket.
	 */
	private Integer
		ticketId, year, warehouse, register, previousClient, defaultScale,
		clientId;

	/**
	 * Header date and time; date also selects the register data and is reused as every date of the
	 * VAT record and delivery note.
	 */
	private XDate date;
	private XTime time;
	/**
	 * total is the ticket total as stored before this call and is the baseline checkTotal compares
	 * against. vatRates holds the register's rates at indexes 1 to 5, with index 0 unused.
	 * equivalenceRates caches IVATIPOS.REQUIV by CODIGO.
	 */
	private BigDecimal
		total,
		vatRates[] = new BigDecimal[6],
		equivalenceRates[];
	/**
	 * Accounts read from the register in loadRegister. addToAccount uses them, in this order, when
	 * neither the article nor its family names a sales account.
	 */
	private String
		vatSerie,
		salesAccount,
		collectionAccount,
		counterpartAccount;
	
	/**
	 * Set only at the end of a successful execute, so nextRow yields the row once and yields
	 * nothing after a failed call.
	 */
	private boolean rowReady;
	/**
	 * The instance initializer can use ticketRowType even though it is declared below: the static
	 * field and the static block run at class initialization, before any instance exists.
	 */
	private final SQLRow ticketRow = createRow(ticketRowType);
	private static final SQLRowType ticketRowType = new SQLRowType();
	/**
	 * Smallest price increment adjustPrices adds when an even split of the remainder rounds down
	 * to zero.
	 */
	private static final BigDecimal minimumStep = new BigDecimal("0.01");

	static {
		// The result row carries only the ticket's year and its number (or, for type A, the
		// delivery note's number).
		ticketRowType.add("ANYO", Types.INTEGER);
		ticketRowType.add("NUMERO", Types.INTEGER);
		}

	@Override public void setConnection(Connection conn) {
		super.setConnection(conn);

		// The tax configuration flags decide how postTicket hands over T tickets, and whether the
		// VAT record is marked with TRIBPDTENV.
		final Integer flags = VatConfig.findTaxConfig(this);
		accountingMode = VatConfig.isVeriFactuCode(flags);
		stockMode = VatConfig.isTicketBaiCode(flags);
		// pendingTribute can be true only when stockMode is off.
		pendingTribute = !stockMode && VatConfig.isSiiCode(flags); }

	@SuppressWarnings("unchecked") @Override public void execute(XArray params)
		throws SQLException {
		// The parameters must arrive in this order: type, ticket id, header values, payment or
		// delivery-note values, counterpart flag, series code. The assert checks that nothing
		// follows them.
		final Iterator it = params.iterator();

		ticketType = (String) it.next();
		ticketId = (Integer) it.next();

		final var lines = (XArray) it.next();
		final var payments = (XArray) it.next();

		withCounterparts = (Boolean) it.next();
		seriesCode = (String) it.next();

		assert !it.hasNext();

		// Cleared before any work, so an exception below leaves nextRow returning null.
		rowReady = false;

		// Resets the line table state for this call. The same object is reused across calls.
		prepareLines();

		// Both T and N rewrite the ticket header through loadPayment. Any other type than T, N or
		// A is rejected.
		if (ticketType.equals("T") || ticketType.equals("N")) {
			loadHeader(lines);
			loadPayment(payments); }

		else if (ticketType.equals("A")) {
			loadHeader(lines);
			createDeliveryNote(payments); }

		else
			throw new AssertionError();

		// Delivery notes update the order once their ticket is deleted. Other types do it here,
		// before posting.
		if (!ticketType.equals("A"))
			updateOrderLines(deliveredUnits());

		// Only regular tickets are posted.
		if (ticketType.equals("T"))
			postTicket();

		// Only reached when every step above succeeded.
		rowReady = true; }

	// Settles a regular ticket from the given values and posts it.
	public void settle(
    Integer warehouse, Integer register, XDate date, XTime time,
    String seriesCode, Integer zone, Integer table, Integer vendor,
    Integer ticketId, Integer clientCode, BigDecimal currentTotal,
    BigDecimal newTotal, BigDecimal delivered, BigDecimal voucher,
    Integer cardBank, String cardHolder, String authorization
    ) throws SQLException {
		this.warehouse = warehouse;
		this.register = register;
		this.ticketId = ticketId;
		this.date = date;
		this.time = time;
		ticketType = "T";
		this.seriesCode = seriesCode;

		// checkTotal compares newTotal against this stored value, so prices are adjusted only when
		// the two differ.
		this.total = currentTotal;

		// Must precede updateTicket: the VAT record and ticket number need the register's series,
		// rates, year and ticketLines.
		loadRegister();

		// Arguments follow updateTicket's order. newTotal becomes TOTAL, delivered becomes
		// ENTREGADO and voucher becomes BONO; no comment is written.
		updateTicket(
      vendor, clientCode, newTotal, delivered, voucher,
      cardBank, cardHolder, authorization, zone, table, null);

		postTicket(); }

	/**
	 * Creates the line table once, then reinitializes it at the start of every execute.
	 */
	private void prepareLines() throws SQLException {
		if (ticketLines == null) {
			ticketLines = new TicketLineTable();
			ticketLines.attach(this); }

		ticketLines.initialize(); }

	public void loadHeader(XArray params) throws SQLException {
		// The values are read in this order: warehouse, register, date, time, client code,
		// previous client, stored total.
		final var it = params.iterator();

		warehouse = (Integer) it.next();
		register = (Integer) it.next();
		date = XDate.get(it.next());
		time = XTime.get(it.next());

		final var clientCode = (Integer) it.next();

		previousClient = (Integer) it.next();

		total = (BigDecimal) it.next();

		assert !it.hasNext();

		// Loads the register data first, so the year and ticketLines are ready before the ticket
		// is modified.
		loadRegister();

		ticketLines.modifyTicket(
      ticketId, warehouse, register, "A", date, clientCode, previousClient,
      total); }

	/**
	 * Lets a caller load a register's VAT and account data for a date without settling a ticket.
	 */
	public void selectRegister(
    Integer warehouse, Integer register, XDate date) throws SQLException {
		this.warehouse = warehouse;
		this.register = register;
		this.date = date;

		loadRegister(); }

	private void loadRegister() throws SQLException {
		// Also created here because settle and selectRegister reach this without going through
		// prepareLines.
		if (ticketLines == null) {
			ticketLines = new TicketLineTable();
			ticketLines.attach(this); }

		// One row joins the register, its series and the VAT setup. The column labels below must
		// match that query.
		var result = ticketLines.loadCashBoxIva(warehouse, register, date);

		vatSerie = result.getString("C.IVASTIC");
		clientId = (Integer) result.getObject("C.CLIENTE");

		salesAccount = result.getString("S.CUVENTAS");
		collectionAccount = result.getString("S.CUABONOS");

		counterpartAccount = result.getString("T.CONTRAP");

		// Only rates 1 to 5 exist; index 0 stands for lines without a VAT type.
		for (var i = 1; i <= 5; ++i)
			vatRates[i] = result.getBigDecimal("IVAPOR" + i);

		year = ticketLines.computeYear(date);

		// Fills ANYO of the result row early, so it is set whichever branch later fills NUMERO.
		ticketRow.set("ANYO", year); }

	private BigDecimal equivalenceRate(int rateType) throws SQLException {
		// The whole IVATIPOS table is read once per object and indexed by CODIGO, so codes must
		// fall in 0 to 5.
		if (equivalenceRates == null) {
			equivalenceRates = new BigDecimal[6];

			try (var stmt = createStatement()) {
				final var result =
					stmt.executeQuery("SELECT CODIGO,REQUIV FROM IVATIPOS");

				while (result.next())
					equivalenceRates[result.getInt("CODIGO")] =
						result.getBigDecimal("REQUIV"); } }

		return equivalenceRates[rateType]; }

	@SuppressWarnings("unchecked")
	private void loadPayment(XArray params)
		throws SQLException {
		// Read in this order: vendor, client code, new total, then for T the cash, card, card
		// number, holder and authorization, and finally a comment.
		final var it = params.iterator();

		final var vendor = (Integer) it.next();
		final var receiptNumber = (Integer) it.next();
		final var icon = (BigDecimal) it.next();

		// Either be null or have acquired a value later.
		Integer cardNumber = null;
		String boss = null, authorization = null;

		BigDecimal cash, card;

		// Only T tickets carry payment details. N tickets store zero in ENTREGADO and null in BONO
		// and card data.
		if (ticketType.equals("T")) {
			cash = (BigDecimal) it.next();
			card = (BigDecimal) it.next();

			cardNumber = (Integer) it.next();
			boss = (String) it.next();
			authorization = (String) it.next(); }

		else {
			assert ticketType.equals("N");
			cash = Amounts.ZERO;
			card = null; }

		final String comment = (String) it.next();

		assert !it.hasNext();

		// The client code and new total are passed on unchanged. cash is stored as ENTREGADO and
		// card as BONO.
		updateTicket(
      vendor, receiptNumber, icon, cash, card, cardNumber, boss,
      authorization, null, null, comment); }

	// When the new total differs from the stored one the line prices are
	// adjusted; fails if they can't reach it.
	private void checkTotal(BigDecimal total)
		throws SQLException {
		// adjustPrices returns the total it actually reached. Any mismatch, including a ticket
		// with no priced lines, raises the error.
		if (total.compareTo(this.total) != 0 &&
			total.compareTo(adjustPrices(total)) != 0)
			throw new SQLException("No se ha podido ajustar el importe del ticket."); }

	// Scales the prices of the lines with positive units so that the
	// ticket reaches the requested total. Rounding down leaves their sum
	// at or below the target, so the remainder is then added in steps to
	// the lines with a single unit. Returns the total reached.
	private BigDecimal adjustPrices(BigDecimal limit)
		throws SQLException {
		// Only a lower total is supported. The proportional scaling rounds down, so it can shrink
		// prices but never raise the sum.
		assert limit.compareTo(total) < 0;

		// Parallel lists: index i in each refers to the same ticket line, in LINEA order.
		final var positions = new ArrayList();
		final var vatTypes = new ArrayList();
		final var scales = new ArrayList();
		final var vats = new ArrayList();
		final var quotedPrices = new ArrayList();

		// Counts lines with exactly one unit. Only their prices can absorb the leftover cents
		// exactly, since one cent on the price moves the line amount by one cent.
		var adjustables = 0;

		var linesTotal = Amounts.ZERO;

		// Sum the line amounts and cache line, tax and price data in
		// memory.
		var result = queryPricedLines();

		while (result.next()) {
			final var vat = result.getBigDecimal("UNIDADES");
			final var value = result.getBigDecimal("PRECIOFIN");
			// vat holds the line's units, despite its name; quoted is the line amount before
			// rounding.
			final BigDecimal quoted = vat.multiply(value);

			if (vat.compareTo(Amounts.ONE) == 0)
				++adjustables;

			// Each line is rounded to cents before summing, matching how the ticket total is built
			// from lines.
			linesTotal = linesTotal.add(
				quoted.setScale(2, RoundingMode.HALF_UP));

			positions.add((Integer) result.getObject("LINEA"));
			vatTypes.add((Integer) result.getObject("TIPOIVA"));
			scales.add(lineScale(result));
			vats.add(vat);
			quotedPrices.add(value); }

		// No priced lines in current ticket.
		final var size = positions.size();
		// Returning the stored total makes checkTotal fail, because the requested total differs
		// from it.
		if (size == 0)
			return total;

		// The part of the total not covered by positive-unit lines, such as returned units. It is
		// kept as is and subtracted from the target.
		final var supplied = total.subtract(linesTotal);

		// Calculate adjusted prices proportionally.
		final var treasuryDelta = limit.subtract(supplied);

		// treasuryDelta is the amount the priced lines must now add up to, and settledDelta tracks
		// what the scaled prices reach.
		var settledDelta = Amounts.ZERO;
		// Example: stored total 30.00, a 1-unit line at 10.00 and a 2-unit line at 10.00, target
		// 25.00. Both prices become 10*25/30 = 8.33 (rounded down), so settledDelta is 8.33 +
		// 16.66 = 24.99. The loop below then lifts the single-unit line to 8.34, reaching 25.00.
		for (var i = 0; i < size; ++i) {
			final var vat = (BigDecimal) vats.get(i);
			final var value = ((BigDecimal) quotedPrices.get(i)).
				multiply(treasuryDelta).divide(
					linesTotal, 2, RoundingMode.DOWN);

			settledDelta = settledDelta.add(
				vat.multiply(value).setScale(2, RoundingMode.HALF_UP));
			quotedPrices.set(i, value); }

		// Rounding every price down keeps the scaled sum at or below the target.
		assert settledDelta.compareTo(treasuryDelta) <= 0;

		// Now, settledDelta must equal treasuryDelta balancing out the
		// prices of the single-unit lines.
		while (adjustables > 0 && settledDelta.compareTo(treasuryDelta) < 0) {
			// Spreads the gap evenly over the single-unit lines. If no such line exists the gap
			// stays, and checkTotal then fails.
			BigDecimal step =
				treasuryDelta.subtract(settledDelta).divide(
					BigDecimal.valueOf(adjustables),
					2, RoundingMode.DOWN);

			if (step.signum() == 0)
				step = minimumStep;

			for (var i = 0;
				i < size && settledDelta.compareTo(treasuryDelta) < 0;
				++i)
				if (((BigDecimal) vats.get(i)).compareTo(Amounts.ONE) == 0) {
					// The last step is cut so the sum lands exactly on the target and never passes
					// it.
					if (settledDelta.add(step).compareTo(treasuryDelta) > 0)
						step = treasuryDelta.subtract(settledDelta);

					final BigDecimal newPrice =
						((BigDecimal) quotedPrices.get(i)).add(step);

					quotedPrices.set(i, newPrice);
					settledDelta = settledDelta.add(step); } }

		// Every line is rewritten, not just the changed ones, because all prices were scaled.
		for (var i = 0; i < size; ++i)
			updateLinePrice(
				(Integer) positions.get(i),
				(BigDecimal) quotedPrices.get(i),
				(Integer) vatTypes.get(i), (Integer) scales.get(i));

		// Adds back the unchanged part so the result is comparable with the requested total.
		return settledDelta.add(supplied); }

	private ResultSet queryPricedLines() throws SQLException {
		// The outer join (*=) keeps lines without an article, and their scale then comes from
		// PARGEST. Lines with zero or negative units are excluded.
		if (ticketLinesQuery == null)
			ticketLinesQuery = prepare("SELECT LINEA,UNIDADES,PRECIOFIN,TIPOIVA," +
				"A.ESCALAV FROM TICKETSLIN,ARTICULOS A " +
				"WHERE ARTICULO*=A.CODIGO AND UNIDADES>0 " +
				"ORDER BY TICKET,LINEA INDEX TICKET=?");

		ticketLinesQuery.setObject(1, ticketId);
		return ticketLinesQuery.executeQuery(); }

	// The article's scale, or the default one from PARGEST.
	private Integer lineScale(ResultSet result) throws SQLException {
		final var articleScale = (Integer) result.getObject("A.ESCALAV");

		if (articleScale != null)
			return articleScale;

		// The PARGEST default is read once and cached for the life of this object.
		if (defaultScale == null)
			try (var stmt = createStatement()) {
				final var scale = stmt.executeQuery(
            "SELECT ESCALAV FROM PARGEST WHERE CODIGO=1");

				scale.next();
				defaultScale = (Integer) scale.getObject(1); }

		return defaultScale; }

	private void updateLinePrice(
    Integer ordinal, BigDecimal price, Integer vatType, Integer scale)
    throws SQLException {
		if (lineUpdate == null)
			lineUpdate = prepare("UPDATE TICKETSLIN SET PRECIOFIN=?,PRECIO=? " +
				"WHERE TICKET=? AND LINEA=?");

		// PRECIOFIN keeps the price with VAT. PRECIO gets the net price at the line's scale, or
		// the same value when the line has no VAT type.
		BigDecimal basePrice = price;
		if (vatType != null)
			basePrice = AmountMath.netPrice(
        price, vatRate(vatType), scale);

		var i = 1;
		lineUpdate.setObject(i++, price);
		lineUpdate.setObject(i++, basePrice);

		lineUpdate.setObject(i++, ticketId);
		lineUpdate.setObject(i++, ordinal);

		// Zero rows means the line was not found. This is reported as an error rather than
		// ignored.
		if (lineUpdate.executeUpdate() == 0)
			throw new SQLException(); }

	// Keeps the ticket's number while its type is unchanged, otherwise
	// takes a new one.
	private Integer ticketNumber()
		throws SQLException {
		Integer ticketNumber;

		// Reads the current type and number of the ticket before it is rewritten.
		if (ticketNumberQuery == null)
			ticketNumberQuery = prepare("SELECT EXCLUSIVE TIPO,NUMERO " +
				"FROM TICKETS WHERE CODIGO=?");

		ticketNumberQuery.setObject(1, ticketId);

		var result = ticketNumberQuery.executeQuery();
		result.next();

		// Example: a ticket stored as N and now settled as T gets a fresh T number from
		// ticketLines; a T re-settled as T keeps its number.
		if (ticketType.equals(result.getString("TIPO")))
			ticketNumber = (Integer) result.getObject("NUMERO");

		else
			ticketNumber = ticketLines.nextTicketNumber(warehouse, register, ticketType, date);

		return ticketNumber; }
	
	// Regular tickets also get their VAT record; when the client changes
	// the ticket lines are moved to the new one.
	private void updateTicket(
    Integer bossRegister,
    Integer clientCode, BigDecimal cash, BigDecimal card,
    BigDecimal transfer, Integer cardNumber, String cardBoss,
    String authorization, Integer zone, Integer table, String comment)
    throws SQLException {
		// Runs first so that adjusted line prices are already stored when the VAT record below
		// reads the lines.
		checkTotal(cash);

		if (ticketUpdate == null)
			ticketUpdate = prepare("UPDATE TICKETS SET TIPO=?,FECHA=?,HORA=?," +
				"NUMERO=?,VENDEDOR=?,CLIENTE=?,TOTAL=?,ENTREGADO=?," +
				"BONO=?,PENDIENTE=?,BANTARJETA=?,BANTITULAR=?,BANAUTORIZ=?," +
				"IVASERIE=?,IVANUMERO=?,ZONA=?,MESA=?," +
				"OBSERV=? WHERE CODIGO=?");

		final var ticketNumber = ticketNumber();
		// The number written to TICKETS is also the one nextRow reports.
		ticketRow.set("NUMERO", ticketNumber);

		var i = 1;
		ticketUpdate.setObject(i++, ticketType);
		ticketUpdate.setObject(i++, date);
		ticketUpdate.setObject(i++, time);
		ticketUpdate.setObject(i++, ticketNumber);
		ticketUpdate.setObject(i++, bossRegister);

		ticketUpdate.setObject(i++, clientCode);
		ticketUpdate.setObject(i++, cash);
		ticketUpdate.setObject(i++, card);

		ticketUpdate.setObject(i++, transfer);
		// PENDIENTE is true only for type N tickets.
		ticketUpdate.setObject(i++, ticketType.equals("N"));

		ticketUpdate.setObject(i++, cardNumber);
		ticketUpdate.setObject(i++, cardBoss);
		ticketUpdate.setObject(i++, authorization);
		if (ticketType.equals("T")) {
			ticketUpdate.setObject(i++, vatSerie);
			// insertVatRecord runs while the parameters are bound, so the VAT record exists before
			// the ticket update executes. Its number goes into IVANUMERO.
			ticketUpdate.setObject(i++, insertVatRecord(ticketNumber)); }
		else {
			ticketUpdate.setObject(i++, null);
			ticketUpdate.setObject(i++, null); }
		ticketUpdate.setObject(i++, zone);
		ticketUpdate.setObject(i++, table);

		ticketUpdate.setObject(i++, comment);
		ticketUpdate.setObject(i++, ticketId);

		// No matching ticket row is an error.
		if (ticketUpdate.executeUpdate() == 0)
			throw new SQLException();

		// Moves every line to the new client when it differs from the one passed as previous
		// client.
		if (!clientCode.equals(previousClient)) {
			if (lineClientUpdate == null)
				lineClientUpdate = prepare(
          "UPDATE TICKETSLIN SET CLIENTE=? WHERE TICKET=?");

			i = 1;
			lineClientUpdate.setObject(i++, clientCode);
			lineClientUpdate.setObject(i++, ticketId);

			if (lineClientUpdate.executeUpdate() == 0)
				throw new SQLException(); } }

	@SuppressWarnings("unchecked")
	private void createDeliveryNote(XArray params)
		throws SQLException {
		final var it = params.iterator();
		// Read in this order: a code stored as VENDEDOR in CAJASALB, the delivery note series, the
		// client code used for the query and note, and whether prices come from the article.
		final var clientCode = (Integer) it.next();
		final var deliveryNoteSeries = (String) it.next();
		final var invoiceSeries = (Integer) it.next();
		final boolean automatic = (Boolean) it.next();

		assert !it.hasNext();

		// The client row stays positioned and is read again by the header and line inserts below.
		final var series =
      queryClient(invoiceSeries, deliveryNoteSeries);

		final var deliveryNoteNumber =
      addDeliveryNote(deliveryNoteSeries, invoiceSeries, series);

		registerDeliveryNote(
      clientCode, deliveryNoteSeries, deliveryNoteNumber);

		// Stock is reversed while the ticket lines still exist.
		ticketLines.reverseStock(ticketId);

		insertDeliveryNoteLines(
      deliveryNoteSeries, deliveryNoteNumber, automatic, invoiceSeries,
      series);

		// The units delivered are read before the lines are deleted; the order is updated after
		// the ticket record, whose deletion resets the order, is gone.
		final var delivered = deliveredUnits();
		ticketLines.deleteLines(ticketId);
		ticketLines.deleteTicketRecord(ticketId);
		updateOrderLines(delivered); }

	private Integer addDeliveryNote(
    String serie, Integer invoiceSeries, ResultSet invoiceSeries2)
    throws SQLException {
		final var result = insertDeliveryNote(
      year, serie, invoiceSeries,
      date, invoiceSeries2);

		// For type A the result row reports the delivery note's number instead of a ticket number.
		ticketRow.set("NUMERO", result);
		return result; }

	// Inserts a delivery note header for the client, copying part of its
	// data from the client query, and returns the generated number.
	public Integer insertDeliveryNote(
    Integer year, String deliveryNoteSeries, Integer invoiceSeries,
    XDate date, ResultSet series) throws SQLException {
		if (deliveryNoteWriter == null) {
			deliveryNoteWriter = new DeliveryNoteEditor();
			deliveryNoteWriter.attach(this); }

		// Clears the previous call's values before filling the new header.
		deliveryNoteWriter.clear();
		final var result = deliveryNoteWriter.getRow();

		result.set("ANYO", year);
		result.set("SERIE", deliveryNoteSeries);
		// Left null so the insert assigns the number, which is read back at the end.
		result.setNull("NUMERO");

		result.set("CLIENTE", invoiceSeries);
		result.set("FECHA", date);
		result.set("CAMBIO", Amounts.ONE);
		result.set("BULTOS", Integer.valueOf(0));

		result.set("PESO", Amounts.ZERO);
		result.set("PORTES", Amounts.ZERO);
		result.set("EMBALAJES", Amounts.ZERO);

		result.set("NOFACTURAR", series, "S.NOFACTURAR");
		result.set("TOTALBARAN", Amounts.ZERO);

		result.set("IMPRIMIR", Boolean.valueOf(false));

		// These columns are copied from the client row under the same names.
		final String[] setIdentical = {
			"FORMAPAGO", "DTOCOM", "DTOESP", "DTOPPAG", "RUTA" };

		for (final var k : setIdentical)
			result.set(k, series);

		// A commission from REPCOMISIONES for this client and representative takes priority;
		// otherwise the representative's own is used, and zero when both are null.
		var commission = series.getObject("RC.COMISION");
		final var bossCommission = series.getObject("J.COMISIONJ");

		if (commission == null)
			commission = series.getObject("R.COMISION");

		result.set("REPRESENTANTE", series);
		result.set(
			"COMISION", commission == null ? Amounts.ZERO : commission);

		result.set("JEFEZONA", series, "R.JEFEZONA");
		result.set(
			"COMISIONJ", bossCommission == null ? Amounts.ZERO : bossCommission);

		deliveryNoteWriter.insert();
		return result.getInteger("NUMERO"); }

	// Client data for a delivery note; the client must use currency 1 and
	// must not be blocked.
	public ResultSet queryClient(Integer clientCode, String invoiceSeries)
		throws SQLException {
		// The representative and zone-head joins are inner, so a client lacking either yields no
		// row. REPCOMISIONES is outer-joined.
		if (clientQuery == null)
			clientQuery = prepare("SELECT IVA,MONEDA,FORMAPAGO,TARIFA," +
				"DESCUENTO,DTOCOM,DTOESP,DTOPPAG,RUTA,BLOQUEADO," +
				"REPRESENTANTE,R.COMISION,R.JEFEZONA,J.COMISIONJ," +
				"RC.COMISION,S.NOFACTURAR " +
				"FROM CLIENTES,REPRESENTANTES R,REPRESENTANTES J," +
				"REPCOMISIONES RC,VENSERIES S " +
				"WHERE CODIGO=? AND REPRESENTANTE=R.CODIGO" + 
				" AND R.JEFEZONA=J.CODIGO" +
				" AND REPRESENTANTE*=RC.REPRESENTANTE AND CODIGO*=RC.CLIENTE" +
				" AND ?=S.CODIGO");

		clientQuery.setObject(1, clientCode);
		clientQuery.setObject(2, invoiceSeries);

		final var result = clientQuery.executeQuery();
		// Left on the first row for the caller. Running this statement again closes the previously
		// returned result set.
		result.next();

		// A currency other than 1 is checked first, then the blocked flag. Either one rejects the
		// client.
		if (result.getInt("MONEDA") != 1)
			throw new SQLException("El cliente " + clientCode +
        " no tiene moneda contable (1).");
		else if (result.getBoolean("BLOQUEADO"))
			throw new SQLException("El cliente " + clientCode + " est\u00e1 bloqueado.");

		return result; }

	private void registerDeliveryNote(
    Integer clientCode, String serie, Integer deliveryNoteNumber) 
    throws SQLException {
		// Example: the first argument of this call is clientCode, and it lands in the VENDEDOR
		// column of CAJASALB.
		insertRegisterDeliveryNote(
      warehouse, register, date, clientCode, year, serie, deliveryNoteNumber); }

	// Records in CAJASALB the delivery note issued from a register.
	public void insertRegisterDeliveryNote(
    Integer warehouse, Integer register, XDate date,
    Integer clientCode, Integer year, String invoiceSeries,
    Integer deliveryNoteNumber) throws SQLException {
		// Columns are bound in the order listed here, starting with ALMACEN.
		if (deliveryNoteInsert == null)
			deliveryNoteInsert = prepareInsert(
        "CAJASALB", "ALMACEN", "NUMERO", "FECHA", "HORA",
        "VENDEDOR", "ALBANYO", "ALBSERIE", "ALBNUMERO");

		var i = 1;
		deliveryNoteInsert.setObject(i++, warehouse);
		deliveryNoteInsert.setObject(i++, register);
		deliveryNoteInsert.setObject(i++, date);
		deliveryNoteInsert.setObject(i++, new XTime());

		deliveryNoteInsert.setObject(i++, clientCode);

		deliveryNoteInsert.setObject(i++, year);
		deliveryNoteInsert.setObject(i++, invoiceSeries);
		deliveryNoteInsert.setObject(i++, deliveryNoteNumber);

		deliveryNoteInsert.executeUpdate(); }

	// Inserts one delivery note line for every line of the ticket.
	private void insertDeliveryNoteLines(
    String serie, Integer documentNumber, boolean automatic,
    Integer invoiceSeries, ResultSet invoiceSeries2)
    throws SQLException {
		// Delivery note lines are numbered from 1 in ticket line order.
		var i = 1;

		final var result = queryTicketLines();
		// Read once from the client row. When false, lines without an article get no VAT type.
		final var current =
      invoiceSeries2.getBoolean("IVA");

		while (result.next())
			insertDeliveryNoteLine(
        serie, documentNumber, i++, result, automatic, invoiceSeries,
        current); }

	private ResultSet queryTicketLines() throws SQLException {
		// Inner joins to article, family and client. The statement is shared, so each new call
		// closes the previous result set, and callers finish iterating first.
		if (ticketLinesDetailQuery == null)
			ticketLinesDetailQuery = prepare("SELECT ARTICULO,NOMBRE," +
				"ARTSERIE,UNIDADES,CAJAS,PRECIO,PCOSTE," +
				"DESCUENTO,PRECIOINI,PRECIOFIN,TIPOIVA," +
				"CANON,INVISIBLE," +
				"A.COMISION,A.COMISIONJ,A.VENTAS,A.ABVENTAS," +
				"F.VENTAS,F.ABVENTAS," +
				"C.CUABONOS,C.CUVENTAS " +
				"FROM TICKETSLIN,ARTICULOS A,FAMILIAS F,CLIENTES C " +
				"WHERE ARTICULO=A.CODIGO AND A.FAMILIA=F.CODIGO" +
				" AND CLIENTE=C.CODIGO " +
				"ORDER BY TICKET,LINEA INDEX TICKET=?");

		ticketLinesDetailQuery.setObject(1, ticketId);
		return ticketLinesDetailQuery.executeQuery(); }

	private void insertDeliveryNoteLine(
    String serie, Integer documentNumber, int order, ResultSet tail,
    boolean automatic, Integer invoiceSeries,
    boolean invoiceSeries2) throws SQLException {
		final String article = tail.getString("ARTICULO");
		// This is only the fallback VAT type. A line with an article takes the type resolved for
		// the client instead.
		Integer vatType = invoiceSeries2 ? (Integer) tail.getObject("TIPOIVA") : null;
		var discount = tail.getBigDecimal("DESCUENTO");

		BigDecimal retail = null;

		SQLRow row = null;
		if (article != null) {
			// Throws if the article is unknown, stopping the whole delivery note.
			row = findArticle(article, invoiceSeries);
			vatType = (Integer) row.get("TIPOIVA");

			// In automatic mode discount and price come from the article.
			if (automatic) {
				discount = row.getBigDecimal("DESCUENTO");
				retail = row.getBigDecimal("PRECIO"); } }

		// Otherwise the ticket's initial price is used, without VAT.
		if (article == null || !automatic) {
			// Prices that include VAT are turned into net prices at the article's scale, or at
			// scale 2 when there is no article.
			retail = tail.getBigDecimal("PRECIOINI");
			if (vatType != null)
				retail = AmountMath.netPrice(retail, vatRate(vatType), row == null ? 2 : row.getInt("ESCALAV")); }

		if (deliveryNoteLineWriter == null) {
			deliveryNoteLineWriter = new QuoteLine();
			deliveryNoteLineWriter.attach(this); }

		deliveryNoteLineWriter.clear();
		// Checking is switched off for every line this writer inserts.
		deliveryNoteLineWriter.setRiskEnabled(false);

		final var result = deliveryNoteLineWriter.getRow();

		result.set("ANYO", year);
		result.set("SERIE", serie);
		result.set("NUMERO", documentNumber);
		result.set("CLIENTE", invoiceSeries);
		result.set("FECHA", date);

		result.set("LINEA", Integer.valueOf(order));
		result.set("ARTICULO", article);

		// Passing the line's result set copies the same-named column from it.
		result.set("NOMBRE", tail);
		result.set("ALMACEN", warehouse);
		result.set("ARTSERIE", tail);
		result.set("UNIDADES", tail);
		result.set("CAJAS", tail);

		result.set("PRECIO", retail);
		result.set("DESCUENTO", discount);
		// The discount goes to DTO1 as well. The other two discounts are zeroed.
		result.set("DTO1", discount);
		result.set("DTO2", Amounts.ZERO);
		result.set("DTO3", Amounts.ZERO);

		result.set("PCOSTE", tail);
		result.set("TIPOIVA", vatType);
		// Invisible ticket lines become line type I; every other line becomes N.
		result.set("TIPOLIN", tail.getBoolean("INVISIBLE") ? "I" : "N");

		result.set("CANON", tail);

		result.set("COMISION", tail, "A.COMISION");
		result.set("COMISIONJ", tail, "A.COMISIONJ");

		deliveryNoteLineWriter.insert(); }

	// Looks the article up for the client; its VAT type is replaced by the
	// one that applies to the client.
	public SQLRow findArticle(
    String article, Integer clientCode) throws SQLException {
		if (articleLookup == null) {
			articleLookup = new ArticleLookup();
			articleLookup.attach(this); }

		// A null result means the article is unknown, which is reported with its code.
		final var result = articleLookup.find(article, "C", clientCode, Amounts.ONE);

		if (result == null)
			throw new SQLException("No se ha encontrado el art\u00edculo '" + article + "'.");

		final Integer vatType = result.getInteger("TIPOIVA");
		// The VAT type is replaced with the one ticketLines resolves for this client.
		result.set("TIPOIVA", ticketLines.resolveIvaType(clientCode, vatType));

		return result; }

	public BigDecimal vatRate(int taxType) {
		// Reads the rate from ticketLines, which must already exist; this is independent of the
		// register's vatRates array.
		return ticketLines.getIvaPercent(taxType); }

	// Marks the units of the related order as served or cancelled.
	private void updateOrderLines(HashMap delivered)
		throws SQLException {
		// A null result means no order is linked to the ticket, so there is nothing to update.
		var result = queryOrderLines();
		if (result == null)
			return;

		if (orderLineUpdate == null)
			orderLineUpdate = prepare("UPDATE VENPEDLIN " +
				"SET UNISERVIDO=?,UNIANULADO=? WHERE ANYO=? " +
				"AND SERIE=? AND NUMERO=? AND LINEA=?");

		while (result.next()) {
			var i = 1;

			final var article = result.getString("ARTICULO");

			// delivered maps an article to units not yet assigned to an order line. Articles
			// absent from the map count as zero.
			var part = (BigDecimal) delivered.get(article);
			final var orderPart = result.getBigDecimal("UNIDADES");

			if (part == null)
				part = Amounts.ZERO;

			var serviced = part;

			var cancelled = Amounts.ZERO;

			// Serviced units are capped at the ordered units, and only a shortfall is cancelled.
			// Example: 5 delivered and order lines of 3 and 4 give 3 served, 0 cancelled, then 2
			// served, 2 cancelled.
			if (serviced.compareTo(orderPart) > 0)
				serviced = orderPart;
			else
				cancelled = orderPart.subtract(serviced);

			// Consumes the assigned units, so later order lines for the same article only see what
			// remains.
			delivered.put(article, part.subtract(serviced));
			orderLineUpdate.setObject(i++, serviced);
			orderLineUpdate.setObject(i++, cancelled);

			orderLineUpdate.setObject(i++, result.getObject("ANYO"));
			orderLineUpdate.setObject(i++, result.getObject("SERIE"));
			orderLineUpdate.setObject(i++, result.getObject("NUMERO"));
			orderLineUpdate.setObject(i++, result.getObject("LINEA"));

			if (orderLineUpdate.executeUpdate() == 0)
				throw new SQLException(); } }

	private HashMap deliveredUnits()
		throws SQLException {
		// Totals units per article across all ticket lines; negative units reduce the total.
		final var result = new HashMap();
		var table = queryTicketLines();

		while (table.next()) {
			final var article = table.getString("ARTICULO");
			// Lines without an article are not counted.
			if (article == null)
				continue;

			var total = (BigDecimal) result.get(article);
			final var box = table.getBigDecimal("UNIDADES");

			if (total == null)
				total = box;
			else
				total = total.add(box);

			result.put(article, total); }

		return result; }

	private ResultSet queryOrderLines() throws SQLException {
		if (orderQuery == null)
			orderQuery = prepare("SELECT EXCLUSIVE ANYO,SERIE,NUMERO,P.ANYO " +
				"FROM VENPEDTPV,VENPEDIDOS P WHERE TICKET=? AND ANYO=P.ANYO " +
				"AND SERIE=P.SERIE AND NUMERO=P.NUMERO");

		orderQuery.setObject(1, ticketId);

		var result = orderQuery.executeQuery();
		// A ticket with no linked order is a valid case, returned as null.
		if (!result.next())
			return null;

		final var year = (Integer) result.getObject("ANYO");
		final var serie = result.getString("SERIE");
		final var number = (Integer) result.getObject("NUMERO");

		if (orderLinesQuery == null)
			orderLinesQuery = prepare("SELECT EXCLUSIVE ANYO,SERIE,NUMERO,LINEA," +
				"ARTICULO,UNIDADES FROM VENPEDLIN " +
				"ORDER BY ANYO,SERIE,NUMERO,LINEA " +
				"INDEX ANYO=?,SERIE=?,NUMERO=?");

		var i = 1;
		orderLinesQuery.setObject(i++, year);
		orderLinesQuery.setObject(i++, serie);
		orderLinesQuery.setObject(i++, number);

		return orderLinesQuery.executeQuery(); }

	private Integer insertVatRecord(Integer invoiceSeries)
		throws SQLException {
		// Indexed by VAT type, with 0 for exempt lines and 1 to 5 for rates; all start at zero.
		final var taxable = new BigDecimal[6];
		final var tax = new BigDecimal[6];
		final var total = new BigDecimal[6];

		Arrays.fill(taxable, Amounts.ZERO);
		Arrays.fill(tax, Amounts.ZERO);
		Arrays.fill(total, Amounts.ZERO);

		// Per-account net amounts are only collected when the counterpart breakdown is requested.
		TreeMap accounting = null;
		if (withCounterparts)
			accounting = new TreeMap();

		var result = queryTicketLines();

		while (result.next())
			addLineAmounts(result, taxable, tax, total, accounting);

		// invoiceSeries here carries the ticket number, stored as both TICKETINI and TICKETFIN.
		return writeVatRecord(invoiceSeries, taxable, tax, total, accounting); }

	private Integer writeVatRecord(
    Integer invoiceSeries, BigDecimal[] taxable, BigDecimal[] tax,
    BigDecimal[] total, TreeMap accounting)
    throws SQLException {
		if (vatReportWriter == null) {
			vatReportWriter = new VatRecord();
			vatReportWriter.attach(this); }

		// Starts a fresh IVAREP record on the reused writer.
		vatReportWriter.prepareRecord("IVAREP");
		final var result = vatReportWriter.getRow();

		result.set("TICKETINI", invoiceSeries);
		result.set("TICKETFIN", invoiceSeries);
		result.set("TRIBPDTENV", Boolean.valueOf(pendingTribute));

		// Recalculate the taxable bases from the totals with VAT and keep
		// the difference from the line sums.
		var remain = Amounts.ZERO;

		// Each base is recomputed from the gross total, and remain collects the recomputed bases
		// minus the line sums. Example: gross 12.10 at 21% gives base 10.00; if the line nets
		// added up to 10.01, remain becomes -0.01. The exempt base at index 0 is not recomputed.
		for (var i = 1; i <= 5; ++i) {
			final var breakdown = remain.subtract(taxable[i]);

			taxable[i] = total[i].multiply(Amounts.HUNDRED).
				divide(Amounts.HUNDRED.add(vatRates[i]),
				2, RoundingMode.HALF_UP);

			tax[i] = total[i].subtract(taxable[i]);
			remain = breakdown.add(taxable[i]); }

		// Assign the difference to the account with the greatest absolute
		// amount.
		if (withCounterparts && remain.signum() != 0) {
			// The difference goes to the account with the largest absolute amount. The strict
			// comparison keeps the first such account in key order on ties. Example: {A: 50.00, B:
			// -60.00} with remain -0.01 leaves B at -60.01.
			String id = null;
			BigDecimal amount = Amounts.ZERO;

			for (final var obj : (Set) accounting.entrySet()) {
				final var entry = (Map.Entry) obj;
				final var amount2 = (BigDecimal) entry.getValue();

				if (amount.abs().compareTo(amount2.abs()) < 0) {
					id = (String) entry.getKey();
					amount = amount2; } }

			assert id != null;
			accounting.put(id, amount.add(remain)); }

		XArray accounting2 = null;
		// Each entry becomes a triple: account key, what vatReportWriter.getAccount returns for
		// it, and the amount. The triples follow key order.
		if (withCounterparts) {
			accounting2 =
				new XArray(accounting.size());

			for (final var obj : (Set) accounting.entrySet()) {
				final var entry = (Map.Entry) obj;
				final var e = new XArray(3);

				e.add(entry.getKey());
				e.add(vatReportWriter.getAccount(
					(String) entry.getKey()));
					e.add(entry.getValue());

					accounting2.add(e); } }

		result.set("ANYO", year);
		result.set("SERIE", vatSerie);
		result.set("CONTIP", "C");
		// The record is booked to the register's client, not to the ticket's client.
		result.set("CONCOD", clientId);
		result.set("FECHAREG", date);
		result.set("HORAREG", time);
		result.set("FECHADOC", date);
		result.set("FECHAOPE", date);
		result.set("CAMBIO", Amounts.ONE);

		// Only VAT is filled; equivalence surcharge bases and amounts stay zero, while their rates
		// are still written.
		for (var i = 1; i <= 5; ++i) {
			result.set("IVABIM" + i, taxable[i]);
			result.set("IVAPOR" + i, vatRates[i]);
			result.set("IVAIMP" + i, tax[i]);

			result.set("RECBIM" + i, Amounts.ZERO);
			result.set("RECPOR" + i, equivalenceRate(i));
			result.set("RECIMP" + i, Amounts.ZERO); }

		// Lines without a VAT type end up in the exempt base.
		result.set("BASEEX", taxable[0]);
		result.set("PRONPAGO", Amounts.ZERO);
		result.set("GASTOSF", Amounts.ZERO);
		result.set("SUPLIDOS", Amounts.ZERO);

		result.set("BASERET", Amounts.ZERO);
		result.set("PORRET", Amounts.ZERO);
		result.set("IMPRET", Amounts.ZERO);

		result.set("FORMAPAGO", Integer.valueOf(1));

		final var values = new XArray();

		values.clear();
		// Options in order: counterpart flag, two false flags, then the triples or null.
		values.add(Boolean.valueOf(withCounterparts));

		values.add(Boolean.valueOf(false));
		values.add(Boolean.valueOf(false));

		values.add(withCounterparts ? accounting2 : null);

		vatReportWriter.setOptions(values);
		vatReportWriter.insert();

		// NUMERO is read back after the insert and becomes the ticket's IVANUMERO.
		return result.getInteger("NUMERO"); }

	// Lines without VAT type are added to the exempt base (index 0).
	private void addLineAmounts(
    ResultSet tail, BigDecimal[] taxable, BigDecimal[] tax,
    BigDecimal[] total, TreeMap accounting)
    throws SQLException {
		final var vat =
			(Integer) tail.getObject("TIPOIVA");

		// Lines without a VAT type are summed at index 0.
		final var i = vat == null ? 0 : vat.intValue();

		final var box = tail.getBigDecimal("UNIDADES");

		// The net amount uses PRECIO and the gross amount uses PRECIOFIN, each rounded to cents.
		// The tax is their difference. Example: 3 units at 0.8264 net and 1.00 gross give 2.48,
		// 3.00 and 0.52.
		final BigDecimal amount =
			box.multiply(tail.getBigDecimal("PRECIO")).
			setScale(2, RoundingMode.HALF_UP);

		taxable[i] = taxable[i].add(amount);

		final BigDecimal gross =
			box.multiply(tail.getBigDecimal("PRECIOFIN")).
			setScale(2, RoundingMode.HALF_UP);

		tax[i] = tax[i].add(gross.subtract(amount));
		total[i] = total[i].add(gross);

		// Zero net amounts are never added to the account breakdown.
		if (accounting == null || amount.signum() == 0)
			return;

		addToAccount(
      tail,
			amount, accounting); }

	// Sales (returns, for negative amounts) go to the article's account,
	// else the family's, else the register series' and finally to the
	// counterpart of the VAT series.
	private void addToAccount(
    ResultSet tail, BigDecimal amount, TreeMap accounting)
    throws SQLException {
		final var returned = amount.signum() < 0;

		// Negative amounts use the return columns and the register's collection account.
		final String column = returned ? "ABVENTAS" : "VENTAS";

		var account = tail.getString("A." + column);

		if (account == null)
			if ((account = tail.getString("F." + column)) == null) {
				account = returned ? collectionAccount : salesAccount;

				if (account == null) {
					account = counterpartAccount;

					// With no account at any level, the whole settlement fails.
					if (account == null)
						throw new SQLException("No se ha especificado la contrapartida en la serie de IVA '" + vatSerie + "'."); } }

		final var previous = (BigDecimal) accounting.get(account);
		final BigDecimal result = previous == null ? amount : previous.add(amount);

		// A sum of zero removes the account; a later line may add it again.
		if (result.signum() == 0)
			// Amounts that cancel out are dropped.
			accounting.remove(account);
		else
			accounting.put(account, result); }

	private void postTicket()
		throws SQLException {
		assert ticketType.equals("T");

		// Posting happens here only when the configuration selects one of the two paths; otherwise
		// the ticket is left unposted.
		if (accountingMode) {
			assert !stockMode;

			if (ticketAccounting == null) {
				ticketAccounting = new TicketKey();
				ticketAccounting.attach(this); }

			ticketAccounting.processTicket(ticketId, seriesCode); }

		if (stockMode) {
			assert !accountingMode;

			if (ticketPosting == null) {
				// The sender is built once, bound to this procedure and a request from
				// TbaiQueueProcessor, and reused for later tickets.
				final var result = TbaiQueueProcessor.requestFor(this);

				ticketPosting = new TicketInvoiceSender();
				ticketPosting.bind(this, result); }

			ticketPosting.send(ticketId); } }

	@Override public SQLRow nextRow() {
		// Returns the row at most once per successful execute and then clears the flag.
		final boolean success = rowReady;
		rowReady = false;

		return success ? ticketRow : null; }

	@Override public void close() {
		// Statement fields are nulled so a later use prepares them again.
		closeQuietly(ticketNumberQuery);
		ticketNumberQuery = null;

		closeQuietly(ticketUpdate);
		ticketUpdate = null;

		closeQuietly(lineClientUpdate);
		lineClientUpdate = null;

		closeQuietly(lineUpdate);
		lineUpdate = null;

		closeQuietly(clientQuery);
		clientQuery = null;

		closeQuietly(deliveryNoteInsert);
		deliveryNoteInsert = null;

		closeQuietly(ticketLinesQuery);
		ticketLinesQuery = null;

		closeQuietly(ticketLinesDetailQuery);
		ticketLinesDetailQuery = null;

		closeQuietly(orderQuery);
		orderQuery = null;

		closeQuietly(orderLinesQuery);
		orderLinesQuery = null;

		closeQuietly(orderLineUpdate);
		orderLineUpdate = null;

		closeQuietly(vatReportWriter);
		closeQuietly(ticketLines);
		closeQuietly(deliveryNoteWriter);
		closeQuietly(deliveryNoteLineWriter);
		closeQuietly(articleLookup);
		closeQuietly(ticketAccounting);
		closeQuietly(ticketPosting); } }
