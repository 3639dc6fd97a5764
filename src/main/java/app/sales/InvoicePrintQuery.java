package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import lib.util.XQueue;
import lib.util.IntSet;
import lib.util.XArray;
import lib.util.XDate;

/**
 * Generador de facturas.
 */

public class InvoicePrintQuery extends Procedure {


  /**
   * Consulta de facturas.
   *
   */

  protected SQLQuery query;



  /**
   * Consulta de trabajos facturables.
   *
   */

  protected SQLQuery jobQuery;



  /**
   * Sentencia para consultar las facturas referenciadas por una
   * factura.
   *
   */

  private PreparedStatement repRefStatement;



  /**
   * Sentencia para consultar albaranes.
   *
   */

  private PreparedStatement deliveryStatement;



  /**
   * Sentencia para consultar las líneas de albarán.
   *
   */

  private PreparedStatement lineStatement;



  /**
   * Sentencia para consultar los materiales de un trabajo.
   *
   */

  private PreparedStatement materialStatement;



  /**
   * Sentencia para consultar la mano de obra de un trabajo.
   *
   */

  private PreparedStatement laborStatement;



  /**
   * Sentencia para consultar el formato de una factura.
   *
   */

  private PreparedStatement formatStatement;



  /**
   * Sentencia para consultar los logotipos.
   *
   */

  private PreparedStatement logoStatement;



  /**
   * Sentencia para consultar los cobros de una factura.
   *
   */

  private PreparedStatement paymentStatement;



  /**
   * Sentencia para consultar las traducciones de un artículo.
   *
   */

  private PreparedStatement translationStatement;



  /**
   * Sentencia para comprobar que una factura pertenece a un comercial.
   *
   */

  private PreparedStatement repCheckStatement;



  /**
   * Sentencia para comprobar que una factura tiene VERIFACTU.
   *
   */

  private PreparedStatement verifyStatement;



  /**
   * True si se usa VERIFACTU.
   *
   */

  private boolean verifactu;



  /**
   * True si se usa TicketBAI.
   *
   */

  private boolean tbai;



  /**
   * Iterador sobre facturas.
   *
   */

  protected Iterator rowIterator;



  /**
   * Filas de detalle pendientes de devolver.
   *
   */

  protected XQueue rowBuffer = new XQueue();



  /**
   * Filas a imprimir agrupadas.
   *
   */

  protected Map groupedRows = new TreeMap();



  /**
   * True si se desea visualizar el detalle de los albaranes.
   *
   */

  protected boolean detailDeliveryNote;



  /**
   * True si se desea visualizar el detalle de los artículos.
   *
   */

  protected boolean detailArticle;



  /**
   * True si se deben agrupar los artículos iguales.
   *
   */

  protected boolean groupArticles;



  /**
   * True si se desea visualizar el detalle de los trabajos.
   *
   */

  protected boolean detailJob;



  /**
   * True si se desea visualizar el detalle de los materiales.
   *
   */

  protected boolean detailMaterial;



  /**
   * Modo de desglose de la mano de obra: O por operario, C por
   * categoría.
   *
   */

  private String mobileDetailMode;



  /**
   * True si se deben imprimir sólo las facturas destinadas a
   * correo-e.
   *
   */

  private boolean mailOnly;



  /**
   * Número de copias por defecto.
   *
   */

  private Integer copies;



  /**
   * Código del formato indicado en los parámetros.
   *
   */

  private Integer formatOverride;



  /**
   * Codigo del último formato de factura solicitado.
   *
   */

  private Integer lastFormat;



  /**
   * Código del representante.
   *
   */

  private Integer repCode;



  /**
   * Título de las líneas de detalle de albarán.
   *
   */

  private String deliveryTitle;



  /**
   * Título de la referencia de albarán.
   *
   */

  private String deliveryRefTitle;



  /**
   * Criterio de ordenación del detalle de albaranes.
   *
   */

  private String deliveryOrder;



  /**
   * True si se debe mostrar los datos de albaranes.
   *
   */

  private boolean showDelivery;



  /**
   * True si se debe mostrar las observaciones de los albaranes.
   *
   */

  private boolean deliveryObs;



  /**
   * True si se debe mostrar la referencia de los albaranes.
   *
   */

  private boolean deliveryRef;



  /**
   * True si se debe mostrar el proyecto de los albaranes.
   *
   */

  private boolean deliveryPro;



  /**
   * True si se debe mostrar la referencia de los trabajos.
   *
   */

  private boolean jobRef;



  /**
   * True si se debe mostrar el proyecto de los trabajos.
   *
   */

  private boolean jobPro;



  /**
   * True si se deben mostrar las series de los artículos rotatorios.
   *
   */

  private boolean artSerieFlag;



  /**
   * True si las series de artículos rotatorios no se añaden al nombre
   * de la línea.
   *
   */

  private boolean serialOnly;



  /**
   * Título de la serie de artículos rotatorios, si se tienen que
   * mostrar para ellos una sección separada.
   *
   */

  private String serialTitle;



  /**
   * Título de la referencia.
   *
   */

  private String refTitle;



  /**
   * Idioma de los artículos.
   *
   */

  private String language;



  /**
   * Título de pedido.
   *
   */

  private String orderTitle;



  /**
   * Tipo de información de pedido.
   *
   */

  private String orderMode;



  /**
   * Título de trabajo.
   *
   */

  private String jobTitle;



  /**
   * Título de la referencia del trabajo.
   *
   */

  private String jobRefTitle;



  /**
   * Título de la fecha de caducidad.
   *
   */

  private String expiryTitle;



  /**
   * Formateador de fechas de caducidad de artículos rotatorios.
   *
   */

  private SimpleDateFormat expiryFormat;



  /**
   * Literal que identifica el coste de embalajes retornables.
   *
   */

  private String containerTitle;



  /**
   * Coste de embalajes retornables.
   *
   */

  private BigDecimal containerTotal;



  /**
   * Literal que identifica los vencimientos.
   *
   */

  private String dueTitle;



  /**
   * Literal que identifica los gastos suplidos.
   *
   */

  private String suppliesTitle;



  /**
   * Formato de las fechas de vencimiento.
   *
   */

  private String dueDateFormat;



  /**
   * Código del idioma en que presentar las fechas y números de
   * vencimiento.
   *
   */

  private String languageCode;



  /**
   * True si se deben imprimir los vencimientos previstos.
   *
   */

  private boolean showDue;



  /**
   * Título de la sección de materiales de trabajos.
   *
   */

  protected String materialTitle;



  /**
   * Título de la sección de mano de obra de trabajos.
   *
   */

  protected String mobileTitle;



  /**
   * Título de la sección del total de trabajos.
   *
   */

  protected String totalTitle;



  /**
   * Mantenimiento de los formatos ya obtenidos.
   *
   */

  private IntSet formatImages = new IntSet();



  /**
   * Mantenimiento de los logotipos ya obtenidos.
   *
   */

  private IntSet logoImages = new IntSet();



  /**
   * Columnas del formato de factura y de los membretes.
   *
   */

  private static final ArrayList printColumns = new ArrayList();



  /**
   * Fila con datos de factura.
   *
   */

  protected SQLRow row = createRow(headerRowType);



  /**
   * Tipo de fila con datos de factura.
   *
   */

  private static final SQLRowType headerRowType = new SQLRowType();



  /**
   * Tipo de fila con datos de detalle de factura.
   *
   */

  private static final SQLRowType detailRowType = new SQLRowType();



