/*
 * Lists stock articles, optionally narrowed by family, article code range and a type list,
 * together with their unit stock and a minimum or maximum limit. start runs the article query and,
 * when needed, a warehouse query, then shapes the output row to match. nextRow walks the article
 * cursor, and when warehouses are listed it walks the warehouse cursor inside it, fetching each
 * article's figures through a lazily built BoxCalculator. With a STOCKMIN or STOCKMAX filter only
 * articles below the minimum or above the maximum are returned, while DETALLAR returns every
 * article with both limits.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;

public class StockMinMaxQuery extends Procedure {

  private SQLQuery articleQuery;
  private SQLQuery warehouseQuery;
  private BoxCalculator rowLookup;
  private Integer warehouseCode;
  private boolean allWarehouses;
  private String stockFilter;
  private SQLRow resultRow;

  @Override
  public void execute(XArray pars) {
    Iterator it = pars.iterator();
    String articleFrom = (String) it.next();
    String articleUntil = (String) it.next();
    String familyCode = (String) it.next();
    Integer warehouse = (Integer) it.next();
    Boolean warehouses = (Boolean) it.next();
    String filter = (String) it.next();
    Boolean showStock = (Boolean) it.next();
    XArray arttipos = (XArray) it.next();
    assert !it.hasNext();
    start(articleFrom, articleUntil, familyCode, warehouse,
     warehouses, filter, showStock, arttipos);}

  protected void start(String articleFrom, String articleUntil,
   String familyCode, Integer warehouse, Boolean warehouses,
   String filter, Boolean showStock, XArray arttipos) {
    warehouseCode = warehouse;
    allWarehouses = warehouses;
    stockFilter = filter;
    // Closing first drops cursors from an earlier run and nulls warehouseQuery, so defineRowType
    // sees a warehouse query only if this run loaded one.
    close();
    runArticleQuery(articleFrom, articleUntil, familyCode,
     showStock, arttipos);
    // without a fixed warehouse, every article is listed once per warehouse
    if (warehouseCode == null && !allWarehouses) loadWarehouses();
    defineRowType();}

  private void defineRowType() {
    SQLRowType rt = new SQLRowType();
    rt.add("FAMILIA", Types.CHAR);
    rt.add("F.NOMBRE", Types.CHAR);
    rt.add("ARTICULO", Types.CHAR);
    rt.add("A.NOMBRE", Types.CHAR);
    if (warehouseQuery != null) {
      rt.add("ALMACEN", Types.INTEGER);
      rt.add("M.NOMBRE", Types.CHAR);}
    rt.add("STOCKUNI", Types.DECIMAL);
    // filter must not be null here. DETALLAR adds both limit columns; any other value becomes the
    // name of the single limit column, so STOCKMAX yields a STOCKMAX column.
    if (stockFilter.equals("DETALLAR")) {
      rt.add("STOCKMIN", Types.DECIMAL);
      rt.add("STOCKMAX", Types.DECIMAL);}
    else rt.add(stockFilter, Types.DECIMAL);
    resultRow = createRow(rt);}

  private void runArticleQuery(String articleFrom, String articleUntil,
   String familyCode, Boolean showStock, XArray arttipos) {
    StringBuilder q = new StringBuilder();
    q.append("SELECT FAMILIA,F.NOMBRE,CODIGO,NOMBRE ");
    q.append("FROM ARTICULOS,FAMILIAS F");
    if (arttipos != null)
      q.append(",TIPOS_COMPROBAR ('ARTTIPOS','ARTICULO',CODIGO,?,?)");
    q.append(" WHERE FAMILIA=F.CODIGO AND PSTOCKN<>NULL AND NOT OCULTO");
    if (arttipos != null) q.append(" AND TIPOS_COMPROBAR");
    q.append(" ORDER BY FAMILIA,CODIGO");
    ArrayList<String> whereFields = new ArrayList<String>();
    ArrayList<String> whereValues = new ArrayList<String>();
    if (familyCode != null) {
      whereFields.add("FAMILIA=?");
      whereValues.add(familyCode);}
    if (articleFrom != null) {
      whereFields.add("CODIGO>?");
      whereValues.add(articleFrom);}
    if (articleUntil != null) {
      whereFields.add("CODIGO<?");
      whereValues.add(articleUntil);}
    // Family and code conditions go into an INDEX list after ORDER BY; with a family and an upper
    // bound the tail reads " INDEX FAMILIA=?,CODIGO<?". Both code comparisons are strict, so the
    // given bound codes themselves do not match.
    for (int i = 0; i < whereFields.size(); i++) {
      q.append(i == 0? " INDEX ": ",");
      q.append(whereFields.get(i));}
    articleQuery = createQuery(q.toString());
    int param = 1;
    if (arttipos != null) {
      articleQuery.set(param++, showStock);
      articleQuery.set(param++, arttipos);}
    // index bounds follow the TIPOS_COMPROBAR arguments
    for (String value : whereValues) articleQuery.set(param++, value);
    articleQuery.run();}

  private void loadWarehouses() {
    String q = "SELECT CODIGO,NOMBRE FROM ALMACENES ORDER BY CODIGO";
    warehouseQuery = createQuery(q);
    warehouseQuery.run();}

  protected SQLRow lookupRow(String article, Integer warehouse)
   throws SQLException {
    // The calculator is built and attached once, then reused for every later lookup.
    if (rowLookup == null) {
      rowLookup = new BoxCalculator();
      rowLookup.attach(this);}
    rowLookup.query(article, null, warehouse, null);
    return rowLookup.nextRow();}

  @Override
  public SQLRow nextRow() throws SQLException {
    boolean min = "STOCKMIN".equals(stockFilter);
    boolean max = "STOCKMAX".equals(stockFilter);
    boolean detalla = "DETALLAR".equals(stockFilter);
    while (articleQuery.hasNext()) {
      String article = articleQuery.getString("CODIGO");
      Integer w = warehouseCode;
      if (warehouseQuery != null) {
        w = (Integer) warehouseQuery.get("CODIGO");
        resultRow.set("ALMACEN", w);
        resultRow.set("M.NOMBRE", warehouseQuery, "NOMBRE");
        warehouseQuery.next();}
      SQLRow currentRow = lookupRow(article, w);
      BigDecimal stock = currentRow.getBigDecimal("STOCKUNI");
      // The limit comes from the column named by the filter; a null limit skips the article unless
      // detailing.
      BigDecimal limit = detalla? null: currentRow.getBigDecimal(stockFilter);
      boolean found =  detalla || limit != null;
      if (found) {
        // Comparisons are strict: with STOCKMIN, stock 3 against minimum 5 is returned but stock 5
        // against 5 is not. A filter other than the three known values throws SQLException as soon
        // as a limit is found.
        if (min) found = stock.compareTo(limit) < 0;
        else if (max) found = stock.compareTo(limit) > 0;
        else if (!detalla) throw new SQLException();}
      if (found) {
        // resultRow is one shared object refilled on each call, so a returned row changes on the
        // next nextRow.
        resultRow.set("FAMILIA", articleQuery);
        resultRow.set("F.NOMBRE", articleQuery);
        resultRow.set("ARTICULO", article);
        resultRow.set("A.NOMBRE", articleQuery, "NOMBRE");
        resultRow.set("STOCKUNI", stock);
        if (detalla) {
          resultRow.set("STOCKMIN", currentRow);
          resultRow.set("STOCKMAX", currentRow);}
        else resultRow.set(stockFilter, limit);}
      // advance to the next article once all warehouses have been visited
      if (warehouseQuery == null || !warehouseQuery.hasNext()) {
        articleQuery.next();
        // Rerunning the warehouse query rewinds it to the first warehouse for the next article.
        if (warehouseQuery != null) warehouseQuery.run();}
      if (found) return resultRow;}
    return null;
  }

  @Override
  public void close() {
    closeQuietly(articleQuery);
    articleQuery = null;
    closeQuietly(warehouseQuery);
    warehouseQuery = null;
    closeQuietly(rowLookup);}}
