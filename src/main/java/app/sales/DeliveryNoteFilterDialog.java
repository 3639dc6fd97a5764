/*
 * Builds the selection dialog for the purchase delivery note listing: date range, supplier,
 * project, pending or invoiced situation, and a chain of check boxes whose enabled state depends
 * on one another. Each control is bound to a named parameter, under the names that
 * DeliveryNoteListReport.runQuery and DeliveryNoteRows read. The constructor adds listeners, then
 * bindings, then layout, and a second tab shows the owner's supplier type filter.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;

import javax.swing.JPanel;

class DeliveryNoteFilterDialog
  extends ReportFrame
{
  private TextField dateFrom = new DateField();
  private TextField dateTo   = new DateField();

  /**
   * Created in the constructor rather than here because its width comes from the owner's settings.
   */
  private TextField supplierCode;
  private TextField supplierName = new TextField (40);

  private TextField projectCode = new LookupField (6);
  private TextField projectName = new TextField (40);

  private ComboBox situationBox = new ComboBox (false);

  private CheckBox breakDownCheck = new CheckBox ("Desglosar líneas");

  private CheckBox totalUnitsCheck = new CheckBox ("Totalizar unidades");
  
  private CheckBox includeSeriesCheck = 
      new CheckBox ("Incluir series de artículos");
  private CheckBox includeExpiryCheck =
      new CheckBox ("Incluir caducidad de las series");

  private CheckBox detailedCheck = new CheckBox ("Listado detallado");
  private CheckBox pageBreakCheck = new CheckBox ("Separar páginas por albarán");

  /**
   * Report job that supplies the type filter tab and the output options panel.
   */
  final DeliveryNoteListReport owner;


  
  DeliveryNoteFilterDialog (DeliveryNoteListReport owner)
  {
    super (owner);
    this.owner = owner;

    supplierCode = new LookupField (owner.context.getGeneralIntValue());

    setResizable (true);

    addListeners();
    bindFields();
    buildLayout();
  }


  
  private void addListeners()
  {
    // The two options bind to PENDIENTES as true for pending and false for invoiced notes.
    situationBox.addOption ("Pendientes", true);
    situationBox.addOption ("Facturados", false);

    // Totals and series only make sense for broken-down lines; unchecking the breakdown also
    // clears both of them and expiry, so no dependent option stays selected while its parent is
    // off.
    breakDownCheck.addChangeListener (
      e ->
      {
        boolean enabled = breakDownCheck.isSelected();

        totalUnitsCheck.setEnabled (enabled);
        includeSeriesCheck.setEnabled (enabled);
        if (!enabled)
        { totalUnitsCheck.setSelected (false);
          includeSeriesCheck.setSelected (false);
          includeExpiryCheck.setSelected (false);
        }
      }
    );

    // Expiry depends on series in the same way, one level further down the chain.
    includeSeriesCheck.addChangeListener (
      e ->
      {
        boolean enabled = includeSeriesCheck.isSelected();

        includeExpiryCheck.setEnabled (enabled);
        if (!enabled)
        { includeExpiryCheck.setSelected (false);
        }
      }
    );

    // Expiry stays disabled until a change on the series box enables it.
    includeExpiryCheck.setEnabled (false);
  }
  


  private void bindFields()
  {
    DataRow selectionFields;

    selectionFields = getParams();

    selectionFields.bind ("FECHAINI", dateFrom);
    selectionFields.bind ("FECHAFIN", dateTo);
    selectionFields.bind ("PROVEEDOR", supplierCode);
    selectionFields.bind ("PROVEEDOR_NOM", supplierName);
    selectionFields.bind ("PROYECTO", projectCode);
    selectionFields.bind ("PROYECTO_NOM", projectName);
    selectionFields.bind ("PENDIENTES", situationBox);
    selectionFields.bind ("DESGLOSAR", breakDownCheck);
    selectionFields.bind ("TOTALUDS", totalUnitsCheck);
    selectionFields.bind ("ARTSERIE", includeSeriesCheck);
    selectionFields.bind ("CADUCIDAD", includeExpiryCheck);
    selectionFields.bind ("DETALLAR", detailedCheck);
    selectionFields.bind ("PAGINA", pageBreakCheck);

    // The supplier code and name are linked to the PROVEEDORES table, and the project pair to
    // PROYECTOS through the inherited lookup.
    Dictionaries.bind (this, supplierCode, supplierName, "PROVEEDORES", "Proveedor");

    super.addLookup(projectCode, projectName, "PROYECTOS", "Proyecto");

    // By default only pending notes are listed, with their lines broken down.
    setDefault (situationBox, true);
    setDefault (breakDownCheck, true);
  }



  private void buildLayout()
  {
    FormPanel selectionPanel;
    JPanel panel;
    TabbedPane tabPane;

    selectionPanel = new FormPanel();
    selectionPanel.setBorder (new PanelBorder());
    
    selectionPanel.addRow ("Fecha inicio:", dateFrom);
    selectionPanel.append (" Fin:");
    selectionPanel.append (dateTo);

    selectionPanel.addRow ("Proveedor:", supplierCode, supplierName);
    selectionPanel.addRow ("Proyecto:", projectCode, projectName);

    selectionPanel.addGap (6);
    selectionPanel.addRow ("Situación:", situationBox);

    selectionPanel.addGap (6);
    selectionPanel.addRow ("", breakDownCheck);

    selectionPanel.addRow ("", totalUnitsCheck);
  
    selectionPanel.addRow ("", includeSeriesCheck);
    selectionPanel.addRow ("", includeExpiryCheck);

    selectionPanel.addRow ("", detailedCheck);
    selectionPanel.addRow ("", pageBreakCheck);

    panel = new JPanel (new BorderLayout());

    panel.add (selectionPanel, BorderLayout.NORTH);
    panel.add (owner.createPanel (true), BorderLayout.SOUTH);

    tabPane = new TabbedPane();
    tabPane.add ("Selección", panel);
    // The owner's supplier type filter gets its own tab; runQuery reads its mode and selection.
    tabPane.add ("Clasificación de proveedores", owner.filter);

    getContentPane().add (tabPane);
  }



  @Override
  public void refresh()
    throws ValidationException, EOFException, FileNotFoundException,
           InterruptedIOException, SocketException
  {
    super.refresh();
    owner.filter.refresh();

    // Runs after the base refresh so expiry ends up disabled again whatever state the refresh
    // left; only the series listener enables it afterwards.
    includeExpiryCheck.setEnabled (false);
  }



}
