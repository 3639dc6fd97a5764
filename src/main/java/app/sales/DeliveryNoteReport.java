/*
 * Builds delivery note pages for print and mail from one stored-procedure result. In that result,
 * a row with a non-null "ANYO" starts a note, and the rows after it with a null "ANYO" are that
 * note's lines. getPage drives everything. When no output is pending, it loads the next note's
 * header into the shared report object, lays all lines, subtotals and totals out into bodyLines
 * and footerLines, and counts the pages. Later calls print those lists page by page from bodyIndex
 * and footerIndex, then again for each extra copy. VAT and surcharge bases gathered per rate slot
 * become the tax summary, and attachAndSend mails each finished note through a mail session opened
 * on first use.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import lib.io.FileUtils;
import lib.util.Accumulator;
import lib.util.Attachment;
import lib.util.MailSession;
import lib.io.CloseOnError;
import lib.util.SmtpMailer;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 *
 * Report printing supports print and mail formats
 *
 */

public class DeliveryNoteReport extends ReportSection2
{
  /**
   * True when assertions are disabled for this class; it gates the index and format checks in
   * selectFormat and getSecondaryFormat, so those checks run only with assertions enabled.
   */
  private static final boolean $assertionsOff = !DeliveryNoteReport.class.desiredAssertionStatus();
  /**
   * Shared report object holding the header row, the line row factory, the format cache, the page
   * list, the options and the query, so every method here reads and writes state through it.
   */
  final PrintLineReport context;

  /**
   * Lines still to print in the body table, in order. Entries are DataRow lines (item, fiscal
   * address or total rows), plain String text lines, or null entries that print as blank padding.
   */
  protected XArray bodyLines = new XArray();
  /**
   * Footer rows (total rows, discounts, wrapped observations) printed after the body; footerIndex
   * marks the next one to print.
   */
  protected XArray footerLines = new XArray();
  /**
   * pendingMail is set only by the "VenAlbPdtesMail" request and stops applyMailSettings from
   * replacing the mailer per note. needsHeader stays true until the closing footer block of the
   * current copy has been placed, and while true it keeps hasPendingLines true.
   */
  private boolean pendingMail, needsHeader;
  /**
   * Blank page that getPage hands out for even indexes when nothing is pending; selectFormat
   * refreshes it, and it is null unless the format reuses pages.
   */
  private ReportPage cachedPage;
  /**
   * Copy passes: copyIndex starts at 0 (or 1 in "Copias" mode) and extra passes run while it is
   * below copyCount. For NUMCOPIAS 2, passes run with copyIndex 0, 1 and 2: the original plus two
   * copies.
   */
  private int copyCount, copyIndex;
  /**
   * Current page within the current copy, and the page total that computePages sets once per note;
   * both are printed as "n  /  total".
   */
  private int pageNumber, pageCount;
  /**
   * Read positions into bodyLines and footerLines. They carry over between getPage calls so each
   * page continues where the last stopped, and they reset to 0 at each new note or copy.
   */
  protected int bodyIndex, footerIndex;
  /**
   * Taxable bases per rate slot, indexed by VAT id. Slot 0 holds amounts with no VAT to add (a
   * note without VAT, or prices that already include it), and slots 1 to 5 hold the VAT types. A
   * VAT id above 5 falls outside the arrays. fillPage zeroes both arrays for each note.
   */
  private BigDecimal[] vatBases = new BigDecimal[6],
                       surchargeBases = new BigDecimal[6];
  /**
   * Value of "OBTENER" when the request came in that form, otherwise null. A null value takes the
   * copy count from NUMCOPIAS; "Copias" starts copyIndex at 1.
   */
  private Object printMode;
  private SQLQuery query;
  /**
   * Connected on the first send and reused across notes until closeMailSession clears it.
   */
  private MailSession mailSession;

  /**
   * Creates the option parameters on the shared report only when they are absent, so one set
   * serves the whole report. It then runs the query at once, so the cursor is open before the
   * first getPage.
   */
  protected DeliveryNoteReport(PrintLineReport report,
                               Rectangle rectangle, XMap map)
    throws SQLException
  {
    super(rectangle);
    context = report;
    if (report.printOptions == null)
      report.printOptions = new ManagementParams(report.getConnection());
    openQuery(map);
  }

  /**
   * Builds one parameter list from the request map and binds the whole list to the single "?" of
   * the procedure call. Three request shapes are accepted: a pending-mail key, an "OBTENER"
   * selection with range and filter keys, or one note given by ANYO, SERIE and NUMERO with its
   * printing options.
   */
  private void openQuery(XMap map)
  {
    XArray params = new XArray();
    if (map.containsKey("VenAlbPdtesMail"))
    {
      pendingMail = true;
      params.add((map).get("VenAlbPdtesMail"));
    }
    else if (map.containsKey("OBTENER"))
    {
      // Parameters OBTENER { ALBPRN, PDTFACT, ANYO, SERIE, NUMINI, NUMFIN, CLIENTE, FECHAINI, FECHAFIN }
      printMode = (map).get("OBTENER");
      params.add((map).get("ALBPRN"));
      params.add((map).get("PDTFACT"));
      params.add((map).get("ANYO"));
      params.add((map).get("SERIE"));
      params.add((map).get("NUMINI"));
      params.add((map).get("NUMFIN"));
      params.add((map).get("CLIENTE"));
      params.add((map).get("FECHAINI"));
      params.add((map).get("FECHAFIN"));
    }
    else
    {
      // Parameters { ANYO, SERIE, NUMERO, ALBVALOR, NUMCOPIAS, FORMATO }
      params.add((map).get("ANYO"));
      params.add((map).get("SERIE"));
      params.add((map).get("NUMERO"));
      params.add((map).get("ALBVALOR"));
      params.add((map).get("NUMCOPIAS"));
      params.add((map).get("FORMATO"));
    }
    // The query is registered on the shared report, so its hooks read the same cursor this class
    // advances.
    query = context.createQuery("CALL " + context.queryName() + " (?)");
    context.setQuery(query);
    query.set(1, params);
    query.run();
  }

  /**
   * Finished only when the cursor has no more rows and the current note has no unprinted lines, no
   * unplaced closing block and no copies left.
   */
  private boolean isDone()
  {
    return !query.hasNext() && !hasPendingOutput();
  }

  private boolean hasPendingOutput()
  {
    return hasPendingLines() || hasMoreCopies();
  }

  private boolean hasPendingLines()
  {
    return bodyIndex < bodyLines.size() ||
           footerIndex < footerLines.size() || needsHeader;
  }

  private boolean hasMoreCopies()
  {
    return copyIndex < copyCount;
  }

  /**
   * Advances the page number while lines remain in the current copy; otherwise it rewinds both
   * print positions and starts the next copy at page 1. Callers must check hasPendingOutput first,
   * since this throws when nothing is pending.
   */
  private void nextPage()
  {
    if (hasPendingLines())
      pageNumber++;
    else if (hasMoreCopies())
    {
      footerIndex = bodyIndex = 0;
      needsHeader = true;
      pageNumber = 1;
      copyIndex++;
    }
    else
      throw new AssertionError();
  }

