/*
 * Imports supplier delivery notes line by line, writing purchase note headers and lines and
 * creating missing articles from a family template. Each execute call carries one table. A
 * three-entry table picks the supplier, warehouse and family, locks all tables, loads the supplier
 * and family rows and resets the forms. Any other table is one line: its date and number decide
 * whether a new header is inserted first. A setup call must come before line calls, because
 * importLines relies on purchaseHolder, proveedor, familia and almacen set there.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class PurchaseNoteImport extends Procedure {

  /**
   * Created and attached on the first setup call, then cleared and reused for every header and
   * line.
   */
  private PurchaseNoteForm purchaseHolder;
  private PurchaseDeliveryLineForm purchaseDeliveryLineHolder;
  private ArticleForm2 articleHolder;
  /**
   * Created lazily by findArticle.
   */
  private ArticleLookup articleLookup;
  /**
   * Created lazily by exchangeRate; ensureArticle also reads tax rates from it.
   */
  private ExchangeRates exchangeRates;

  /**
   * Warehouse chosen at setup and copied onto every line.
   */
  private Integer almacen;


  /**
   * Supplier row filled by loadRow from PROVEEDORES; its code, payment terms, discounts and
   * currency feed headers, lines and cost calculation.
   */
  private SQLRow proveedor = new SQLRow(proveedorRowType);
  /**
   * loadRow builds its SELECT from these column names, so adding a column here also fetches it.
   */
  private static final SQLRowType proveedorRowType;
  static {
    proveedorRowType = new SQLRowType();
    proveedorRowType.add("CODIGO", Types.INTEGER);
    proveedorRowType.add("IVA", Types.BIT);
    proveedorRowType.add("MONEDA", Types.INTEGER);
    proveedorRowType.add("TPORTES", Types.INTEGER);
    proveedorRowType.add("FORMAPAGO", Types.INTEGER);
    proveedorRowType.add("DTOCOM", Types.DECIMAL);
    proveedorRowType.add("DTOESP", Types.DECIMAL);
    proveedorRowType.add("DTOPPAG", Types.DECIMAL);
  }



  /**
   * Family row used as the template for every article that ensureArticle creates.
   */
  private SQLRow familia = new SQLRow(familiasRowType);
  private static final SQLRowType familiasRowType;
  static {
    familiasRowType = new SQLRowType();
    familiasRowType.add("CODIGO", Types.CHAR);
    familiasRowType.add("TIPOIVA", Types.INTEGER);
    familiasRowType.add("COSTEMANUAL", Types.BIT);
    familiasRowType.add("ESCALAC", Types.INTEGER);
    familiasRowType.add("ESCALAV", Types.INTEGER);
    familiasRowType.add("MARGENV", Types.BIT);
    familiasRowType.add("MARGEN1", Types.DECIMAL);
    familiasRowType.add("MARGEN2", Types.DECIMAL);
    familiasRowType.add("MARGEN3", Types.DECIMAL);
    familiasRowType.add("MARGEN4", Types.DECIMAL);
    familiasRowType.add("MARGEN5", Types.DECIMAL);
    familiasRowType.add("DESCUENTO1", Types.DECIMAL);
    familiasRowType.add("DESCUENTO2", Types.DECIMAL);
    familiasRowType.add("DESCUENTO3", Types.DECIMAL);
    familiasRowType.add("DESCUENTO4", Types.DECIMAL);
    familiasRowType.add("DESCUENTO5", Types.DECIMAL);
    familiasRowType.add("MEDIDA", Types.CHAR);
    familiasRowType.add("PSTOCKN", Types.BIT);
    familiasRowType.add("SERTIP", Types.INTEGER);
    familiasRowType.add("CADUCIDAD", Types.INTEGER);
    familiasRowType.add("FORARTICETIQ", Types.INTEGER);
    familiasRowType.add("FETIQN", Types.INTEGER);
    familiasRowType.add("FETIQD", Types.INTEGER);
    familiasRowType.add("FETIQT", Types.CHAR);
    familiasRowType.add("REQUIV", Types.BIT);
    familiasRowType.add("VENTAS", Types.CHAR);
    familiasRowType.add("ABVENTAS", Types.CHAR);
    familiasRowType.add("COMPRAS", Types.CHAR);
    familiasRowType.add("ABCOMPRAS", Types.CHAR);
  }



  @Override
  public void execute(XArray parameters) throws SQLException {
    assert (parameters.size() == 1);
    XArray table = (XArray) parameters.get(0);
    // Setup tables have three entries and line tables ten, so the size alone selects the path.
    if (table.size() == 3) {
      importSupplier(table);
    } else {
      importLines(table);
    }
  }

  /**
   * Entries are read in fixed order: supplier code, warehouse, family code.
   */
  private void importSupplier(XArray col) throws SQLException {
    Iterator iterator = col.iterator();

    Object value = iterator.next();
    Integer proveedorid = (Integer) value;

    value = iterator.next();
    almacen = (Integer) value;

    value = iterator.next();
    String familia = (String) value;

    assert (!iterator.hasNext());

    // Taken before the supplier and family rows are read.
    lockTables();

    loadRow("PROVEEDORES", proveedorid, proveedor);
    loadRow("FAMILIAS", familia, this.familia);

    if (purchaseHolder == null) {
      purchaseHolder = new PurchaseNoteForm();
      purchaseHolder.attach(this);
    }
    if (purchaseDeliveryLineHolder == null) {
      purchaseDeliveryLineHolder = new PurchaseDeliveryLineForm();
      purchaseDeliveryLineHolder.attach(this);
    }

    // Clearing resets the header row whose FECHA and NUMERO each line compares against.
    purchaseHolder.clear();
    purchaseDeliveryLineHolder.clear();
  }

  private void lockTables() throws SQLException {
    try (Statement s = createStatement()) {
      s.executeUpdate("LOCK TABLE * IN EXCLUSIVE MODE");
    }
  }

  /**
   * Selects the row type's columns for the given CODIGO and copies the first result into sqlRow;
   * the statement is closed by try-with-resources once the copy is made.
   */
  private void loadRow(String tableName, Object key, SQLRow sqlRow)
    throws SQLException {
    String columnNames = sqlRow.getType().enumColumns();
    try (PreparedStatement s = prepare(
      "SELECT " + columnNames + " FROM " + tableName + " WHERE CODIGO=?")) {
      s.setObject(1, key);
      ResultSet rs = s.executeQuery();
      rs.next();
      sqlRow.set(rs);
    }
  }

  /**
   * The ten line entries arrive in this order: date, number, article code, description, serial
   * number, quantity, boxes, price, discount, tax type.
   */
  private void importLines(XArray row) throws SQLException {
    Iterator iterator = row.iterator();

    Object value = iterator.next();
    XDate fecha = XDate.get(value);

    value = iterator.next();
    String numero = (String) value;

    value = iterator.next();
    String codigo = (String) value;

    value = iterator.next();
    String descrip = (String) value;

    value = iterator.next();
    String nserie = (String) value;

    value = iterator.next();
    BigDecimal qty = (BigDecimal) value;

    value = iterator.next();
    Integer cajas = (Integer) value;

    value = iterator.next();
    BigDecimal ppvp = (BigDecimal) value;

    value = iterator.next();
    BigDecimal dto = (BigDecimal) value;

    value = iterator.next();
    Integer tipoiva = (Integer) value;

    assert (!iterator.hasNext());

    // Un albarán nuevo empieza cuando cambian la fecha o el número.
    if (!sameValue(fecha, purchaseHolder.getRow().get("FECHA")) ||
        !sameValue(numero, purchaseHolder.getRow().get("NUMERO"))) {
      // Lines with the same date and number share one header. For example, lines (d1,"A"),
      // (d1,"A"), (d1,"B") produce two headers.
      saveHeader(fecha, numero);
    }

    SQLRow articulo = null;

    // Without a code the line carries no article and stores its description in NOMBRE.
    if (codigo != null) {
      if ((articulo = findArticle(codigo)) == null) {
        ensureArticle(codigo, descrip, nserie, cajas, ppvp, dto, tipoiva);
        // Looked up again after creation, so the line takes NETO and TIPOIVA from the stored
        // article.
        articulo = findArticle(codigo);
      }
    }

    saveLine(fecha, numero, articulo, descrip, nserie, qty, cajas, ppvp, dto);
  }

  /**
   * Payment terms, discounts and TPORTES come from the supplier row loaded at setup; totals,
   * freight and packaging start at zero.
   */
  private void saveHeader(XDate FECHA, String NUMERO) throws SQLException {
    purchaseHolder.clear();
    SQLRow header = purchaseHolder.getRow();
    header.set("PROVEEDOR", proveedor, "CODIGO");
    header.set("FECHA", FECHA);
    header.set("NUMERO", NUMERO);
    header.set("FORMAPAGO", proveedor);
    header.set("DTOCOM", proveedor);
    header.set("DTOESP", proveedor);
    header.set("DTOPPAG", proveedor);
    // Must follow the FECHA assignment, because exchangeRate reads the date from this header row.
    header.set("CAMBIO", exchangeRate());
    header.set("TOTALBARAN", Amounts.ZERO);
    header.set("TPORTES", proveedor);
    header.set("PORTES", Amounts.ZERO);
    header.set("EMBALAJES", Amounts.ZERO);
    purchaseHolder.insert();
  }


  /**
   * With no article, ARTICULO is null, the description goes into NOMBRE, NETO is true and TIPOIVA
   * comes from the family. With an article, NOMBRE is null and NETO and TIPOIVA come from the
   * article.
   */
  private void saveLine(XDate FECHA, String NUMERO, SQLRow articulo,
                        String NOMBRE, String ARTSERIE,
                        BigDecimal UNIDADES, Integer CAJAS,
                        BigDecimal PRECIO, BigDecimal DTO)
    throws SQLException {
    purchaseDeliveryLineHolder.clear();
    SQLRow h = purchaseDeliveryLineHolder.getRow();
    h.set("PROVEEDOR", proveedor, "CODIGO");
    h.set("FECHA", FECHA);
    h.set("NUMERO", NUMERO);
    h.set("ARTICULO", (articulo == null) ? null : articulo.get("CODIGO"));
    h.set("NOMBRE", (articulo == null) ? NOMBRE : null);
    h.set("ALMACEN", almacen);
    h.set("ARTSERIE", ARTSERIE);
    h.set("UNIDADES", UNIDADES);
    h.set("CAJAS", CAJAS);
    h.set("PRECIO", PRECIO);
    h.set("DESCUENTO", DTO);
    // The input discount fills both DESCUENTO and DTO1; DTO2 and DTO3 are zero.
    h.set("DTO1", DTO);
    h.set("DTO2", Amounts.ZERO);
    h.set("DTO3", Amounts.ZERO);
    h.set("NETO", (articulo == null) ? Boolean.TRUE : articulo.get("NETO"));
    h.set("TIPOIVA", (articulo == null) ? familia.get("TIPOIVA") : articulo.get("TIPOIVA"));
    purchaseDeliveryLineHolder.insert();
  }

  private void ensureArticle(String CODIGO, String NOMBRE, String ARTSERIE,
                             Integer CAJAS, BigDecimal PRECIO,
                             BigDecimal DTO, Integer TIPOIVA)
    throws SQLException {
    if (articleHolder == null) {
      articleHolder = new ArticleForm2();
      articleHolder.attach(this);
    }
    Integer ESCALAC = familia.getInteger("ESCALAC");
    Integer ESCALAV = familia.getInteger("ESCALAV");
    boolean MARGENV = familia.getBoolean("MARGENV");
    // ESCALAC is unboxed into computeCost's int scale, so the family row must hold a value for it.
    BigDecimal COSTEBRUTO = computeCost(PRECIO, DTO, ESCALAC);
    BigDecimal MARGEN1 = familia.getBigDecimal("MARGEN1");
    BigDecimal MARGEN2 = familia.getBigDecimal("MARGEN2");
    BigDecimal MARGEN3 = familia.getBigDecimal("MARGEN3");
    BigDecimal MARGEN4 = familia.getBigDecimal("MARGEN4");
    BigDecimal MARGEN5 = familia.getBigDecimal("MARGEN5");

    // A tax type of 0 is treated as none, for example 0 becomes NULL.
    if (TIPOIVA!=null && TIPOIVA == 0) TIPOIVA = null;

    articleHolder.clear();
    SQLRow row = articleHolder.getRow();
    row.set("CODIGO", CODIGO);
    row.set("NOMBRE", NOMBRE);
    row.set("FAMILIA", familia, "CODIGO");
    row.set("TIPOIVA", TIPOIVA);
    row.set("COSTEBRUTO", COSTEBRUTO);
    row.set("COSTEFIJO", Amounts.ZERO);
    row.set("COSTEMANUAL", familia);
    row.set("ESCALAC", ESCALAC);
    row.set("ESCALAV", ESCALAV);
    row.set("MARGENV", MARGENV);
    row.set("MARGEN1", MARGEN1);
    row.set("MARGEN2", MARGEN2);
    row.set("MARGEN3", MARGEN3);
    row.set("MARGEN4", MARGEN4);
    row.set("MARGEN5", MARGEN5);
    // Each sale price is derived from the computed cost and the matching family margin, using the
    // sale scale and the MARGENV setting.
    row.set("PVENTA1", AmountMath.computePriceWithMargin(MARGENV, ESCALAV, COSTEBRUTO, MARGEN1));
    row.set("PVENTA2", AmountMath.computePriceWithMargin(MARGENV, ESCALAV, COSTEBRUTO, MARGEN2));
    row.set("PVENTA3", AmountMath.computePriceWithMargin(MARGENV, ESCALAV, COSTEBRUTO, MARGEN3));
    row.set("PVENTA4", AmountMath.computePriceWithMargin(MARGENV, ESCALAV, COSTEBRUTO, MARGEN4));
    row.set("PVENTA5", AmountMath.computePriceWithMargin(MARGENV, ESCALAV, COSTEBRUTO, MARGEN5));
    // Depends on exchangeRates having been created by exchangeRate during saveHeader. With no tax
    // type the rate is zero, so PVENTAIVA is PVENTA1 at 2 decimals.
    BigDecimal taxRate = (TIPOIVA == null) ? Amounts.ZERO : exchangeRates.getRate(TIPOIVA);
    row.set("PVENTAIVA", AmountMath.applyVatRate(row.getBigDecimal("PVENTA1"), taxRate, 2));

    row.set("DESCUENTO1", familia);
    row.set("DESCUENTO2", familia);
    row.set("DESCUENTO3", familia);
    row.set("DESCUENTO4", familia);
    row.set("DESCUENTO5", familia);
    row.set("MEDIDA", familia);
    row.set("FORARTICETIQ", familia);
    row.set("FETIQN", familia);
    row.set("FETIQD", familia);
    row.set("FETIQT", familia);
    row.setNull("ETIQPVP");
    // UNICAJA is null when no boxes are given or the count is zero, and zero otherwise.
    row.set("UNICAJA", (CAJAS == null || CAJAS == 0) ? null : Amounts.ZERO);
    row.set("PESO", Amounts.ZERO);
    row.set("VOLUMEN", Amounts.ZERO);
    row.set("REQUIV", familia);
    row.set("PSTOCKN", familia);
    row.setNull("CBARRAS");
    row.setNull("COMPEDMINIMO");
    row.set("PDTRECUNI", Amounts.ZERO);
    row.set("PDTSERUNI", Amounts.ZERO);
    // A serial-tracking type is copied from the family only when the line carries a serial number.
    row.set("SERTIP", ARTSERIE == null ? null : familia.get("SERTIP"));
    row.set("CADUCIDAD", familia);
    row.setNull("COMISION");
    row.setNull("COMISIONJ");
    row.set("VENTAS", familia);
    row.set("ABVENTAS", familia);
    row.set("COMPRAS", familia);
    row.set("ABCOMPRAS", familia);
    row.set("OCULTO", Boolean.FALSE);
    articleHolder.insert();

  }

  /**
   * Uses the current header's CAMBIO, so it must run after saveHeader has filled it.
   */
  private SQLRow findArticle(String codigo) throws SQLException {
    if (articleLookup == null) {
      articleLookup = new ArticleLookup();
      articleLookup.attach(this);
    }
    Integer proveedorId = proveedor.getInteger("CODIGO");
    BigDecimal exchangeRate = purchaseHolder.getRow().getBigDecimal("CAMBIO");
    return articleLookup.find(codigo, "P", proveedorId, exchangeRate);
  }

  private BigDecimal exchangeRate() throws SQLException {
    if (exchangeRates == null) {
      exchangeRates = new ExchangeRates();
      exchangeRates.attach(this);
    }
    // The rate depends on the supplier's currency and the current header's date.
    return exchangeRates.getRate(proveedor.getInteger("MONEDA"),
                           purchaseHolder.getRow().getDate("FECHA"));
  }


  /**
   * Applies the line discount and the supplier's three discounts at 6 decimals, converts the
   * result with the header's CAMBIO, then rounds HALF_UP to the family's cost scale. For example,
   * 10.005 with CAMBIO 1 and scale 2 becomes 10.01.
   */
  private BigDecimal computeCost(BigDecimal ppvp, BigDecimal dto, int escala) {
    BigDecimal c = AmountMath.applyDiscounts(ppvp, 6, new BigDecimal[] {
      dto,
      proveedor.getBigDecimal("DTOCOM"),
      proveedor.getBigDecimal("DTOESP"),
      proveedor.getBigDecimal("DTOPPAG")
    });
    c = c.multiply(purchaseHolder.getRow().getBigDecimal("CAMBIO"));
    c = c.setScale(escala, RoundingMode.HALF_UP);
    return c;
  }


  @Override
  public void close() {
    closeQuietly(purchaseHolder);
    closeQuietly(purchaseDeliveryLineHolder);
    closeQuietly(articleHolder);
    closeQuietly(articleLookup);
    closeQuietly(exchangeRates);
  }
}
