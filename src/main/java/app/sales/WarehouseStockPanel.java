/*
 * Edits an article's data per warehouse as ARTICALM rows, a detail of the article form's stock
 * block: location, minimum and maximum stock, and the stock in units and boxes. A stock edit is
 * not stored as such. store saves the row with the stored stock and passes the new figures to the
 * owner's updateStock, which records them as a warehouse adjustment with the date from the
 * adjustment field. That date is enabled only while units or boxes differ from the loaded row, and
 * it is cleared on each load and new record. Deleting is refused while the unit stock is not zero,
 * and print runs a movements report for this article and warehouse.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/*
FORMULARIO DE DATOS DE ARTICULOS EN ALMACENES
*/

public class WarehouseStockPanel extends FormBase
{
  DecimalField unitStockField;
    
  private TextField warehouseField,nameField,locationField;
  private DecimalField maxStockField,minStockField;
  private LookupField boxStockField;
  private DateField dateField;
  
  final ArticleStockForm owner;
  
  /**
   * Must be built after owner.stockBlock exists: it becomes the master, and its units-per-box
   * field feeds the grid binder and the Cajas column. bindAdjustment ties the adjustment date to
   * the units and boxes fields.
   */
  WarehouseStockPanel(ArticleStockForm owner)
  {
    super(owner,"ARTICALM","Almacenes");
    
    this.owner=owner;
    warehouseField=new LookupField(3);
    nameField=new TextField(40);
    locationField=new TextField(10,true);
    minStockField=new ArticleCodeField(7,owner.article,false);
    maxStockField=new ArticleCodeField(7,owner.article,false);
    unitStockField=new ArticleCodeField(7,owner.article,false);
    boxStockField=new LookupField(7);
    dateField=new DateField();

    setDetailMode(true);
    
    //campos
    DataRow fieldMap=getRow();
    fieldMap.addColumn("ARTICULO");
    fieldMap.bind("ALMACEN",warehouseField);
    fieldMap.bind("STOCKMIN",minStockField);
    fieldMap.bind("STOCKMAX",maxStockField);
    fieldMap.bind("STOCKUNI",unitStockField);
    fieldMap.bind("STOCKCAJ",boxStockField);
    fieldMap.bind("UBICACION",locationField);
    setKeyColumns("ARTICULO,ALMACEN");

    //detalle
    setMaster(owner.stockBlock);
    
    setAutoLoad(false);
    
    //almacén
    addLookup(warehouseField,nameField,"ALMACENES","Almacén");

    //articulo/unidades/cajas
    new GridBinder(this,owner.article,unitStockField,boxStockField,owner.stockBlock.unitsPerBoxField);

    //fecha del ajuste de stock
    owner.bindAdjustment(this,unitStockField,boxStockField,dateField);

    //tabla de almacenes
    final CobrosTable 
      queryGrid=createTable(7);
    queryGrid.addColumn("ALMACEN","",3,"ARTICULO,ALMACEN");
    queryGrid.addColumn(columnOf(nameField),"Almacén",10);
    queryGrid.addColumn("UBICACION","Ubicación",10);
    // Unlike the series tables, boxes here use the article's units per box from the stock block
    // rather than a joined A.UNICAJA.
    queryGrid.addComputedColumn
	("Cajas",
	 7,
     (Function<DataRow,Object>)
	 (DataRow r)->
	 (BoxCalculator.computeBoxes(r.getDecimal("STOCKUNI"),
					   (BigDecimal)owner.stockBlock.unitsPerBoxField.getObject(),
					   Integer.valueOf(r.getInt("STOCKCAJ"))))
    );
    // Hidden but loaded so the Cajas column can read STOCKCAJ.
    queryGrid.addHiddenColumn("STOCKCAJ");
    ArticleCodeField.addUnitsColumn(queryGrid,"STOCKUNI"," Unidades ",7,owner.article);
  }
  
