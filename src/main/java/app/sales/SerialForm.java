/*
 * Maintains the serials of the article shown in the parent stock form. Construction can be
 * deferred: with build false, a subclass calls initialize later, which binds the row, defaults and
 * lookup in buildForm and then builds the table, letting configureTable add columns midway.
 * Records are written by store through the ARTSERIES_REGISTRAR procedure rather than the inherited
 * store, and the returned serial replaces the field value; validate rejects '*' unless the
 * article's numbering allows it. print runs the stock movements report for this article and
 * serial.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Formulario para gestionar las series de un artículo.
 * 
 * ARTSERIES Fields:
 * - ARTICULO
 * - SERIE
 * - TIPO
 * - PCOSTE
 * - PVENTA
 * - PVENTAIVA
 * - CADUCIDAD
 * - UBICACION
 */
public class SerialForm extends FormBase {

  private TextField serial = new TextField(15);
  private TextField cost = new DecimalField(6, false);
  private TextField salePrice = new DecimalField(6, false);
  private TextField salePriceWithVat = new DecimalField(9, 2, false);
  private TextField expiryDate = new DateField();
  private TextField location = new TextField(10, true);
  private TextField serialType = new LookupField(2);
  private TextField serialTypeName = new TextField(30);
  
  final ArticleStockForm parent;


  protected SerialForm(ArticleStockForm parent, boolean build) {
  	super(parent, "ARTSERIES", "Series");
    this.parent = parent;
    setAutoRegister(true);
    setCopyEnabled(true);
    // Passing false lets a subclass finish its own construction before the form and table are
    // built, since buildForm and configureTable are overridable.
    if (build) initialize();
  }


  /**
   * Construye el formulario y la tabla.
   */
  protected void initialize() {
    buildForm();
    buildTable();
  }
  
  /** Añadir columnas a la dataRow. */
  private void addColumns(DataRow row) {
      row.addColumn("ARTICULO");
      row.bind("SERIE", serial);
      row.bind("TIPO", serialType);
      row.bind("PCOSTE", cost);
      row.bind("PVENTA", salePrice);
      row.bind("PVENTAIVA", salePriceWithVat);
      row.bind("CADUCIDAD", expiryDate);
      row.bind("UBICACION", location);
  }  
  
  
  protected void buildForm() {
    DataRow row = getRow();
    addColumns(row);
    setKeyColumns("ARTICULO,SERIE");
    setMaster(parent.stockBlock);
    addLookup(serialType, serialTypeName, "ARTSERTIP", "Tipo de serie");
    // With numbering 'A' or 'T' the serial defaults to '*', which the procedure numbers, and
    // store replaces the field with the serial returned by ARTSERIES_REGISTRAR.
    setDefault(serial, new SerialWildcardValue(this));
    // The serial type defaults to the type held by the parent's stock block.
    setDefault((lib.util.ValueSource)serialType, (Object) parent.stockBlock.serialType);
    setDefault(cost, Amounts.ZERO);
    setDefault(salePrice, Amounts.ZERO);
    setDefault(salePriceWithVat, Amounts.ZERO);
    // Price fields stay on the editor but cannot be edited when the parent denies price changes;
    // whether they are shown at all is decided in createEditor.
    if (!parent.canChangePrices()) {
    	setFieldEnabled(cost, false);
    	setFieldEnabled(salePrice, false);
    	setFieldEnabled(salePriceWithVat, false);
    }
  }
  

  private void buildTable() {
  	CobrosTable table = createTable(7);
    table.addColumn("SERIE", "Serie", 15, "ARTICULO,SERIE");
    // Joining ARTICULOS exposes A.UNICAJA, which the STOCK_ARTSERIE join below takes as its third
    // argument together with article and serial.
    table.addJoin("ARTICULO", "CODIGO", "ARTICULOS A");
    table.addHiddenColumn("A.UNICAJA");
    
    table.addColumn("CADUCIDAD", "Caducidad", "ARTICULO,CADUCIDAD,SERIE");
    table.addColumn("UBICACION", "Ubicación", 10);
    // Columns added by a subclass land between location and the stock columns.
    configureTable(table);
    
    table.addJoin("STOCK_ARTSERIE (ARTICULO,SERIE,A.UNICAJA) S");
    table.addColumn("S.STOCKCAJ", "Cajas", 7);
    ArticleCodeField.addUnitsColumn(table, "S.STOCKUNI", " Unidades ", 7, parent.article);
    table.addColumn("TIPO", "T", 2);        		
  }
  
  
  /** Para sobreescribir en clases derivadas. */
  protected void configureTable(CobrosTable table) {
  }

  
  protected JPanel createPanel() {
    JPanel thisPanel = new JPanel(new BorderLayout());
    thisPanel.add(getTable(), "Center");
    thisPanel.add(createEditor(), "South");
    return thisPanel;
  }