  static {
    headerRowType.add("IMPRIMIR", Types.BIT);
    headerRowType.add("ANYO", Types.INTEGER);
    headerRowType.add("SERIE", Types.CHAR);
    headerRowType.add("NUMERO", Types.INTEGER);
    headerRowType.add("FECHA", Types.DATE);
    headerRowType.add("FECHAOPE", Types.DATE);
    headerRowType.add("FECHAFIN", Types.DATE);
    headerRowType.add("PROVEEDOR", Types.CHAR);
    headerRowType.add("CLIENTE", Types.INTEGER);
    headerRowType.add("NOMBREF", Types.CHAR);
    headerRowType.add("NOMBREC", Types.CHAR);
    headerRowType.add("DNICIF", Types.CHAR);
    headerRowType.add("DOMICILIO", Types.CHAR);
    headerRowType.add("DOMICILIO2", Types.CHAR);
    headerRowType.add("CPOSTAL", Types.CHAR);
    headerRowType.add("POBLACION", Types.CHAR);
    headerRowType.add("PROVINCIA", Types.CHAR);
    headerRowType.add("PAIS", Types.CHAR);
    headerRowType.add("TELEFONO", Types.CHAR);
    headerRowType.add("MONEDA", Types.CHAR);
    headerRowType.add("FACMAIL", Types.CHAR);
    headerRowType.add("FARTDESGL", Types.BIT);
    headerRowType.add("RECTIFD", Types.CHAR);
    headerRowType.add("RECTIFM", Types.CHAR);
    headerRowType.add("VENSEGURO", Types.CHAR);
    headerRowType.add("BRUTO", Types.DECIMAL);
    headerRowType.add("XDTOCOM", Types.DECIMAL);
    headerRowType.add("DTOCOM", Types.DECIMAL);
    headerRowType.add("XDTOESP", Types.DECIMAL);
    headerRowType.add("DTOESP", Types.DECIMAL);
    headerRowType.add("XDTOPPAG", Types.DECIMAL);
    headerRowType.add("DTOPPAG", Types.DECIMAL);
    headerRowType.add("PORTES", Types.DECIMAL);
    headerRowType.add("EMBALAJES", Types.DECIMAL);
    headerRowType.add("PGASFIN", Types.DECIMAL);
    headerRowType.add("GASTOSF", Types.DECIMAL);
    headerRowType.add("SUPLIDOS", Types.DECIMAL);
    headerRowType.add("VENCIMIENTO", Types.CHAR);
    headerRowType.add("RETBASE", Types.DECIMAL);
    headerRowType.add("RETPOR", Types.DECIMAL);
    headerRowType.add("RETIMP", Types.DECIMAL);
    headerRowType.add("BASEEX", Types.DECIMAL);
    // There are five tax slots, numbered 1 to 5, here and in the queries. A line's TIPOIVA picks
    // one of them, and 0 means no tax.
    for (int i = 1; i <= 5; i++) {
      headerRowType.add("IVABIM" + i, Types.DECIMAL);
      headerRowType.add("IVAPOR" + i, Types.DECIMAL);
      headerRowType.add("IVAIMP" + i, Types.DECIMAL);
      headerRowType.add("RECPOR" + i, Types.DECIMAL);
      headerRowType.add("RECIMP" + i, Types.DECIMAL);
    }
    headerRowType.add("TOTALFMC", Types.DECIMAL);
    headerRowType.add("FORMAPAGO", Types.CHAR);
    headerRowType.add("FPOBSERV", Types.CHAR);
    headerRowType.add("DFPAGO", Types.CHAR);
    headerRowType.add("BANCO", Types.CHAR);
    headerRowType.add("REPRESENTANTE", Types.CHAR);
    headerRowType.add("COMISION", Types.DECIMAL);
    headerRowType.add("ATRANSPORTE", Types.CHAR);
    headerRowType.add("BULTOS", Types.CHAR);
    headerRowType.add("OBSERV", Types.CHAR);
    headerRowType.add("REFERENCIA", Types.CHAR);
    headerRowType.add("TRIBPDTENV", Types.BIT);
    headerRowType.add("TBAI", Types.CHAR);
    headerRowType.add("IVANUL", Types.BIT);
    headerRowType.add("TIPO", Types.CHAR);
    headerRowType.add("ARTICULO", Types.CHAR);
    headerRowType.add("ARTSERIE", Types.CHAR);
    headerRowType.add("CADUCIDAD", Types.DATE);
    headerRowType.add("OPERARIO", Types.INTEGER);
    headerRowType.add("NOMBRE", Types.CHAR);
    headerRowType.add("SUREFERENCIA", Types.CHAR);
    headerRowType.add("GRUPO", Types.INTEGER);
    headerRowType.add("UNIDADES", Types.DECIMAL);
    headerRowType.add("MEDIDA", Types.CHAR);
    headerRowType.add("UNICAJA", Types.DECIMAL);
    headerRowType.add("CAJAS", Types.INTEGER);
    headerRowType.add("PRECIO", Types.DECIMAL);
    headerRowType.add("DESCUENTO", Types.DECIMAL);
    headerRowType.add("DTO1", Types.DECIMAL);
    headerRowType.add("DTO2", Types.DECIMAL);
    headerRowType.add("DTO3", Types.DECIMAL);
    headerRowType.add("NETO", Types.DECIMAL);
    headerRowType.add("IMPORTE", Types.DECIMAL);
    headerRowType.add("IVAPOR", Types.DECIMAL);
    headerRowType.add("TITULO", Types.CHAR);
    headerRowType.add("NUMCOPIAS", Types.INTEGER);
    headerRowType.add("FORMATO", Types.INTEGER);
    String prefix = "F.";
    String prefixM = "M.";
    headerRowType.add(prefix + "VRFTQR", Types.CHAR);
    headerRowType.add(prefix + "FACTURA", Types.CHAR);
    headerRowType.add(prefix + "MAILTEXT", Types.CHAR);
    headerRowType.add(prefix + "FECHA", Types.CHAR);
    headerRowType.add(prefix + "FECHAOPE", Types.CHAR);
    headerRowType.add(prefix + "PROVEEDOR", Types.CHAR);
    headerRowType.add(prefix + "DNICIF", Types.CHAR);
    headerRowType.add(prefix + "PAGINA", Types.CHAR);
    headerRowType.add(prefix + "RECTIFD", Types.CHAR);
    headerRowType.add(prefix + "RECTIFM", Types.CHAR);
    headerRowType.add(prefix + "ARTICULO", Types.CHAR);
    headerRowType.add(prefix + "ARTSERIE", Types.CHAR);
    headerRowType.add(prefix + "CADUCIDAD", Types.CHAR);
    headerRowType.add(prefix + "CONCEPTO", Types.CHAR);
    headerRowType.add(prefix + "SUREFERENCIA", Types.CHAR);
    headerRowType.add(prefix + "GRUPO", Types.CHAR);
    headerRowType.add(prefix + "CAJAS", Types.CHAR);
    headerRowType.add(prefix + "UNICAJA", Types.CHAR);
    headerRowType.add(prefix + "UNIDADES", Types.CHAR);
    headerRowType.add(prefix + "MEDIDA", Types.CHAR);
    headerRowType.add(prefix + "PRECIO", Types.CHAR);
    headerRowType.add(prefix + "DESCUENTO", Types.CHAR);
    headerRowType.add(prefix + "NETO", Types.CHAR);
    headerRowType.add(prefix + "IMPORTE", Types.CHAR);
    headerRowType.add(prefix + "ORDENALB", Types.CHAR);
    headerRowType.add(prefix + "ALBARAN", Types.CHAR);
    headerRowType.add(prefix + "ALBARANREF", Types.CHAR);
    headerRowType.add(prefix + "PEDIDOS", Types.CHAR);
    headerRowType.add(prefix + "PEDIDOSDES", Types.CHAR);
    headerRowType.add(prefix + "TRABAJO", Types.CHAR);
    headerRowType.add(prefix + "TRABAJOFFIN", Types.BIT);
    headerRowType.add(prefix + "TRABAJOREF", Types.CHAR);
    headerRowType.add(prefix + "TRABAJOMAT", Types.CHAR);
    headerRowType.add(prefix + "TRABAJOMOB", Types.CHAR);
    headerRowType.add(prefix + "TRABAJOTOT", Types.CHAR);
    headerRowType.add(prefix + "VENCIMIENTO", Types.CHAR);
    headerRowType.add(prefix + "SUMAYSIGUE", Types.CHAR);
    headerRowType.add(prefix + "VENSEGURO", Types.CHAR);
    headerRowType.add(prefix + "SUMA", Types.CHAR);
    headerRowType.add(prefix + "DTOCOM", Types.CHAR);
    headerRowType.add(prefix + "DTOESP", Types.CHAR);
    headerRowType.add(prefix + "DTOPPAG", Types.CHAR);
    headerRowType.add(prefix + "GASTOSF", Types.CHAR);
    headerRowType.add(prefix + "SUPLIDOS", Types.CHAR);
    headerRowType.add(prefix + "ENVASES", Types.CHAR);
    headerRowType.add(prefix + "PORTES", Types.CHAR);
    headerRowType.add(prefix + "EMBALAJES", Types.CHAR);
    headerRowType.add(prefix + "FORMAPAGO", Types.CHAR);
    headerRowType.add(prefix + "DFPAGO", Types.CHAR);
    headerRowType.add(prefix + "BANCO", Types.CHAR);
    headerRowType.add(prefix + "REPRESENTANTE", Types.CHAR);
    headerRowType.add(prefix + "ATRANSPORTE", Types.CHAR);
    headerRowType.add(prefix + "BULTOS", Types.CHAR);
    headerRowType.add(prefix + "BASE", Types.CHAR);
    headerRowType.add(prefix + "IVAPOR", Types.CHAR);
    headerRowType.add(prefix + "IVAIMP", Types.CHAR);
    headerRowType.add(prefix + "RECPOR", Types.CHAR);
    headerRowType.add(prefix + "RECIMP", Types.CHAR);
    headerRowType.add(prefix + "TOTALF", Types.CHAR);
    headerRowType.add(prefix + "RETBASE", Types.CHAR);
    headerRowType.add(prefix + "RETPOR", Types.CHAR);
    headerRowType.add(prefix + "RETIMP", Types.CHAR);
    headerRowType.add(prefix + "TOTPAG", Types.CHAR);
    headerRowType.add(prefix + "RESGUARDO", Types.BIT);
    headerRowType.add(prefix + "RESALTURA", Types.INTEGER);
    headerRowType.add(prefix + "RESMARGEN", Types.INTEGER);
    headerRowType.add(prefix + "RESLOGOTIPO", Types.INTEGER);
    headerRowType.add("RL.IMAGEN", Types.BINARY);
    headerRowType.add("RM.MEMBRETN", Types.CHAR);
    headerRowType.add("RM.MEMBRETR", Types.CHAR);
    headerRowType.add(prefix + "TELEFONO", Types.CHAR);
    headerRowType.add(prefix + "CLIENTE", Types.CHAR);
    headerRowType.add(prefix + "COMISION", Types.CHAR);
    headerRowType.add(prefix + "XFECHAOPE", Types.BIT);
    headerRowType.add(prefix + "XPROVEEDOR", Types.BIT);
    headerRowType.add(prefix + "XDNICIF", Types.BIT);
    headerRowType.add(prefix + "XRECTIF", Types.BIT);
    headerRowType.add(prefix + "XARTICULO", Types.BIT);
    headerRowType.add(prefix + "XARTSERIE", Types.BIT);
    headerRowType.add(prefix + "YARTSERIE", Types.BIT);
    headerRowType.add(prefix + "XCADUCIDAD", Types.BIT);
    headerRowType.add(prefix + "XSUREFERENCIA", Types.BIT);
    headerRowType.add(prefix + "YSUREFERENCIA", Types.BIT);
    headerRowType.add(prefix + "XGRUPO", Types.BIT);
    headerRowType.add(prefix + "XTOTGRUPO", Types.BIT);
    headerRowType.add(prefix + "XCAJAS", Types.BIT);
    headerRowType.add(prefix + "XTOTCAJAS", Types.BIT);
    headerRowType.add(prefix + "XUNICAJA", Types.BIT);
    headerRowType.add(prefix + "XUNIDADES", Types.BIT);
    headerRowType.add(prefix + "XTOTUNIDADES", Types.BIT);
    headerRowType.add(prefix + "XMEDIDA", Types.BIT);
    headerRowType.add(prefix + "XPRECIO", Types.BIT);
    headerRowType.add(prefix + "XDESCUENTO", Types.BIT);
    headerRowType.add(prefix + "XNETO", Types.BIT);
    headerRowType.add(prefix + "XIVAPOR", Types.BIT);
    headerRowType.add(prefix + "XALBARAN", Types.BIT);
    headerRowType.add(prefix + "XALBARANREF", Types.BIT);
    headerRowType.add(prefix + "XALBARANPRO", Types.BIT);
    headerRowType.add(prefix + "XALBARANOBS", Types.BIT);
    headerRowType.add(prefix + "XTRABAJO", Types.BIT);
    headerRowType.add(prefix + "XTRABAJOREF", Types.BIT);
    headerRowType.add(prefix + "XTRABAJOPRO", Types.BIT);
    headerRowType.add(prefix + "XVENCIMIENTO", Types.BIT);
    headerRowType.add(prefix + "XVENSEGURO", Types.BIT);
    headerRowType.add(prefix + "XENVASES", Types.BIT);
    headerRowType.add(prefix + "XFORMAPAGO", Types.BIT);
    headerRowType.add(prefix + "XDFPAGO", Types.BIT);
    headerRowType.add(prefix + "XBANCO", Types.BIT);
    headerRowType.add(prefix + "XREPRESENTANTE", Types.BIT);
    headerRowType.add(prefix + "XATRANSPORTE", Types.BIT);
    headerRowType.add(prefix + "XBULTOS", Types.BIT);
    headerRowType.add(prefix + "XTELEFONO", Types.BIT);
    headerRowType.add(prefix + "XCLIENTE", Types.BIT);
    headerRowType.add(prefix + "XCOMISION", Types.BIT);
    headerRowType.add(prefix + "TITULO", Types.CHAR);
    headerRowType.add(prefix + "XTITULO", Types.BIT);
    headerRowType.add(prefix + "PAUTADO", Types.BIT);
    headerRowType.add(prefix + "AHORRAR", Types.BIT);
    headerRowType.add(prefix + "COPIA", Types.CHAR);
    headerRowType.add(prefix + "ARTIDIOMA", Types.CHAR);
    headerRowType.add(prefix + "LENGUAJE", Types.CHAR);
    headerRowType.add(prefix + "COMADECIMAL", Types.BIT);
    headerRowType.add(prefix + "FFECHA", Types.CHAR);
    headerRowType.add(prefix + "FFECHAOPE", Types.CHAR);
    headerRowType.add(prefix + "FFECHALB", Types.CHAR);
    headerRowType.add(prefix + "FFECHACAD", Types.CHAR);
    headerRowType.add(prefix + "FFECHAVTO", Types.CHAR);
    headerRowType.add(prefix + "FONTOBSERV", Types.CHAR);
    headerRowType.add(prefix + "OBSERV", Types.CHAR);
    headerRowType.add(prefix + "PIE1", Types.CHAR);
    headerRowType.add(prefix + "PIE2", Types.CHAR);
    headerRowType.add(prefix + "LOGOTIPO", Types.INTEGER);
    headerRowType.add(prefix + "IMAGENFONDO", Types.INTEGER);
    headerRowType.add(prefix + "PAGMARSUP", Types.INTEGER);
    headerRowType.add(prefix + "PAGMARIZQ", Types.INTEGER);
    headerRowType.add(prefix + "PAGMARINF", Types.INTEGER);
    headerRowType.add(prefix + "PAGMARDER", Types.INTEGER);
    headerRowType.add("L.IMAGEN", Types.BINARY);
    headerRowType.add(prefixM + "MEMBRETN", Types.CHAR);
    headerRowType.add(prefixM + "MEMBRETR", Types.CHAR);
    headerRowType.add("IF.IMAGEN", Types.BINARY);
    headerRowType.add(prefix + "DUPLEX", Types.BIT);
    headerRowType.add(prefix + "COLORORG", Types.BIT);
    headerRowType.add(prefix + "COLORCOP", Types.BIT);
    // Columns starting with "F.", "M." or "RM." form the SELECT list of the format query. Image
    // columns are left out because loadLogo fills them.
    for (int i = 1; i <= headerRowType.getColumnCount(); i++) {
      String name = headerRowType.getName(i);
      if (name.startsWith(prefix) || name.startsWith(prefixM) ||
        name.startsWith("RM."))
        printColumns.add(name);
    }
    // next3 copies these columns into the header row by name, so each name must also be declared
    // above.
    detailRowType.add("TIPO", Types.CHAR);
    detailRowType.add("ARTICULO", Types.CHAR);
    detailRowType.add("ARTSERIE", Types.CHAR);
    detailRowType.add("CADUCIDAD", Types.DATE);
    detailRowType.add("OPERARIO", Types.INTEGER);
    detailRowType.add("NOMBRE", Types.CHAR);
    detailRowType.add("REFERENCIA", Types.CHAR);
    detailRowType.add("SUREFERENCIA", Types.CHAR);
    detailRowType.add("GRUPO", Types.INTEGER);
    detailRowType.add("UNIDADES", Types.DECIMAL);
    detailRowType.add("MEDIDA", Types.CHAR);
    detailRowType.add("UNICAJA", Types.DECIMAL);
    detailRowType.add("CAJAS", Types.INTEGER);
    detailRowType.add("PRECIO", Types.DECIMAL);
    detailRowType.add("DESCUENTO", Types.DECIMAL);
    detailRowType.add("DTO1", Types.DECIMAL);
    detailRowType.add("DTO2", Types.DECIMAL);
    detailRowType.add("DTO3", Types.DECIMAL);
    detailRowType.add("NETO", Types.DECIMAL);
    detailRowType.add("IMPORTE", Types.DECIMAL);
    detailRowType.add("IVAPOR", Types.DECIMAL);
    detailRowType.add("FECHA", Types.DATE);
    detailRowType.add("FECHAFIN", Types.DATE);
    detailRowType.add("TITULO", Types.CHAR);
    detailRowType.add("VENCIMIENTO", Types.CHAR);
  }



  /**
   * Establece la conexión y obtiene la configuración de envío de
   * facturas.
   *
   */

  @Override
  public void setConnection(Connection connection) {
    super.setConnection(connection);
    // The submission mode is read once per connection. isTbaiPending relies on these flags.
    Integer config = VatConfig.findTaxConfig(this);
    verifactu = VatConfig.isVeriFactuCode(config);
    tbai = VatConfig.isTicketBaiCode(config);
  }



  /**
   * Devuelve el tipo de línea de detalle.
   *
   */

  protected SQLRowType getDetailRowType() {
    return detailRowType;
  }



