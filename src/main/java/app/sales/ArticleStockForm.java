/*
 * Builds the article window: a stock block holds the article record, and each other block is a
 * panel or form tied to it. initBlocks creates the blocks and loadData fills them; subclasses can
 * swap the stock, lot and expiry blocks through the create methods. The static methods build
 * lookup tables of an article's series. bindAdjustment, hasStockChanged and updateStock form the
 * stock-adjustment path used by linked forms such as the warehouse panel. An edit of units or
 * boxes demands an adjustment date, is sent to the STOCK_ACTUALIZAR procedure and is added to the
 * article's totals.
 */
package app.sales;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.function.Function;

import lib.util.XDate;

/*
formulario de artículos
*/

public class ArticleStockForm extends BaseFrame
{
  AccountingParams dataContext;
  protected ManagementParams article;

  ArticleTypeForm serialBlock;
  CanonForm costBlock;
  LinesController relatedTabs;
  protected StockBlock stockBlock;
  SerialForm lotBlock;
  BarcodePanel barcodeBlock;
  protected WarehouseStockPanel warehouseBlock;
  SerialStockForm expiryBlock;
  ArticleLanguageForm priceBlock;
  PhotoPanel stockAdjuster;
  
  public ArticleStockForm(AppContext2 con,ManagementParams m)
  { this(con,m,true);
  }

  /**
   * With load false, neither initBlocks nor loadData runs, so every block field stays null until a
   * caller runs initBlocks and then loadData.
   */
  public ArticleStockForm(AppContext2 con,ManagementParams m,boolean load)
  {
    super(con);
    setResizable(true);
    dataContext=m.getGeneralParams();
    article=m;
    if (load)
    { initBlocks();
      loadData();
    }
  }
  
  protected void initBlocks()
  { stockBlock=createStockBlock();
    warehouseBlock=new WarehouseStockPanel(this);
    serialBlock=new ArticleTypeForm(this);
    lotBlock=createLotBlock();
    expiryBlock=createExpiryBlock();
    priceBlock=new ArticleLanguageForm(this);
    costBlock=new CanonForm(this);
    barcodeBlock=new BarcodePanel(this);
    stockAdjuster=new PhotoPanel(stockBlock,stockBlock.articleCode);
    relatedTabs=new LinesController(this,stockBlock);
  }

  protected void loadData()
  { stockBlock.prepare();
    stockBlock.load(null);
  }

  public static TableDefinition createSerialsPanel(AppContext2 con,ManagementParams params)
  { return new SerialsPanel(con,params);
  }

  public static TableDefinition createSeriesDialog(AppContext2 con,ManagementParams params)
  { TableDefinition table=new TableDefinition
      (con,"Series del artículo","ARTSERIES","ARTICULO,SERIE",1,true);
    table.addColumn("SERIE","Serie",15,"ARTICULO,SERIE");
    table.addJoin("ARTICULO","CODIGO","ARTICULOS A");
    table.addHiddenColumn("A.UNICAJA");
    table.addColumn("CADUCIDAD","Caducidad","ARTICULO,CADUCIDAD,SERIE");
    table.addJoin("STOCK_ARTSERIE (ARTICULO,SERIE,A.UNICAJA) S");
    // Adds a condition under key "D" that holds for rows whose S.STOCKUNI is above zero; a row
    // with 0 or negative units fails it.
    table.addCondition
    ("D",
      (Function<DataRow,Object>)
      (DataRow r)->
      (r.getDecimal("S.STOCKUNI").signum()>0)
    );
    table.addColumn("S.STOCKCAJ","Cajas",7);
    ArticleCodeField.addUnitsColumn(table,"S.STOCKUNI"," Unidades ",7,params);
    return table;
  }