  /**
   * Loads the note header from the current cursor row, which must be a header row with a non-null
   * "ANYO". It then moves the cursor past that row so fillPage starts at the first line row.
   * Header columns are 1-based and filled by name. selectFormat runs before addPackageLines
   * because the format decides how package data is shown, and only non-valued sheet formats fold
   * that data into one field.
   */
  private PageFormat buildPage(int index)
  {
    if (query.get("ANYO") == null)
      throw new AssertionError();
    copyCount = printMode == null ? query.getInt("NUMCOPIAS") : 0;
    copyIndex = "Copias".equals(printMode) ? 1 : 0;
    for (int col = 1; col <= context.headerFields.size(); col++)
      context.headerFields.set(col,
                         query.get(context.headerFields.getColumnName(col)));
    // Notes flagged "PENDIENTE" are recorded by key in the shared pending set.
    if (query.getBoolean("PENDIENTE"))
      recordDeliveryKey(context.headerFields);
    PageFormat format = selectFormat(index);
    if (!format.hasValues && format.sheetFormat)
      addPackageLines(format);
    applyMailSettings();
    query.next();
    return format;
  }

  /**
   * For ordinary requests each note row may carry its own SMTP settings. A mailer goes into
   * context.reportModel only when both the address and the host are non-blank; otherwise the
   * earlier value is kept.
   */
  private void applyMailSettings()
  {
    if (pendingMail)
      return;
    String email = query.getString("R.EMAIL");
    String bcc = query.getString("R.MAILBCC");
    String smtpHost = query.getString("R.MAILSMTP");
    Integer port = query.getInteger("R.MAILPORT");
    String security = query.getString("R.MAILSECUR");
    boolean ssl = query.getBoolean("R.MAILTRUST");
    String user = query.getString("R.MAILUSER");
    byte[] password = query.getBytes("R.MAILPASS");
    if (email != null && smtpHost != null &&
        !email.trim().isEmpty() && !smtpHost.trim().isEmpty())
      context.reportModel = new SmtpMailer(smtpHost, port, user, password,
                                           security, ssl, email, bcc);
  }

  /**
   * The key is "ANYO,SERIE,NUMERO": for example, 7, "B" and 15 give "7,B,15". Locking on the set
   * lets other threads share it, and nothing is recorded when the report keeps no pending set.
   */
  private void recordDeliveryKey(DataRow row)
  {
    if (context.pendingSet != null)
      synchronized (context.pendingSet)
      {
        StringBuilder key = new StringBuilder(14);
        key.append(row.getValue("ANYO"));
        key.append(',');
        key.append(row.getValue("SERIE"));
        key.append(',');
        key.append(row.getValue("NUMERO"));
        context.pendingSet.add(key.toString());
      }
  }

  /**
   * Folds weight and volume into one header text so a single field shows them. With packages
   * shown, BULTOS becomes the package count followed by "      label:  value" parts for weight and
   * volume. Without packages but with weight shown, the folding goes into PESO instead. Each part
   * is added only when its column is non-null and its show flag is on.
   */
  private void addPackageLines(PageFormat format)
  {
    if (format.showPackages)
    {
      StringBuilder text = new StringBuilder();
      if (!context.headerFields.isNull("BULTOS"))
        text.append(context.headerFields.getValue("BULTOS").toString());
      if (!context.headerFields.isNull("PESO") && format.showWeight)
      {
        text.append("      " + format.weightLabel + ":  ");
        text.append(format.decimalFormat.format(context.headerFields.getDecimal("PESO")));
      }
      if (!context.headerFields.isNull("VOLUMEN") && format.showVolume)
        text.append("      " + format.volumeLabel + ":  " + context.headerFields.getValue("VOLUMEN"));
      context.headerFields.set("BULTOS", text.toString());
    }
    else if (format.showWeight)
    {
      StringBuilder text = new StringBuilder();
      if (!context.headerFields.isNull("PESO"))
        text.append(format.decimalFormat.format(context.headerFields.getDecimal("PESO")));
      if (!context.headerFields.isNull("VOLUMEN") && format.showVolume)
        text.append("      " + format.volumeLabel + ":  " + context.headerFields.getValue("VOLUMEN"));
      context.headerFields.set("PESO", text.toString());
    }
  }

  /**
   * Must run after fillPage, since the page total depends on the complete bodyLines and
   * footerLines and on both layouts.
   */
  private void computePages(PageFormat format1, PageFormat format2)
  {
    pageCount = ReportJob
      .countRowPages(format1.layout, format2.layout, bodyLines,
                     footerLines, format1.bodyHeight);
    pageNumber = 1;
  }

  /**
   * Copies the line columns into a new row and derives price, net and amount. When prices include
   * VAT, the rate is taken out of the price at the scale "ESCALAV", and the line then counts in
   * slot 0. That rate includes the surcharge when the customer has "REQUIV" and the line does not
   * turn it off. With an accumulator, the discounted amount goes into the VAT and surcharge base
   * slots. A discount too wide for its column moves into the name as an extra line, and the column
   * shows "...".
   */
  private DataRow buildRow(PageFormat format, Accumulator acc)
  {
    DataRow row = context.lineParams.createRow();
    for (String name : (ArrayList<String>) context.lineFieldNames)
      row.set(name, query.get(name));
    BigDecimal quantity = row.getDecimal("UNIDADES");
    BigDecimal price = row.getDecimal("PRECIO");
    BigDecimal discount = row.getDecimal("DESCUENTO");
    boolean requiv = context.headerFields.getBoolean("REQUIV");
    // A null on the line means the surcharge follows the header flag; only an explicit false turns
    // it off.
    Boolean requivF = (Boolean) query.get("REQUIV");
    // Without VAT on the note, every line uses slot 0.
    int vatId = context.headerFields.getBoolean("IVA")
                  ? row.getInt("TIPOIVA") : 0;
    if (vatId > 0)
    {
      BigDecimal vatRate = vatRateFor(vatId);
      row.set("IVAPOR", vatRate);
      if (format.pricesIncludeVat)
      {
        // Removes VAT from price
        if (requiv && (requivF == null || requivF))
          vatRate = vatRate.add(surchargeRateFor(vatId));
        price = AmountMath.applyVatRate(price, vatRate,
                                         query.getInt("ESCALAV"));
        row.set("PRECIO", price);
        vatId = 0;
      }
    }
    if (acc != null)
    {
      // NETO is the discounted price of one unit; IMPORTE is the discounted price times the
      // quantity.
      row.set("NETO", AmountMath.applyDiscount(Amounts.ONE, price, discount));
      BigDecimal amount = AmountMath.applyDiscount(quantity, price, discount);
      // Only lines with a real VAT id add to a surcharge base, so surchargeBases[0] never grows
      // here.
      if (vatId > 0 && requiv && (requivF == null || requivF))
        surchargeBases[vatId] = surchargeBases[vatId].add(amount);
      vatBases[vatId] = vatBases[vatId].add(amount);
      row.set("IMPORTE", amount);
    }
    String name = row.getString("NOMBRE");
    String discountText = DiscountCalculator.formatDiscount(row, format.decimalComma);
    if (format.discountNoteLabel != null && discountText != null &&
        context.headerFields.getBoolean("ALBVALOR") && !format.layout.fits("DESCUENTO", discountText))
    {
      row.set("NOMBRE", name + "\n"+format.discountNoteLabel+":  " + discountText);
      discountText = "...";
    }
    row.set("DESCUENTO", discountText);
    // Called last so the hook sees the finished row, including the replaced DESCUENTO text.
    context.onHeader(row);
    return row;
  }