  /**
   * Establece los parámetros para la generación de facturas.
   *
   * @param params lista con un único objeto XArray que contiene
   * los argumentos.
   *
   * @throws SQLException de producirse algún error con la base de
   * datos.
   *
   */

  @Override
  public void execute(XArray params) throws SQLException {
    assert params.size() == 1;
    params = (XArray)params.get(0);
    // close() must come before the argument parsing below, because it clears rowIterator, which
    // the mail-only branch sets.
    close();
    Iterator it = params.iterator();
    Object obj = it.next();
    String field = "NUMERO";
    boolean mail;
    Integer client;
    Integer last;
    Integer first;
    Integer year;
    Integer paymentMethod;
    String serie;
    XDate to;
    XDate from;
    Integer proposal;
    XDate date;
    // The type of the first argument selects the layout. A Boolean starts the mail/batch layout.
    // Anything else is the year of a single invoice, printed with an explicit copy count and
    // format.
    if (obj instanceof java.lang.Boolean) {
      mail = ((Boolean)obj).booleanValue();
      mailOnly = ((Boolean)it.next()).booleanValue();
      if (mailOnly) {
        // Each list entry is a three-element array of year, series and number. A null or empty
        // list falls back to the draft-based query.
        XArray draftRows = (XArray)it.next();
        rowIterator = draftRows == null || draftRows.isEmpty() ? null :
          draftRows.iterator();
        repCode = client = last = first = year = paymentMethod = null;
        serie = null;
        to = from = null;
      } else {
        year = (Integer)it.next();
        serie = (String)it.next();
        first = (Integer)it.next();
        last = (Integer)it.next();
        client = (Integer)it.next();
        repCode = (Integer)it.next();
        paymentMethod = (Integer)it.next();
        from = XDate.get(it.next());
        to = XDate.get(it.next());
        field = (String)it.next();
      }
      proposal = (Integer)it.next();
      date = XDate.get(it.next());
      // Mail-only runs force zero copies. A null value lets each client's NCOPIASF decide.
      copies = mailOnly ? Integer.valueOf(0) : null;
      formatOverride = null;
    } else {
      mailOnly = mail = false;
      year = (Integer)obj;
      serie = (String)it.next();
      // The single-invoice layout sets first equal to last. The automatic print mark in buildQuery
      // depends on this.
      last = first = (Integer)it.next();
      copies = (Integer)it.next();
      formatOverride = (Integer)it.next();
      paymentMethod = repCode = client = null;
      to = from = null;
      proposal = null;
      date = null;
    }
    // The argument count must match the layout exactly.
    assert !it.hasNext();
    buildQuery(mail, year, serie, first, last, client, paymentMethod,
      from, to, field, proposal, date);
  }



  /**
   * Crea la consulta principal.
   *
   * @param mail {@code true} si la consulta es para poder enviar
   * facturas por correo electrónico, {@code false} en otro caso.
   *
   * @param year el año de las facturas.
   *
   * @param serie la serie de las facturas.
   *
   * @param first el número inicial de la factura.
   *
   * @param last el número final de la factura.
   *
   * @param client el código del cliente.
   *
   * @param paymentMethod el código de la forma de pago.
   *
   * @param from la fecha inicial.
   *
   * @param to la fecha final.
   *
   * @param field el criterio de ordenación.
   *
   * @param proposal el código del borrador de factura.
   *
   * @param date emisión del borrador de factura.
   *
   */

  private void buildQuery(boolean mail, Integer year, String serie,
  Integer first, Integer last, Integer client, Integer paymentMethod,
  XDate from, XDate to, String field, Integer proposal, XDate date)
  throws SQLException {
    StringBuilder buf = new StringBuilder();
    buf.append("SELECT IMPRIMIR,ANYO,SERIE,NUMERO,CLIENTE,");
    buf.append("FECHA,I.FECHAOPE,DTOCOM,DTOESP,DTOPPAG,PGASFIN,");
    buf.append("PORTES,EMBALAJES,OBSERV,BRUTOX");
    for (int i = 1; i <= 5; i++) {
      buf.append(",BRUTO" + i);
      buf.append(",I.IVABIM" + i);
      buf.append(",I.IVAPOR" + i);
      buf.append(",I.IVAIMP" + i);
      buf.append(",I.RECPOR" + i);
      buf.append(",I.RECIMP" + i);
    }
    buf.append(",I.BASEEX,I.PRONPAGO,I.GASTOSF,I.SUPLIDOS,");
    buf.append("I.BASERET,I.PORRET,I.IMPRET,I.CAMBIO,");
    buf.append("I.DFPAGO1,I.DFPAGO2,I.RECTIFM,I.TRIBPDTENV,");
    buf.append("S.FORMATO,C.FORVENFAC,");
    buf.append("F.NOMBRE,F.OBSERV,M.SIMBOLO,B.CLAVE,");
    buf.append("CX.NOMBREF,CX.NOMBREC,CX.DNICIF,");
    buf.append("CX.DOMICILIO,CX.DOMICILIO2,CX.CPOSTAL,");
    buf.append("CX.POBLACION,CX.PROVINCIA,CX.PAIS,CX.TELEFONO1,");
    buf.append("C.FACMAIL,C.ALBDESGL,C.FARTDESGL,C.FARTAGRUP,");
    buf.append("C.TRADESGL,C.MATDESGL,C.MOBDESGL,");
    buf.append("C.NCOPIASF,C.PROVEEDOR,VENSEGUROS.NOMBRE,");
    buf.append("T.TBAI,N.ANYO");
    // Added columns follow N.ANYO directly, so they must start with a comma.
    extendInvoiceColumns(buf);
    buf.append(" FROM VENFACTURAS,");
    buf.append("IVAREP I,CLIENTES C,CONTACTOS CX,CLICUBAN B,");
    buf.append("IVASREP S,FORMASPAGO F,MONEDAS M,VENSEGUROS,");
    buf.append("TBAIFAC T,IVANUL N");
    // Draft selection is added only for mail runs without an explicit list. The draft code and
    // date are written inline, or NULL when absent.
    if (mail && rowIterator == null) {
      buf.append(",FACTURA_BORRADOR (ANYO,SERIE,NUMERO,");
      buf.append(proposal == null ? "NULL" : proposal.toString());
      buf.append(',');
      buf.append(date == null ? "NULL" : "'" + date + "'");
      buf.append(')');
    }
    buf.append(" WHERE ");
    // With an explicit list, parameters 1 to 3 are year, series and number of each entry, and
    // advance sets them. The list layout leaves serie null, so no other placeholder appears.
    if (rowIterator != null)
      buf.append("ANYO=? AND SERIE=? AND NUMERO=? AND ");
    buf.append("ANYO=I.ANYO AND SERIE=I.SERIE AND NUMERO=I.NUMERO ");
    buf.append("AND SERIE=S.CODIGO AND I.FORMAPAGO=F.CODIGO ");
    buf.append("AND CLIENTE=C.CODIGO ");
    buf.append("AND C.TIPO=CX.TIPO AND C.CODIGO=CX.CODIGO ");
    buf.append("AND C.MONEDA=M.CODIGO ");
    buf.append("AND C.CODIGO*=B.CLIENTE AND C.CUEBAN*=B.CODIGO ");
    buf.append("AND C.SEGUROCOD=VENSEGUROS.CODIGO ");
    buf.append("AND ANYO*=T.ANYO AND SERIE*=T.SERIE ");
    buf.append("AND NUMERO*=T.NUMERO ");
    buf.append("AND ANYO*=N.ANYO AND SERIE*=N.SERIE ");
    buf.append("AND NUMERO*=N.NUMERO ");
    if (client != null)
      buf.append("AND CLIENTE=" + client + " ");
    if (paymentMethod != null)
      buf.append("AND I.FORMAPAGO=" + paymentMethod + " ");
    // Sorting by number filters dates in WHERE and ranges numbers in the INDEX clause. Sorting by
    // date does the reverse and needs both dates.
    if ("NUMERO".equals(field)) {
      if (from != null)
        buf.append("AND FECHA>='" + from + "' ");
      if (to != null)
        buf.append("AND FECHA<='" + to + "' ");
    } else {
      assert "FECHA".equals(field);
      if (serie != null) {
        assert year != null;
        // Only one of this line and the INDEX branch below can add "SERIE=?", because both depend
        // on the same field value. Parameter 1 is therefore always the series.
        buf.append("AND SERIE=? ");
      }
      if (first != null) {
        assert serie != null;
        buf.append("AND NUMERO>=" + first + " ");
      }
      if (last != null) {
        assert serie != null;
        buf.append("AND NUMERO<=" + last + " ");
      }
    }
    if (rowIterator == null) {
      if (mail) {
        buf.append("AND C.FACMAIL");
        // A mail-only run takes clients with a mail address. The other mail run takes those
        // without one.
        buf.append(mailOnly ? "<>NULL" : "=NULL");
        buf.append(" AND NOT FACTURA_BORRADOR");
        buf.append(" ORDER BY IMPRIMIR,ANYO,SERIE,NUMERO");
        buf.append(" INDEX IMPRIMIR=TRUE");
      } else if ("NUMERO".equals(field))
        buf.append("ORDER BY ANYO,SERIE,NUMERO");
      else {
        // Any sort field other than NUMERO or FECHA stops here, even when assertions are disabled.
        if (!"FECHA".equals(field)) {
          assert false;
          throw new AssertionError();
        }
        buf.append("ORDER BY FECHA,ANYO,SERIE,NUMERO");
      }
    }
    if (rowIterator == null) {
      if ("NUMERO".equals(field)) {
        if (year != null) {
          // In the mail path the ORDER BY already ended with an INDEX clause, so the year range
          // continues it after a comma. Otherwise a new INDEX clause starts here. For example,
          // first 10 and last 20 add ",NUMERO>10,NUMERO<20" after the year.
          buf.append(mail ? "," : " INDEX ");
          buf.append("ANYO=" + year);
        }
        if (serie != null) {
          assert year != null;
          buf.append(",SERIE=?");
        }
        if (first != null) {
          assert serie != null;
          buf.append(",NUMERO>" + first);
        }
        if (last != null) {
          assert serie != null;
          buf.append(",NUMERO<" + last);
        }
      } else {
        assert "FECHA".equals(field);
        assert from != null && to != null;
        buf.append(" INDEX FECHA>'" + from + "',");
        buf.append("FECHA<'" + to + "'");
      }
    }
    query = createQuery(buf.toString());
    // La serie es el único parámetro de la consulta.
    if (serie != null)
      query.set(1, serie);
    // With an explicit list the query is not run here. advance runs it once per entry.
    if (rowIterator == null) {
      query.run();
      // An invoice is marked as printed only when all of the following hold. The result has a row;
      // the client has no mail address; a format was given explicitly (only the single-invoice
      // layout sets formatOverride); first equals last; and nothing is pending submission. hasNext
      // is tested first because the later checks read the current row.
      if (query.hasNext() && query.get("C.FACMAIL") == null &&
        formatOverride != null && sameValue(first, last) && !isTbaiPending())
        updatePrinted(year, serie, first);
    }
  }



  /**
   * Permite añadir nuevas columnas a la consulta principal.
   *
   * @param buf donde colocar las columnas.
   *
   */

  protected void extendInvoiceColumns(StringBuilder buf) {
  }



  /**
   * Marca una factura como emitida.
   *
   * @param year el año de la factura.
   *
   * @param serie la serie de la factura.
   *
   * @param number el número de la factura.
   *
   */

  private void updatePrinted(Integer year, String serie, Integer number) {
    // The mark is committed at once. A failure leaves IMPRIMIR unchanged and printing continues.
    try (PreparedStatement st = prepare("UPDATE VENFACTURAS SET IMPRIMIR=FALSE WHERE ANYO=? AND SERIE=? AND NUMERO=?")) {
      int i = 1;
      st.setObject(i++, year);
      st.setObject(i++, serie);
      st.setObject(i++, number);
      st.executeUpdate();
      commit();
    } catch (SQLException e) {
      // Se ignora el error.
    }
  }



  /**
   * Obtiene a partir de la consulta principal la información
   * principal de la factura.
   *
   * @throws SQLException de producirse algún error con la base de
   * datos.
   *
   */

