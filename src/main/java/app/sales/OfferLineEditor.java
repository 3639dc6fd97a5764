/*
 * Edits the lines of the purchase offer shown in the owner's panel, stored in COMOFERLIN and saved
 * through FRM_COMOFERLIN. Entering an article code fills name, tax type, scale, units per box and
 * minimum from ARTICULOS. The TARIFASPRO row for that article and the offer's supplier supplies
 * reference, net flag and minimum units into off-screen holders. A changed key reloads the article
 * into the form, refreshes tax type and rate and recomputes the net price, which also follows
 * record changes and every price or discount edit. Copy asks for another offer in a
 * CopyLinesDialog and has the procedure copy its lines into this one.
 */
package app.sales;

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

import lib.util.XArray;

class OfferLineEditor extends FormBase
 {
 // Components
 private TextField lineNumber=new LookupField(4);
 private TextField articleCode=new TextField(15);
 private TextField article=new ArticleField(45,articleCode);
 private TextField type=new LookupField(1);
 private TextField rate=new DecimalField(4,2,false);
 private DecimalField units;
 private LookupField boxes;
 private DecimalField prize;
 private DecimalField neto;
 private CheckBox netLabel;
 private DecimalField d1,d2,d3;
 /**
  * Built from d1, d2 and d3; its single value is what DESCUENTO binds to and what recalcNet reads.
  */
 private lib.util.ValueSource discount;
 private TextField supplierRef;
 /**
  * Off-screen holders filled by the article and tariff rows below and read when loading an
  * article, computing net or showing the minimum hint. articleCode0 remembers the code last loaded
  * into the form.
  */
 private lib.util.ValueHolder lineCode,net,minimumUnits,articleCode0,name,taxCode,scale,unitsPerBox,compras_minimo;
 private TextArea observ,observInt;
 private Label hint;

 // Init. fields
 final PurchaseOfferWindow owner;

 OfferLineEditor(PurchaseOfferWindow p0)
  {
  super(p0,"COMOFERLIN","Líneas");
  owner=p0;

  units=new ArticleCodeField(6,owner.params);
  boxes=new LookupField(6,false);
  prize=new DecimalField(6,false);
  neto=new DecimalField(6);
  netLabel=new CheckBox("Neto:");
  d1=new DecimalField(4,2,false);
  d2=new DecimalField(4,2,false);
  d3=new DecimalField(4,2,false);
  discount=new DiscountCalculator(d1,d2,d3);
  supplierRef=new TextField(15);

  lineCode=new lib.util.ValueHolder();
  net=new lib.util.ValueHolder();
  minimumUnits=new lib.util.ValueHolder();
  articleCode0=new lib.util.ValueHolder();
  name=new lib.util.ValueHolder();
  taxCode=new lib.util.ValueHolder();
  scale=new lib.util.ValueHolder();
  unitsPerBox=new lib.util.ValueHolder();
  compras_minimo=new lib.util.ValueHolder();
  observ=new TextArea();
  observInt=new TextArea();
  hint=new Label(" ");

  setProcedure("FRM_COMOFERLIN");
  setCopyEnabled(true);

  hint.setForeground(UiUtil.WARNING_COLOR);
  initComponents();
  }

 private void initComponents()
  // -----------------------
  // Initializa componentes
  // -----------------------
  {
  // Data
  mapColumns(getRow());
  // mapColumns must come first, since buildEditors reads ANYO and NUMERO through getRow, and
  // buildLineColumns asks columnOf for holders that buildEditors binds.
  buildEditors();
  bindValidators();
  buildLineColumns(); // Table
  }

 private void mapColumns(DataRow p0)
  {
  // ANYO and NUMERO have no field on this form; buildEditors reads them back through
  // getRow().getField for the offer link.
  p0.addColumn("ANYO");
  p0.addColumn("NUMERO");
  p0.bind("ARTICULO",articleCode);
  p0.bind("LINEA",lineNumber);
  p0.bind("NOMBRE",article);
  p0.bind("UNIDADES",units);
  p0.bind("PRECIO",prize);
  p0.bind("DESCUENTO",discount);
  p0.bind("DTO1",d1);
  p0.bind("DTO2",d2);
  p0.bind("DTO3",d3);
  p0.bind("NETO",netLabel);
  p0.bind("TIPOIVA",type);
  p0.bind("OBSERV",observ);p0.bind("OBSINT",observInt);
  }

 private void buildEditors()
  {
  // Key columns
  setKeyColumns("ANYO,NUMERO,LINEA");

  // References
  setMaster(owner.offerPanel);

  // Article data
  DataRow dr0=new DataRow();
  // Row filled from the article search: besides article data it carries price, discounts,
  // reference and net flag, and the search also gets the offer's supplier and its CAMBIO field.
  dr0.bind("CODIGO",articleCode);
  dr0.bind("NOMBRE",name);
  dr0.bind("TIPOIVA",taxCode);
  dr0.bind("ESCALAC",scale);
  dr0.bind("UNICAJA",unitsPerBox);
  dr0.bind("COMPEDMINIMO",compras_minimo);
  dr0.bind("PRECIO",prize);
  dr0.bind("DESCUENTO",discount);
  dr0.bind("DTO1",d1);
  dr0.bind("DTO2",d2);
  dr0.bind("DTO3",d3);
  dr0.bind("REFERENCIA",lineCode);
  dr0.bind("NETO",net);
  setSearch(articleCode,new LineArticleSearch(this,dr0,"P",owner.offerPanel.supplier,owner.offerPanel.getRow().getField("CAMBIO"),null));

  // Article lookup
  DataRow dr1=new DataRow();
  dr1.bind("CODIGO",articleCode);
  dr1.bind("NOMBRE",name);
  dr1.bind("TIPOIVA",taxCode);
  dr1.bind("ESCALAC",scale);
  dr1.bind("UNICAJA",unitsPerBox);
  dr1.bind("COMPEDMINIMO",compras_minimo);
  addLookup("CODIGO",dr1,"ARTICULOS","Artículo");

  // Offer data
  lib.util.ValueSource i0=owner.offerPanel.supplier::getObject;
  // The supplier is a method reference, so it is read from the offer panel whenever the links run
  // instead of being captured once.
  DataRow dr2=new DataRow();
  dr2.bind("ANYO",getRow().getField("ANYO"));
  dr2.bind("NUMERO",getRow().getField("NUMERO"));
  dr2.bind("PROVEEDOR",i0);
  addLink("ANYO,NUMERO",dr2,"COMOFERTAS");

  // Supplier tariff
  DataRow dr3=new DataRow();
  // Its COMPEDMINIMO goes into minimumUnits, which updateMinUnitsHint prefers over the article's
  // own minimum.
  dr3.bind("ARTICULO",articleCode);
  dr3.bind("PROVEEDOR",i0);
  dr3.bind("REFERENCIA",lineCode);
  dr3.bind("NETO",net);
  dr3.bind("COMPEDMINIMO",minimumUnits);
  addLink("ARTICULO,PROVEEDOR",dr3,"TARIFASPRO");

  // Type rates
  DataRow dr4=new DataRow();
  dr4.bind("CODIGO",type);
  dr4.bind("PORCENT",rate);
  addLookup("CODIGO",dr4,"IVATIPOS","Tipo IVA");
  setFieldEditable(type,false);

  // Formats
  setDefault(boxes,Integer.valueOf(0),"Cajas");
  setDefault(units,Amounts.ZERO,"Unidades");
  setDefault(prize,Amounts.ZERO,"Precio");
  setDefault(d1,Amounts.ZERO);
  setDefault(d2,Amounts.ZERO);
  setDefault(d3,Amounts.ZERO);
  setDefault(neto,Amounts.ZERO);
  neto.setEnabled(false);

  // Synchronize data
  lib.util.ValueSource u0=()->{BigDecimal v0=(BigDecimal)unitsPerBox.getObject();
   // Gives GridBinder the box size tying units to boxes, made positive, or null when it is missing
   // or zero; e.g. -12 gives 12 and 0 gives null.
   return (v0==null||v0.signum()==0? null:v0.abs());};
  new GridBinder(this,owner.context,units,boxes,u0);

  setDefault((lib.util.ValueSource)articleCode0,(Object)null);

  // Restrictions
  if (!owner.canChangeConditions())
   {setFieldEnabled(prize,false);setFieldEnabled(d1,false);setFieldEnabled(d2,false);setFieldEnabled(d3,false);
   if (netLabel!=null) setFieldEnabled(netLabel,false);
   }
  }

 private void bindValidators()
  {
  // Article key
  addInputListener(articleCode,this::onArticleChanged);
  onChange(articleCode,this::onKeyChanged);
  articleCode.setHandlesEnter(false);
  // Enter is left to this validator, which moves the focus to the description when no code was
  // entered and past it otherwise, since the description then comes from the article.
  articleCode.setValidator((Function<Boolean,Boolean>)(r)->{if (r) {if (articleCode.getObject()==null) UiUtil.requestFocus(article); else article.transferFocus();}; return true;});

  // Article description
  addValidator(article,()->{if (articleCode.getObject()==null && article.getObject()==null) throw new ValidationException("Descripción");});

  //  Validate
  addValidator(units,this::validateUnits);

  // Minimum units hint
  addInputListener(units,this::updateMinUnitsHint);

  // Recalculate net price
  lib.util.Callback m0=this::recalcNet;
  onRecordChanged(m0);
  onChange(prize,m0);
  onChange(d1,m0);onChange(d2,m0);onChange(d3,m0);
  }

 private void onArticleChanged()
  // ---------------------
  // Article code changed
  // ---------------------
  {
  Object v0=articleCode.getObject();
  // The description is editable only without an article code and the supplier reference only with
  // one. Clearing the code also forgets articleCode0, so entering the same code again counts as a
  // change and reloads.
  setFieldEnabled(article,v0==null);
  if (supplierRef !=null) setFieldEnabled(supplierRef,v0!=null);
  if (v0==null)
   {// Supplier reference
   if (supplierRef !=null) supplierRef.setObject((Object)null);
   articleCode0.setObject(null);

   // Boxes
   setFieldEnabled(boxes,false); boxes.setObject((Object)Integer.valueOf(0));
   }
  }

 private void onKeyChanged()
  {
  Object v0=articleCode.getObject();
  // Re-committing the code already loaded skips the reload, which would overwrite the description
  // and boxes state.
  if (!lib.util.ObjectUtil.equal(v0,articleCode0.getObject()))
   {// Change article code
   loadArticle(); updateTaxDisplay(); recalcNet();
   // With no tariff net flag, the check box defaults to true.
   if (net!=null) {Boolean b0=(Boolean)net.getObject(); netLabel.setObject(b0==null?Boolean.TRUE:b0);}
   }
  }

 private void loadArticle()
  // -----------------------
  // Article code changed
  // -----------------------
  {
  // Article
  Object v0=articleCode.getObject();
  BigDecimal v1=(BigDecimal)unitsPerBox.getObject();
  // A code whose lookup gave no name is treated as no article, so articleCode0 stays null and the
  // next key change loads again.
  if (v0!=null) {Object v2=name.getObject(); if (v2!=null) article.setObject(v2); else v0=null;}

  // Supplier reference
  if (supplierRef !=null) supplierRef.setObject(lineCode.getObject());

  // Remember the loaded article
  articleCode0.setObject(v0);

  // Boxes
  boolean isPackaged=(v1!=null && v1.signum()!=0);
  // Boxes work only for articles with a non-zero units per box; a UNICAJA of 0 or null disables
  // them and sets them to 0.
  setFieldEnabled(boxes,isPackaged);
  if (!isPackaged) boxes.setObject((Object)Integer.valueOf(0));
  }

 private void recalcNet()
  {
  BigDecimal v0=prize.getDecimal();
  Integer i0=(Integer)scale.getObject();
  BigDecimal v1=(BigDecimal)discount.getObject();
  neto.setObject(owner.roundAmount(v0,i0,v1));
  }

 private void validateUnits()
  {try{
  // Zero units are rejected only on lines with an article code; free-text lines may keep zero.
  if (units.getDecimal().signum()==0 &&articleCode.getObject()!=null) throw new SQLException("El número de unidades no debe ser cero.");
  }catch (Throwable t) {throw rethrow(t);}}

 private void updateMinUnitsHint()
  {
  BigDecimal v0=units.getDecimal();
  BigDecimal v1=(BigDecimal)minimumUnits.getObject();
  // The tariff minimum wins, and the article's COMPEDMINIMO is the fallback. E.g. 5 units against
  // a minimum of 12 shows the hint with 12, while 12 units or no minimum blanks it.
  if (v1==null) v1=(BigDecimal)compras_minimo.getObject();
  if (v0!=null && v1!=null && v0.compareTo(v1)<0)
   hint.setText("Unidades mínimas:  "+lib.util.TextUtil.format(v1));
  else hint.setText(" ");
  }

 private void buildLineColumns()
  {
  CobrosTable c0=createTable(7);
  c0.addColumn("LINEA"," Línea ",4,"ANYO,NUMERO,LINEA");
  c0.addColumn("ARTICULO","Artículo",15,"ANYO,NUMERO,ARTICULO,LINEA");
  String name0=columnOf(name);String scale0=columnOf(scale);
  c0.addComputedColumn("Descripción",28,(Function<DataRow,Object>)(r)->{Object obj0=r.getValue(name0);return (obj0==null? r.getValue("NOMBRE"):obj0);});
  ArticleCodeField.addUnitsColumn(c0,"UNIDADES"," Unidades ",6,owner.params);
  c0.addComputedColumn("Neto",6,(Function<DataRow,Object>)(r)->owner.roundAmount(r.getDecimal("PRECIO"),r.getInteger(scale0),r.getDecimal("DESCUENTO")));
  }

 @Override
 public void newRecord() throws ValidationException,EOFException,FileNotFoundException,InterruptedIOException,SocketException
  {
  super.newRecord();
  updateTaxDisplay();
  hint.setText(" ");
  }

 private void updateTaxDisplay()
  {
  Boolean b0=(Boolean)owner.offerPanel.taxEnabled.getObject();
  // Type and rate are cleared unless the offer's taxEnabled is true. Lines without an article
  // code, or whose lookup gave no name, take the general tax type from params; the others take the
  // article's TIPOIVA, and the rate comes from its TaxRate.
  if (b0!=null && b0)
   {boolean b1=articleCode.getObject()==null||name.getObject()==null;
   Integer i0=(b1? Integer.valueOf(owner.params.getTaxType()):(Integer)taxCode.getObject());
   type.setObject(i0);
   if (i0==null) rate.setObject(null);
   else {TaxRate t0=owner.params.getGeneralParams().getIvaParams().getIvaType(i0);rate.setObject(t0.getRate());}
   }
  else {type.setObject(null); rate.setObject(null);}
  }

 @Override
 public void afterLoad() throws ValidationException,EOFException,FileNotFoundException,InterruptedIOException,SocketException
  {
  // Rerunning loadArticle aligns articleCode0, boxes state and supplier reference with the stored
  // line, so later key checks compare against it.
  runTask(this::loadArticle);
  setFieldEnabled(article,articleCode.getObject()==null);
  }

 @Override
 public void save() throws ValidationException,EOFException,FileNotFoundException,InterruptedIOException,SocketException,SQLException
  {
  // The supplier reference is sent as detail data only when it differs from the tariff reference
  // in lineCode; equal or empty sends null. After the save the new reference becomes lineCode for
  // the next comparison.
  Object referenceLine=(supplierRef==null? null:supplierRef.getObject());
  if (referenceLine!=null && referenceLine.equals(lineCode.getObject())) referenceLine=null;

  setDetailData(new lib.util.ConstantValue(referenceLine));
  super.save();
  if (referenceLine!=null) lineCode.setObject(referenceLine);
  }

 @Override
 protected void loadRow(ResultSet p0,final String p1) throws EOFException,FileNotFoundException,InterruptedIOException,SocketException,SQLException
  {
  super.loadRow(p0,p1);
  owner.offerPanel.total.setObject(p0.getBigDecimal("TOTAL"));
  // The total is the stored one, as read: no change of the user's, so the offer prints and its Menú opens.
  owner.offerPanel.getOriginalRow().set("TOTAL",owner.offerPanel.getRow().getValue("TOTAL"));
  }

 final JComponent buildContentPane()
  {
  // Tabbed pane
  TabbedPane tabbed=new TabbedPane();

  // Paneles
  tabbed.addTab(" Datos ",buildHeaderPanel());
  tabbed.addTab("Observaciones",observ);
  tabbed.addTab("Obs. internas",observInt);
  configureTabs(tabbed,true);

  // Table
  SplitPane pane=new SplitPane(true,getTable(),tabbed);
  pane.setResizeWeight(1d);
  return pane;
  }

 private JComponent buildHeaderPanel()
  // --------------------
  // Form editor
  // --------------------
  {
  // Form
  FormPanel form0=new FormPanel(); form0.setBorder(new PanelBorder());

  form0.skip(2);
  form0.addRow("Artículo:");form0.addRow("Descripción:");form0.newRow();
  form0.addRow("Línea:",lineNumber);form0.append("");form0.append(articleCode);
  form0.append("");form0.append(article);
  form0.addGap(2);
  form0.addRow("Cajas:",boxes,3);
  form0.addRow(" Unidades:",units);
  form0.addRow(" Precio:",prize);
  form0.append(" Dtos:");form0.append(d1);form0.append(d2);form0.append(d3);
  form0.addGap(2);
  form0.append(netLabel,FormPanel.LABEL);
  form0.addCell(neto,3);
  form0.addRow(" IVA:",type);form0.append(rate);
  form0.addRow(" Ref. proveedor:",supplierRef); form0.append(Icons.REFERENCE);
  owner.registerFields(new JComponent[]{supplierRef});
  form0.newRow();
  form0.skip(1);form0.addCell(hint,3);

  return form0;
  }

 @Override
 public void copyRecord() throws ValidationException,EOFException,FileNotFoundException,InterruptedIOException,SocketException
  {
  // The dialog is created once on the owner and reused by later copies; cancelling it copies
  // nothing.
  if (owner.extraTab==null) owner.extraTab=new CopyLinesDialog(owner);
  owner.extraTab.open();
  if (!owner.extraTab.isAccepted()) return;

  // Copy
  runTask(()->{
   try
    {
    try (PreparedStatement stmt=getConnection().prepareStatement("CALL FRM_COMOFERLIN ('COPIAR',?)"))
     {XArray args=new XArray();
     // Target offer first, from the offer panel, then the source year and number chosen in the
     // dialog.
     args.add(owner.offerPanel.year.getObject());
     args.add(owner.offerPanel.number.getObject());
     args.add(owner.extraTab.year.getObject());
     args.add(owner.extraTab.number.getObject());
     stmt.setObject(1,args); stmt.executeUpdate();
     }
    }
   catch (Throwable e) {throw rethrow(e);}
   });
  refresh();
  }

 // Rethrows any exception without declaring it
 @SuppressWarnings("unchecked")
 private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
  // Same unchecked rethrow: T becomes RuntimeException at the call, so checked exceptions leave
  // lambdas and validators undeclared.
  throw (T)thrown;
  }
 }
