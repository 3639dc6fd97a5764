package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ValueHolder;
import lib.util.XArray;

/** Diálogo general de fracción de las líneas de documentos de ventas.
  * Compatible con albaranes y facturas.
  */
class LineFractionDialog extends BaseDialog {

   /* Controles del editor de documento */
   final DocumentEditor context;

   /* Campos */
   TextField year;
   TextField series;
   TextField number;
   TextField client, clientName;
   private TextField description;
   private ValueHolder clientLookup;
   private DecimalField
      unitsField,
      fractionUnits;
   private LookupField
      boxesField,
      fractionBoxes;

   /* Grid */
   private GridBinder fractionPanel;

   /* Tabla */
   CobrosTable lineTable;

   /* Menú y diálogo de porcentaje */
   private PopupMenu menu;
   private PercentDialog percentDialog;


   
   /* Constructor */

   LineFractionDialog(DocumentEditor ctx) {
      super(ctx);
      // The editor keeps this dialog as context.controls. NewSaleDialog and PercentDialog reach
      // year, series, number, client and lineTable through it, so those fields stay
      // package-visible.
      context = ctx;

      /* Crear campos */
      year = new LookupField(4);
      series = new TextField(2);
      number = new LookupField(6);
      client = new LookupField(context.generalParams.getLevelLimit());
      clientName = new TextField(40);
      description = new TextField(45);
      clientLookup = new ValueHolder();
      unitsField = new ArticleCodeField(6, context.params, false);
      fractionUnits = new ArticleCodeField(6, context.params, false);
      boxesField = new LookupField(6, false);
      fractionBoxes = new LookupField(6, false);

      /* Propiedades */
      context.controls = this;
      setResizable(true);
      setCentered(true);

      /* Campos de clave y desactivados */
      year.setEnabled(false);
      series.setEnabled(false);
      number.setEnabled(false);
      description.setEnabled(false);
      unitsField.setEnabled(false);
      boxesField.setEnabled(false);
      fractionUnits.setEnabled(false);
      fractionBoxes.setEnabled(false);

      /* Crear dependencias, la tabla y la ventana */
      bindFields();
      buildTable();
      buildLayout();

   }


   /** Crear las dependencias entre los campos.
     */
   private void bindFields() {

      /* Definición de la clave */
      DataRow key = new DataRow();
      key.bind("ANYO", year);
      key.bind("SERIE", series);
      key.bind("NUMERO", number);
      key.bind("CLIENTE", client);
      // Only ANYO, SERIE and NUMERO form the key. CLIENTE travels in the same row but is not part
      // of the key list.
      addLookup("ANYO,SERIE,NUMERO", key, context.documentType);

      /* Búsqueda de cliente */
      Dictionaries.bind(
         this,
         client, clientName,
         "CLIENTES", "Cliente");

      /* Panel de fracción */
      fractionPanel = new GridBinder(this, context.params,
         fractionUnits, fractionBoxes, clientLookup);

   }