  /**
   * A per-note rate in a column such as "IVAPOR2" takes precedence; otherwise the configured VAT
   * type's rate is used.
   */
  private BigDecimal vatRateFor(int vatId)
  {
    BigDecimal rate = context.headerFields.getDecimal("IVAPOR" + vatId);
    if (rate == null)
      rate = context.printOptions.getGeneralParams().getIvaParams().getIvaType(vatId).getRate();
    return rate;
  }

  /**
   * Same lookup as vatRateFor, using the "RECPOR" columns and the VAT type's surcharge.
   */
  private BigDecimal surchargeRateFor(int vatId)
  {
    BigDecimal rate = context.headerFields.getDecimal("RECPOR" + vatId);
    if (rate == null)
      rate = context.printOptions.getGeneralParams().getIvaParams().getIvaType(vatId).getSurcharge();
    return rate;
  }

  /**
   * Adds the row's values into the running totals map, keyed by column name. An Integer value is
   * summed as an int, anything else as a BigDecimal, so each map value must start with the
   * matching type. Null row values leave a total unchanged. A present IMPORTE goes into acc, so
   * acc must be non-null whenever rows carry an amount.
   */
  private void accumulateTotals(DataRow row, Map map, Accumulator acc)
  {
    for (Map.Entry entry : (Set<Map.Entry>) map.entrySet())
    {
      Object value = row.getValue((String) entry.getKey());
      if (value != null)
      {
        if (value instanceof Integer)
          entry.setValue(((Integer) entry.getValue()).intValue() +
                         ((Integer) value).intValue());
        else
          entry.setValue(((BigDecimal) entry.getValue()).add((BigDecimal) value));
      }
    }
    BigDecimal amount = row.getDecimal("IMPORTE");
    if (amount != null)
      acc.add(amount);
  }

  /**
   * Adds a line to body lines list.
   */
  private void addTaxAddress(String text)
  {
    // A null text is skipped, so absent address parts leave no blank line.
    if (text != null)
    {
      DataRow row = context.lineParams.createRow();
      row.set("DIRFISCAL", text);
      bodyLines.add(row);
    }
  }

  /**
   * Writes the fiscal recipient at the top of the body, but only when the format has a label and
   * the note has a fiscal name. The width test measures "label:    name label:    ", so the name
   * stays beside the label only with a label's width to spare; otherwise the label and the name go
   * on two lines.
   */
  private void addRecipientBlock(PageFormat format)
  {
    String fiscalName = context.headerFields.getString("NOMBREF");
    if (format.fiscalNameLabel != null && fiscalName != null)
    {
      String labelPad = format.fiscalNameLabel + ":    ";
      String measured = labelPad + fiscalName + labelPad;
      if (FontStyle.SMALL.stringWidth(measured)
            > format.layout.getColumnArea("NOMBRE").width)
      {
        // Move the fiscal name to a second text line
        bodyLines.add(format.fiscalNameLabel + ":");
        addTaxAddress(context.headerFields.getString("NOMBREF"));
      }
      else
      {
        // Add the fiscal name in the body lines
        DataRow row = context.lineParams.createRow();
        row.set("NOMBRE", labelPad);
        row.set("DIRFISCAL", fiscalName);
        bodyLines.add(row);
      }
      addTaxAddress(context.headerFields.getString("NOMBREC"));
      addTaxAddress(context.headerFields.getString("DOMICILIO"));
      addTaxAddress(context.headerFields.getString("DOMICILIO2"));
      // Postal code and town share one line as "code  town"; the line is skipped when both are
      // null.
      StringBuilder cityLine = new StringBuilder();
      String postalCode;
      if ((postalCode = context.headerFields.getString("CPOSTAL")) != null)
        cityLine.append(postalCode + "  ");
      String town;
      if ((town = context.headerFields.getString("POBLACION")) != null)
        cityLine.append(town);
      if (cityLine.length() > 0)
        addTaxAddress(cityLine.toString());
      addTaxAddress(context.headerFields.getString("PROVINCIA"));
      if (format.sheetFormat)
        addTaxAddress(context.headerFields.getString("PAIS"));
      bodyLines.add(""); // Separates client address
    }
  }

  /**
   * Wraps the text into NOMBRE-width lines for both layouts and appends them to the body.
   */
  private void addNotesSection(PageFormat format1, PageFormat format2,
                               String text)
  {
    ReportJob
      .addLines(format1.layout, format2.layout, "NOMBRE", bodyLines, text, true);
  }

  /**
   * Starts from "\n" so the block is set apart from the lines above. A length above 1 means at
   * least one field was shown, because breaks are added only after content.
   */
  private void addContactLines(PageFormat format1, PageFormat format2)
  {
    StringBuilder builder = new StringBuilder("\n");
    // Contact information
    appendField(builder, format1.showPhone, format1.phoneLabel, "TELEFONO", true);
    appendField(builder, format1.showReference, format1.referenceLabel, "REFERENCIA", true);
    appendField(builder, format1.showRoute, format1.routeLabel, "RUTA", false);
    // Shipping information
    appendField(builder, format1.showAgency, format1.agencyLabel, "AGENCIA", true);
    appendField(builder, format1.showCarriage, format1.carriageLabel, "TPORTES", false);
    appendField(builder, format1.showPackages, format1.packagesLabel, "BULTOS", true);
    appendField(builder, format1.showWeight, format1.weightLabel, "PESO", false);
    appendField(builder, format1.showVolume, format1.volumeLabel, "VOLUMEN", false);
    if (builder.length() > 1)
      addNotesSection(format1, format2, builder.toString());
  }

  /**
   * A field with newlineFirst always closes the current line, even when the field itself is
   * hidden; a field without it joins the current line after four spaces. For example, phone and
   * route shown with reference hidden give "\nphone:  X\nroute:  Y".
   */
  private void appendField(StringBuilder builder,
      boolean show, String label, String column, boolean newlineFirst)
  {
    if (newlineFirst && builder.length() > 0 &&
        builder.charAt(builder.length() - 1) != '\n')
      builder.append('\n');
    if (show && !context.headerFields.isNull(column))
    {
      if (!newlineFirst && builder.length() > 0 &&
          builder.charAt(builder.length() - 1) != '\n')
        builder.append("    ");
      builder.append(label + ":  " + context.headerFields.getValue(column));
    }
  }