  protected void fillRow() throws SQLException {
    String cPrefix = "C.";
    String cxPrefix = "CX.";
    String iPrefix = "I.";
    final BigDecimal brutos[] = new BigDecimal[6];
    BigDecimal bruto = query.getBigDecimal("BRUTOX");
    brutos[0] = bruto;
    for (int i = 1; i <= 5; i++) {
      brutos[i] = query.getBigDecimal("BRUTO" + i);
      // The total gross is summed before any discount reduces the slots. BRUTO therefore holds the
      // undiscounted gross of BRUTOX plus BRUTO1..5.
      bruto = bruto.add(brutos[i]);
    }
    BigDecimal dtocom = query.getBigDecimal("DTOCOM");
    BigDecimal dtoesp = query.getBigDecimal("DTOESP");
    BigDecimal dtoppag = query.getBigDecimal("DTOPPAG");
    // distributeDiscount reduces the array in place, so each discount applies to what the previous
    // one left. With one slot of 1000 and discounts of 10, 5 and 2 percent, the results are -100,
    // then -45 on 900, then -17.10 on 855.
    BigDecimal xdtocom = distributeDiscount(brutos, dtocom);
    BigDecimal xdtoesp = distributeDiscount(brutos, dtoesp);
    BigDecimal xdtoppag = distributeDiscount(brutos, dtoppag);
    row.set("IMPRIMIR", query);
    row.set("ANYO", query);
    row.set("SERIE", query);
    row.set("NUMERO", query);
    row.set("FECHA", query);
    row.set("FECHAOPE", query, iPrefix + "FECHAOPE");
    row.set("CLIENTE", query);
    row.set("NOMBREF", query, cxPrefix + "NOMBREF");
    row.set("NOMBREC", query, cxPrefix + "NOMBREC");
    row.set("DNICIF", query, cxPrefix + "DNICIF");
    row.set("DOMICILIO", query, cxPrefix + "DOMICILIO");
    row.set("DOMICILIO2", query, cxPrefix + "DOMICILIO2");
    row.set("CPOSTAL", query, cxPrefix + "CPOSTAL");
    row.set("POBLACION", query, cxPrefix + "POBLACION");
    row.set("PROVINCIA", query, cxPrefix + "PROVINCIA");
    row.set("PAIS", query, cxPrefix + "PAIS");
    row.set("TELEFONO", query, cxPrefix + "TELEFONO1");
    row.set("MONEDA", query, "M.SIMBOLO");
    row.set("FACMAIL", query, cPrefix + "FACMAIL");
    row.set("RECTIFD", getRepresentativeRefs());
    row.set("RECTIFM", query, "I.RECTIFM");
    row.set("VENSEGURO", query, "VENSEGUROS.NOMBRE");
    row.set("BRUTO", bruto);
    // The X columns receive the percentages. DTOCOM, DTOESP and DTOPPAG receive the negative
    // amounts returned by distributeDiscount.
    row.set("XDTOCOM", dtocom);
    row.set("DTOCOM", xdtocom);
    row.set("XDTOESP", dtoesp);
    row.set("DTOESP", xdtoesp);
    row.set("XDTOPPAG", dtoppag);
    row.set("DTOPPAG", xdtoppag);
    row.set("PORTES", query);
    row.set("EMBALAJES", query);
    row.set("PGASFIN", query);
    BigDecimal gastosf = query.getBigDecimal(iPrefix + "GASTOSF");
    row.set("GASTOSF", gastosf);
    row.set("SUPLIDOS", query, iPrefix + "SUPLIDOS");
    row.set("RETBASE", query, iPrefix + "BASERET");
    row.set("RETPOR", query, iPrefix + "PORRET");
    row.set("RETIMP", query, iPrefix + "IMPRET");
    BigDecimal baseex = query.getBigDecimal(iPrefix + "BASEEX");
    // The printed exempt base includes the financial charges, matching calcTotal, which adds both.
    baseex = baseex.add(gastosf);
    row.set("BASEEX", baseex);
    for (int i = 1; i <= 5; i++) {
      row.set("IVABIM" + i, query, iPrefix + "IVABIM" + i);
      row.set("IVAPOR" + i, query, iPrefix + "IVAPOR" + i);
      row.set("IVAIMP" + i, query, iPrefix + "IVAIMP" + i);
      row.set("RECPOR" + i, query, iPrefix + "RECPOR" + i);
      row.set("RECIMP" + i, query, iPrefix + "RECIMP" + i);
    }
    row.set("TOTALFMC", calcTotal());
    row.set("FORMAPAGO", query, "F.NOMBRE");
    row.set("FPOBSERV", query, "F.OBSERV");
    row.set("DFPAGO", getDfPagoText());
    row.set("BANCO", query, "B.CLAVE");
    row.set("OBSERV", query);
    row.set("PROVEEDOR", query, cPrefix + "PROVEEDOR");
    row.set("FARTDESGL", query, cPrefix + "FARTDESGL");
    row.set("NUMCOPIAS", copies != null ? copies :
      query.get(cPrefix + "NCOPIASF"));
    row.set("TRIBPDTENV", Boolean.valueOf(isTbaiPending()));
    row.set("TBAI", query.getString("T.TBAI"));
    // N.ANYO is non-null only when an IVANUL row matched this invoice, and that alone sets the
    // flag.
    row.set("IVANUL", Boolean.valueOf(query.get("N.ANYO") != null));
    // These client flags are set per invoice and control every detail load in next3, so fillRow
    // must run first.
    detailDeliveryNote = query.getBoolean(cPrefix + "ALBDESGL");
    detailArticle = query.getBoolean(cPrefix + "FARTDESGL");
    groupArticles = query.getBoolean(cPrefix + "FARTAGRUP");
    detailJob = query.getBoolean(cPrefix + "TRADESGL");
    detailMaterial = query.getBoolean(cPrefix + "MATDESGL");
    mobileDetailMode = query.getString(cPrefix + "MOBDESGL");
  }



  /**
   * Calcula el total de la factura, a partir de las bases imponbles
   * y de los impuestos.
   *
   * @return el total de factura.
   *
   */

  private BigDecimal calcTotal() {
    BigDecimal total = convertAmount("I.BASEEX").
      add(convertAmount("I.GASTOSF"));
    // Tax slots with a zero base add nothing, and their tax columns are not read.
    for (int i = 1; i <= 5; i++) {
      BigDecimal bim = convertAmount("I.IVABIM" + i);
      if (bim.signum() != 0) {
        BigDecimal iva = taxAmount("I.IVA", i);
        BigDecimal rec = taxAmount("I.REC", i);
        total = total.add(bim).add(iva).add(rec);
      }
    }
    return total;
  }



  /**
   * Obtiene un importe de la consulta principal aplicando el cambio de
   * la factura.
   *
   * @param prefix la columna donde se encuentra el importe.
   *
   * @return el importe, redondeado a dos decimales si se aplica un
   * cambio.
   *
   */

  private BigDecimal convertAmount(String prefix) {
    // A rate equal to one, compared by value so 1.00 also counts, returns the stored amount
    // unrounded. Otherwise the product is rounded half-up to two decimals. For example, 10.01 ×
    // 1.25 = 12.5125 becomes 12.51.
    BigDecimal cambio = query.getBigDecimal("I.CAMBIO");
    if (cambio.compareTo(Amounts.ONE) == 0)
      return query.getBigDecimal(prefix);
    BigDecimal bim = query.getBigDecimal(prefix).multiply(cambio);
    return bim.setScale(2, RoundingMode.HALF_UP);
    
  }



  /**
   * Calcula la cuota de IVA (o de recargo) en la moneda de pago.
   *
   * @param prefix el prefijo de la columna donde se encuentra la
   * cuota en moneda local.
   *
   * @param suffix el sufijo de la columna donde se encuentra la cuota
   * en moneda local.
   *
   * @return la cuota de IVA o de recargo en la moneda de pago.
   *
   */

  private BigDecimal taxAmount(String prefix, int suffix) {
    // With rate one the stored tax is used. Otherwise the tax is recomputed from the converted
    // base and the percentage, not converted from the stored tax. A base of 100.00 at rate 1.25
    // gives 125.00, and at 21 percent that yields 26.25.
    if (query.getBigDecimal("I.CAMBIO").compareTo(Amounts.ONE) == 0)
      return query.getBigDecimal(prefix + "IMP" + suffix);
    BigDecimal bim = convertAmount("I.IVABIM" + suffix);
    BigDecimal tax = bim.multiply(query.getBigDecimal(prefix + "POR" +
      suffix));
    tax = tax.divide(Amounts.HUNDRED, 2, RoundingMode.HALF_UP);
    return tax;
  }



  /**
   * Calcula si la factura actual está pendiente de enviar por
   * TicketBAI o VERIFACTU.
   *
   * @return si está pendiente de envíar.
   *
   * @throws SQLException de producirse algún error con la base de
   * datos.
   *
   */

  private boolean isTbaiPending() throws SQLException {
    // A stored pending flag counts only while VERIFACTU or TicketBAI is enabled. TicketBAI is
    // pending when no TBAIFAC row joined. VERIFACTU is pending when VRFTFAC has no row for the
    // invoice. Both checks read the current row of the main query.
    if (query.getBoolean("I.TRIBPDTENV"))
      return verifactu || tbai;
    if (tbai && query.getString("T.TBAI") == null)
      return true;
    if (verifactu) {
      if (verifyStatement == null) {
        verifyStatement = prepare("SELECT ANYO FROM VRFTFAC ORDER BY ANYO,SERIE,NUMERO,CADENA INDEX ANYO=?,SERIE=?,NUMERO=?");
        // Only the existence of a row matters, so one row per fetch is enough.
        verifyStatement.setFetchSize(1);
      }
      int i = 1;
      verifyStatement.setObject(i++, query.get("ANYO"));
      verifyStatement.setObject(i++, query.get("SERIE"));
      verifyStatement.setObject(i++, query.get("NUMERO"));
      return !verifyStatement.executeQuery().next();
    }
    return false;
  }



  /**
   * Aplica un descuento sobre los importes brutos y calcula el
   * descuento total.
   *
   * @param brutos los importes brutos.
   *
   * @param dto el descuento en tanto por ciento.
   *
   * @return la cantidad total a descontar.
   *
   */

  private BigDecimal distributeDiscount(BigDecimal brutos[], BigDecimal
  dto) {
    BigDecimal total = Amounts.ZERO;
    if (dto.signum() == 0)
      return total;
    for (int i = 0; i < brutos.length; i++) {
      // Each slot's discount is rounded on its own with the scale of the product, and the total is
      // the sum of the rounded slot amounts. A zero percentage returns zero and leaves the array
      // untouched.
      BigDecimal xdto = brutos[i].multiply(dto).
        divide(Amounts.HUNDRED, RoundingMode.HALF_UP);
      xdto = xdto.negate();
      brutos[i] = brutos[i].add(xdto);
      total = total.add(xdto);
    }
    return total;
  }



  /**
   * Consulta las facturas referenciadas en IVAREPR por la factura
   * actual.
   *
   * @return una cadena con las facturas referenciadas, en el
   * formato AÑO-SERIE.NUMERO. Si no hay ninguna se devuelve
   * {@code null}.
   *
   * @throws SQLException de producirse algún error con la base de
   * datos.
   *
   */

  private String getRepresentativeRefs() throws SQLException {
    // The lines are referenced invoices, one per line, as year-series.number. The result is null
    // when there are none.
    if (repRefStatement == null)
      repRefStatement = prepare("SELECT RANYO,RSERIE,RNUMERO FROM IVAREPR ORDER BY ANYO,SERIE,NUMERO,RANYO,RSERIE,RNUMERO INDEX ANYO=?,SERIE=?,NUMERO=?");
    int i = 1;
    repRefStatement.setObject(i++, query.get("ANYO"));
    repRefStatement.setObject(i++, query.get("SERIE"));
    repRefStatement.setObject(i++, query.get("NUMERO"));
    ResultSet set = repRefStatement.executeQuery();
    StringBuilder buf = new StringBuilder();
    while (set.next()) {
      if (buf.length() > 0)
        buf.append('\n');
      buf.append(set.getObject("RANYO"));
      buf.append('-');
      buf.append(set.getObject("RSERIE"));
      buf.append('.');
      buf.append(set.getObject("RNUMERO"));
    }
    return buf.length() > 0 ? buf.toString() : null;
  }



  /**
   * Obtiene los datos de los comerciales a los que va destinada la
   * factura actual, los transportistas y el detalle opcional de los
   * albaranes.
   *
   * @throws SQLException de producirse algún error con la base de
   * datos.
   *
   */