   /** Crear la tabla de líneas
     */
   private void buildTable() {

      // S is the prefix of every column's sort order, so rows always sort within one document
      // first.
      String S = "ANYO,SERIE,NUMERO";

      /* Tabla de líneas */
      lineTable = new LineTable(
         this,
         9,
         getConnection(), context.sectionTitle,
         "LINEA", 3,
         true);
      lineTable.setInsertEnabled(false);

      /* Condiciones de seleccción */
      lineTable.setVisibleRows(5);
      // Only lines whose CANON is null are listed and can be fractioned.
      lineTable.setFilter("CANON=NULL");
      lineTable.addHiddenColumn("ANYO");
      lineTable.addHiddenColumn("SERIE");
      lineTable.addHiddenColumn("NUMERO");

      /* Líneas */
      lineTable.addColumn("LINEA", " Línea ", 4, S + ",LINEA");
      lineTable.addColumn("ARTICULO", "Artículo", 15, S + ",ARTICULO,LINEA");
      lineTable.addJoin("ARTICULO", "CODIGO", "ARTICULOS");
      // ARTICULOS.NOMBRE comes from the join and NOMBRE from the line itself. articleName prefers
      // the article name and falls back to the line's own.
      lineTable.addHiddenColumn("ARTICULOS.NOMBRE");
      lineTable.addHiddenColumn("ARTICULOS.UNICAJA");
      lineTable.addHiddenColumn("NOMBRE");
      lineTable.addComputedColumn("Descripción", 30, r -> articleName(r));
      // The serial-number column exists only for the VENALBLIN section.
      if ("VENALBLIN".equals(context.sectionTitle))
         lineTable.addColumn("ARTSERIE", "Serie", 15);
      lineTable.addHiddenColumn("UNIDADES");
      lineTable.addHiddenColumn("CAJAS");
      // #FUNIDADES and #FCAJAS are in-memory fields holding the amount to move.
      // copyFractionDefaults and accept fill them, and fractionLines sends them.
      lineTable.addHiddenColumn("#FUNIDADES");
      lineTable.addHiddenColumn("#FCAJAS");
      lineTable.addComputedColumn(
         " Cajas ", 6,
         r -> {
            // The column shows the boxes left after the fraction. For example, CAJAS 10 and
            // #FCAJAS 4 show 6. With no fraction it shows CAJAS unchanged.
            Integer cajas = r.getInteger("CAJAS");
            Integer fracion = r.getInteger("#FCAJAS");
            if (fracion == null)
               return cajas;
            else
               return cajas - fracion;
         });
      ArticleCodeField.addUnitsColumn(
         lineTable,
         " Unidades ", 6,
         context.params,
         r -> {
            // The same rule applies to units. UNIDADES 12.5 with #FUNIDADES 2.5 shows 10.0.
            BigDecimal unidades = r.getDecimal("UNIDADES");
            BigDecimal fraccion = r.getDecimal("#FUNIDADES");
            if (fraccion == null)
               return unidades;
            else
               return unidades.subtract(fraccion);
         });
      // Every field and column must be added before build.
      lineTable.build();

      /* Mostrar la selección */
      lineTable.onRowSelected(
      () -> {

         /* Obtener fila seleccionada */
         DataRow line = lineTable.getCurrentRow();
         // A row has a fraction only if one of the two fraction fields is set. Otherwise the
         // fraction fields are disabled and cleared.
         BigDecimal funidades = line.getDecimal("#FUNIDADES");
         Integer fCajas = line.getInteger("#FCAJAS");

         /* Mostrar descripción y datos no editables */
         description.setObject(articleName(line));
         // This must be set before updateFractionFields, which reads it to decide whether the
         // boxes field is enabled. Null means the article has no units per box.
         clientLookup.setObject(line.getValue("ARTICULOS.UNICAJA"));
         unitsField.setObject(line.getValue("UNIDADES"));
         boxesField.setObject(line.getValue("CAJAS"));
         fractionUnits.setObject(funidades);
         fractionPanel.setBoxes(fCajas);

         /* Mostrar cantidades de fracción */
         updateFractionFields(funidades != null || fCajas != null);

      });      

   }


   private String articleName(DataRow line) {
      String name = line.getString("ARTICULOS.NOMBRE");
      if (name != null)
         return name;
      else
         return line.getString("NOMBRE");
   }


   private void buildLayout() {

      /* Filtro */
      FormPanel filter = new FormPanel();
      filter.setBorder(new PanelBorder());
      filter.addRow("Año:", year);
      filter.addRow("  Serie:", series);
      filter.addRow("  Número:", number);
      filter.addRow("  Cliente:", client, clientName);

      /* Artículo y cantidades */
      FormPanel details = new FormPanel(FormPanel.HORIZONTAL);
      details.setBorder(new PanelBorder());
      details.addRow("Descripción:", description);
      details.addRow(" Cajas:", boxesField);
      details.addRow(" Unidades:", unitsField);
      details.addGap(2);
      details.addRow(" Fracción:", fractionBoxes);
      details.addRow(" Fracción:", fractionUnits);
      details.append(Icons.ACCEPT);

      setSubmitFields(new JComponent[] { fractionUnits});
      
      /* Ventana */
      JPanel contentPane = new JPanel(new BorderLayout());
      contentPane.add(filter, BorderLayout.NORTH);
      contentPane.add(lineTable, BorderLayout.CENTER);
      contentPane.add(details, BorderLayout.SOUTH);
      getContentPane().add(contentPane);

   }

   
   /* Guardado */
   