  public static TableDefinition createStockSeries(AppContext2 con,ManagementParams params)
  { TableDefinition table=new TableDefinition
      (con,"Series del artículo con stock","ARTSERALM","SERIE",2,true);
    table.addColumn("SERIE","Serie",15,"CEROUNI,ARTICULO,SERIE,ALMACEN");
    table.addColumn("ALMACEN"," Alm ",3,"CEROUNI,ARTICULO,ALMACEN,SERIE");
    table.addColumn("FECHAENT","F. entrada","CEROUNI,ARTICULO,ALMACEN,FECHAENT,SERIE");
    table.addJoin("ARTICULO,ALMACEN","ARTICULO,ALMACEN","ARTICALM");
    table.addHiddenColumn("ARTICALM.UBICACION");
    table.addJoin("ARTICULO,SERIE","ARTICULO,SERIE","ARTSERIES S");
    table.addColumn("S.CADUCIDAD","Caducidad");
    table.addHiddenColumn("S.UBICACION");
    // The series' own location wins. When S.UBICACION is null, the article's location in that
    // warehouse is shown: null and "A3" gives "A3".
    table.addComputedColumn
    ("Ubicación",
      10,
      (Function<DataRow,Object>)
      (DataRow r)->
      (r.getString("S.UBICACION")==null?
       r.getString("ARTICALM.UBICACION"):
       r.getString("S.UBICACION"))
    );
    table.addJoin("ARTICULO","CODIGO","ARTICULOS A");
    table.addHiddenColumn("A.UNICAJA");
    table.addHiddenColumn("STOCKCAJ");
    // Boxes are shown from units, units per box and the stored box count, as
    // BoxCalculator.computeBoxes combines them.
    table.addComputedColumn
    ("Cajas",
      7,
      (Function<DataRow,Object>)
      (DataRow r)->
      (BoxCalculator.computeBoxes(r.getDecimal("STOCKUNI"),
                       r.getDecimal("A.UNICAJA"),
                       Integer.valueOf(r.getInt("STOCKCAJ"))))
    );
    ArticleCodeField.addUnitsColumn(table,"STOCKUNI"," Unidades ",7,params);
    return table;
  }

  /**
   * Same columns as createStockSeries without the warehouse column, and passes shared on to the
   * table definition.
   */
  public static TableDefinition createWarehouseSeries(AppContext2 con,ManagementParams params,boolean shared)
  { TableDefinition table=new TableDefinition
      (con,"Series del artículo en el almacén","ARTSERALM","SERIE",3,true,shared);
    table.addColumn("SERIE","Serie",15,"CEROUNI,ARTICULO,ALMACEN,SERIE");
    table.addColumn("FECHAENT","F. entrada","CEROUNI,ARTICULO,ALMACEN,FECHAENT,SERIE");
    table.addJoin("ARTICULO,ALMACEN","ARTICULO,ALMACEN","ARTICALM");
    table.addHiddenColumn("ARTICALM.UBICACION");
    table.addJoin("ARTICULO,SERIE","ARTICULO,SERIE","ARTSERIES S");
    table.addColumn("S.CADUCIDAD","Caducidad");
    table.addHiddenColumn("S.UBICACION");
    table.addComputedColumn
    ("Ubicación",
      10,
      (Function<DataRow,Object>)
      (DataRow r)->
      (r.getString("S.UBICACION")==null?
       r.getString("ARTICALM.UBICACION"):
       r.getString("S.UBICACION"))
    );
    table.addJoin("ARTICULO","CODIGO","ARTICULOS A");
    table.addHiddenColumn("A.UNICAJA");
    table.addHiddenColumn("STOCKCAJ");
    table.addComputedColumn
    ("Cajas",
      7,
      (Function<DataRow,Object>)
      (DataRow r)->
      BoxCalculator.computeBoxes(r.getDecimal("STOCKUNI"),
                       r.getDecimal("A.UNICAJA"),
                       Integer.valueOf(r.getInt("STOCKCAJ")))
    );
    ArticleCodeField.addUnitsColumn(table,"STOCKUNI"," Unidades ",7,params);
    return table;
  }

  protected StockBlock createStockBlock()
  { return new StockBlock(this,true);
  }

  protected SerialForm createLotBlock()
  { return new SerialForm(this,true);
  }

  protected SerialStockForm createExpiryBlock()
  { return new SerialStockForm(this,true);
  }

  /**
   * Each permission check asks the context for one named permission.
   */
  final boolean canSeePrices()
  { return getContext().hasPermission("FRM_ARTICULOS_VER_PRECIOS");
  }

  protected boolean canSeeCosts()
  { return getContext().hasPermission("FRM_ARTICULOS_VER_COSTES");
  }

  protected boolean canChangePrices()
  { return getContext().hasPermission("FRM_ARTICULOS_CAMBIAR_PRECIOS");
  }

  final boolean canSeeCommissions()
  { return getContext().hasPermission("VER_COMISIONES_REPRESENTANTES");
  }