  private void loadRepresentatives() throws SQLException {
    // The delivery statement is built once with the order of the first format that needed it. It
    // keeps that order until close(), whatever later formats specify. It also needs deliveryOrder
    // to be set, so the format must load first.
    if (deliveryStatement == null)
      deliveryStatement = prepare(buildDeliveryQuery(deliveryOrder));
    int i = 1;
    deliveryStatement.setObject(i++, row.get("ANYO"));
    deliveryStatement.setObject(i++, row.get("SERIE"));
    deliveryStatement.setObject(i++, row.get("NUMERO"));
    ResultSet set = deliveryStatement.executeQuery();
    String repNombre = null;
    String transNombre = null;
    BigDecimal comision = null;
    boolean soloUnRep = true;
    boolean soloUnTrans = true;
    int bultos = 0;
    // The container cost is reset for each invoice and grows as the lines of each note are read.
    containerTotal = Amounts.ZERO;
    while (set.next()) {
      Integer anyo = (Integer)set.getObject("ANYO");
      String serie = set.getString("SERIE");
      Integer numero = (Integer)set.getObject("NUMERO");
      String repxNombre = set.getString("RX.NOMBREC");
      String transxNombre = set.getString("A.NOMBREC");
      // The trade name is preferred, and the legal name is used when it is missing.
      if (repxNombre == null)
        repxNombre = set.getString("RX.NOMBREF");
      if (transxNombre == null)
        transxNombre = set.getString("A.NOMBREF");
      bultos += set.getInt("BULTOS");
      // A representative is kept only when every note names the same one. Names A, A give A. Names
      // A, B give null. Names null, A also give null, because the first null already clears the
      // flag. The commission comes from the first named representative.
      if (soloUnRep) {
        if (repNombre == null && repxNombre != null) {
          repNombre = repxNombre;
          comision = set.getBigDecimal("R.COMISION");
        } else
          soloUnRep = repxNombre != null &&
          repxNombre.equals(repNombre);
      }
      if (soloUnTrans) {
        if (transNombre == null && transxNombre != null)
          transNombre = transxNombre;
        else
          soloUnTrans = transxNombre != null &&
          transxNombre.equals(transNombre);
      }
      // The delivery row is queued before its fields are set, and any observation note follows it.
      // Its total is shown only when articles are not listed, since item lines carry the amounts
      // then.
      if (detailDeliveryNote && showDelivery) {
        SQLRow det = new SQLRow(getDetailRowType());
        rowBuffer.add(det);
        det.set("TIPO", "ALBARAN");
        det.set("NOMBRE", formatDeliveryName(deliveryTitle, set));
        det.set("FECHA", set);
        det.set("REFERENCIA", buildRefNote(set));
        if (!detailArticle)
          det.set("IMPORTE", set.getObject("TOTALBARAN"));
        if (deliveryObs) {
          String obs = set.getString("OBSERV");
          if (obs != null)
            addNote(obs);
        }
      }
      loadLines(anyo, serie, numero);
    }
    row.set("REPRESENTANTE", soloUnRep ? repNombre : null);
    row.set("COMISION", soloUnRep ? comision : null);
    row.set("ATRANSPORTE", soloUnTrans ? transNombre : null);
    // Zero packages print as empty rather than "0".
    row.set("BULTOS", bultos == 0 ? null : Integer.toString(bultos));
    // When notes are not shown one by one, article groups span all the notes of the invoice and
    // are flushed here.
    flushGroups();
  }



  /**
   * Añade una nota.
   *
   * @param nota la nota.
   *
   */

  protected void addNote(String nota) {
    SQLRow rep = new SQLRow(getDetailRowType());
    rowBuffer.add(rep);
    rep.set("NOMBRE", nota);
  }



  /**
   * Añade las líneas de detalle del albarán especificado.
   *
   * @param año el año del albarán.
   *
   * @param serie la serie del albarán.
   *
   * @param numero el número del albarán.
   *
   * @throws SQLException de producirse algún error con la base de
   * datos.
   *
   */

  protected void loadLines(Integer año, String serie, Integer numero)
  throws SQLException {
    // Lines are read for containers even when articles are not itemised.
    if (detailArticle || containerTitle != null)
      loadItemLines(año, serie, numero);
    // With note headers shown, groups are flushed per note so they stay under their own header.
    if (detailDeliveryNote && showDelivery)
      flushGroups();
  }



  /**
   * Construye la consulta para los albaranes.
   *
   * @param orderMode el modo de ordenación: {@code N} si es por
   * número de albarán, {@code F} si es por fecha.
   *
   * @return la consulta.
   *
   */

  protected String buildDeliveryQuery(String orderMode) {
    StringBuilder buf = new StringBuilder();
    buf.append("SELECT ANYO,SERIE,NUMERO,FECHA,");
    buf.append("REFERENCIA,Y.NOMBRE,TOTALBARAN,OBSERV,");
    buf.append("RX.NOMBREF,RX.NOMBREC,R.COMISION,");
    buf.append("A.NOMBREF,A.NOMBREC,BULTOS");
    // Text added by the hooks is placed directly after the last column, table or condition.
    // Columns and tables must start with a comma, and conditions with " AND ".
    extendDeliveryColumns(buf);
    buf.append(" FROM VENALBARANES,");
    buf.append("REPRESENTANTES R,CONTACTOS RX,CONTACTOS A,PROYECTOS Y");
    extendDeliveryFrom(buf);
    buf.append(" WHERE REPRESENTANTE=R.CODIGO");
    buf.append(" AND R.TIPO=RX.TIPO AND R.CODIGO=RX.CODIGO");
    buf.append(" AND 'A'*=A.TIPO AND ATRANSPORTE*=A.CODIGO");
    buf.append(" AND PROYECTO=Y.CODIGO");
    extendDeliveryWhere(buf);
    // The invoice key comes first so the INDEX clause can restrict it. The three parameters are
    // the invoice's year, series and number.
    buf.append(" ORDER BY FACANYO,FACSERIE,FACNUMERO,");
    if ("N".equals(orderMode))
      buf.append("ANYO,SERIE,NUMERO");
    else if ("F".equals(orderMode))
      buf.append("FECHA,SERIE,NUMERO");
    else {
      assert false;
      throw new AssertionError();
    }
    buf.append(" INDEX FACANYO=?,FACSERIE=?,FACNUMERO=?");
    return buf.toString();
  }



  /**
   * Permite que una clase derivada añada nuevas columnas.
   *
   * @param buf dónde dejar los nombres de las columnas.
   *
   */

  protected void extendDeliveryColumns(StringBuilder buf) {
  }



  /**
   * Permite que una clase derivada amplíe la cláusula FROM.
   *
   * @param buf dónde dejar el texto.
   *
   */

  protected void extendDeliveryFrom(StringBuilder buf) {
  }



  /**
   * Permite que una clase derivada añada condiciones.
   *
   * @param buf dónde escribir las condiciones.
   *
   */

  protected void extendDeliveryWhere(StringBuilder buf) {
  }



  /**
   * Formatea el nombre del albarán.
   *
   * @param title el título a emplear.
   *
   * @param set el conjunto de resultados con los datos del albarán,
   * ya posicionado.
   *
   * @return la cadena que representa el albarán.
   *
   * @throws SQLException de producirse algún error con la base de
   * datos.
   *
   */

  protected String formatDeliveryName(String title, ResultSet set)
  throws SQLException {
    // The two spaces separate the title from series.number, as in "title  A.15".
    return title + "  " + set.getString("SERIE") + "." +
      set.getObject("NUMERO");
  }



  /**
   * Obtiene el texto de la referencia e información adicional del
   * albarán.
   *
   * @param set el conjunto de resultados, ya posicionado.
   *
   * @return el texto de la referencia del albarán.
   *
   * @throws SQLException de producirse algún error con la base de
   * datos.
   *
   */

  private String buildRefNote(ResultSet set) throws SQLException {
    String ref = null;
    String pro = null;
    if (deliveryRef)
      ref = set.getString("REFERENCIA");
    if (deliveryPro)
      pro = set.getString("Y.NOMBRE");
    // The title prefix appears only when a reference or a project is present. Both appear as "ref
    // - project".
    if (ref == null && pro == null)
      return null;
    StringBuilder buf = new StringBuilder();
    buf.append(deliveryRefTitle + ": ");
    if (ref != null)
      buf.append(ref);
    if (pro != null) {
      if (ref != null)
        buf.append(" - ");
      buf.append(pro);
    }
    return buf.toString();
  }



  /**
   * Construye el nombre de la línea de detalle.
   *
   * @param set el conjunto de resultados, ya posicionado en la
   * tabla VENALBLIN o PREFACMAT.
   *
   * @param mail {@code true} si se trata de una línea de artículo,
   * {@code false} si de materiales.
   *
   * @return el nombre del artículo o concepto, con sus observaciones,
   * su referencia y, en las líneas de artículo, los datos del pedido.
   *
   * @throws SQLException de producirse algún error con la base de
   * datos.
   *
   */

  protected String buildLineName(ResultSet set, boolean mail)
  throws SQLException {
    StringBuilder buf = new StringBuilder();
    String articulo = set.getString("ARTICULO");
    String observ = set.getString("OBSERV");
    String ser = buildLineRef(set);
    if (articulo == null)
      buf.append(set.getString("NOMBRE"));
    else {
      // One translation lookup runs per article line. It falls back to the description and then to
      // the article name.
      if (translationStatement == null) {
        translationStatement = prepare("SELECT DESCRIP" +
          " FROM ARTIDIOMAS WHERE ARTICULO=? AND IDIOMA=?");
      }
      translationStatement.setObject(1, articulo);
      translationStatement.setObject(2, language);
      ResultSet trans = translationStatement.executeQuery();
      if (trans.next())
        buf.append(trans.getString("DESCRIP"));
      else {
        String descrip = set.getString("A.DESCRIP");
        if (descrip == null)
          descrip = set.getString("A.NOMBRE");
        buf.append(descrip);
      }
      buf = extendLineName(buf, set);
    }
    if (observ != null)
      buf.append(" " + observ);
    if (ser != null)
      buf.append(ser);
    // Order data is added only to article lines, when the format has an order mode, articles are
    // itemised and not grouped, because a group can mix orders. The material query has no order
    // columns, so materials must pass false. In mode N the line shows "title: year.series.number",
    // A adds " (ref)", and R shows only "title: ref" on its own line.
    if (mail && orderMode != null && detailArticle && !groupArticles) {
      Object anyo = set.getObject("PEDANYO");
      Object serie = set.getObject("PEDSERIE");
      Object num = set.getObject("PEDNUMERO");
      Object ref = set.getObject("P.REFERENCIA");
      if (anyo != null && serie != null && num != null) {
        if (orderMode.equals("N") || orderMode.equals("A"))
          buf.append("\n" + orderTitle + ": " + anyo + "." + serie +
          "." + num);
        else {
          assert orderMode.equals("R");
        }
        if (ref != null)
          if (orderMode.equals("A"))
            buf.append(" (" + ref + ")");
          else if (orderMode.equals("R"))
            buf.append("\n" + orderTitle + ": " + ref);
          else {
            assert orderMode.equals("N");
          }
      }
    }
    return buf.toString();
  }



  /**
   * Obtiene la línea de referencia del artículo.
   *
   * @param set el conjunto de resultados posicionado.
   *
   * @return la línea ya formateada o {@code null} si no se deben
   * mostrar referencias de artículo.
   *
   * @throws SQLException de producirse algún error con la base de
   * datos.
   *
   */

  private String buildLineRef(ResultSet set) throws SQLException {
    String ref = set.getString("R.REFERENCIA");
    // A null reference title means the format hides client references or shows them elsewhere
    // (YSUREFERENCIA).
    return refTitle != null && ref != null ? "\n" + refTitle +
      ": " + ref : null;
  }



  /**
   * Permite que una clase derivada añada información al nombre del
   * artículo en las lineas de detalle.
   *
   * @param name la cadena con el nombre del artículo.
   *
   * @param set el conjunto de resultados posicionado en la tabla
   * VENALBLIN.
   *
   * @return el nuevo nombre.
   *
   */

  protected StringBuilder extendLineName(StringBuilder name, ResultSet
  set) {
    return name;
  }



  /**
   * Obtiene la información sobre los artículos rotatorios de una
   * línea de detalle.
   *
   * @param set el conjunto de resultados, ya posicionado en la tabla
   * VENALBLIN o PREFACMAT.
   *
   * @param mail {@code true} si se trata de una línea de artículo,
   * {@code false} si de materiales.
   *
   * @return la cadena formateada o {@code null} si el formato no
   * está configurado para que salgan series de artículos rotatorios o
   * no hay datos sobre series de artículos rotatorios en la línea.
   *
   * @throws SQLException de producirse algún error con la base de
   * datos.
   *
   */

  protected String buildSerialNote(ResultSet set, boolean mail)
  throws SQLException {
    // getBoolean returns false for a SQL NULL, so lines without a matching series type show no
    // note.
    if (serialTitle != null && set.getBoolean("ST.IMPRIMIR")) {
      StringBuilder buf = new StringBuilder();
      buf.append("\n" + serialTitle + ": " +
        set.getString("ARTSERIE"));
      XDate cad = (XDate)set.getObject("S.CADUCIDAD");
      if (expiryTitle != null && cad != null) {
        buf.append(". " + expiryTitle + ": ");
        buf.append(expiryFormat.format(cad));
      }
      return buf.toString();
    }
    return null;
  }



  /**
   * Añade las líneas de artículos del albarán especificado.
   *
   * @param año el año del albarán.
   *
   * @param serie la serie del albarán.
   *
   * @param numero el número del albarán.
   *
   * @throws SQLException de producirse algún error con la base de
   * datos.
   *
   */

