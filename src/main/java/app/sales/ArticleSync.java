/*
 * Synchronises a table of article rows into ARTICULOS, inserting unknown articles and overwriting
 * chosen field groups of known ones. execute reads five flags and a row table, locks ARTICULOS,
 * and hands each row to saveArticle. saveArticle looks the article up by code, then by barcode.
 * With no match, insertArticle fills a new row using defaults read from FAMILIAS. With a match,
 * each flag that is off nulls its field group, so updateArticle writes the stored value back.
 * Statements and queries are built on first use, reused across rows, and released by close.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLQuery;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

import lib.util.XArray;

public class ArticleSync extends Procedure {

  /**
   * Prepared once by queryFamily to read a family's default columns by CODIGO.
   */
  private PreparedStatement familyStatement;
  private PreparedStatement insertStatement;
  private PreparedStatement updateStatement;
  /**
   * Built lazily by findByCode and handed back to saveArticle positioned on its first match; the
   * next lookup reruns this same object and moves its position.
   */
  private SQLQuery articleByCodeQuery;
  /**
   * Shared in the same way as articleByCodeQuery, but filled by findByBarcode.
   */
  private SQLQuery articleByBarcodeQuery;

  /**
   * Parameters are five booleans in fixed order followed by the row table; the assert checks that
   * nothing else follows when assertions are enabled.
   */
  @Override
  public void execute(XArray parameters) throws SQLException {
    int i = 0;
    // person governs name, family and barcode; taxRate governs TIPOIVA; standardCost governs
    // COSTEBRUTO; price governs all six price columns; ensure stops unknown articles from being
    // inserted.
    boolean person = (boolean) parameters.get(i++);
    boolean taxRate = (boolean) parameters.get(i++);
    boolean standardCost = (boolean) parameters.get(i++);
    boolean price = (boolean) parameters.get(i++);
    boolean ensure = (boolean) parameters.get(i++);

    XArray table = (XArray) parameters.get(i++);

    assert (parameters.size() == i);

    // Taken once, before the first lookup, so every row of the call is read and written under the
    // same exclusive table lock.
    lockArticles();

    Iterator iterator = table.iterator();
    while (iterator.hasNext()) {
      XArray row = (XArray) iterator.next();
      // Row entries are positional, so the index restarts at zero for each row.
      i = 0;
      String code = (String) row.get(i++);
      String descrip = (String) row.get(i++);
      String family = (String) row.get(i++);
      String cbarras = (String) row.get(i++);
      Integer tipoiva = (Integer) row.get(i++);
      BigDecimal cosnoe = (BigDecimal) row.get(i++);
      // Price entries may be absent. For example, a row of 8 entries yields ppvp1 and ppvpiva, and
      // ppvp2 to ppvp5 come back null. A null price is stored as zero on insert and keeps the
      // stored value on update.
      BigDecimal ppvp1 = readDecimal(row, i++);
      BigDecimal ppvpiva = readDecimal(row, i++);
      BigDecimal ppvp2 = readDecimal(row, i++);
      BigDecimal ppvp3 = readDecimal(row, i++);
      BigDecimal ppvp4 = readDecimal(row, i++);
      BigDecimal ppvp5 = readDecimal(row, i++);
      saveArticle(code, descrip, family, cbarras, ensure, person, taxRate, tipoiva,
                  standardCost, cosnoe, price, ppvp1, ppvpiva, ppvp2, ppvp3, ppvp4, ppvp5);
    }
  }


  /**
   * Passes ensure and every update flag as false. A missing article is therefore inserted with
   * zero prices, and an existing one returns at the nothing-to-update branch untouched.
   */
  public void addIfMissing(String code, String descrip, String family, String cbarras, Integer iva, BigDecimal cosnoe)
    throws SQLException {
    saveArticle(code, descrip, family, cbarras, false, false, false, iva, false, cosnoe, false, null, null, null, null, null, null);
  }

  /**
   * Lookup order is code first, then barcode. When ensure is true, only articles that already
   * exist are touched.
   */
  private void saveArticle(String code, String descrip, String family,
      String cbarras, boolean ensure, boolean person, boolean taxRate, Integer iva, boolean standardCost,
      BigDecimal cosnoe, boolean price, BigDecimal ppvp1, BigDecimal ppvpiva, BigDecimal ppvp2,
      BigDecimal ppvp3, BigDecimal ppvp4, BigDecimal ppvp5)
    throws SQLException {

    SQLQuery query;
    // A null code or a code with no match falls back to the barcode; if the barcode is also null
    // or unmatched, query stays null.
    if ((query = findByCode(code)) == null) {
      query = findByBarcode(cbarras);
    }

    if (query == null) {
        if (!ensure) {
            // Alta.
            insertArticle(code, descrip, family, cbarras, iva, cosnoe, ppvp1, ppvpiva, ppvp2, ppvp3, ppvp4, ppvp5);
        }
        return;
    }

    // With every flag off there is nothing to overwrite, so the stored row stays as it is.
    if (!person && !taxRate && !standardCost && !price) {
      // No se actualiza nada.
      return;
    }
    // A null here does not clear the column: updateArticle's valueOrExisting substitutes the value
    // the query read, so each switched-off group is rewritten unchanged.
    if (!person) {
      family = null;
      descrip = null;
      cbarras = null;
    }
    if (!taxRate) {
      iva = null;
    }
    if (!standardCost) {
      cosnoe = null;
    }
    if (!price) {
      ppvp1 = null;
      ppvp2 = null;
      ppvp3 = null;
      ppvp4 = null;
      ppvp5 = null;
      ppvpiva = null;
    }

    // A barcode can match several articles, and each one is updated. updateArticle reads the row
    // the query is on, then next advances it until hasNext reports no more.
    while (query.hasNext()) {
      // Actualizar.
      updateArticle(query, descrip, family, cbarras, iva, cosnoe, ppvp1, ppvpiva, ppvp2, ppvp3, ppvp4, ppvp5);
      query.next();
    }

  }


  private void lockArticles()
    throws SQLException {

     /* Bloquea la tabla ARTICULOS. */

    try (Statement s = createStatement()) {
        s.executeUpdate("LOCK TABLE ARTICULOS IN EXCLUSIVE MODE");
    }
  }




  /**
   * Both lookups share this column list; updateArticle reads these same columns back by name when
   * a value is kept.
   */
  private String selectColumns() {
    return "SELECT EXCLUSIVE CODIGO,NOMBRE,DESCRIP,FAMILIA,CBARRAS,TIPOIVA,COSTEBRUTO,PVENTA1,PVENTAIVA,PVENTA2,PVENTA3,PVENTA4,PVENTA5 FROM ARTICULOS";
  }

  private SQLQuery findByCode(String code) {
    // No code means no lookup; saveArticle then tries the barcode.
    if (code == null) return null;
    if (articleByCodeQuery == null) {
      articleByCodeQuery = createQuery(selectColumns() + " WHERE CODIGO=?");
    }
    articleByCodeQuery.set(1, code);
    articleByCodeQuery.run();
    // Returns the shared query object itself, so a later call rebinds and reruns it.
    return articleByCodeQuery.hasNext() ? articleByCodeQuery : null;
  }


  private SQLQuery findByBarcode(String cbarras) {
    if (cbarras == null) return null;
    if (articleByBarcodeQuery == null) {
      // Results come ordered by CBARRAS then CODIGO, so articles sharing a barcode are updated in
      // code order.
      articleByBarcodeQuery = createQuery(selectColumns() +
        " ORDER BY CBARRAS,CODIGO INDEX CBARRAS=?");
    }
    articleByBarcodeQuery.set(1, cbarras);
    articleByBarcodeQuery.run();
    return articleByBarcodeQuery.hasNext() ? articleByBarcodeQuery : null;
  }

  /**
   * Public, so it is also reachable without the lookup in saveArticle.
   */
  public void insertArticle(String code, String descrip, String family, String cbarras, Integer iva, BigDecimal cosnoe,
                            BigDecimal ppvp1, BigDecimal ppvpiva, BigDecimal ppvp2, BigDecimal ppvp3, BigDecimal ppvp4,
                            BigDecimal ppvp5)
    throws SQLException {

    if (insertStatement == null) {
      // The 38 column names here must stay in the same order as the setObject calls below, which
      // bind parameters by position.
      insertStatement = prepareInsert("ARTICULOS", new String[] {
        "CODIGO",
        "NOMBRE",
        "FAMILIA",
        "TIPOIVA",
        "COSTEBRUTO",
        "COSTEFIJO",
        "COSTEMANUAL",
        "ESCALAC",
        "ESCALAV",
        "MARGENV",
        "MARGEN1",
        "MARGEN2",
        "MARGEN3",
        "MARGEN4",
        "MARGEN5",
        "PVENTA1",
        "PVENTA2",
        "PVENTA3",
        "PVENTA4",
        "PVENTA5",
        "PVENTAIVA",
        "MEDIDA",
        "FORARTICETIQ",
        "FETIQN",
        "FETIQD",
        "FETIQT",
        "PESO",
        "VOLUMEN",
        "REQUIV",
        "PSTOCKN",
        "CBARRAS",
        "PDTRECUNI",
        "PDTSERUNI",
        "SERTIP",
        "CADUCIDAD",
        "ENVASES",
        "DESCRIP",
        "WSTOCK"
      });
    }

    // Throws when the family has no FAMILIAS row, so the insert stops before any parameter is
    // bound.
    ResultSet familyQuery = queryFamily(family);

    // Los nombres de más de 45 caracteres se guardan completos en DESCRIP.
    String descrip2 = null;
    // A 50-character name stores its first 45 characters, trimmed, in NOMBRE and the full 50 in
    // DESCRIP. A name of 45 or fewer characters leaves DESCRIP null.
    if (descrip != null && descrip.length() > 45) {
      descrip2 = descrip;
      descrip = descrip.substring(0, 45).trim();
    }

    int i = 1;
    insertStatement.setObject(i++, code);
    insertStatement.setObject(i++, descrip);
    insertStatement.setObject(i++, family);
    // A tax type of 0 is stored as NULL, the same as a missing one.
    insertStatement.setObject(i++, nullIfZero(iva));
    insertStatement.setObject(i++, cosnoe);
    // COSTEFIJO starts at zero; the other cost and scale settings come from the family row.
    insertStatement.setObject(i++, Amounts.ZERO);
    insertStatement.setObject(i++, familyQuery.getObject("COSTEMANUAL"));
    insertStatement.setObject(i++, familyQuery.getObject("ESCALAC"));
    insertStatement.setObject(i++, familyQuery.getObject("ESCALAV"));
    insertStatement.setObject(i++, familyQuery.getObject("MARGENV"));
    for (int margen = 1; margen <= 5; margen++) {
      insertStatement.setObject(i++, familyQuery.getObject("MARGEN" + margen));
    }
    // Missing prices become zero, so addIfMissing inserts all six prices as zero.
    insertStatement.setObject(i++, zeroIfNull(ppvp1));
    insertStatement.setObject(i++, zeroIfNull(ppvp2));
    insertStatement.setObject(i++, zeroIfNull(ppvp3));
    insertStatement.setObject(i++, zeroIfNull(ppvp4));
    insertStatement.setObject(i++, zeroIfNull(ppvp5));
    insertStatement.setObject(i++, zeroIfNull(ppvpiva));
    insertStatement.setObject(i++, familyQuery.getObject("MEDIDA"));
    insertStatement.setObject(i++, familyQuery.getObject("FORARTICETIQ"));
    insertStatement.setObject(i++, familyQuery.getObject("FETIQN"));
    insertStatement.setObject(i++, familyQuery.getObject("FETIQD"));
    insertStatement.setObject(i++, familyQuery.getObject("FETIQT"));
    insertStatement.setObject(i++, Amounts.ZERO);
    insertStatement.setObject(i++, Amounts.ZERO);
    insertStatement.setObject(i++, familyQuery.getObject("REQUIV"));
    insertStatement.setObject(i++, familyQuery.getObject("PSTOCKN"));
    insertStatement.setObject(i++, cbarras);
    insertStatement.setObject(i++, Amounts.ZERO);
    insertStatement.setObject(i++, Amounts.ZERO);
    insertStatement.setObject(i++, familyQuery.getObject("SERTIP"));
    insertStatement.setObject(i++, familyQuery.getObject("CADUCIDAD"));
    insertStatement.setObject(i++, Boolean.FALSE);
    insertStatement.setObject(i++, descrip2);
    insertStatement.setObject(i++, Boolean.FALSE); // "WSTOCK"
    insertStatement.executeUpdate();
  }

  /**
   * Builds the SELECT once and returns the result set already positioned on the family's row; the
   * column names read by insertArticle must appear in this list.
   */
  private ResultSet queryFamily(String family)
    throws SQLException {

    if (familyStatement == null) {
      StringBuilder sb = new StringBuilder();
      sb.append("SELECT COSTEMANUAL,ESCALAC,ESCALAV,MARGENV,");
      for (int i = 1; i <= 5; i++) {
        sb.append("MARGEN" + i + ",");
      }
      sb.append("MEDIDA,PSTOCKN,SERTIP,CADUCIDAD,");
      sb.append("FORARTICETIQ,FETIQN,FETIQD,FETIQT,REQUIV ");
      sb.append("FROM FAMILIAS WHERE CODIGO=?");
      familyStatement = prepare(sb.toString());
    }
    familyStatement.setObject(1, family);
    ResultSet rs = familyStatement.executeQuery();
    if (!rs.next()) {
      throw new SQLException("No existe la familia " + family + ".");
    }
    return rs;
  }

  private void updateArticle(SQLQuery query, String descrip, String family, String cbarras, Integer iva,
                             BigDecimal cosnoe, BigDecimal ppvp1, BigDecimal ppvpiva, BigDecimal ppvp2, BigDecimal ppvp3,
                             BigDecimal ppvp4, BigDecimal ppvp5)
    throws SQLException {
    // Every column is always written; fields not being changed receive their stored value back.
    if (updateStatement == null) {
      updateStatement = prepare("UPDATE ARTICULOS SET " +
        "NOMBRE=?," +
        "DESCRIP=?," +
        "FAMILIA=?," +
        "CBARRAS=?," +
        "TIPOIVA=?," +
        "COSTEBRUTO=?," +
        "PVENTA1=?," +
        "PVENTAIVA=?," +
        "PVENTA2=?," +
        "PVENTA3=?," +
        "PVENTA4=?," +
        "PVENTA5=? " +
        "WHERE CODIGO=?");
    }
    // Same 45-character split as insertArticle. A short or null name gives a null descrip2, so
    // DESCRIP keeps its stored value rather than being cleared.
    String descrip2 = null;
    if (descrip != null && descrip.length() > 45) {
      descrip2 = descrip;
      descrip = descrip.substring(0, 45).trim();
    }
    int i = 1;
    updateStatement.setObject(i++, valueOrExisting(descrip, query, "NOMBRE"));
    updateStatement.setObject(i++, valueOrExisting(descrip2, query, "DESCRIP"));
    updateStatement.setObject(i++, valueOrExisting(family, query, "FAMILIA"));
    updateStatement.setObject(i++, valueOrExisting(cbarras, query, "CBARRAS"));
    // A null tax type keeps the stored TIPOIVA. A 0 clears it to NULL. Any other value, for
    // example 3, is written as given.
    updateStatement.setObject(i++, taxTypeOrExisting(iva, query));
    updateStatement.setObject(i++, valueOrExisting(cosnoe, query, "COSTEBRUTO"));
    updateStatement.setObject(i++, valueOrExisting(ppvp1, query, "PVENTA1"));
    updateStatement.setObject(i++, valueOrExisting(ppvpiva, query, "PVENTAIVA"));
    updateStatement.setObject(i++, valueOrExisting(ppvp2, query, "PVENTA2"));
    updateStatement.setObject(i++, valueOrExisting(ppvp3, query, "PVENTA3"));
    updateStatement.setObject(i++, valueOrExisting(ppvp4, query, "PVENTA4"));
    updateStatement.setObject(i++, valueOrExisting(ppvp5, query, "PVENTA5"));
    // The WHERE key is the CODIGO of the row the query is on, so barcode matches are updated under
    // their own codes.
    updateStatement.setObject(i++, query.get("CODIGO"));
    // Thrown whether or not assertions are enabled, ending the call if the matched row was not
    // updated.
    if (updateStatement.executeUpdate() == 0) throw new AssertionError();
  }


  /**
   * Returns null for an index past the end of the row instead of failing.
   */
  private BigDecimal readDecimal(XArray row, int i) {
    return i < row.size() ? (BigDecimal) row.get(i) : null;
  }

  private BigDecimal zeroIfNull(BigDecimal value) {
    return (value == null) ? Amounts.ZERO : value;
  }

  /**
   * null means keep the stored column value.
   */
  private Object valueOrExisting(Object value, SQLQuery query,
                                 String columnName) {
    return (value == null) ? query.get(columnName) : value;
  }

  private Integer nullIfZero(Integer value) {
    // Both null and 0 map to null.
    return (value == null) ? null : (value.intValue() == 0) ? null : value;
  }

  private Integer taxTypeOrExisting(Integer value, SQLQuery query) {
    return (value == null) ? query.getInteger("TIPOIVA")
      : (value.intValue() == 0) ? null : value;
  }


  @Override
  public void close() {
    closeQuietly(familyStatement); familyStatement = null;
    closeQuietly(articleByCodeQuery); articleByCodeQuery = null;
    closeQuietly(insertStatement); insertStatement = null;
    closeQuietly(updateStatement); updateStatement = null;
    closeQuietly(articleByBarcodeQuery); articleByBarcodeQuery = null;
  }
}
