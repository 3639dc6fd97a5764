/*
 * Maintains per-warehouse stock of the serials of the article in the parent stock form, one row
 * per article, serial and warehouse. Quantities are not written directly: store writes the row
 * with the saved quantities and hands any change to the parent's updateStock, and save reloads the
 * parent's warehouse and lot tables when stock changed. The adjustment date only feeds that
 * adjustment, so it is cleared and disabled on each new or loaded record. Deletion is refused
 * while units or boxes are not zero.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JPanel;

/**
 * Formulario para gestionar el stock de series de un artículo en almacén. 
 * 
 * ARTSERALM Fields:
 *  - ARTICULO
 *  - SERIE
 *  - ALMACEN
 *  - FECHAENT
 *  - STOCKUNI
 *  - STOCKCAJ
 *  - CEROUNI
 */
public class SerialStockForm extends FormBase {

  private TextField serial = new TextField(15, true);
  private TextField warehouse = new LookupField(3);
  private lib.util.ValueHolder warehouseName = new lib.util.ValueHolder();
  
  private DateField entryDate = new DateField();
  private DateField adjustDate = new DateField();
  private DecimalField unitStock;
  private LookupField boxStock;
  
  final ArticleStockForm parent;
  
  protected SerialStockForm(ArticleStockForm parent, boolean build) {
  	super(parent, "ARTSERALM", "Series en almacén");
    this.parent = parent;
    // The units field needs the parent's article, so it is created here rather than at its
    // declaration.
    unitStock = new ArticleCodeField(7,parent.article);
    boxStock = new LookupField(7); 
    setInsertEnabled(true);
    setEditable(false);
    setCopyEnabled(true);
    if (build) initialize();
  }

  /**
   * Construye el formulario y la tabla de resumen.
   */
  protected void initialize() {
		buildForm();
		buildSummary();
  }
  
  
  /** Añadir columnas a la dataRow. */
  private void addColumns(DataRow row) {
    row.addColumn("ARTICULO");
    row.bind("SERIE", serial);
    row.bind("ALMACEN", warehouse);
    row.bind("FECHAENT", entryDate);
    row.bind("STOCKUNI", unitStock);
    row.bind("STOCKCAJ", boxStock);
    // CEROUNI has no field. store sets it from the units entered.
    row.addColumn("CEROUNI");
  }
  

  protected void buildForm() {
    addColumns(getRow());
    setKeyColumns("ARTICULO,SERIE,ALMACEN");
    setMaster(parent.stockBlock);
		DataRow relatedCriteria = new DataRow();
		// The serial lookup checks the pair of article and serial against ARTSERIES, taking the
		// article from this row's field and the serial from the serial field.
		relatedCriteria.set("ARTICULO", getRow().getField("ARTICULO"));
		relatedCriteria.bind("SERIE", serial);
    addLookup("ARTICULO,SERIE", relatedCriteria, "ARTSERIES", "Serie");
    addLookup(warehouse, warehouseName, "ALMACENES", "Almacén");
    
    new GridBinder(this, parent.article, unitStock, boxStock, parent.stockBlock.unitsPerBoxField);
    parent.bindAdjustment(this, unitStock, boxStock, adjustDate);
  } // buildForm
  

  private void buildSummary() {
    CobrosTable table = createTable(6);
    table.addColumn("SERIE", "Serie", 15, "ARTICULO,SERIE,ALMACEN");
    table.addColumn("ALMACEN", " Alm. ", 3, "ARTICULO,ALMACEN,SERIE");
    table.addColumn("FECHAENT", "F. entrada");
    // Boxes are recomputed for each row from STOCKUNI, the stock block's units-per-box field and
    // the stored STOCKCAJ, which the hidden column below loads.
    table.addComputedColumn("Cajas", 9, r -> BoxCalculator.computeBoxes(
    		r.getDecimal("STOCKUNI"), (BigDecimal)parent.stockBlock.unitsPerBoxField.getObject(), r.getInt("STOCKCAJ")));
    table.addHiddenColumn("STOCKCAJ");
    ArticleCodeField.addUnitsColumn(table, "STOCKUNI", " Unidades ", 9, parent.article);
  }