  protected void loadItemLines(Integer año, String serie, Integer
  numero) throws SQLException {
    if (lineStatement == null) {
      StringBuilder buf = new StringBuilder();
      buf.append("SELECT ARTICULO,A.NOMBRE,A.DESCRIP,");
      buf.append("A.MEDIDA,A.UNICAJA,NOMBRE,OBSERV,");
      buf.append("A.ENVASES,A.COSTEBRUTO,TIPOLIN,");
      buf.append("ARTSERIE,S.CADUCIDAD,ST.IMPRIMIR,");
      buf.append("UNIDADES,CAJAS,PRECIO,DESCUENTO,DTO1,DTO2,DTO3,");
      buf.append("TIPOIVA,R.REFERENCIA,");
      buf.append("PEDANYO,PEDSERIE,PEDNUMERO,P.REFERENCIA");
      // Added columns go directly before FROM and must start with a comma.
      extendLineColumns(buf);
      buf.append(" FROM VENALBLIN,ARTICULOS A,");
      buf.append("ARTSERIES S,ARTSERTIP ST,");
      buf.append("VENALBARANES V,CLIREFART R,VENPEDIDOS P ");
      buf.append("WHERE ARTICULO=A.CODIGO AND ARTICULO*=S.ARTICULO ");
      buf.append("AND ARTSERIE*=S.SERIE AND S.TIPO=ST.CODIGO ");
      buf.append("AND ANYO=V.ANYO AND SERIE=V.SERIE ");
      buf.append("AND NUMERO=V.NUMERO ");
      buf.append("AND V.CLIENTE*=R.CLIENTE AND ARTICULO*=R.ARTICULO ");
      buf.append("AND PEDANYO*=P.ANYO AND PEDSERIE*=P.SERIE ");
      buf.append("AND PEDNUMERO*=P.NUMERO ");
      buf.append("ORDER BY ANYO,SERIE,NUMERO,LINEA ");
      buf.append("INDEX ANYO=?,SERIE=?,NUMERO=?");
      lineStatement = prepare(buf.toString());
    }
    int i = 1;
    lineStatement.setObject(i++, año);
    lineStatement.setObject(i++, serie);
    lineStatement.setObject(i++, numero);
    ResultSet set = lineStatement.executeQuery();
    while (set.next()) {
      // Indirect lines are left out of the item detail but still count towards the container cost.
      if (detailArticle && !isIndirectLine(set))
        addItemRow(set);
      if (containerTitle != null)
        addContainers(set);
    }
  }



  /**
   * Informa de si se trata de una línea indirecta.
   *
   * @param set el conjunto de resultados, ya posicionado.
   *
   * @return {@code true} si se trata de una línea indirecta, {@code
   * false} en otro caso.
   *
   * @throws SQLException de producirse algún error con la base de
   * datos.
   *
   */

  private boolean isIndirectLine(ResultSet set) throws SQLException {
    return "I".equals(set.getString("TIPOLIN"));
  }



  /**
   * Añade una línea al detalle de artículos, si procede.
   *
   * @param set el conjunto de resultados, ya posicionado.
   *
   * @throws SQLException de producirse algún error con la base de
   * datos.
   *
   */

  private void addItemRow(ResultSet set) throws SQLException {
    // The series is shown only when its type is marked for printing.
    String ser = set.getBoolean("ST.IMPRIMIR") ?
      set.getString("ARTSERIE") : null;
    String articulo = set.getString("ARTICULO");
    int tipoIva = set.getInt("TIPOIVA");
    BigDecimal unidades = set.getBigDecimal("UNIDADES");
    BigDecimal unicaja = set.getBigDecimal("A.UNICAJA");
    Integer cajas = (Integer)set.getObject("CAJAS");
    BigDecimal precio = set.getBigDecimal("PRECIO");
    BigDecimal dto = set.getBigDecimal("DESCUENTO");
    BigDecimal importe = AmountMath.
      applyDiscount(unidades, precio, dto);
    // Slot 0 means no tax. Slots 1 to 5 take the invoice's own rates, so fillRow must have run.
    BigDecimal por = tipoIva == 0 ? Amounts.ZERO :
      row.getBigDecimal("IVAPOR" + tipoIva);
    SQLRow det = new SQLRow(getDetailRowType());
    det.set("ARTICULO", articulo);
    det.set("ARTSERIE", ser);
    det.set("CADUCIDAD", set, "S.CADUCIDAD");
    det.set("SUREFERENCIA", set, "R.REFERENCIA");
    det.set("UNIDADES", unidades);
    det.set("MEDIDA", set, "A.MEDIDA");
    det.set("CAJAS", BoxCalculator.
      computeBoxes(unidades, unicaja, cajas));
    // Units per box are shown as an absolute value and only when non-zero.
    if (unicaja != null && unicaja.signum() != 0)
      det.set("UNICAJA", unicaja.abs());
    det.set("PRECIO", precio);
    det.set("DESCUENTO", dto);
    det.set("DTO1", set);
    det.set("DTO2", set);
    det.set("DTO3", set);
    // NETO is the amount for a single unit with the same discount.
    det.set("NETO", AmountMath.applyDiscount(Amounts.ONE, precio, dto));
    det.set("IMPORTE", importe);
    det.set("IVAPOR", por);
    // The hook runs before grouping, so a group row carries its first line's extra data.
    extendRow(det, set);
    groupItem(set, det, articulo, tipoIva, unidades, cajas, unicaja,
      precio, importe);
  }



  /**
   * Agrupa una línea de detalle.
   *
   * @param set el conjunto de resultados, ya posicionado.
   *
   * @param det la fila de detalle.
   *
   * @param articulo el código del artículo.
   *
   * @param tipoIva el tipo de IVA.
   *
   * @param unidades el número de unidades.
   *
   * @param cajas el número de cajas.
   *
   * @param unicaja el número de artículos por caja.
   *
   * @param precio el precio.
   *
   * @param importe el importe.
   *
   * @throws SQLException de producirse algún error con la base de
   * datos.
   *
   */

  protected void groupItem(ResultSet set, SQLRow det, String articulo,
  int tipoIva, BigDecimal unidades, Integer cajas, BigDecimal unicaja,
  BigDecimal precio, BigDecimal importe) throws SQLException {
    // The group key joins the article, the series when series are kept apart (serialOnly), the
    // price, the three discounts, the tax slot, and the hash code of the observations. An example
    // is "A100 12.50 0 0 0 1". Lines differing in any part stay separate. groupedRows is a
    // TreeMap, so groups come out in key order, not line order, and after the ungrouped rows of
    // the same note.
    if (groupArticles && articulo != null) {
      StringBuilder buf = new StringBuilder();
      buf.append(articulo);
      if (artSerieFlag && serialOnly && !det.isNull("ARTSERIE"))
        buf.append(" " + det.get("ARTSERIE"));
      buf.append(" " + precio);
      buf.append(" " + set.getBigDecimal("DTO1"));
      buf.append(" " + set.getBigDecimal("DTO2"));
      buf.append(" " + set.getBigDecimal("DTO3"));
      buf.append(" " + tipoIva);
      if (set.getString("OBSERV") != null)
        buf.append(" " + set.getString("OBSERV").hashCode());
      String code = buf.toString();
      SQLRow grupo = (SQLRow)groupedRows.get(code);
      if (grupo == null) {
        // The first line of a group becomes the group row, and its name is built once from that
        // line.
        det.set("NOMBRE", buildLineName(set, true));
        det.set("GRUPO", Integer.valueOf(1));
        groupedRows.put(code, det);
      } else {
        BigDecimal totUnidades = grupo.getBigDecimal("UNIDADES");
        totUnidades = totUnidades.add(unidades);
        BigDecimal total = grupo.getBigDecimal("IMPORTE");
        total = total.add(importe);
        Integer totCajas = grupo.getInt("CAJAS") + cajas.intValue();
        grupo.set("GRUPO", Integer.valueOf(grupo.getInt("GRUPO") +
          1));
        grupo.set("UNIDADES", totUnidades);
        grupo.set("CAJAS", BoxCalculator.computeBoxes(totUnidades, unicaja,
          totCajas));
        // The hook runs after units and boxes are updated but before the amount, so it still sees
        // the previous IMPORTE.
        extendGroupRow(grupo, set);
        grupo.set("IMPORTE", total);
        appendSerial(grupo, det.getString("ARTSERIE"));
      }
    } else if (!groupArticles || unidades.signum() != 0) {
      det.set("NOMBRE", buildLineName(set, true));
      appendSerialNote(det, set, true);
      rowBuffer.add(det);
    }
  }



  /**
   * Acumula el coste de los embalajes retornables de la línea, si
   * procede.
   *
   * @param set el conjunto de resultados, posicionado.
   *
   */

  private void addContainers(ResultSet set) throws SQLException {
    if (set.getBoolean("A.ENVASES")) {
      BigDecimal unidades = set.getBigDecimal("UNIDADES");
      BigDecimal precio = set.getBigDecimal("A.COSTEBRUTO");
      // Units times gross cost are summed unrounded in local currency. Conversion and rounding
      // happen in addContainerRow.
      containerTotal = containerTotal.add(unidades.multiply(precio));
    }
  }



  /**
   * Compone un nuevo valor de series de artículos, añadiendo un
   * valor.
   *
   * @param rep la fila de trabajo.
   *
   * @param serial una serie de artículo.
   *
   */

  private void appendSerial(SQLRow rep, String serial) {
    if (serial != null) {
      String series = rep.getString("ARTSERIE");
      if (series == null)
        rep.set("ARTSERIE", serial);
      else if (!series.equals(serial)) {
        // With serialOnly the series is part of the group key, so a group can never collect two
        // different series.
        assert !serialOnly;
        String sep = ", ";
        // The separator checks stop prefix matches. "S10, S2" does not count as containing "S1".
        // Adding S3 to "S1, S2" gives "S1, S2, S3", while adding S2 leaves it unchanged.
        if (!series.contains(sep + serial + sep) &&
          !series.startsWith(serial + sep) && !series.endsWith(sep + serial))
          rep.set("ARTSERIE", series + sep + serial);
      }
    }
  }



  /**
   * Añade al nombre las series de artículos rotatorios, si procede.
   *
   * @param row la fila de trabajo.
   *
   * @param set el conjunto de resultados con los datos del artículo.
   *
   * @param mail {@code true} si se trata de una línea de artículo,
   * {@code false} si de materiales.
   *
   * @throws SQLException de producirse algún error con la base de
   * datos.
   *
   */

  private void appendSerialNote(SQLRow row, ResultSet set, boolean
  mail) throws SQLException {
    String ser = buildSerialNote(set, mail);
    if (ser != null)
      row.set("NOMBRE", row.get("NOMBRE") + ser);
  }



  /**
   * Transfiere a nombre la serie de artículos rotatorios, y la
   * caducidad si procede.
   *
   * @param rep la fila de trabajo.
   *
   */

  private void addSerialLabel(SQLRow rep) {
    // Grouped rows get their series label at flush time. The expiry shown is that of the group's
    // first line.
    if (serialTitle != null && !rep.isNull("ARTSERIE")) {
      StringBuilder buf = new StringBuilder();
      buf.append(rep.get("NOMBRE") + "\n");
      buf.append(serialTitle + ": " + rep.get("ARTSERIE"));
      if (expiryTitle != null && !rep.isNull("CADUCIDAD")) {
        buf.append(". " + expiryTitle + ": ");
        buf.append(expiryFormat.format(rep.getDate("CADUCIDAD")));
      }
      rep.set("NOMBRE", buf.toString());
    }
  }



  /**
   * Permite que una clase derivada añada nuevas columnas.
   *
   * @param buf dónde dejar los nombres de las columnas.
   *
   */

  protected void extendLineColumns(StringBuilder buf) {
  }



  /**
   * Permite que una clase derivada añada información a las líneas de
   * artículos.
   *
   * @param row la fila de trabajo.
   *
   * @param set el conjunto de resultados posicionado.
   *
   */

  protected void extendRow(SQLRow row, ResultSet set) {
  }



  /**
   * Permite que una clase derivada añada información a las líneas de
   * agrupación de artículos.
   *
   * @param grupo la fila de grupo.
   *
   * @param set el conjunto de resultados posicionado.
   *
   */

  protected void extendGroupRow(SQLRow grupo, ResultSet set) {
  }



  /**
   * Obtiene los datos del formato de la factura actual.
   *
   */

