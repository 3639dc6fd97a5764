package app.sales;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import lib.util.FieldValue;
import lib.util.XDate;

/** Diálogo para elegir el documento destino de la fracción.
  */
class NewSaleDialog extends DataDialog {

   /* Controles del editor de documento */
   final DocumentEditor context;

   /* Campos */
   TextField
      client,
      year,
      series,
      number;
   DateField date;
   CheckBox newCheckbox;
   private TextField
      clientName,
      seriesName;

   
   /* Constructor */

   /** Generar los componentes necesarios del formulario.
     */
   NewSaleDialog(DocumentEditor ctx, AppContext2 c2) {
      super(c2, ctx.dialogTitle);
      context = ctx;
      client = new LookupField(context.generalParams.getLevelLimit());
      clientName = new TextField(40);
      year = new LookupField(4, false);
      series = new TextField(2);
      seriesName = new TextField(30);
      number = new LookupField(6, false);
      date = new DateField();
      newCheckbox = new CheckBox("Nuevo " + context.emptyDocumentName);
      // Registered so LineFractionDialog reads the destination fields and the new-document flag
      // through context.lineControls.
      context.lineControls = this;
      initComponents();
      applyDependencies();
      // The layout is built after the dependencies are defined.
      clickAccept();
      setCentered(true);
   }

   
   private void initComponents() {

      // The client is display only. reset copies it from the source document.
      client.setEnabled(false);
      clientName.setEnabled(false);

      /* Nuevo albarán */
      newCheckbox.addItemListener(
      e -> {

         try {

            /* Actualiza formularios asociados */
            boolean noNumber = newCheckbox.isSelected();
            // A new document gets a date and no number. An existing one is chosen by number, and
            // its date is not edited.
            number.setEnabled(!noNumber);
            date.setEnabled(noNumber);
            refresh();

         } catch (Exception ex) {
            // The listener cannot throw checked exceptions, so any failure is shown instead.
            handleError(ex);
         }

      });

   }


   /* Componentes */

   private void applyDependencies() {

      DataRow key;

      /* Campos del resultado */
      key = getSessionState();
      key.bind("ANYO", year);
      key.bind("SERIE", series);
      key.bind("NUMERO", number);
      key.bind("FECHA", date);

      /* Definir forma para obtener el cliente */
      key = new DataRow();
      key.bind("CLIENTE", client);
      key.bind("ANYO", year);
      key.bind("SERIE", series);
      key.bind("NUMERO", number);
      // The document lookup includes the client, so the search is limited to documents of that
      // client.
      context.bindDocumentLookup(this, key);

      /* Buscar nombre de la serie */
      key = new DataRow();
      key.bind("CODIGO", series);
      key.bind("NOMBRE", seriesName);
      context.bindSeriesLookup(this, key);

      /* Definición de la clave */
      key = new DataRow();
      key.bind("ANYO", year);
      key.bind("SERIE", series);
      key.bind("NUMERO", number);
      key.bind("FECHA", date);
      showDialog("ANYO,SERIE,NUMERO", key, context.documentType);

      /* Inicializar dependencias */

      /* Poner el año de la fecha actual */
      setDefaultValue(year, Integer.valueOf(
         context.generalParams.getDaysSinceOpeningTo(new XDate())));

      /* Serie obligatoria, por defecto la del documento */
      setRequired(series, "Serie " + context.emptyDocumentName);
      // The series defaults to the source document's series.
      setDefaultValue(series, context.controls.series);

      /* Número obligatorio si no es un documento nuevo */
      addTask(number,
         () -> {
            // The number is mandatory only when the flag is cleared, that is, when fractioning
            // into an existing document.
            if (!newCheckbox.isSelected() && number.getObject() == null)
               throw new ValidationException(
                  "Número " + context.emptyDocumentName);
         });
      context.generalParams.bindYearValidator(
         this,
         year,
         date,
         newCheckbox, "Fecha " + context.emptyDocumentName);

   }
      

   private void clickAccept() {

      /* Cabecera */

      /* Cliente */
      FormPanel header = new FormPanel();
      header.setBorder(new PanelBorder());
      header.addRow("Cliente:", client, clientName);
      header.addRow("", newCheckbox);

      /* Datos a buscar */
      FormPanel lookupData = new FormPanel();
      lookupData.setBorder(new PanelBorder());
      lookupData.addRow("Año:", year);
      lookupData.newRow();
      lookupData.addRow("Serie:", series, seriesName);
      lookupData.newRow();
      lookupData.addRow("Número:", number);
      lookupData.newRow();
      lookupData.addRow("Fecha:", date);

      /* Ventana */
      JPanel contentPane = new JPanel(new BorderLayout());
      contentPane.add(header, BorderLayout.NORTH);
      contentPane.add(lookupData, BorderLayout.CENTER);
      getContentPane().add(contentPane);

   }


   /* Resetear */

   /** Resetear.
     * <p>
     * Copia el cliente del documento y marca un documento nuevo.
     */
   @Override
   public void reset() {
      client.setObject(context.controls.client.getObject());
      clientName.setObject(context.controls.clientName.getObject());
      // Each reset starts as a new document with no number before the base reset applies defaults.
      newCheckbox.setSelected(true);
      number.setObject(null);
      super.reset();
   }
   
   
}