  /**
   * Adds a titled total row to the array when there is something to show.
   */
  private void addTotalRow(XArray array, String text, Map map,
                           BigDecimal amount)
  {
    // A null array suppresses the row, which lets callers keep the tax-base side effects while
    // printing nothing. A zero amount leaves IMPORTE unset on the row.
    if (array != null &&
        ((map != null && !map.isEmpty()) ||
         (amount != null && amount.signum() != 0)))
    {
      DataRow row = context.lineParams.createRow();
      array.add(row);
      row.set("TITULO", text + ":");
      if (map != null)
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet())
          row.set((String) entry.getKey(), entry.getValue());
      if (amount != null && amount.signum() != 0)
        row.set("IMPORTE", amount);
    }
  }

  /**
   * Adds a discount and updates partial tax bases.
   */
  private void addDiscountRow(XArray array, PageFormat format, String text,
                              BigDecimal rate)
  {
    // Takes rate percent off every base slot, rounding each part to two decimals half-up, and
    // shows the sum of the parts as a negative amount. For example, slot 1 at 200.00 with rate 5
    // gives a part of 10.00; the slot becomes 190.00 and the row shows -10.00. Surcharge slots 1
    // to 5 shrink by the same rule. The rate must be non-null.
    if (rate.signum() != 0)
    {
      // Accumulates the total and removes from tax bases
      BigDecimal total = Amounts.ZERO;
      for (int i = 0; i <= 5; i++)
      {
        BigDecimal part = vatBases[i].multiply(rate)
                      .divide(Amounts.HUNDRED, 2, RoundingMode.HALF_UP);
        vatBases[i] = vatBases[i].subtract(part);
        total = total.add(part);
      }
      // Removes from surcharge bases too -- index 0 stays clear
      for (int i = 1; i <= 5; i++)
      {
        BigDecimal part = surchargeBases[i].multiply(rate)
                      .divide(Amounts.HUNDRED, 2, RoundingMode.HALF_UP);
        surchargeBases[i] = surchargeBases[i].subtract(part);
      }
      addTotalRow(array, text + "  " + format.percentFormat.format(rate) + " %",
                  null, total.negate());
    }
  }

  /**
   * Adds a tax line and accumulates it in the total tax base.
   */
  private void addTaxRow(XArray array, PageFormat format,
                   String text, BigDecimal amount, Integer vatId)
  {
    // Adds a charge such as shipping or packaging as a total row and into the base slot of its VAT
    // id. It uses slot 0 when the id is null or the note has no VAT. When prices include VAT, the
    // rate (plus the surcharge whenever the customer has REQUIV) is taken out at scale 2 and the
    // amount goes to slot 0, so the summary adds no VAT again.
    boolean requiv = context.headerFields.getBoolean("REQUIV");
    int taxId = vatId != null && context.headerFields.getBoolean("IVA") ? vatId : 0;
    if (taxId > 0 && format.pricesIncludeVat)
    {
      BigDecimal vatRate = vatRateFor(taxId);
      if (requiv)
        vatRate = vatRate.add(surchargeRateFor(taxId));
      amount = AmountMath.applyVatRate(amount, vatRate, 2);
      taxId = 0;
    }
    addTotalRow(array, text, null, amount);
    vatBases[taxId] = vatBases[taxId].add(amount);
    if (taxId > 0 && requiv)
      surchargeBases[taxId] = surchargeBases[taxId].add(amount);
  }

  /**
   * Adds the footer section (orders and totals).
   */
  private void addFooterSection(PageFormat format1, PageFormat format2, Set set,
                                Map map, Accumulator acc)
  {
    // Gathers the order list and the total rows into a separate array and lets layoutRows place
    // them after the body. Discounts use the bases from all lines, and the shipping and packaging
    // charges come after the discounts, so those charges are not discounted. With neither a totals
    // map nor an accumulator, summaryArray is null: no rows print, yet the bases are still
    // adjusted.
    XArray array = new XArray();
    if ("P".equals(format1.groupMode) && !set.isEmpty())
    {
      StringBuilder builder = new StringBuilder();
      builder.append(format1.orderLabel);
      builder.append(": ");
      // The set keeps insertion order, so orders appear as first met, for example "label: 12, 15".
      Iterator iter = set.iterator();
      builder.append(iter.next());
      while (iter.hasNext())
      {
        builder.append(", ");
        builder.append(iter.next());
      }
      array.addAll(format1.layout.splitLines("NOMBRE", builder.toString()));
    }
    if (context.headerFields.getBoolean("ALBVALOR") && format1.hasValues)
    {
      XArray summaryArray = map.isEmpty() && acc == null ? null : array;
      addTotalRow(summaryArray, format1.totalRowLabel, map,
                  Accumulator.totalOf(acc));
      addDiscountRow(summaryArray, format1, format1.commercialDiscountLabel,
        context.headerFields.getDecimal("DTOCOM"));
      addDiscountRow(summaryArray, format1, format1.specialDiscountLabel,
        context.headerFields.getDecimal("DTOESP"));
      addDiscountRow(summaryArray, format1, format1.paymentDiscountLabel,
        context.headerFields.getDecimal("DTOPPAG"));
      addTaxRow(summaryArray, format1, format1.shippingLabel,
        context.headerFields.getDecimal("PORTES"),
        context.printOptions.getSalesParams().getIvaPortes());
      addTaxRow(summaryArray, format1, format1.packagingLabel,
        context.headerFields.getDecimal("EMBALAJES"),
        context.printOptions.getSalesParams().getIvaPackaging());
    }
    else if (!map.isEmpty())
      addTotalRow(array, format1.totalRowLabel, map, null);
    ReportJob
      .layoutRows(format1.layout, format2.layout, bodyLines, array,
                  footerLines, format1.bodyHeight);
  }

  private int countLines(PageFormat format1, PageFormat format2)
  {
    // Same count that addSubtotalRow pads to; fillPage compares it with its reserve to decide
    // where a subtotal goes.
    return ReportJob.countPagesBetween(format1.layout, format2.layout, bodyLines);
  }

  /*
   * Adds the subtotal row for the grouped records, because the next
   * row has to be printed into the next page.
   */
  private void addSubtotalRow(PageFormat format1, PageFormat format2,
                              Map map, Accumulator acc)
  {
    // Pads the body with null entries, which print as blank lines, up to the count from
    // countPagesBetween. It keeps one place for the subtotal row when there is something to total.
    // The subtotal shows the map and accumulator as they stand, so the line being added is not yet
    // included.
    boolean used = !map.isEmpty() || acc != null;
    int count = ReportJob.countPagesBetween(format1.layout, format2.layout, bodyLines);
    for (int i = used ? 1 : 0; i < count; i++)
      bodyLines.add(null);
    if (used)
    {
      DataRow row = context.lineParams.createRow();
      row.set("TITULO", format1.groupTitle + ":");
      bodyLines.add(row);
      for (Map.Entry entry : (Set<Map.Entry>) map.entrySet())
        row.set((String) entry.getKey(), entry.getValue());
      if (acc != null)
        row.set("IMPORTE", acc.getTotal());
    }
  }

  /*
   * Fills the page keeping the end of the page to show total information
   */
  private void fillPage(PageFormat format1, PageFormat format2)
    throws SQLException
  {
    // Consumes the cursor's line rows up to the next header row or the end. The reserve countLim
    // is 2 when totals are kept and 0 otherwise. Whenever the remaining count falls to the
    // reserve, a subtotal is placed before the next line or continuation text. Then come the
    // contact lines (non-sheet formats), the notes from OBSERV, the observations in the footer and
    // the footer section.
    addRecipientBlock(format1);
    Arrays.fill(vatBases, Amounts.ZERO);
    Arrays.fill(surchargeBases, Amounts.ZERO);
    Set set = "P".equals(format1.groupMode) ? new LinkedHashSet() : null;
    Map map = context.buildTotalsMap(format1);
    Accumulator acc = context.headerFields.getBoolean("ALBVALOR") && format1.hasValues
                        ? new Accumulator(Amounts.ZERO) : null;
    int countLim = map.isEmpty() && acc == null ? 0 : 2;
    while (query.hasNext() && query.get("ANYO") == null)
    {
      DataRow row = buildRow(format1, acc);
      LinkedList list = format1.layout.splitLines("NOMBRE", row.getString("NOMBRE"));
      if (format1.groupMode != null)
      {
        String order = row.getString("PEDNUMERO");
        // Group mode "L" prints the order under the line and "P" collects it for the footer; any
        // other non-null mode throws.
        if (order != null)
          if ("L".equals(format1.groupMode))
            list.add(format1.orderLabel + ": " + order);
          else if ("P".equals(format1.groupMode))
            set.add(order);
          else
            throw new AssertionError();
      }
      // A null entry after a multi-line item on sheet formats leaves a blank line before the next
      // item.
      if (!format1.singleLine && list.size() > 1 &&
          format1.sheetFormat && query.hasNext2())
        list.add(null);

      if (countLines(format1, format2) <= countLim)
        addSubtotalRow(format1, format2, map, acc);
      // Totals are added after the subtotal check, so a subtotal placed just above covers only the
      // earlier lines.
      accumulateTotals(row, map, acc);
      // The first wrapped text stays on the item row; the rest follow as plain text lines.
      row.set("NOMBRE", list.isEmpty() ? "" : list.removeFirst());
      bodyLines.add(row);
      boolean printed = true;
      while (!list.isEmpty())
        if (countLines(format1, format2) <= countLim)
        {
          addSubtotalRow(format1, format2, map, acc);
          printed = false;
        }
        else
        {
          String text = (String) list.removeFirst();
          // After a subtotal break, empty or null continuation lines are dropped until a non-empty
          // one prints, so the next page does not start with blanks.
          if (printed || (text != null && text.length() > 0))
          {
            bodyLines.add(text);
            printed = true;
          }
        }
      query.next();
    }
    if (!format1.sheetFormat)
      addContactLines(format1, format2);
    addNotesSection(format1, format2, context.headerFields.getString("OBSERV"));
    addObservations(format1);
    addFooterSection(format1, format2, set, map, acc);
  }

  /**
   * Joins the format's fixed observations and, when enabled, "FPOBSERV" with a newline; an empty
   * result adds nothing to the footer.
   */
  private void addObservations(PageFormat format)
  {
    StringBuilder builder = new StringBuilder();
    if (format.observations != null)
      builder.append(format.observations.trim());
    if (format.useFpObservations &&
        !context.headerFields.isNull("FPOBSERV"))
    {
      if (builder.length() > 0)
        builder.append('\n');
      builder.append(context.headerFields.getString("FPOBSERV"));
    }
    addWrappedText(format.layout, format.observationsFont,
        builder.length() == 0 ? null:builder.toString());
  }

  /**
   * Converts the text param into report cells.
   */
  protected void addWrappedText(PageLayout layout, FontStyle style, String text)
  {
    if (text != null)
      footerLines.addAll(ReportJob.getFormats(layout, text));
  }

  // Builds page with initial values
  private PageFormat buildFirstPage(int index) throws SQLException
  {
    // Resets all per-note state before buildPage loads the next header. The order buildPage,
    // getSecondaryFormat, fillPage, computePages is needed: the secondary format is created during
    // buildPage, and the page count needs the filled lists.
    pageNumber = 1;
    footerIndex = bodyIndex = 0;
    needsHeader = true;
    bodyLines.clear();
    footerLines.clear();
    PageFormat format1 = buildPage(index);
    PageFormat format2 = getSecondaryFormat();
    fillPage(format1, format2);
    computePages(format1, format2);
    return format1;
  }

  /**
   * Continues the current note, or its next copy, while output is pending; otherwise it starts the
   * next note.
   */
  private PageFormat buildPageAt(int index) throws SQLException
  {
    if (hasPendingOutput())
    {
      nextPage();
      return selectFormat(index);
    }
    return buildFirstPage(index);
  }

  // Adds the address cell and, on sheet formats, the client cell
  private void addHeader(ReportPage page, PageFormat format)
  {
    // Fills the address cell from the "E"-prefixed columns, skipping nulls. On sheet formats it
    // also adds the country and a second cell with the client, aligned right and bottom.
    TextCell cell = format.textCells.copy();
    page.add(cell);
    String fiscalName;
    if ((fiscalName = context.headerFields.getString("ENOMBREF")) != null)
      cell.addLine((Object) fiscalName);
    String recipientName;
    if ((recipientName = context.headerFields.getString("ENOMBREC")) != null)
      cell.addLine((Object) recipientName);
    String address;
    if ((address = context.headerFields.getString("EDOMICILIO")) != null)
      cell.addLine((Object) address);
    String address2;
    if ((address2 = context.headerFields.getString("EDOMICILIO2")) != null)
      cell.addLine((Object) address2);
    StringBuilder cityLine = new StringBuilder();
    String postalCode;
    if ((postalCode = context.headerFields.getString("ECPOSTAL")) != null)
      cityLine.append(postalCode + "  ");
    String town;
    if ((town = context.headerFields.getString("EPOBLACION")) != null)
      cityLine.append(town);
    if (cityLine.length() > 0)
      cell.addLine((Object) cityLine.toString());
    String province;
    if ((province = context.headerFields.getString("EPROVINCIA")) != null)
      cell.addLine((Object) province);
    if (format.sheetFormat)
    {
      String country;
      if ((country = context.headerFields.getString("EPAIS")) != null)
        cell.addLine((Object) country);
      TextCell clientCell = format.textCells.copy();
      clientCell.setAlignment(Alignment.RIGHT, VerticalAlignment.BOTTOM);
      clientCell.setText((Object) (format.clientLabel+": " +  context.headerFields.getValue("CLIENTE")));
      page.add(clientCell);
    }
  }

  // Adds the delivery note number, date, client and page number
  private void addBody(ReportPage page, PageFormat format)
  {
    // The reference is "ANYO-SERIE.NUMERO": for example, 7, "B" and 15 give "7-B.15". The page
    // text for page two of three is "2  /  3".
    String albaran = context.headerFields.getValue("ANYO") + "-" +
                   context.headerFields.getValue("SERIE") + "." +
                   context.headerFields.getValue("NUMERO");
    String pageText = pageNumber + "  /  " + pageCount;
    XDate date = context.headerFields.getDate("FECHA");
    if (format.sheetFormat)
    {
      TableBuilder table = format.recordTable.createTable();
      table.setValue("ALBARAN", (Object) albaran);
      table.setValue("FECHA", date);
      table.setValue("PAGINA", (Object) pageText);
      table.setIfPresent("PROVEEDOR", context.headerFields.getValue("PROVEEDOR"));
      table.setIfPresent("DNICIF", context.headerFields.getValue("DNICIF"));
      table.setIfPresent("TELEFONO", context.headerFields.getValue("TELEFONO"));
      context.onLine(table, context.headerFields);
      page.add(table);
    }
    else
    {
      // CLIENTE must be non-null on non-sheet formats.
      String client = context.headerFields.getValue("CLIENTE").toString();
      addLabeledText(page, format.albaranBox, format.albaranLabel, albaran);
      addLabeledText(page, format.dateBox, format.dateLabel, format.dateFormat.format(date));
      addLabeledText(page, format.clientBox, format.clientLabel, client);
      addLabeledText(page, format.pageBox, format.pageLabel, pageText);
    }
  }

  // Adds records of lines filling the body table
  private void addRecordBody(ReportPage page, PageFormat format,
                             TableBuilder table)
  {
    // The order matters: the body lines go first, then the footer rows, then the closing block
    // once everything fits.
    fillDetailRecord(table);
    addPageTotals(page, format, table);
    addPageFooter(page, format, table);
  }

  private void fillDetailRecord(TableBuilder table)
  {
    // DIRFISCAL and TITULO columns cover the same region as NOMBRE column
    Rectangle nameBounds = table.getColumnBounds("NOMBRE");
    // Prints bodyLines from bodyIndex until they run out or the table is full. A row with
    // DIRFISCAL is an address line, a row with TITULO is a total line, and any other DataRow is an
    // item line. Strings and nulls print in NOMBRE, nulls as blank lines.
    table.addColumn("DIRFISCAL", FontStyle.SMALL,
                       nameBounds.x, nameBounds.width, Alignment.CENTER);
    table.addColumn("TITULO", FontStyle.LABEL,
                       nameBounds.x, nameBounds.width, Alignment.RIGHT);
    // Adds lines to fill the record table until all lines are processed
    // or avoiding the remaining rows for total information
    while (bodyIndex < bodyLines.size() && table.remainingLines() > 0)
    {
      Object obj = bodyLines.get(bodyIndex++);
      if (obj instanceof DataRow)
      {
        DataRow row = (DataRow) obj;
        if (!row.isNull("DIRFISCAL")) // Fiscal address
        {
          table.setValue("NOMBRE", row.getValue("NOMBRE"));
          table.setValue("DIRFISCAL", row.getValue("DIRFISCAL"));
          table.newLine();
        }
        else if (!row.isNull("TITULO")) // Total line
        {
          table.setValue("TITULO", row.getValue("TITULO"));
          Object object;
          // On a total line, each filled amount column pulls related columns into the set through
          // addVisibleColumn. Every column in the set is then underlined after the line.
          HashSet set = new HashSet(); // Visible columns
          context.addVisibleColumn(set, table, "ARTSERIE");
          context.addVisibleColumn(set, table, "UBICACION");
          context.addVisibleColumn(set, table, "SUREFERENCIA");
          if (table.hasColumn("GRUPO") && ((object = row.getValue("GRUPO")) != null))
          {
            table.setValue("GRUPO", object);
            set.add("GRUPO");
          }
          if (table.hasColumn("CAJAS") && ((object = row.getValue("CAJAS")) != null))
          {
            table.setValue("CAJAS", object);
            context.addVisibleColumn(set, table, "GRUPO");
            set.add("CAJAS");
          }
          if (table.hasColumn("UNICAJA") && ((object = row.getValue("UNICAJA")) != null))
          {
            table.setValue("UNICAJA", object);
            context.addVisibleColumn(set, table, "UNICAJA");
            set.add("UNICAJA");
          }
          if (table.hasColumn("UNIDADES") && ((object = row.getValue("UNIDADES")) != null))
          {
            table.setValue("UNIDADES", object);
            context.addVisibleColumn(set, table, "GRUPO");
            context.addVisibleColumn(set, table, "CAJAS");
            set.add("UNIDADES");
          }
          if (table.hasColumn("IMPORTE") && ((object = row.getValue("IMPORTE")) != null))
          {
            table.setValue("IMPORTE", object);
            context.addVisibleColumn(set, table, "GRUPO");
            context.addVisibleColumn(set, table, "CAJAS");
            context.addVisibleColumn(set, table, "UNICAJA");
            context.addVisibleColumn(set, table, "UNIDADES");
            context.addVisibleColumn(set, table, "MEDIDA");
            context.addVisibleColumn(set, table, "PRECIO");
            context.addVisibleColumn(set, table, "DESCUENTO");
            context.addVisibleColumn(set, table, "NETO");
            set.add("IMPORTE");
          }
          context.collectColumns(set, table, row);
          table.newLine();
          // Shows columns with content
          for (String name : (HashSet<String>) set)
            table.underline(name, name);
        }
        else // Standard line
        {
          BigDecimal quantity = row.getDecimal("UNIDADES");
          BigDecimal price = row.getDecimal("PRECIO");
          table.setIfPresent("ARTICULO", row.getValue("ARTICULO"));
          table.setValue("NOMBRE", row.getValue("NOMBRE"));
          table.setIfPresent("ARTSERIE", row.getValue("ARTSERIE"));
          table.setIfPresent("UBICACION", row.getValue("UBICACION"));
          table.setIfPresent("SUREFERENCIA", row.getValue("SUREFERENCIA"));
          table.setIfPresent("GRUPO", row.getValue("GRUPO"));
          table.setIfPresent("CAJAS", row.getValue("CAJAS"));
          table.setIfPresent("UNICAJA", row.getValue("UNICAJA"));
          context.onRow(table, row);
          // A zero quantity hides units and measure; UNIDADES must be non-null here.
          if (quantity.signum() != 0)
          {
            table.setIfPresent("UNIDADES", quantity);
            table.setIfPresent("MEDIDA", row.getValue("MEDIDA"));
          }
          // Price, discount and net print only for a valued note with a non-zero price.
          if (price != null && price.signum() != 0 &&
              context.headerFields.getBoolean("ALBVALOR"))
          {
            table.setIfPresent("PRECIO", price);
            table.setIfPresent("DESCUENTO", row.getValue("DESCUENTO"));
            table.setIfPresent("NETO", row.getValue("NETO"));
            if (quantity.signum() != 0)
              // Amount only when there is a quantity
              table.setIfPresent("IMPORTE", row.getValue("IMPORTE"));
          }
          table.setIfPresent("IVAPOR", row.getValue("IVAPOR")); // VAT rate
          table.newLine();
        }
      }
      else // Plain text line
      {
        table.setValue("NOMBRE", (Object) (String) obj);
        table.newLine();
      }
    }
  }

  private void addPageTotals(ReportPage page, PageFormat format,
                             TableBuilder table)
  {
    // printRows gets the body position and the footer rows from footerIndex and returns the next
    // unprinted footer position. That position is stored so a footer split over pages resumes
    // there.
    footerIndex = ReportJob
      .printRows(table, bodyLines, bodyIndex, footerLines, footerIndex);
  }

  private void addSummaryBoxes(ReportPage page, PageFormat format)
  {
    // Draws the base, VAT, surcharge and total boxes empty, with only the total label; used for
    // notes without values.
    if (format.totalBox != null)
    {
      addLabeledText(page, format.baseBox, null, null);
      addLabeledText(page, format.vatBox, null, null);
      addLabeledText(page, format.surchargeBox, null, null);
      addLabeledText(page, format.totalBox, format.grandTotalLabel, null);
    }
  }

  // Adds the tax bases, VAT, surcharge and total amounts
  private void addVatSummary(ReportPage page, PageFormat format)
  {
    // For valued notes, turns the base slots into the tax summary. Slot 0 adds to the base and the
    // total with no VAT. Each slot 1 to 5 adds VAT rounded to two decimals half-up: base 100.00 at
    // 21 gives 21.00, adding 121.00 to the total. With REQUIV it also adds the surcharge on its
    // own base, e.g. 100.00 at 5.2 gives 5.20. Sheet formats list one row per slot.
    if (context.headerFields.getBoolean("ALBVALOR") && format.hasValues)
    {
      boolean requiv = context.headerFields.getBoolean("REQUIV");
      TableBuilder table = null;
      BigDecimal base = Amounts.ZERO;
      BigDecimal vat = Amounts.ZERO;
      BigDecimal surcharge = Amounts.ZERO;
      BigDecimal total = Amounts.ZERO;
      if (format.sheetFormat)
      {
        table = format.vatTable.createTable();
        page.add(table);
      }
      if (vatBases[0].signum() != 0)
      {
        base = total = vatBases[0];
        if (format.sheetFormat && !format.pricesIncludeVat)
        {
          table.setValue("BASE", vatBases[0]);
          table.newLine();
        }
      }
      for (int i = 1; i <= 5; i++)
        if (vatBases[i].signum() != 0)
        {
          BigDecimal vatRate = vatRateFor(i);
          BigDecimal vatAmount = vatBases[i].multiply(vatRate)
                        .divide(Amounts.HUNDRED, 2, RoundingMode.HALF_UP);
          total = total.add(vatBases[i]).add(vatAmount);
          base = base.add(vatBases[i]);
          vat = vat.add(vatAmount);
          if (format.sheetFormat)
          {
            table.setValue("BASE", vatBases[i]);
            table.setValue("IVAPOR", vatRate);
            table.setValue("IVAIMP", vatAmount);
          }
          if (requiv)
          {
            BigDecimal surchargeRate = surchargeRateFor(i);
            BigDecimal surchargeAmount = surchargeBases[i].multiply(surchargeRate)
                          .divide(Amounts.HUNDRED, 2, RoundingMode.HALF_UP);
            total = total.add(surchargeAmount);
            surcharge = surcharge.add(surchargeAmount);
            if (format.sheetFormat)
            {
              table.setValue("RECPOR", surchargeRate);
              table.setValue("RECIMP", surchargeAmount);
            }
          }
          if (format.sheetFormat)
            table.newLine();
        }
      String totalText = format.amountFormat.format(total) + "  " +
                         context.headerFields.getValue("MONEDA");
      if (format.sheetFormat)
      {
        TextCell cell = format.totalCell.copy();
        cell.setText((Object) totalText);
        page.add(cell);
      }
      else if (format.totalBox != null)
      {
        if (format.pricesIncludeVat)
        {
          addLabeledText(page, format.baseBox, null, null);
          addLabeledText(page, format.vatBox, null, null);
          addLabeledText(page, format.surchargeBox, null, null);
        }
        else
        {
          addLabeledText(page, format.baseBox, format.baseLabel, format.amountFormat.format(base));
          addLabeledText(page, format.vatBox, format.vatLabel, format.amountFormat.format(vat));
          addLabeledText(page, format.surchargeBox, format.surchargeLabel, format.amountFormat.format(surcharge));
        }
        addStyledText(page, format.totalBox, format.grandTotalLabel, totalText, FontStyle.TOTAL);
      }
      // The early return keeps addSummaryBoxes from drawing empty boxes over the filled ones.
      return;
    }
    if (!format.sheetFormat)
      addSummaryBoxes(page, format);
  }

  private void addPageFooter(ReportPage page, PageFormat format,
                             TableBuilder table)
  {
    // Places the closing block only when all body and footer rows are printed and the table still
    // has room. Clearing needsHeader marks it done for this copy. Without room the flag stays set,
    // hasPendingLines stays true, and the block goes on one more page.
    if (bodyIndex < bodyLines.size() || footerIndex < footerLines.size() ||
        !needsHeader || !ReportJob.hasSpace(table, format.bodyHeight))
      return;

    page.add(format.footerBlock);

    addSignature(page, format);
    addVatSummary(page, format);

    if (format.sheetFormat)
    {
      addFieldList(page, format, format.footerFields);
      if (format.hasValues)
        addFieldList(page, format, format.totalsFields);
    }
    needsHeader = false;
  }

  private void addFieldList(ReportPage page, PageFormat format,
                            FieldListSpec spec)
  {
    // Fills each listed field from the header by name, formatting BigDecimal values and leaving
    // null fields empty.
    FieldList list = spec.createList();
    page.add(list);
    for (Iterator iter = list.fieldNames();
         iter.hasNext();)
    {
      String name = (String) iter.next();
      Object object = context.headerFields.getValue(name);
      if (object instanceof BigDecimal)
        object = format.decimalFormat.format(object);
      if (object != null)
        list.set(name, object);
    }
  }

  private void addLabeledText(ReportPage page, Rectangle rectangle,
                              String label, String value)
  {
    addStyledText(page, rectangle, label, value, FontStyle.NORMAL);
  }

  private void addStyledText(ReportPage page, Rectangle rectangle,
                             String label, String value, FontStyle style)
  {
    // The text is "label:    value", centred. With no value it becomes "    label:    ", left
    // aligned; with no label either, only the four spaces remain.
    Alignment align = Alignment.CENTER;
    String text = label == null ? "" : label+":    ";
    if (value == null)
    {
      text = "    "+text;
      value = "";
      align = Alignment.LEFT;
    }
    TextBlock block = new TextBlock(rectangle, text+value, style,
        FontFactory.fillColor(), Color.black, FontFactory.defaultBorder());
    block.setAlignment(align, VerticalAlignment.CENTER);
    page.add(block);
  }

  // Adds signature box
  private void addSignature(ReportPage page, PageFormat format)
  {
    // The box is inset a quarter of the area width on each side and 4 units from the top. For
    // example, a width of 200 gives x 50 and a box width of 100. Lines are spaced two NORMAL font
    // heights apart.
    String signature = context.headerFields.getString("FIRMA");
    if (format.signatureArea != null && signature != null)
    {
      Rectangle area = format.signatureArea.getBounds();
      int quarter = area.width / 4;
      Rectangle box = new Rectangle(quarter, 4, area.width - 2 * quarter,
                                    area.height - 4);
      int offset = 0;
      int spacing = FontStyle.NORMAL.getHeight() * 2;
      page.add(new SignatureBox(area, offset, spacing, box, signature));
    }
  }

  /**
   * Returns null once all notes and copies are done. A real page is built when lines are pending,
   * no cached page exists or the index is odd; otherwise the cached blank page is returned. The
   * address header appears only on page one of each copy. The footer text is added only when
   * copyIndex is above 0 and index is at least copyIndex.
   */
  @Override
  public ReportPage getPage(int index) throws SQLException
  {
    if (isDone())
      return null;
    if (hasPendingLines() || cachedPage == null || index % 2 != 0)
    {
      PageFormat format = buildPageAt(index);
      ReportPage page = format.newPage();
      TableBuilder table = format.layout.createTable();
      page.add(table);
      if (pageNumber == 1)
        addHeader(page, format);

      addBody(page, format);
      addRecordBody(page, format, table);
      if (copyIndex > 0 && index >= copyIndex)
        ReportJob.printFooter(table, format.bodyHeight, format.footerText);
      return page;
    }
    return cachedPage;
  }

  /**
   * Selects the PageFormat instance to use.
   */
  private PageFormat selectFormat(int index)
  {
    // Formats are cached in groupCounts under the FORMATO id for page one and under its negation
    // for later pages, e.g. 3 and -3. Both entries are created together the first time one is
    // missing. The page list grows to index: one past the end appends an entry, and two past the
    // end first adds a null for the skipped page.
    Integer formatId = context.headerFields.getInteger("FORMATO");
    PageFormat format1 = (PageFormat) context.groupCounts
                    .get(pageNumber == 1 ? formatId.intValue() : -formatId.intValue());
    if (format1 == null)
    {
      Rectangle rectangle = getArea();
      // Initialize table instances for first page condition and others
      context.groupCounts.put(formatId,
                      context.createTable(rectangle, query, true));
      context.groupCounts.put(-formatId.intValue(),
                      context.createTable(rectangle, query, false));
      format1 = (PageFormat) context.groupCounts
                    .get(pageNumber == 1 ? formatId.intValue() : -formatId.intValue());
    }
    if (index > context.pages.size())
    {
      if (index > 1 + context.pages.size())
        // Fills the gap of a skipped page
        context.pages.add(null);
      boolean copies = "Copias".equals(printMode) || copyIndex > 0;
      context.pages.add(new PageEntry(format1, copies));
      if (!$assertionsOff && index != context.pages.size())
        throw new AssertionError();
    }
    cachedPage = format1.reusePage ? format1.newPage() : null;
    return format1;
  }

  /**
   * Returns the secondary PageFormat object for the current format id.
   */
  private PageFormat getSecondaryFormat()
  {
    // Relies on selectFormat having already created both cache entries for this FORMATO; with
    // assertions on, a missing entry throws.
    Integer formatId = context.headerFields.getInteger("FORMATO");
    PageFormat format = (PageFormat) context.groupCounts.get(-formatId.intValue());
    if (!$assertionsOff && format == null)
      throw new AssertionError();
    return format;
  }

  /**
   * Writes the report into a new temporary PDF file.
   */
  @Override
  public PdfDocument createTempPdf() throws IOException
  {
    return context.toDocument(File.createTempFile("Albaran_", ".pdf"));
  }

  /**
   * Does nothing until the current note and all its copies are printed. Then it closes the
   * document, mails its file and deletes the file whatever happens. When the cursor is exhausted,
   * the mail session is closed and null is returned. Otherwise the page list is cleared and a new
   * document is opened on the same path for the next note.
   */
  @Override
  public PdfDocument attachAndSend(PdfDocument doc)
    throws IOException, SQLException
  {
    if (hasPendingOutput())
      return doc;
    doc.close();
    File file = doc.getFile();
    try
    {
      String recipient = context.headerFields.getString("FACMAIL");
      Integer year = context.headerFields.getInteger("ANYO");
      String series = context.headerFields.getString("SERIE");
      Integer number = context.headerFields.getInteger("NUMERO");
      String reference = year + "-" + series + "." + number;
      // Runs at most twice: the first IOException is swallowed so the send is tried again, and the
      // second is rethrown.
      for (int i = 0; ; i++)
      {
        try
        {
          // The guard is given closeMailSession and disarmed only after sendMail returns normally.
          try (CloseOnError guard = new CloseOnError(this::closeMailSession))
          {
            sendMail(recipient, reference, file);
            guard.disarm();
          }
          break;
        }
        catch (IOException exc)
        {
          if (i == 1)
            throw exc;
        }
      }
    }
    finally
    {
      if (file != null)
        // Deletes temporary file
        FileUtils.deleteRecursively(file);
    }
    // No more delivery notes: releases the mail session
    if (isDone())
    {
      closeMailSession();
      return null;
    }
    context.pages.clear();
    return context.toDocument(file);
  }

  /**
   * The subject is "label: reference", taken from the page-one format of this FORMATO. The session
   * connects on first use and is then reused for later notes.
   */
  private void sendMail(String recipient, String reference, File file)
    throws InterruptedIOException, SocketException
  {
    Integer formatId = context.headerFields.getInteger("FORMATO");
    PageFormat format = (PageFormat) context.groupCounts.get(formatId);
    String subject = format.albaranLabel + ": " + reference;
    if (mailSession == null)
    {
      mailSession = context.printOptions.getSalesParams().getMailer().connect();
    }
    mailSession.send(recipient, subject, format.mailText,
                     buildAttachment(file, subject));
  }

  /**
   * The attachment name is derived from the subject by ReportMailer.pdfFileName.
   */
  private Attachment buildAttachment(File file, String subject)
  {
    String name = ReportMailer.pdfFileName(subject);
    return new Attachment(file, name);
  }

  /**
   * The field is cleared even when close throws, so the next send connects again.
   */
  private void closeMailSession()
  {
    if (mailSession != null)
      try
      {
        mailSession.close();
      }
      finally
      {
        mailSession = null;
      }
  }
}