  private void queryJobs() throws SQLException {
    if (formatStatement == null) {
      // printColumns is never empty, so the first next() always succeeds. Its order is the order
      // of the header columns.
      Iterator it = printColumns.iterator();
      StringBuilder buf = new StringBuilder("SELECT ");
      buf.append(it.next());
      while (it.hasNext())
        buf.append("," + it.next());
      buf.append(" FROM FORVENFAC F,MEMBRETES M,MEMBRETES RM");
      buf.append(" WHERE CODIGO=? AND MEMBRETE=M.CODIGO ");
      buf.append(" AND RESMEMBRETE=RM.CODIGO");
      formatStatement = prepare(buf.toString());
    }
    // The format is chosen in this order: the explicit override, then the client's format, then
    // the series format. If none is set, the run stops with an error naming the series.
    Integer format = formatOverride;
    if (format == null) {
      format = query.getInteger("C.FORVENFAC");
      if (format == null)
        format = query.getInteger("S.FORMATO");
    }
    if (format == null)
      throw new SQLException("No se ha definido el formato de factura para la serie '" +
        query.get("SERIE") + "'.");
    row.set("FORMATO", format);
    // Consecutive invoices with the same format reuse every field set below. close() clears
    // lastFormat to force a reload.
    if (!sameValue(lastFormat, format)) {
      formatStatement.setObject(1, format);
      ResultSet set = formatStatement.executeQuery();
      set.next();
      lastFormat = format;
      deliveryTitle = set.getString("F.ALBARAN");
      deliveryRefTitle = set.getString("F.ALBARANREF");
      deliveryObs = set.getBoolean("F.XALBARANOBS");
      deliveryRef = set.getBoolean("F.XALBARANREF");
      deliveryPro = set.getBoolean("F.XALBARANPRO");
      jobRef = set.getBoolean("F.XTRABAJOREF");
      jobPro = set.getBoolean("F.XTRABAJOPRO");
      // Delivery rows are needed when any delivery item is shown, not only the note number.
      showDelivery = set.getBoolean("F.XALBARAN") || deliveryObs ||
        deliveryRef || deliveryPro;
      deliveryOrder = set.getString("F.ORDENALB");
      orderTitle = set.getString("F.PEDIDOS");
      orderMode = set.getString("F.PEDIDOSDES");
      language = set.getString("F.ARTIDIOMA");
      artSerieFlag = set.getBoolean("F.XARTSERIE");
      serialOnly = set.getBoolean("F.YARTSERIE");
      // The serial title is set only when series are shown and not reserved for the grouping key.
      // The expiry title depends on it.
      serialTitle = artSerieFlag && !serialOnly ? set.getString("F.ARTSERIE") : null;
      if (serialTitle != null && set.getBoolean("F.XCADUCIDAD")) {
        expiryTitle = set.getString("F.CADUCIDAD");
        expiryFormat = new SimpleDateFormat(set.getString("F.FFECHACAD"));
      } else {
        expiryTitle = null;
        expiryFormat = null;
      }
      refTitle = set.getBoolean("F.XSUREFERENCIA") &&
        !set.getBoolean("F.YSUREFERENCIA") ?
        set.getString("F.SUREFERENCIA") : null;
      jobTitle = set.getString("F.TRABAJO");
      jobRefTitle = set.getString("F.TRABAJOREF");
      materialTitle = set.getString("F.TRABAJOMAT");
      mobileTitle = set.getString("F.TRABAJOMOB");
      totalTitle = set.getString("F.TRABAJOTOT");
      languageCode = set.getString("F.LENGUAJE");
      dueDateFormat = set.getString("F.FFECHAVTO");
      dueTitle = set.getString("F.VENCIMIENTO");
      showDue = set.getBoolean("F.XVENCIMIENTO");
      suppliesTitle = set.getString("F.SUPLIDOS");
      containerTitle = set.getBoolean("F.XENVASES") ? set.getString("F.ENVASES") : null;
      // Format columns and images are copied into the row only the first time each format code
      // appears since close(). next3 clears the row on every call, so later invoices with the same
      // format carry null F.*, M.*, RM.* and image columns. The consumer has to keep them by
      // FORMATO. For formats A, B, A, the third invoice reloads the fields above because
      // lastFormat is B, but copies no columns because A is already in formatImages.
      if (formatImages.add(format.intValue())) {
        for (String col : (ArrayList<String>)printColumns)
          row.set(col, set);
        // The reference flags shown to the layout become true when either the reference or the
        // project is enabled.
        row.set("F.XALBARANREF", Boolean.valueOf(deliveryRef ||
          deliveryPro));
        row.set("F.XTRABAJOREF", Boolean.valueOf(jobRef || jobPro));
        // Mail-only runs never print duplex.
        if (mailOnly)
          row.set("F.DUPLEX", Boolean.valueOf(false));
        loadLogo((Integer)set.getObject("F.IMAGENFONDO"), "IF.IMAGEN");
        loadLogo((Integer)set.getObject("F.LOGOTIPO"), "L.IMAGEN");
        if (set.getBoolean("F.RESGUARDO"))
          loadLogo((Integer)set.getObject("F.RESLOGOTIPO"), "RL.IMAGEN");
      }
    }
  }



  /**
   * Obtiene el logotipo.
   *
   * @param codigo el código del logotipo.
   *
   * @param field el nombre del campo en que depositar la imagen.
   *
   * @throws SQLException de producirse algún error con la base de
   * datos.
   *
   */

  private void loadLogo(Integer codigo, String field) throws
  SQLException {
    // logoImages is keyed by logo code only, not by field. If the same code is used as background
    // and as logo, only the first field loaded gets the bytes, and the second stays null. Each
    // image is also sent once per run.
    if (codigo != null && logoImages.add(codigo.intValue())) {
      if (logoStatement == null)
        logoStatement = prepare("SELECT IMAGEN FROM LOGOTIPOS WHERE CODIGO=?");
      logoStatement.setObject(1, codigo);
      ResultSet set = logoStatement.executeQuery();
      set.next();
      row.set(field, set, "IMAGEN");
    }
  }



  /**
   * Obtiene los días de pago de la factura, separados por comas.
   *
   */

  private String getDfPagoText() {
    Integer df1 = query.getInteger("I.DFPAGO1");
    Integer df2 = query.getInteger("I.DFPAGO2");
    // Payment days are joined with a comma. For example, 5 and 20 give "5, 20", and 20 alone gives
    // "20".
    if (df1 == null && df2 == null)
      return null;
    String dfpago = "";
    if (df1 != null)
      dfpago = df1.toString();
    if (df2 != null) {
      if (df1 != null)
        dfpago += ", ";
      dfpago += df2.toString();
    }
    return dfpago;
  }



  /**
   * Sitúa en la cola de salida las filas de agrupación de detalle que
   * aún no se han imprimido.
   *
   */

  protected void flushGroups() {
    assert groupArticles || groupedRows.isEmpty();
    for (SQLRow grupo : (Collection<SQLRow>)groupedRows.values()) {
      addSerialLabel(grupo);
      rowBuffer.add(grupo);
    }
    groupedRows.clear();
  }



  /**
   * Crea, si hace falta, y ejecuta la consulta de los trabajos de la
   * factura actual.
   *
   */

  private void queryJobsStatement() {
    // The jobs query is built once and rerun for each invoice with its year, series and number.
    if (jobQuery == null) {
      StringBuilder buf = new StringBuilder();
      buf.append("SELECT ANYO,DEPARTAMENTO,NUMERO,FECHA,FECHAFIN,");
      buf.append("REFERENCIA,Y.NOMBRE,IMPORTEFAC,");
      buf.append("PREFACMAT,PREFACMOB,IVAFIJO,DESCRIP ");
      buf.append("FROM TRABAJOS,PROYECTOS Y ");
      buf.append("WHERE PROYECTO=Y.CODIGO ORDER BY ");
      buf.append("FACANYO,FACSERIE,FACNUMERO,ANYO,DEPARTAMENTO,NUMERO");
      buf.append(" INDEX FACANYO=?,FACSERIE=?,FACNUMERO=?");
      jobQuery = createQuery(buf.toString());
    }
    int i = 1;
    jobQuery.set(i++, row.get("ANYO"));
    jobQuery.set(i++, row.get("SERIE"));
    jobQuery.set(i++, row.get("NUMERO"));
    jobQuery.run();
  }



  /**
   * Añade una línea al detalle, bajo la cabecera de trabajo, con el
   * total facturado para cada trabajo.
   *
   * @throws SQLException de producirse algún error con la base de
   * datos.
   *
   */

  private void addJobRows() throws SQLException {
    while (jobQuery.hasNext()) {
      Integer anyo = (Integer)jobQuery.get("ANYO");
      String departamento = jobQuery.getString("DEPARTAMENTO");
      Integer numero = (Integer)jobQuery.get("NUMERO");
      BigDecimal importe = jobQuery.getBigDecimal("IMPORTEFAC");
      SQLRow trabajo = new SQLRow(getDetailRowType());
      // The job header is queued before its description note, so the note prints below it. It is
      // queued even when jobs are not detailed.
      rowBuffer.add(trabajo);
      trabajo.set("TIPO", "TRABAJO");
      String nombre = jobTitle + "  " + anyo + "-" + departamento +
        "." + numero;
      String descrip = jobQuery.getString("DESCRIP");
      if (descrip != null)
        addNote(descrip);
      if (detailJob) {
        trabajo.set("NOMBRE", nombre);
        trabajo.set("FECHA", jobQuery.getDate("FECHA"));
        trabajo.set("FECHAFIN", jobQuery.getDate("FECHAFIN"));
        trabajo.set("REFERENCIA", formatJobRef());
      }
      // A fixed invoiced amount goes on the header when jobs are detailed, or on a separate total
      // line otherwise. Without a fixed amount, the breakdowns show prices, or summary lines
      // appear instead.
      if (importe != null) {
        if (detailJob)
          trabajo.set("IMPORTE", importe);
        else {
          trabajo = new SQLRow(getDetailRowType());
          rowBuffer.add(trabajo);
          trabajo.set("TITULO", totalTitle + ":");
          trabajo.set("IMPORTE", importe);
        }
      }
      // A blank row separates the job from its breakdown.
      if (detailMaterial || mobileDetailMode != null)
        rowBuffer.add(new SQLRow(getDetailRowType()));
      if (detailMaterial)
        loadMaterials(anyo, departamento, numero, importe == null);
      else if (importe == null) {
        trabajo = new SQLRow(getDetailRowType());
        rowBuffer.add(trabajo);
        trabajo.set("TITULO", materialTitle + ":");
        trabajo.set("IMPORTE", jobQuery.getBigDecimal("PREFACMAT"));
      }
      if (mobileDetailMode != null)
        loadLabor(anyo, departamento, numero, importe == null);
      else if (importe == null) {
        BigDecimal importeb = jobQuery.getBigDecimal("PREFACMOB");
        // A labor summary with zero amount is omitted. The material summary always prints.
        if (importeb.signum() != 0) {
          trabajo = new SQLRow(getDetailRowType());
          rowBuffer.add(trabajo);
          trabajo.set("TITULO", mobileTitle + ":");
          trabajo.set("IMPORTE", importeb);
        }
      }
      jobQuery.next();
    }
  }



  /**
   * Formatea una línea de referencia de un trabajo.
   *
   * @return la linea formateada.
   *
   */

  private String formatJobRef() {
    String ref = null;
    String pro = null;
    if (jobRef)
      ref = jobQuery.getString("REFERENCIA");
    if (jobPro)
      pro = jobQuery.getString("Y.NOMBRE");
    if (ref == null && pro == null)
      return null;
    StringBuilder buf = new StringBuilder();
    buf.append(jobRefTitle + ": ");
    if (ref != null)
      buf.append(ref);
    if (pro != null) {
      if (ref != null)
        buf.append(" - ");
      buf.append(pro);
    }
    return buf.toString();
  }



  /**
   * Añade una línea al detalle, a continuación de la cabecera de
   * trabajo, con el desglose de los materiales usados en él.
   *
   * @param anyo el año del trabajo.
   *
   * @param departamento el departamento del trabajo.
   *
   * @param numero el número del trabajo.
   *
   * @param total {@code true} si se deben mostrar los precios e
   * importes de los materiales.
   *
   * @throws SQLException de producirse algún error con la base de
   * datos.
   *
   */

  private void loadMaterials(Integer anyo, String departamento, Integer
  numero, boolean total) throws SQLException {
    if (materialStatement == null) {
      StringBuilder buf = new StringBuilder();
      buf.append("SELECT ARTICULO,A.NOMBRE,A.DESCRIP,NOMBRE,OBSERV,");
      buf.append("ARTSERIE,S.CADUCIDAD,UNIDADES,CAJAS,");
      buf.append("PRECIO,DESCUENTO,TIPOIVA,");
      buf.append("A.MEDIDA,R.REFERENCIA,A.UNICAJA,ST.IMPRIMIR ");
      buf.append("FROM PREFACMAT,ARTICULOS A,ARTSERIES S,ARTSERTIP ST,");
      buf.append("TRABAJOS T,CLIREFART R");
      buf.append(" WHERE ARTICULO=A.CODIGO AND ARTICULO*=S.ARTICULO");
      buf.append(" AND ARTSERIE*=S.SERIE AND S.TIPO=ST.CODIGO");
      buf.append(" AND ANYO=T.ANYO");
      buf.append(" AND DEPARTAMENTO=T.DEPARTAMENTO AND NUMERO=T.NUMERO");
      buf.append(" AND T.CLIENTE*=R.CLIENTE AND ARTICULO*=R.ARTICULO");
      buf.append(" ORDER BY ANYO,DEPARTAMENTO,NUMERO,LINEA");
      buf.append(" INDEX ANYO=?,DEPARTAMENTO=?,NUMERO=?");
      materialStatement = prepare(buf.toString());
    }
    int i = 1;
    materialStatement.setObject(i++, anyo);
    materialStatement.setObject(i++, departamento);
    materialStatement.setObject(i++, numero);
    ResultSet set = materialStatement.executeQuery();
    while (set.next()) {
      BigDecimal unidades = set.getBigDecimal("UNIDADES");
      BigDecimal unicaja = set.getBigDecimal("A.UNICAJA");
      Integer cajas = (Integer)set.getObject("CAJAS");
      SQLRow material = new SQLRow(getDetailRowType());
      rowBuffer.add(material);
      material.set("ARTICULO", set);
      material.set("NOMBRE", buildLineName(set, false));
      appendSerialNote(material, set, true);
      if (set.getBoolean("ST.IMPRIMIR"))
        material.set("ARTSERIE", set.getString("ARTSERIE"));
      material.set("SUREFERENCIA", set, "R.REFERENCIA");
      material.set("UNIDADES", unidades);
      material.set("MEDIDA", set, "A.MEDIDA");
      material.set("CAJAS", BoxCalculator.
        computeBoxes(unidades, unicaja, cajas));
      if (unicaja != null && unicaja.signum() != 0)
        material.set("UNICAJA", unicaja.abs());
      if (total) {
        int tipoIva = set.getInt("TIPOIVA");
        BigDecimal precio = set.getBigDecimal("PRECIO");
        BigDecimal dto = set.getBigDecimal("DESCUENTO");
        material.set("PRECIO", precio);
        material.set("DESCUENTO", dto);
        // The whole discount goes into DTO1, and the other two discounts are zero.
        material.set("DTO1", dto);
        material.set("DTO2", Amounts.ZERO);
        material.set("DTO3", Amounts.ZERO);
        material.set("NETO", AmountMath.
          applyDiscount(Amounts.ONE, precio, dto));
        material.set("IMPORTE", AmountMath.
          applyDiscount(unidades, precio, dto));
        material.set("IVAPOR", tipoIva == 0 ? Amounts.ZERO :
          row.getBigDecimal("IVAPOR" + tipoIva));
      }
    }
  }



