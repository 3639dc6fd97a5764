/*
 * Template for printing purchase invoices. It names the header and line fields the layout can fill
 * and holds the per-page state that InvoiceLinePage reads: the two sections, the split line and
 * two bit sets indexed by page number. render returns a PurchaseOfferReport, createSheet an
 * InvoiceLinePage, and mail goes through the purchase settings' mailer.
 */
package app.sales;

import java.awt.Rectangle;
import java.sql.SQLException;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import lib.util.SmtpMailer;
import lib.util.XMap;

/** Definición de la plantilla de impresión de facturas de compra.
 */

public class InvoiceReportDefinition
  extends ReportTemplate
{
  ManagementParams context;

  /**
   * Base header fields; the constructor appends five numbered VAT and surcharge groups.
   */
  DataRow headerFields =
    new DataRow ("PROVEEDOR", "FECHA", "NUMERO",
                 "NOMBREF", "NOMBREC", "DNICIF",
                 "DOMICILIO", "DOMICILIO2", "CPOSTAL", "POBLACION",
                 "PROVINCIA", "PAIS", "TELEFONO", "MONEDA",
                 "EMAIL", "RECTIFD", "RECTIFM", "BRUTO",
                 "XDTOCOM", "DTOCOM",
                 "XDTOESP", "DTOESP",
                 "XDTOPPAG", "DTOPPAG",
                 "PORTES", "EMBALAJES", "PGASFIN", "GASTOSF", "SUPLIDOS",
                 "RETBASE", "RETPOR", "RETIMP", "BASEEX",
                 "FORMAPAGO", "FPOBSERV", "OBSERV"
                );

  String[] lineFieldNames = { "ARTICULO",
                              "ARTSERIE", "NOMBRE",
                              "UNIDADES", "MEDIDA",
                              "UNICAJA", "CAJAS",
                              "PRECIO",
                              "DESCUENTO", "DTO1", "DTO2", "DTO3", "NETO",
                              "IMPORTE", "IVAPOR", "VENCIMIENTO"
                            };
  /**
   * Line fields, extended in the constructor with TITULO and NEGRITA.
   */
  DataRow lineData = new DataRow (lineFieldNames);

  private final int lineHeight = 110;
  InvoiceSection firstSection;
  InvoiceSection secondSection;
  /**
   * The largest int means no page is at or past the split until it is lowered.
   */
  int splitLine = Integer.MAX_VALUE;
  /**
   * A set bit gives that page the first section, a clear bit the second.
   */
  BitSet firstSectionRows = new BitSet();
  BitSet skipRows = new BitSet();



  public InvoiceReportDefinition()
  {
    // Leaves context null, so createMailer must not be called on an instance built this way.
    this (null);
  }


  /** Crea una definición de impresión de facturas de compra. */

  InvoiceReportDefinition (ManagementParams context)
  {
    this.context = context;

    lineData.addColumn ("TITULO");
    lineData.addColumn ("NEGRITA");

    // Five groups of five columns, IVABIM1 through RECIMP5, adding 25 header fields.
    for (int i = 1; i <= 5; i++)
    {
      headerFields.addColumn ("IVABIM" + i);
      headerFields.addColumn ("IVAPOR" + i);
      headerFields.addColumn ("IVAIMP" + i);
      headerFields.addColumn ("RECPOR" + i);
      headerFields.addColumn ("RECIMP" + i);
    }
  }



  @Override
  public ReportSection2 render (Rectangle page, XMap options)
    throws SQLException
  {
    return new PurchaseOfferReport (this, page, options);
  }



  @Override
  public ReportSection2 createSheet (Rectangle page, XMap options)
  {
    return new InvoiceLinePage (this, page);
  }



  /**
   * Maps columns to forced values: CAJAS becomes 0 and UNIDADES a zero amount when the first
   * section flags them; otherwise the map is empty. firstSection must be set first.
   */
  final Map buildColumnMap()
  { HashMap ret;

    ret = new HashMap();

    if (firstSection.noBoxes) ret.put ("CAJAS", 0);
    if (firstSection.noUnits) ret.put ("UNIDADES", Amounts.ZERO);

    return ret;
  }



  @Override
  public SmtpMailer createMailer()
  {
    return context.getPurchaseParams().getMailer();
  }
}