  protected JPanel createPanel() {
    FormPanel serialPanel = new FormPanel();
    serialPanel.addRow("Serie:", serial);
    serialPanel.addRow("Almacén:", warehouse);
    
    FormPanel quantityPanel = new FormPanel();
    quantityPanel.addRow("Cajas:", boxStock);
    quantityPanel.addRow("Unidades:", unitStock);
    
    FormPanel datePanel = new FormPanel();
    datePanel.addRow(" F. entrada:", entryDate);
    datePanel.append(" F. ajuste:", adjustDate, Icons.END);

    parent.registerLastFields(adjustDate, entryDate);
    
    BoxPanel bottomPanel = new BoxPanel(false);
    bottomPanel.setBorder(new PanelBorder());
    bottomPanel.add(serialPanel); 
    bottomPanel.add(quantityPanel); 
    bottomPanel.add(datePanel, 1); 

    JPanel thisPanel = new JPanel(new BorderLayout());
    thisPanel.add(getTable(), "Center");
    thisPanel.add(bottomPanel, "South");    
    return thisPanel;
  } // createPanel

  
  @Override
	public void newRecord() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
    super.newRecord();
    // Disabled and cleared so a new record starts without an adjustment date.
    adjustDate.setEnabled(false);
    adjustDate.setObject((Object) null);
  }
  
  
  @Override
	public void afterLoad() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		// Loading a record resets the adjustment date the same way as a new record.
		super.afterLoad();
    adjustDate.setEnabled(false);
    adjustDate.setObject((Object) null);
	}

  
  @Override
	public void save() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
    boolean stockHasChanged = parent.hasStockChanged(this);
    if (stockHasChanged) {
    	parent.warehouseBlock.getTable().reload();
    	parent.lotBlock.getTable().reload();
    }
		super.save();
	}
  
  
  /**
   * Graba el registro con los valores de stock anteriores y, si el stock ha
   * cambiado, lo ajusta a través del formulario padre.
   */
  @Override
	public void store() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
    // Taken before the fields are overwritten below, since both the change check and the later
    // adjustment depend on what the user typed.
    boolean stockHasChanged = parent.hasStockChanged(this);
    BigDecimal unitsEntered = unitStock.getDecimal();
    Integer boxesEntered = boxStock.getInteger();
    // The record is written with the saved STOCKUNI and STOCKCAJ, and the entered quantities reach
    // stock only through updateStock. Example: saved 10 units, entered 12: the row is written with
    // 10 and updateStock receives 12.
    DataRow cond = getOriginalRow();
    unitStock.setObject(cond.getValue("STOCKUNI"));
    boxStock.setObject(cond.getValue("STOCKCAJ"));
    try {
    // The row itself is written only for a new record or a changed entry date; a quantity change
    // alone reaches the database solely through updateStock.
    if (isNewRecord() || !lib.util.ObjectUtil.equal(entryDate.getObject(), cond.getValue("FECHAENT"))) {
    	// CEROUNI records whether zero units were entered: 0 gives true and 5 gives false.
    	getRow().set("CEROUNI", Boolean.valueOf(unitsEntered.signum() == 0));
    	super.store();
    }
    if (stockHasChanged) {
      // A blank box count is sent as 0.
      parent.updateStock(this, unitsEntered, boxesEntered == null ? 0 : boxesEntered, adjustDate);
    }
    } finally {
    // The entered quantities go back into the fields whether storing succeeded or failed, so the
    // user keeps what was typed.
    unitStock.setObject(unitsEntered);
    boxStock.setObject(boxesEntered);
    }
  }
  
  
  /** No se puede borrar si el stock no es cero. */
	@Override
  public void deleteRecord() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException {
    try {
      // Units and boxes are both checked; for example 0 units with 2 boxes still blocks the
      // delete.
      if (unitStock.getDecimal().signum() != 0 || boxStock.getInteger() != 0)
        throw new SQLException("No se puede borrar el registro porque el stock no es cero.");
      super.deleteRecord();
    } catch (Throwable t) {
      // Rethrown unchecked because deleteRecord does not declare SQLException.
      throw sneakyThrow(t);
    }
  }


  @Override
	public void print() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
  	ReportJob job = getContext().getReport("AlmMovimientos");
  	DataRow c = job.getFrame().getParams();
    job.getFrame().reset();
  	c.set("ARTINI", parent.stockBlock.articleCode.getObject());
  	c.set("ARTFIN", parent.stockBlock.articleCode.getObject());
  	c.set("ARTSERIE", serial.getObject());
     // Unlike the serial form's report, this one also filters by warehouse and passes the
     // warehouse name.
     c.set("ALMACEN", warehouse.getObject());
     c.set("ALMACEN.NOM", warehouseName.getObject());
  	job.execute(c);
  }
  

  /** Relanza la excepción sin declararla. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
  
} // SerialStockForm
