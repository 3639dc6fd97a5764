package app.sales;

import java.awt.Rectangle;

/**
 * The frame of the pages of an issued-VAT invoice (VatInvoicePage): the header, with the issuer,
 * the title, the invoice's number and dates and the customer on the first page of each copy, or
 * only the number on the following ones; and the footer with the format's foot text, before the
 * split (the original) or after it (the copies, marked as such).
 */
class VatInvoiceLayout
{
  private final Rectangle area;
  final TableBuilder header, beforeSplit, afterSplit;

  /**
   * @param full   Whether the header shows the issuer and the customer (the first page of a copy).
   * @param format The print format (FORIVAREP) of the invoice: its title, its caption of the
   *               operation date and of the copies, and its foot text.
   */
  VatInvoiceLayout(VatInvoiceReport invoice, Rectangle area, boolean full, DataRow format)
  {
    this.area= new Rectangle(area);
    String number= invoice.series + "-" + invoice.number;
    header= new TableBuilder(area, FontStyle.NORMAL);
    header.addColumn("IZQ", FontStyle.NORMAL, -1);
    header.addGap();
    header.addColumn("DER", FontStyle.NORMAL, -1);
    if (full) {
      header.setValue("IZQ", invoice.issuerName);
      header.setValue("DER", invoice.headerText);
      header.newLine();
      header.setValue("IZQ", invoice.issuerAddress);
      header.setValue("DER", "Número: " + number);
      header.newLine();
      header.setValue("IZQ", invoice.issuerTown);
      header.setValue("DER", "Fecha: " + new DateFormatter().format(invoice.registrationDate));
      header.newLine();
      header.setValue("IZQ", "NIF: " + invoice.issuerTaxId);
      if (Boolean.TRUE.equals(format.getValue("XFECHAOPE")))
        header.setValue("DER", format.getString("FECHAOPE") + ": "
          + new DateFormatter(format.getString("FFECHAOPE"), null).format(invoice.operationDate));
      header.newLine();
      header.newLine();
      header.setValue("IZQ", "Cliente:");
      header.setValue("DER", invoice.customerName);
      header.newLine();
      header.setValue("DER", invoice.customerAddress);
      header.newLine();
      header.setValue("DER", invoice.customerTown);
      header.newLine();
      if (invoice.rectifiedInvoice != null) {
        header.setValue("DER", "Rectifica a: " + invoice.rectifiedInvoice);
        header.newLine();
      }
    }
    else {
      header.setValue("IZQ", invoice.headerText + " " + number);
      header.newLine();
    }
    header.newLine();
    header.setHeight(header.getUsedHeight());
    beforeSplit= footer(invoice.footerText);
    String copy= format.getString("COPIA");
    afterSplit= footer(copy == null ? invoice.footerText : invoice.footerText + "\n" + copy);
  }

  /** The foot of the page, at its bottom, with the text given on its lines. */
  private TableBuilder footer(String text)
  {
    String[] lines= text.split("\n");
    int height= lines.length * FontStyle.SMALL.getHeight();
    TableBuilder foot= new TableBuilder(new Rectangle(area.x, area.y + area.height - height, area.width, height), FontStyle.SMALL);
    foot.addColumn("PIE", FontStyle.SMALL, -1);
    for (String line : lines) {
      foot.setValue("PIE", line);
      foot.newLine();
    }
    return foot;
  }

  /** A page of the frame, on the invoice's whole area. */
  ReportPage newPage()
  {
    return new ReportPage(area);
  }

  /** The space that the lines of the body leave free under the header and over the footer. */
  Rectangle getBodyArea()
  {
    int top= header.getHeight(), bottom= Math.max(beforeSplit.getHeight(), afterSplit.getHeight());
    return new Rectangle(area.x, area.y + top, area.width, area.height - top - bottom);
  }
}