  void bindAdjustment(BaseForm linkedForm,DecimalField units,LookupField boxes,DateField adjustment)
  { adjustment.setEnabled(false);
    // A new stock row starts with no stock, which the adjustment then sets.
    linkedForm.setDefault(units,Amounts.ZERO);
    linkedForm.setDefault(boxes,Integer.valueOf(0));
    // Checked only when units or boxes differ from the original row: the date is then required and
    // must not be before dataContext.getDate(0).
    linkedForm.addValidator
    (adjustment,
     ()->
     { XDate date=adjustment.getDate();
       if (hasStockChanged(linkedForm))
       { if (date==null)
         throw new SQLException("Es necesario introducir la fecha del ajuste de almacén.");
         if (date.compareTo(dataContext.getDate(0))<0)
         throw new SQLException("La fecha de ajuste de almacén no debe ser de un ejercicio anterior.");
       }
     }
    );
    
    Function<Boolean,Boolean> onStockChange=
      (edit)->
      {
        // Each edit re-evaluates the change. Back at the original values, the date is disabled and
        // cleared; otherwise it is enabled and set to a new XDate. Returning true accepts the
        // value.
        if (edit)
        { final boolean enabled=hasStockChanged(linkedForm);
          adjustment.setEnabled(enabled);
          adjustment.setObject(enabled?new XDate():null);
        }
        return true;
      }
    ;
    units.setValidator(onStockChange);
    boxes.setValidator(onStockChange);
  }
  
  /**
   * True when STOCKUNI or STOCKCAJ of the edited row differs from the row as loaded; other columns
   * are ignored.
   */
  boolean hasStockChanged(BaseForm linkedForm)
  { final DataRow 
      current=linkedForm.getRow(),
      original=linkedForm.getOriginalRow();
    return
      !lib.util.ObjectUtil.equal(current.getValue("STOCKUNI"),original.getValue("STOCKUNI"))||
      !lib.util.ObjectUtil.equal(current.getValue("STOCKCAJ"),original.getValue("STOCKCAJ"));
  }
  
  /**
   * Sends the new units and boxes of the linked row to STOCK_ACTUALIZAR, then moves the article's
   * totals by the difference from the stored row. SneakyThrows lets the SQLException out
   * unchecked.
   */
  @lombok.SneakyThrows void updateStock(BaseForm linkedForm,BigDecimal units,int boxes,DateField adjustment)
  { final DataRow 
      current=linkedForm.getRow(),
      original=linkedForm.getOriginalRow();
    final BigDecimal 
      myCurrentUnits=original.getDecimal("STOCKUNI");
    final int 
      myCurrentBoxes=original.getInt("STOCKCAJ");
    Connection con=getConnection();
    // When inSerial holds, the call gets a sixth placeholder and SERIE is bound right after
    // ARTICULO.
    final boolean inSerial=current.indexOf("SERIE")!=0;
    StringBuilder 
      purchaseQuery=
        new StringBuilder("CALL STOCK_ACTUALIZAR (?,?,?,?,?");
    if (inSerial)
      purchaseQuery.append(",?)");
    else
      purchaseQuery.append(")");
    // Parameter order: article, optional serial, warehouse, adjustment date, units, boxes.
    try (PreparedStatement exec=con.prepareStatement(purchaseQuery.toString()))
    { int paramIndex=1;
      exec.setObject(paramIndex++,current.getValue("ARTICULO"));
      if (inSerial)
        exec.setObject(paramIndex++,current.getValue("SERIE"));
      exec.setObject(paramIndex++,current.getValue("ALMACEN"));
      exec.setObject(paramIndex++,adjustment.getObject());
      exec.setObject(paramIndex++,units);
      exec.setObject(paramIndex++,Integer.valueOf(boxes));        
      exec.executeUpdate();
    }
    
    //actualizar los campos del formulario de artículo
    stockBlock.unitStockField.setObject
    (stockBlock.unitStockField.getDecimal().add(units).subtract(myCurrentUnits));
    // Units were already moved by the new units minus the stored units: a total of 100 with the
    // warehouse changed from 30 to 45 gives 115. Boxes move the same way, by boxes minus the
    // stored boxes, and computeBoxes combines that count with the new units and the units per box.
    stockBlock.boxStockField.setObject
    (BoxCalculator.computeBoxes
     (stockBlock.unitStockField.getDecimal(),
      (BigDecimal)stockBlock.unitsPerBoxField.getObject(),
      Integer.valueOf
      (stockBlock.boxStockField.getInteger().intValue()+boxes-myCurrentBoxes)));
  }
}