  public JComponent buildPanel()
  {
    //opciones
    FormPanel optionsPanel=new FormPanel();
    optionsPanel.newRow();
    optionsPanel.addRow("Almacén:",warehouseField,nameField);
    optionsPanel.newRow();
    optionsPanel.addRow("Ubicación:",locationField);
   
    //datos de stock
    FormPanel detailsPanel=new FormPanel();
    detailsPanel.newRow();
    detailsPanel.addRow("Stock mínimo:",minStockField);
    detailsPanel.newRow();
    detailsPanel.addRow
    (
      "Stock máximo:",
      maxStockField,
      new JLabel(Icons.NOTE)
    );
    detailsPanel.newRow();
    detailsPanel.newRow();
    detailsPanel.addRow("Stock cajas:",boxStockField);
    detailsPanel.newRow();
    detailsPanel.addRow("Stock unidades:",unitStockField);
    detailsPanel.newRow();
    detailsPanel.addRow("Fecha ajuste:",dateField);
    
    owner.registerFields(new JComponent[]{maxStockField});
    
    //unir paneles
    JPanel dataPanel=new JPanel(new BorderLayout());
    dataPanel.setBorder(new PanelBorder());
    dataPanel.add(optionsPanel,BorderLayout.NORTH);
    dataPanel.add(detailsPanel,BorderLayout.CENTER);
    BoxPanel boxPanel=new BoxPanel(true);
    boxPanel.add(getTable(),1);
    boxPanel.add(dataPanel);
    return boxPanel;
  }
  
  @Override
  public void validateDelete()
  throws EOFException,FileNotFoundException,InterruptedIOException,SocketException,SQLException
  {
    // The stock is read for the article of the current row and the warehouse in the field. Any
    // non-zero value, positive or negative, stops the delete before the inherited checks run.
    try(PreparedStatement exec=getConnection().prepareStatement("SELECT EXCLUSIVE STOCKUNI FROM ARTICALM WHERE ARTICULO=? AND ALMACEN=?"))
    { exec.setObject(1,getRow().getValue("ARTICULO"));
      exec.setObject(2,warehouseField.getObject());
      ResultSet rs=exec.executeQuery();
      rs.next();
      if (rs.getBigDecimal("STOCKUNI").signum()!=0)
        throw new SQLException("No se puede borrar el almacén porque el artículo tiene stock.");
    }
    super.validateDelete();
  }
  
  @Override
  public void print()
  throws EOFException,FileNotFoundException,InterruptedIOException,SocketException,SQLException
  {
    // The report is limited to this single article (start code = end code) and this warehouse. The
    // values are put after reset, so the reset does not wipe them.
    ReportJob job=getContext().getReport("AlmMovimientos");
    DataRow row=job.getFrame().getParams();
    job.getFrame().reset();
    row.set("ARTINI",owner.stockBlock.articleCode.getObject());
    row.set("ARTFIN",owner.stockBlock.articleCode.getObject());
    row.set("ALMACEN",warehouseField.getObject());
    job.execute(row);    
  }

  @Override
  public void afterLoad()
  throws ValidationException,EOFException,FileNotFoundException,InterruptedIOException,SocketException
  {        
    // Clearing after each load keeps a date set for the previous row from reaching this one.
    super.afterLoad();
    dateField.setEnabled(false);
    dateField.setObject(null);
  } 
  
  @Override
  public void newRecord()
  throws ValidationException,EOFException,FileNotFoundException,InterruptedIOException,SocketException
  {        
    // A new row has no stock change yet, so the date starts off and empty.
    super.newRecord();
    dateField.setEnabled(false);
    dateField.setObject(null);
  } 

  @Override
  public void store()
  throws ValidationException,EOFException,FileNotFoundException,InterruptedIOException,SocketException
  {    
    // Taken before the fields are reset, since afterwards the row would match the original and the
    // check would be false.
    boolean stockChanged=owner.hasStockChanged(this);
    BigDecimal 
      units=unitStockField.getDecimal();
    Integer
      boxes=boxStockField.getInteger();
    // The fields go back to the stored stock so super.store writes the row without the change:
    // stored 30 and entered 45 saves 30 and hands 45 to updateStock.
    DataRow fieldMap=getOriginalRow();
    unitStockField.setObject(fieldMap.getValue("STOCKUNI"));
    boxStockField.setObject(fieldMap.getValue("STOCKCAJ"));
            
    //guardar el registro con el stock original
    try
    {
    // A failed save skips the adjustment; the finally block still restores the entered values.
    super.store();
    
    //el cambio de stock se registra como ajuste de almacén
    if (stockChanged)
      owner.updateStock(this,units,boxes==null?0:boxes.intValue(),dateField);
    }
    finally
    {
    // Puts the entered figures back in the fields whether or not saving or the adjustment
    // succeeded; empty boxes were sent as 0.
    unitStockField.setObject(units);
    boxStockField.setObject(boxes);
    }
  }
}