	protected JComponent createEditor() {
    FormPanel serialPanel = new FormPanel();
    serialPanel.setBorder(new PanelBorder());

    serialPanel.addRow("Serie:", serial);
    serialPanel.append(" Caducidad:", expiryDate);
    serialPanel.append(" Ubicación:", location);

    // Costs are shown only together with prices; without cost rights the sale price starts the row
    // instead.
    if (parent.canSeePrices()) {
      serialPanel.addGap(2);
      if (parent.canSeeCosts()) {
      	serialPanel.addRow("Coste:", cost);
      	serialPanel.append(" Venta:", salePrice);
      } else {
      	serialPanel.addRow("Venta:", salePrice);
      }
      serialPanel.append(" IVA incluido:", salePriceWithVat);
      serialPanel.append(Icons.END);
    }
    
    parent.registerLastFields(salePriceWithVat, salePrice, cost, location);
    
    serialPanel.addGap(2);
    serialPanel.append("Tipo:", serialType, serialTypeName);
    return serialPanel;
  } // createEditor


  /**
   * Da de alta la serie con el procedimiento ARTSERIES_REGISTRAR y recoge
   * la serie asignada.
   */
  @Override
	public void store() {
		try {
			// Without a serial type in the stock block the article has no serial control, so
			// nothing is registered.
			if (parent.stockBlock.serialType.getObject() == null) 
				throw new SQLException("El artículo no tiene control de series.");
			String sql = "CALL ARTSERIES_REGISTRAR (?,?,?,?,?,?,?,?,?)";
			try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
				int n = 1;
				ps.setObject(n++, parent.stockBlock.articleCode.getObject());
				ps.setObject(n++, parent.stockBlock.serialType.getObject());
				// Parameter order must match the nine placeholders: article, type, numbering,
				// serial, cost, sale price, price with VAT, expiry and location.
				ps.setObject(n++, parent.stockBlock.serialNumbering.getObject());
				ps.setObject(n++, serial.getObject());
				ps.setObject(n++, cost.getObject());
				ps.setObject(n++, salePrice.getObject());
				ps.setObject(n++, salePriceWithVat.getObject());
				ps.setObject(n++, expiryDate.getObject());
				ps.setObject(n++, location.getObject());
				ResultSet rs = ps.executeQuery();
				// The procedure answers with a row whose SERIE column is the serial actually
				// stored, copied back so the form shows it instead of '*'.
				rs.next();
				serial.setObject(rs.getString("SERIE"));
			}
		} catch (Throwable t) {
			// Checked exceptions are rethrown unchecked because this store declares none.
			throw sneakyThrow(t);
		}
	}

  /**
   * No se permite la serie '*'.
   */
  @Override
	public void validate() {
    try {
      // '*' numbers the serial where the article's numbering is 'A' or 'T' (SerialWildcardValue).
      if ("*".equals(getRow().getValue("SERIE")) && new SerialWildcardValue(this).getObject() == null)
        throw new SQLException("No se permite la serie '*'.");
      super.validate();
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  @Override
	public void print() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
    ReportJob job = getContext().getReport("AlmMovimientos");
    DataRow c = job.getFrame().getParams();
    job.getFrame().reset();
    // Start and end article are the same, so the report covers one article, further narrowed to
    // the current serial.
    c.set("ARTINI", parent.stockBlock.articleCode.getObject());
    c.set("ARTFIN", parent.stockBlock.articleCode.getObject());
    c.set("ARTSERIE", serial.getObject());
    job.execute(c);
  }
  

  /** Relanza la excepción sin declararla. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
  
}
