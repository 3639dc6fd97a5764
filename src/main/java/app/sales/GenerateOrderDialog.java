/*
 * Dialog that turns chosen lines of the offer shown in the owner's panel into a purchase order.
 * Each open re-keys and reloads the line table from that offer and copies its supplier into
 * read-only fields. Selecting a row mirrors its OBSERV and OBSINT into the read-only tabs.
 * onCalculate sends the offer key, the selected LINEA values and the dialog's year, series and
 * date to FRM_COMOFERTAS with 'PEDIDO', then opens the returned order in the COMPEDIDOS form.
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
import java.util.ArrayList;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.XArray;
import lib.util.XDate;

class GenerateOrderDialog extends DataDialog
 {
 // Init. fields
 final PurchaseOfferWindow owner;

 // Components
 private LookupField year=new LookupField(4,false);
 private TextField series=new TextField(2,true);
 private DateField date=new DateField();
 private CobrosTable lines;
 private TextArea observations=new TextArea(2,2);
 private TextArea internalObservations=new TextArea(2,2);
 private TextField supplier,supplierName;

 GenerateOrderDialog(PurchaseOfferWindow p0)
  {
  super(p0.getContext(),"Ofertas de compra - Generar pedido");
  owner=p0;

  // Components
  supplier=new LookupField(owner.params.getGeneralParams().getLevelLimit());
  supplierName=new TextField(40);

  // Layout
  setResizable(true);
  // Order matters here: applyDependencies creates the lines table and clickAccept puts it into the
  // split pane, so running clickAccept first would lay out a null table.
  initComponents();
  applyDependencies();

  // Layout
  clickAccept();
  }

 private void initComponents()
  // ---------------------
  // Init. components
  // ---------------------
  {
  // Assign data
  setDefaultValue(year,owner.params.getGeneralParams().getDaysSinceOpeningTo(new XDate()));
  setDefaultValue(date,XDate.CURRENT);
  owner.params.getGeneralParams().bindYearValidator(this,year,date,null,null);
  addCodeStoredProcedure(series,"COMPEDSER","Series");

  // Layout
  setLabel(series,"Serie");

  // Register
  registerObject((lib.util.ValueSource)series);

  // Edition
  supplier.setEnabled(false); supplierName.setEnabled(false);
  observations.setEditable(false);
  internalObservations.setEditable(false);
  }

 private void applyDependencies()
  {
  // The trailing comma lets each key string append its own columns, e.g. skey+"LINEA" becomes
  // ANYO,NUMERO,LINEA.
  String skey="ANYO,NUMERO,";
  lines=new CobrosTable(7,getConnection(),"COMOFERLIN",skey+"LINEA",2,true);
  lines.addColumn("LINEA"," Línea ",4,skey+"LINEA");
  lines.addColumn("ARTICULO","Artículo",15,skey+"ARTICULO,LINEA");
  lines.addJoin("ARTICULO","CODIGO","ARTICULOS");
  lines.addHiddenColumn("NOMBRE");
  lines.addHiddenColumn("ARTICULOS.NOMBRE");
  lines.addHiddenColumn("ARTICULOS.ESCALAC");
  // Takes the article's name from the ARTICULOS join and falls back to the line's own NOMBRE when
  // the join yields none, as for lines without an article.
  lines.addComputedColumn("Descripción",35,(Function<DataRow,Object>)(r)->{
   Object obj0=r.getValue("ARTICULOS.NOMBRE");
   return (obj0==null? r.getValue("NOMBRE"):obj0);
   });
  ArticleCodeField.addUnitsColumn(lines,"UNIDADES"," Unidades ",6,owner.params);
  lines.addHiddenColumn("PRECIO");
  lines.addHiddenColumn("DESCUENTO");
  lines.addHiddenColumn("OBSERV");lines.addHiddenColumn("OBSINT");
  // Applies DESCUENTO to PRECIO through AmountMath.applyDiscounts with the article's ESCALAC, or
  // with owner.params.getQuantityScaleC() when the join gives no scale.
  lines.addComputedColumn("Neto",6,(Function<DataRow,Object>)(r)->{
   BigDecimal v0=r.getDecimal("PRECIO");
   Integer i0=r.getInteger("ARTICULOS.ESCALAC");
   BigDecimal v1=r.getDecimal("DESCUENTO");
   return AmountMath.applyDiscounts(v0,(i0==null? owner.params.getQuantityScaleC():i0),v1);
   });
  lines.build();

  lines.onRowSelected(()->{
   DataRow dr0=lines.getCurrentRow();
   observations.setObject(dr0.getValue("OBSERV"));
   internalObservations.setObject(dr0.getValue("OBSINT"));
   });
  }

 private void clickAccept()
  {
  // Other tab
  TabbedPane c0=new TabbedPane();
  c0.addTab("Observaciones",observations);
  c0.addTab("Observaciones internas",internalObservations);

  // Table
  SplitPane c1=new SplitPane(true,lines,c0);

  // Content
  JPanel c2=new JPanel(new BorderLayout());
  c2.add(runTasksBeforeAccept(),"North");
  c2.add(c1,"Center");

  // ContentPane
  getContentPane().add(c2);
  }

 private JComponent runTasksBeforeAccept()
  // ----------------------
  // Header fields
  // ----------------------
  {
  FormPanel c1=new FormPanel();
  c1.setBorder(new PanelBorder());
  c1.addRow("Año:",year);c1.addSeparator();
  c1.addRow("S:",series);c1.addSeparator();
  c1.addRow("Fecha:",date);c1.addSeparator();
  c1.addRow("Proveedor",supplier,supplierName);
  return c1;
  }

 @Override
 public JComponent getFirstEnabledComponent() {return year;}

 /**
  * Gathers the LINEA value of each selected row; with no selection the array is empty and is still
  * sent to the procedure.
  */
 private XArray commitTransaction()
  // -----------------------
  // Selected line numbers
  // -----------------------
  {
  XArray c0=new XArray();
  for (DataRow dr0: lines.getSelectedRows()) c0.add(dr0.getValue("LINEA"));
  return c0;
  }

 @Override
 public void open()
  // ---------------------
  // Show dialog
  // ---------------------
  {
  lines.resetKey();
  lines.setMasterKey(owner.offerPanel.getKeyColumns(),owner.offerPanel.getKey()); lines.reload();
  supplier.setObject(owner.offerPanel.supplier.getObject());
  supplierName.setObject(owner.offerPanel.supplierName.getObject());
  observations.setObject(null); internalObservations.setObject(null);
  UiUtil.requestFocus(getFirstEnabledComponent());
  super.open();
  }

 @Override
 public void reset()
  {
  super.reset();
  UiUtil.runLater(2,()->{
   lines.clear(); lines.clearSelection();
   observations.setObject(null); internalObservations.setObject(null);
   });
  }

 @Override
 public void onClose()
  // ---------------
  // A selection is cleared before closing
  // ---------------
  {
  // A close request made while rows are selected only clears the selection and the observations
  // and refocuses the year; the dialog closes on the next request, once nothing is selected.
  if (lines.hasSelection())
   {UiUtil.requestFocus(getFirstEnabledComponent());lines.clearSelection();
   observations.setObject(null); internalObservations.setObject(null);
   return;
   }
  super.onClose();
  }

 @Override
 public void calculate() throws EOFException,FileNotFoundException,InterruptedIOException,SocketException,SQLException
  {
  super.calculate();
  setAccepted(true);
  setVisible(false);
  }

 @Override
 public void onCalculate()
  // ---------------------
  // Generate the order
  // ---------------------
  {
  try
   {
   // Parameters
   Integer i0=year.getInteger();
   String s0=series.getString();

   // Parameters
   XArray c1=new XArray();
   // All inputs go as one array into the procedure's single placeholder, in this order: source
   // year, source number, selected lines, target year, series and date.
   c1.add(owner.offerPanel.year.getObject());
   c1.add(owner.offerPanel.number.getObject());
   c1.add(commitTransaction());
   c1.add(i0);
   c1.add(s0);
   c1.add(date.getObject());

   // Execute
   try (PreparedStatement ps0=getConnection().prepareStatement("CALL FRM_COMOFERTAS ('PEDIDO',?)"))
    {
    ps0.setObject(1,c1);
    ResultSet rs0=ps0.executeQuery();
    rs0.next();
    // The result row gives the new order number in PEDNUMERO; together with the dialog's year and
    // series it forms the ANYO,SERIE,NUMERO key that opens the order.
    Integer i1=(Integer)rs0.getObject("PEDNUMERO");

    // Navigate
    DataRow dr0=new DataRow("ANYO","SERIE","NUMERO");
    dr0.set("ANYO",i0);
    dr0.set("SERIE",s0);
    dr0.set("NUMERO",i1);
    getAppContext().openForm("COMPEDIDOS",dr0);
    }
   }
  catch (Throwable e) {throw rethrow(e);}
  }

 // Rethrows any exception without declaring it
 @SuppressWarnings("unchecked")
 private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
  // T is inferred as RuntimeException at each call, so the compiler asks for no throws clause,
  // while the erased cast lets the original throwable propagate unchanged. The return type lets
  // callers write throw rethrow(e) so the path visibly ends.
  throw (T)thrown;
  }

 }