  /**
   * Añade una línea al detalle, a continuación de la cabecera de
   * trabajo, con el desglose de la mano de obra usada en los
   * trabajos.
   *
   * @param anyo el año del trabajo.
   *
   * @param departamento el departamento del trabajo.
   *
   * @param numero el número del trabajo.
   *
   * @param total {@code true} si se deben mostrar los precios e
   * importes de la mano de obra.
   *
   * @throws SQLException de producirse algún error con la base de
   * datos.
   *
   */

  private void loadLabor(Integer anyo, String departamento, Integer
  numero, boolean total) throws SQLException {
    if (laborStatement == null) {
      laborStatement = prepare("SELECT OPERARIO,X.NOMBREF," +
        "O.CATEGORIA,C.NOMBRE,HORAS,PRECIO,DESCUENTO," +
        "TIPOIVA,OBSERV FROM PREFACMOB,OPERARIOS O," +
        "CONTACTOS X,CATEGORIAS C " +
        "WHERE OPERARIO=O.CODIGO AND O.CATEGORIA=C.CODIGO" +
        " AND O.TIPO=X.TIPO AND OPERARIO=X.CODIGO" +
        " ORDER BY ANYO,DEPARTAMENTO,NUMERO,LINEA" +
        " INDEX ANYO=?,DEPARTAMENTO=?,NUMERO=?");
    }
    int i = 1;
    laborStatement.setObject(i++, anyo);
    laborStatement.setObject(i++, departamento);
    laborStatement.setObject(i++, numero);
    ResultSet set = laborStatement.executeQuery();
    // Article groups were flushed earlier in the invoice, so the map is free for category groups.
    assert groupedRows.isEmpty();
    while (set.next()) {
      int tipoIva = set.getInt("TIPOIVA");
      BigDecimal horas = set.getBigDecimal("HORAS");
      BigDecimal precio = set.getBigDecimal("PRECIO");
      BigDecimal dto = set.getBigDecimal("DESCUENTO");
      BigDecimal importe = AmountMath.
        applyDiscount(horas, precio, dto);
      BigDecimal por = tipoIva == 0 ? Amounts.ZERO :
        row.getBigDecimal("IVAPOR" + tipoIva);
      SQLRow operario = new SQLRow(getDetailRowType());
      operario.set("UNIDADES", horas);
      operario.set("MEDIDA", "h");
      if (total) {
        operario.set("PRECIO", precio);
        operario.set("DESCUENTO", dto);
        operario.set("DTO1", dto);
        operario.set("DTO2", Amounts.ZERO);
        operario.set("DTO3", Amounts.ZERO);
        operario.set("IMPORTE", importe);
        operario.set("IVAPOR", por);
        operario.set("NETO", AmountMath.applyDiscount(Amounts.ONE, precio, dto));
      }
      // Only modes O and C exist. Any other value stops even without assertions.
      if (mobileDetailMode.equals("O")) {
        String nombre = set.getString("X.NOMBREF");
        String observ = set.getString("OBSERV");
        if (observ != null)
          nombre += "\n" + observ;
        operario.set("OPERARIO", set);
        operario.set("NOMBRE", nombre);
        rowBuffer.add(operario);
      } else if (mobileDetailMode.equals("C")) {
        StringBuilder buf = new StringBuilder();
        buf.append(set.getObject("O.CATEGORIA"));
        // One-character categories are padded so that key order follows numeric order up to 99.
        // For example, "05" sorts before "12".
        if (buf.length() == 1)
          buf.insert(0, '0');
        if (total)
          buf.append(" " + precio + " " + dto + " " + tipoIva);
        String code = buf.toString();
        SQLRow grupo = (SQLRow)groupedRows.get(code);
        if (grupo == null) {
          operario.set("OPERARIO", set.getObject("O.CATEGORIA"));
          operario.set("NOMBRE", set.getObject("C.NOMBRE"));
          groupedRows.put(code, operario);
        } else {
          BigDecimal totHoras = grupo.getBigDecimal("UNIDADES");
          totHoras = totHoras.add(horas);
          grupo.set("UNIDADES", totHoras);
          // Amounts are accumulated only when the first row of the group carried one, that is, in
          // price mode.
          if (!grupo.isNull("IMPORTE")) {
            BigDecimal total2 = grupo.getBigDecimal("IMPORTE");
            total2 = total2.add(importe);
            grupo.set("IMPORTE", total2);
          }
        }
      } else
        throw new AssertionError();
    }
    if (mobileDetailMode.equals("O"))
      assert groupedRows.isEmpty();
    else if (mobileDetailMode.equals("C")) {
      rowBuffer.addAll(groupedRows.values());
      groupedRows.clear();
    } else
      throw new AssertionError();
  }



  /**
   * Añade una línea al detalle con los gastos suplidos de la
   * factura.
   *
   */

  private void addSuppliesRow() {
    BigDecimal total = row.getBigDecimal("SUPLIDOS");
    // A zero amount adds no row. The label is placed in VENCIMIENTO.
    if (total.signum() != 0) {
      SQLRow rep = new SQLRow(getDetailRowType());
      rep.set("VENCIMIENTO", suppliesTitle + ":  ");
      rep.set("IMPORTE", total);
      rowBuffer.add(rep);
    }
  }



  /**
   * Añade una línea al detalle, bajo la cabecera de factura, con el
   * coste de los embalajes retornables.
   *
   */

  private void addContainerRow() {
    if (containerTitle != null && containerTotal.signum() != 0) {
      BigDecimal cambio = query.getBigDecimal("I.CAMBIO");
      // The container total is divided by the rate and rounded to two decimals. For example, 50 at
      // rate 1.25 gives 40.00. A rate of zero or one only rounds.
      BigDecimal total = cambio.signum() != 0 &&
        cambio.compareTo(Amounts.ONE) != 0 ?
        containerTotal.divide(cambio, 2, RoundingMode.HALF_UP) :
        containerTotal.setScale(2, RoundingMode.HALF_UP);
      SQLRow rep = new SQLRow(getDetailRowType());
      rep.set("VENCIMIENTO", containerTitle + ":  ");
      rep.set("IMPORTE", total);
      rowBuffer.add(rep);
    }
  }



  /**
   * Añade una línea al detalle, bajo la cabecera, con el desglose de
   * cobros previstos de la factura.
   *
   * @throws SQLException de producirse algún error con la base de
   * datos.
   *
   */

  private void addDueRows() throws SQLException {
    DateFormatter df = new DateFormatter(dueDateFormat, languageCode);
    if (paymentStatement == null) {
      paymentStatement = prepare("SELECT C.FECHAVEN,C.IMPORTE" +
        " FROM COBROSIVA,COBROS C WHERE COBRO=C.CODIGO" +
        " ORDER BY ANYO,SERIE,NUMERO INDEX ANYO=?,SERIE=?,NUMERO=?");
    }
    int i = 1;
    paymentStatement.setObject(i++, row.get("ANYO"));
    paymentStatement.setObject(i++, row.get("SERIE"));
    paymentStatement.setObject(i++, row.get("NUMERO"));
    ResultSet set = paymentStatement.executeQuery();
    while (set.next()) {
      String fecha = df.format(set.getObject("C.FECHAVEN"));
      SQLRow rep = new SQLRow(getDetailRowType());
      // The result is one row per due date, formatted in the format's language.
      rep.set("VENCIMIENTO", dueTitle + "  " + fecha + ":  ");
      rep.set("IMPORTE", set, "C.IMPORTE");
      rowBuffer.add(rep);
    }
  }



  /**
   * Indica si la factura actual pertenece al representante
   * especificado.
   *
   * @return true si la factura debe incluirse, false en otro
   * caso.
   *
   * @throws SQLException de haberse producido alguna error de base de
   * datos
   *
   */

  private boolean matchesRepresentative() throws SQLException {
    // With no representative filter, every invoice passes. Otherwise at least one of its delivery
    // notes must name that representative.
    if (repCode == null)
      return true;
    if (repCheckStatement == null) {
      repCheckStatement = prepare("SELECT ANYO FROM VENALBARANES" +
        " WHERE REPRESENTANTE=?" +
        " ORDER BY FACANYO,FACSERIE,FACNUMERO" +
        " INDEX FACANYO=?,FACSERIE=?,FACNUMERO=?");
      repCheckStatement.setFetchSize(1);
    }
    int i = 1;
    repCheckStatement.setObject(i++, repCode);
    repCheckStatement.setObject(i++, query.get("ANYO"));
    repCheckStatement.setObject(i++, query.get("SERIE"));
    repCheckStatement.setObject(i++, query.get("NUMERO"));
    return repCheckStatement.executeQuery().next();
  }



  /**
   * Avanza a la siguiente fila.
   *
   * @return {@code true} si hay una nueva fila para procesar, {@code
   * false} de haber terminado el recorrido.
   *
   */

  private boolean advance() {
    // When the current result is used up, the next list entry is run. Entries that match nothing
    // are skipped by the loop.
    while (!query.hasNext()) {
      if (rowIterator != null && rowIterator.hasNext()) {
        XArray cat2 = (XArray)rowIterator.next();
        assert cat2.size() == 3;
        for (int i = 0; i < 3; i++)
          query.set(i + 1, cat2.get(i));
        query.run();
      } else
        return false;
    }
    return true;
  }



  /**
   * Devuelve la siguiente factura o línea de detalle de factura.
   *
   * @return una fila de factura, o {@code null} de haberse consumido
   * los datos.
   *
   * @throws SQLException de producirse algún error con la base de
   * datos.
   *
   */

  @Override
  public SQLRow nextRow()throws SQLException {
    // The same SQLRow instance is returned on every call, so a caller must read it before calling
    // again. setNulls clears whatever the previous call left in it.
    row.setNulls();
    // Detail rows queued for the previous invoice are drained before advancing. This keeps all of
    // an invoice's detail rows between its header and the next header.
    if (!rowBuffer.isEmpty()) {
    	SQLRow rep = (SQLRow)rowBuffer.remove();
      // Only detail columns are copied, so header columns stay null on detail rows. Every
      // detailRowType name must also exist in headerRowType.
      int count = getDetailRowType().getColumnCount();
      for (int i = 1; i <= count; i++) {
        String col = getDetailRowType().getName(i);
        row.set(col, rep.get(col));
      }
      return row;
    }
    while (advance()) {
      if (matchesRepresentative()) {
        // The order of these steps matters. fillRow sets the per-invoice flags and the IVAPOR1..5
        // rates that line rows read. queryJobs loads the format, which supplies titles,
        // deliveryOrder, language and containerTitle. loadRepresentatives needs both, and it
        // flushes article groups, leaving groupedRows empty as loadLabor asserts. addContainerRow
        // uses the containerTotal built while loading lines.
        fillRow();
        queryJobsStatement();
        queryJobs();
        loadRepresentatives();
        addJobRows();
        addSuppliesRow();
        addContainerRow();
        if (showDue)
          addDueRows();
        // The query moves past this invoice before returning, so the next call resumes at the
        // following one. The detail rows just queued come out on the calls in between.
        query.next();
        return row;
      }
      query.next();
    }
    return null;
  }



  /**
   * Cierra el recorrido sobre las facturas.
   *
   */

  @Override
  public void close() {
    lastFormat = null;
    rowIterator = null;
    closeQuietly(query);
    query = null;
    closeQuietly(repRefStatement);
    repRefStatement = null;
    closeQuietly(deliveryStatement);
    deliveryStatement = null;
    closeQuietly(lineStatement);
    lineStatement = null;
    closeQuietly(jobQuery);
    jobQuery = null;
    closeQuietly(materialStatement);
    materialStatement = null;
    closeQuietly(laborStatement);
    laborStatement = null;
    closeQuietly(formatStatement);
    formatStatement = null;
    closeQuietly(logoStatement);
    logoStatement = null;
    closeQuietly(paymentStatement);
    paymentStatement = null;
    closeQuietly(translationStatement);
    translationStatement = null;
    closeQuietly(repCheckStatement);
    repCheckStatement = null;
    closeQuietly(verifyStatement);
    verifyStatement = null;
    // Clearing the caches makes the next run send formats and images again.
    rowBuffer.clear();
    groupedRows.clear();
    formatImages.clear();
    logoImages.clear();
  }



}
