/*
 * Records miscellaneous cash collections and payments as CAJASCPV rows, a detail of the owner's
 * registers tab. The type combo (C or P) and the creditor box together give the contact type C, P
 * or A through MiscTypeListener. That listener is bound both to CONTIP and to the contact lookup,
 * so saving, loading and searching use the same derived type. New rows take the save time, the
 * amount must be non-zero and a description is required. The table shows the contact's name or,
 * when there is none, the description.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/*
PAGOS Y COBROS VARIOS
*/

class MiscCashPanel extends FormBase
{
  private DecimalField amountField;
  /**
   * Package-visible because MiscTypeListener relabels partyLabel and sets creditorCheck.
   */
  Label partyLabel=new Label("Cliente:");
  ComboBox typeCombo=new ComboBox(false);
  CheckBox creditorCheck=new CheckBox("Acreedor");
  private lib.util.ValueSource typeListener;
  private TextArea descriptionField;
  private TextField partyCodeField;
  private TextField partyNameField;
  
  final RegistersQueryWindow owner;
  
  MiscCashPanel(RegistersQueryWindow owner)
  {
    super(owner,"CAJASCPV","Cobros y pagos varios");
    
    this.owner=owner;
    // The code field's width comes from the owner's level limit, as does the code column in the
    // table.
    partyCodeField=new LookupField(owner.settings.getLevelLimit());
    partyNameField=new TextField(35);
    amountField=new DecimalField(6,2);
    descriptionField=new TextArea(2,2);
    // Created before setupFields, which binds it; when used it reads typeCombo and creditorCheck,
    // both already set at declaration.
    typeListener=new MiscTypeListener(this);

    setPermissionKey("FRM_CAJASCPV");
    setProcedure("FRM_CAJASCPV");
    setInsertEnabled(true);
    setEditable(false);
  
    initControls();

    // The same list serves as the key columns and as the order of the type column.
    final String fieldList= "ALMACEN,NUMERO,FECHA,TIPO,CODIGO";
    setupFields(fieldList);
    setupQueryColumns(fieldList);
  }
  
  private void initControls()
  {
    typeCombo.clear();
    typeCombo.addOption("Cobro","C");
    typeCombo.addOption("Pago","P");

    creditorCheck.addActionListener
    (
      new ActionListener() 
      {
        public void actionPerformed(ActionEvent event)
        {
          // Ticking gives type A and unticking gives P; the code and name are cleared since they
          // belong to the previous contact type.
          typeListener.setObject(creditorCheck.isSelected()?"A":"P");
          partyCodeField.setObject(null);
          partyNameField.setObject(null);
        }
      }
    );
  }

  private void setupFields(String fieldList)
  {
    DataRow fieldMap=getRow();
    fieldMap.addColumn("ALMACEN");
    fieldMap.addColumn("NUMERO");
    fieldMap.addColumn("FECHA");
    fieldMap.addColumn("CODIGO");
    fieldMap.addColumn("HORA");
    // CONTIP goes through the listener, not the combo: saving reads C, P or A, and loading "A"
    // sets the label to Acreedor and ticks the box.
    fieldMap.bind("CONTIP",typeListener);
    fieldMap.bind("CONCOD",partyCodeField);
    fieldMap.bind("OBSERV",descriptionField);
    fieldMap.bind("IMPORTE",amountField);
    fieldMap.bind("TIPO",typeCombo);
    setKeyColumns(fieldList);
    setMaster(owner.registersTab);
    
    // The lookup matches CONTACTOS on the derived type plus the code and fills the name; the
    // search on CODIGO uses the same fields.
    DataRow contactsFieldMap=new DataRow();
    contactsFieldMap.bind("TIPO",typeListener);
    contactsFieldMap.bind("CODIGO",partyCodeField);
    contactsFieldMap.bind("NOMBREF",partyNameField);
    addLookup("TIPO,CODIGO",contactsFieldMap,"CONTACTOS","Sujeto");
    addSearch("CODIGO",contactsFieldMap,"ContactosPorTipo");
    
    addValidator(amountField,
      () ->
      {
        BigDecimal
          amount=amountField.getDecimal();
        // An empty amount fails as missing; 0 is refused, while any negative or positive value
        // passes.
        if (amount==null)
          throw new ValidationException("Importe");
          
        if (!(amount.signum()!=0))
          throw new SQLException("El importe debe ser distinto de 0.");
      }
    );  
    setRequired(descriptionField,"Descripción");
    
    keepValue(typeCombo,false);
    keepValue(creditorCheck,true);
  }
  
  @Override
  public void beforeSave()
  {
    // As at the till, a new movement takes the time at which it is saved. A stored one keeps its
    // time: the movements' procedure refuses a change of HORA (as of ALMACEN, NUMERO or FECHA).
    if (isNewRecord())
      getRow().set("HORA",new lib.util.XTime());
  }

  private void setupQueryColumns(String fieldList)
  {
    final CobrosTable 
      queryForm=getTable();
    queryForm.addColumn("TIPO"," T ",1,fieldList);
    queryForm.addColumn("HORA","Hora");
    queryForm.addHiddenColumn("CODIGO");
    queryForm.addColumn("CONCOD"," Código ",owner.settings.getLevelLimit());
    // Each row's contact is found by its CONTIP and CONCOD, giving C.NOMBREF for the computed
    // column.
    queryForm.addJoin("CONTIP,CONCOD","TIPO,CODIGO","CONTACTOS C");
    queryForm.addHiddenColumn("C.NOMBREF");
    queryForm.addHiddenColumn("OBSERV");
    queryForm.addComputedColumn
    (
      "Nombre / Descripción",
      30,
      (Function<DataRow,Object>)
      (DataRow row)->
      {
        final Object
          //nombre del contacto o, si no hay contacto, la descripción
          nombre=row.getValue("C.NOMBREF");
        return (nombre!=null? nombre: row.getValue("OBSERV"));		
      }  
    );
    queryForm.addDecimalColumn("IMPORTE","Importe",7,2);
  }
  
  final JComponent buildPanel()
  {
    //parte superior= opciones del movimiento
    FormPanel optionsPanel=new FormPanel();
	optionsPanel.setBorder(new PanelBorder());
    optionsPanel.addRow("           Tipo:",typeCombo);
    optionsPanel.addRow(" ",creditorCheck);
    // The amount label ends the options row, and its field ends the party row after a spacer.
    optionsPanel.append("Importe:");

    //parte inferior= datos del movimiento
    optionsPanel.addRow(partyLabel,FormPanel.LABEL);
    optionsPanel.append(partyCodeField);
    optionsPanel.append(partyNameField);
    optionsPanel.append(" ");
    optionsPanel.append(amountField);
    
    //descripcion
    JPanel 
      descriptionPanel=new JPanel(new BorderLayout());
    descriptionPanel.setBorder(new EmptyBorder(2,0,0,0));
    descriptionPanel.add(new JLabel(" Descripción:"),BorderLayout.NORTH);
    descriptionPanel.add(descriptionField,BorderLayout.CENTER);
    
    //unir las dos partes
    JPanel headerPanel=new JPanel(new BorderLayout());
    headerPanel.add(optionsPanel,BorderLayout.NORTH);
    headerPanel.add(descriptionPanel,BorderLayout.CENTER);
    
    final SplitPane splitPane=new SplitPane(true,getTable(),headerPanel);
    //cuando se estire la ventana se estira el lado de la tabla solo
    splitPane.setResizeWeight(1);
    return splitPane;
  }
}
