/*
 * Builds the parameter dialog for the purchase or sales order listing. Fields are bound by name
 * into the frame's parameter row, and OrderListingReport.runQuery reads them back under the same
 * names. The representative fields are created only when the orders table is VENPEDIDOS, and each
 * later use checks them for null. A listener on the status selector keeps the service date fields
 * and the split options in step with the chosen status, and opening the dialog refreshes the
 * owner's type filter.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;

import javax.swing.event.ChangeListener;

class OrderListingDialog extends ReportFrame
{
   private TextField dateFrom = new DateField();
   private TextField dateTo = new DateField();
   private TextField serviceFrom = new DateField();
   private TextField serviceTo = new DateField();
   private TextField serie = new TextField(2);
   private TextField serieName = new TextField(30);
   /**
    * Created in the constructor because the partner code width comes from the owner's general
    * setting.
    */
   private TextField partnerCode;
   private TextField partnerName;
   /**
    * Stays null unless the orders table is VENPEDIDOS; bindFields and buildLayout skip the
    * representative when it is null.
    */
   private TextField representativeCode;
   private TextField representativeName;
   private TextField projectCode;
   private TextField projectName;
   private ComboBox statusSelector = new ComboBox(false);
   private CheckBox sortByService = new CheckBox("Ordenar por fecha de servicio");
   private CheckBox splitPending = new CheckBox("Desglosar líneas pendientes");
   private CheckBox splitServed = new CheckBox("Desglosar líneas servidas");
   private CheckBox includeInvisible = new CheckBox("Incluir líneas invisibles");
   private CheckBox includeSeries = new CheckBox("Incluir series de artículos");
   private CheckBox detailedListing = new CheckBox("Listado detallado");
   private CheckBox showInternalNotes = new CheckBox("Mostrar observaciones internas");
   final OrderListingReport owner;

   OrderListingDialog(OrderListingReport owner)
   {
      super(owner);
      this.owner = owner;
      partnerCode = new LookupField(owner.owner.getGeneralIntValue());
      partnerName = new TextField(40);
      projectCode = new LookupField(6);
      projectName = new TextField(40);

      setResizable(true);
      if (owner.ordersTable.equals("VENPEDIDOS"))
      {
         representativeCode = new LookupField(owner.owner.getGeneralIntValue());
         representativeName = new TextField(40);
      }

      // TRUE lists pending orders and FALSE lists served ones; the listener also handles a null
      // value, meaning no status is chosen.
      statusSelector.addOption("Pendientes", Boolean.TRUE);
      statusSelector.addOption("Servidos", Boolean.FALSE);
      
      // Pending enables the service dates, service sorting and pending split, checking pending and
      // unchecking served. Any other choice clears and disables the service dates and service
      // sorting. With no choice, both splits are checked. With served, only served is checked and
      // the pending split is disabled.
      statusSelector.addChangeListener((ChangeListener) event ->
      {
         Boolean value = (Boolean) statusSelector.getObject();
         // Checks for null before unboxing, because unboxing a null Boolean would throw.
         if (value != null && value)
         {
            assert value;
            serviceFrom.setEnabled(true);
            serviceTo.setEnabled(true);
            sortByService.setEnabled(true);
            splitPending.setEnabled(true);
            splitPending.setSelected(true);
            splitServed.setSelected(false);
         }
         else
         {
            // Clearing these makes runQuery pass null service dates whenever pending orders are
            // not selected.
            serviceFrom.setObject((Object) null);
            serviceFrom.setEnabled(false);
            serviceTo.setObject((Object) null);
            serviceTo.setEnabled(false);
            sortByService.setEnabled(false);
            sortByService.setSelected(false);
            if (value == null)
            {
               splitPending.setEnabled(true);
               splitPending.setSelected(true);
               splitServed.setSelected(true);
            }
            else
            {
               assert !value;
               splitPending.setEnabled(false);
               splitPending.setSelected(false);
               splitServed.setSelected(true);
            }
         }
      });

      bindFields();
      buildLayout();
   }

   private void bindFields()
   {
      DataRow fields = getParams();
      
      fields.bind("FECHAINI", dateFrom);
      fields.bind("FECHAFIN", dateTo);
      fields.bind("SERIE", serie);
      fields.bind("S.NOMBRE", serieName);
      // The partner code is bound under CLIENTE or PROVEEDOR, the same name that runQuery reads
      // back.
      fields.bind(owner.partnerField, partnerCode);
      fields.bind("NOMBRE", partnerName);
      if (representativeCode != null) 
      {
         // REPRESENTANTE is bound only for sales; runQuery adds the matching argument only for
         // VENPEDIDOS, so the two conditions must stay in step.
         fields.bind("REPRESENTANTE", representativeCode);
         fields.bind("R.NOMBRE", representativeName);
      }
      fields.bind("PROYECTO", projectCode);
      fields.bind("P.NOMBRE", projectName);
      // PENDIENTES holds the selector's Boolean; createDefaultPage also reads it to append
      // pendientes or servidos to the page title.
      fields.bind("PENDIENTES", statusSelector);
      fields.bind("FSERVICIOINI", serviceFrom);
      fields.bind("FSERVICIOFIN", serviceTo);
      fields.bind("ORDENFSERV", sortByService);
      fields.bind("DESGLPDT", splitPending);
      fields.bind("DESGLSER", splitServed);
      fields.bind("INVISIBLE", includeInvisible);
      // ARTSERIE is bound like the other options, but runQuery does not read it.
      fields.bind("ARTSERIE", includeSeries);
      fields.bind("DETALLAR", detailedListing);
      fields.bind("OBSINT", showInternalNotes);
      
      // The partner and representative codes go through Dictionaries.bind, while the series and
      // project go through addLookup.
      Dictionaries.bind(this, partnerCode, partnerName, owner.partnerTable, owner.partnerLabel);
      // The series lookup uses serviceTable, which is COMPEDSER for purchases and VENPEDSER for
      // sales.
      addLookup(serie, serieName, owner.serviceTable, "Serie");
      addLookup(projectCode, projectName, "PROYECTOS", "Proyecto");
      if (representativeCode != null) 
         Dictionaries.bind(this, representativeCode, representativeName, "REPRESENTANTES", "Representante");
      // The status starts as pending.
      setDefault(statusSelector, true);
   }

   private void buildLayout()
   {
      FormPanel paramPanel = new FormPanel();
      paramPanel.setBorder(new PanelBorder());
      paramPanel.addRow("Fecha inicio:", dateFrom);
      // append puts " Fin:" on the same row as the start date, so the end date shares that row.
      paramPanel.append(" Fin:");
      paramPanel.addRow(dateTo);
      paramPanel.addRow("Serie:", serie, serieName);
      paramPanel.addRow(owner.partnerLabel + ":", partnerCode, partnerName);
      if (representativeCode != null) 
         paramPanel.addRow("Representante:", representativeCode, representativeName);
      paramPanel.addRow("Proyecto:", projectCode, projectName);
      paramPanel.addGap(8);
      paramPanel.addRow("Situación:", statusSelector);
      paramPanel.addRow("F. servicio inicio:", serviceFrom);
      paramPanel.append(" Fin:");
      paramPanel.addRow(serviceTo);
      paramPanel.addRow("", sortByService);
      paramPanel.addGap(8);
      paramPanel.addRow("", splitPending);
      paramPanel.addRow("", splitServed);
      paramPanel.addRow("", includeInvisible);
      paramPanel.addRow("", includeSeries);
      paramPanel.addRow("", detailedListing);
      paramPanel.addRow("", showInternalNotes);
      paramPanel.addGap(8);
      paramPanel.addRow("Destino:", owner.createOptions(true));

      TabbedPane tabs = new TabbedPane();
      tabs.add("Selección", paramPanel);
      // The tab title uses the owner's plural label, giving "Clasificación de clientes" or
      // "Clasificación de proveedores".
      tabs.add("Clasificación de " + owner.partnerPlural, owner.typeFilter);

      getContentPane().add(tabs);
   }

   @Override
   public void onOpen() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException
   {
      // The base open runs first, then the type filter is refreshed each time the dialog opens.
      super.onOpen();
      owner.typeFilter.refresh();
   }

}