   /** Fracciona las líneas seleccionadas.
     */
   @Override
   public void accept()
   throws
      EOFException,
      FileNotFoundException,
      InterruptedIOException,
      SocketException,
      SQLException {

      // accept has three modes. While selecting, it fractions the selected lines into a
      // destination document. While editing, it stores the current row's fraction. Otherwise it
      // closes.
      if (lineTable.isBrowsing()) {

         /* Obtener filas seleccionadas */
         ArrayList lines = lineTable.getSelectedRows();
         // Throwing aborts the accept and carries the message, so nothing is sent with an empty
         // selection.
         if (lines.isEmpty())
            throw new SQLException("No se ha seleccionado ninguna línea.");
         else {

            /* Pedir al operador el documento destino y luego fraccionar */
            context.lineControls.reset();
            // lineControls is the NewSaleDialog registered in its own constructor. Its reset
            // prefills this document's client and a new document. Lines are fractioned only if the
            // operator accepts it.
            if (context.lineControls.showAndAccept())
               fractionLines(lines);

         }

      } else if (lineTable.hasEditedRow()) {

         /* Datos de la línea actual */
         DataRow line = lineTable.getCurrentRow();
         // Empty fields count as zero. When both are zero the row is deselected instead of storing
         // a zero fraction.
         Integer fCajas = fractionBoxes.getInteger();
         BigDecimal fUnidades = fractionUnits.getDecimal();

         /* Si los campos están vacíos, poner a cero */
         if (fCajas == null)
            fCajas = Integer.valueOf(0);
         if (fUnidades == null)
            fUnidades = Amounts.ZERO;

         /* Si la fracción es nula, eliminar la línea de la selección */
         if (fUnidades.signum() == 0 && fCajas.intValue() == 0)
            lineTable.setEditing(false);
         else {

            /* Comprobar consistencia */
            if (fUnidades.compareTo(line.getDecimal("UNIDADES")) > 0)
               throw new SQLException("La fracción no puede superar las unidades.");
            else if (fCajas.intValue() > line.getInt("CAJAS"))
               throw new SQLException("La fracción no puede superar las cajas.");

            /* Guardar la fracción */
            line.set("#FCAJAS", fCajas);
            // A fraction equal to the line quantity passes the checks above; only a larger one is
            // rejected. The stored values feed the remaining-quantity columns and fractionLines.
            line.set("#FUNIDADES", fUnidades);
            lineTable.commitRow();

         }

         /* Recolocar el formulario */
         lineTable.focusGrid();

      } else {
         // Reached when neither selecting nor editing.
         closeDialog();
         return;
      }

   }


   /** Cerrar o no el diálogo.
     */
   @Override
   public boolean canClose() {

      // With rows selected, closing needs confirmation. While editing, the edit is cancelled and
      // false is returned, so the first close only goes back to the list.
      if (lineTable.isBrowsing())
         if (!lineTable.hasSelection())
            return true;
         else
            return Dialogs.confirm(
               getContext(), context.dialogTitle,
               "Hay filas seleccionadas.\n" +
                  "¿Desea cerrar el diálogo?",
               "Sí", "No", Dialogs.QUESTION);
      else if (!lineTable.hasEditedRow())
         return true;
      else {

         /* Recolocar la tabla del formulario */
         lineTable.focusGrid();
         return false;

      }

   }


   /** Activar o desactivar los campos de la fracción.
     */
   private void updateFractionFields(boolean enable) {

      /* El campo de fracción de cajas sólo se activa si el artículo
       * tiene unidades por caja.
       */
      fractionBoxes.setEnabled(enable && clientLookup.getObject() != null);
      // The boxes field also requires clientLookup, the article's units per box. Without it only
      // units can be fractioned.
      fractionUnits.setEnabled(enable);

      /* Si se desactivan, borrar los campos */
      if (!enable) {
         // Disabled fields are cleared so stale amounts are not read by the next accept.
         fractionBoxes.setObject(null);
         fractionUnits.setObject(null);
      }

   }


   /* Métodos asociados con lineTable */

   /** Dar foco al campo con cantidad fraccionada.
     */
   private void focusFraction() {
      // Focus goes to boxes when the article has units per box, otherwise to units.
      UiUtil.requestFocus(clientLookup.getObject() == null? fractionUnits: fractionBoxes);
   }


   /** Evento de fila modificada.
     */
   boolean onRowChanged(
      DataRow line,
      boolean selected,
      boolean prev) {

      // A newly selected row starts with its whole quantity as the fraction. The result is true in
      // every case except a deselection with prev false, which re-enables the fields and returns
      // false.
      if (selected) {

         /* Copiar cantidades de la línea en la fracción */
         copyFractionDefaults(line);

         /* Mostrar el número de cajas fraccionadas */
         fractionPanel.setBoxes(line.getInteger("#FCAJAS"));

         /* Mostrar el número de unudades fraccionadas */
         fractionUnits.setObject(line.getValue("#FUNIDADES"));

         /* Activar los campos de cantidades de fracción */
         updateFractionFields(true);

         /* Si no había línea antes, dar foco a la cantidad de fracción */
         if (!prev) {
            focusFraction();
         }

         return true;

      } else {

         if (prev) {

            /* Desactivar los campos de fracción */
            updateFractionFields(false);

            return true;

         } else {

            /* Activar los campos de fracción */
            updateFractionFields(true);

            /* Dar foco a la cantidad de fracción */
            focusFraction();

            // Returning false here is the only refusal. The fields stay enabled and focused on the
            // fraction.
            return false;

         }

      }

   }


   /** Evento de fila seleccionada.
     */
   void copyFractionDefaults(DataRow line) {

      /* La fracción por defecto será el total de la línea */
      line.set("#FCAJAS", line.getValue("CAJAS"));
      // Selecting a row fractions the whole line until the operator edits the amounts.
      // LineTable.handleRowSelect calls this as well.
      line.set("#FUNIDADES", line.getValue("UNIDADES"));

   }


   /** Resetear.
     */
   @Override
   public void reset() {

      /* Recargar la tabla */
      lineTable.reload();

      /* Volver a la lista y vaciar los campos de fracción */
      lineTable.focusGrid();
      // After a reload the fields are cleared and disabled, so no row's fraction is shown while
      // none is current.
      fractionBoxes.setObject(null);
      fractionBoxes.setEnabled(false);
      fractionUnits.setObject(null);
      fractionUnits.setEnabled(false);

   }


   /** Fracciona las líneas sleccionadas.
     * @param lines Líneas a fraccionar.
     */
   private void fractionLines(ArrayList lines)
   throws
      ValidationException,
      EOFException,
      FileNotFoundException,
      InterruptedIOException,
      SocketException {

      // The procedure call runs inside runTask. The table is reloaded only after runTask returns.
      runTask(() -> {

         System.out.println("Fraccionando las líneas seleccionadas...");

         /* Crear array con las líneas */
         XArray array = new XArray(lines.size());
         // Each line becomes six values in fixed positions: LINEA, ARTICULO, UNIDADES, CAJAS,
         // #FUNIDADES, #FCAJAS. Reordering them changes what the procedure receives.
         for (DataRow line: (ArrayList<DataRow>) lines) {
            XArray data = new XArray(6);
            data.add(line.getValue("LINEA"));
            data.add(line.getValue("ARTICULO"));
            data.add(line.getValue("UNIDADES"));
            data.add(line.getValue("CAJAS"));
            data.add(line.getValue("#FUNIDADES"));
            data.add(line.getValue("#FCAJAS"));   
            array.add(data);
         }

         /* Procedimiento para fraccionar */
         try (
            PreparedStatement ps =
               getConnection()
               .prepareStatement(
                  "CALL " + context.sectionCode + " (?,?,?,?,?,?,?,?,?,?)")
         ) {

            /* Poner parámetros */
            int c = 1;

            /* Datos del albarán */
            ps.setObject(c++, context.controls.year.getObject());
            // c runs from 1 to 10, matching the ten placeholders. Positions 1-3 are the source
            // document key and 4 is the client. Position 5 is the new-document flag, 6-9 are the
            // destination year, series, number and date, and 10 is the lines array.
            ps.setObject(c++, context.controls.series.getObject());
            ps.setObject(c++, context.controls.number.getObject());

            /* Datos del cliente */
            ps.setObject(c++, context.lineControls.client.getObject());

            /* Datos del nuevo documento */
            ps.setObject(c++, context.lineControls.newCheckbox.getObject());
            // When the new-document flag is set, NewSaleDialog disables the number and enables the
            // date. Its reset also clears the number.
            ps.setObject(c++, context.lineControls.year.getObject());
            ps.setObject(c++, context.lineControls.series.getObject());
            ps.setObject(c++, context.lineControls.number.getObject());
            ps.setObject(c++, context.lineControls.date.getObject());

            /* Líneas a fraccionar */
            ps.setObject(c++, array);

            /* Ejecuta procedimiento */
            ps.executeUpdate();

         }

      });

      /* Recargar la tabla y mostrar los datos */
      lineTable.reload();
      // The list is reloaded so the remaining-quantity columns reflect what the procedure moved.
      if (lineTable.hasEditedRow())
         lineTable.focusGrid();
      else
         closeDialog();

   }

   
   /* Menú */

   /** Mostrar el menú.
     */
   @Override
   public void showMenu() {

      // The choice is matched by label text, so the menu items and the comparisons must use these
      // same strings.
      String SELECT = "Seleccionar Todas las Líneas";
      String APPLY = "Aplicar Porcentaje";

      /* Crear menú si no existe */
      if (menu == null) {
         // The menu is built once and reused on every call.
         menu = new PopupMenu(getContext(), context.dialogTitle + " - Menú");
         menu.addItem(SELECT);
         menu.addItem(APPLY);
      }

      /* Mostrar menú popup */
      Object option = menu.choose();
      if (SELECT.equals(option))
         lineTable.selectAll();
      else if (APPLY.equals(option)) {
         // The percent dialog is created lazily and reset on every use.
         if (percentDialog == null)
            percentDialog = new PercentDialog(context, getContext());
         percentDialog.open();
      }

   }

   
}
