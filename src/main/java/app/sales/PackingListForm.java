/*
 * Form over VENALBARANES records for a packing list. It binds the record key, packing date, notes,
 * customer, carrier, package count, weight and volume, and writes changes only through the
 * VENALBPACK_REGISTRAR procedure. The owning PackingListFrame supplies the level limit and year,
 * the package grid that buildPanel embeds, and the refreshDetail and showSelectDialog calls used
 * when the selection changes. exportExcel writes the record's package lines to an xlsx file
 * through runInBackground. loadBultosAndWeight copies totals into both the current and the
 * original row.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.io.XlsxFileOutput;
import lib.util.ValueHolder; import lib.util.ValueSource;
import lib.util.XArray;
import lib.util.XDate;

class PackingListForm extends BaseForm {

  private TextField yearField = new LookupField(4);
  private TextField serieField = new TextField(2);
  private TextField numberField = new LookupField(6);
  TextField packDateField = new DateField();
  private TextArea notesField = new TextArea();
  private TextField clientField, clientNameField;
  ValueSource packingOptions;
  private TextField carrierField, carrierNameField;
  private TextField packagesField;
  private TextField weightField;
  private TextField volumeField;
  final PackingListFrame owner;


  PackingListForm (PackingListFrame frm) {

    super (frm, "VENALBARANES", "Packing list");
    this.owner     = frm;

    // Customer and carrier code widths come from the owner's docs level limit. packingOptions is a
    // plain holder that the CLIENTES lookup binds to FORVENALBPACK.
    clientField = new LookupField (owner.docs.getLevelLimit());
    clientNameField = new TextField(40);
    packingOptions = new ValueHolder();

    carrierField = new LookupField(owner.docs.getLevelLimit());
    carrierNameField = new TextField(40);
    packagesField  = new LookupField (4, false);
    weightField = new DecimalField(9, 3, false);
    volumeField = new TextField(15);

    setToolbarVisible (true);
    setStatusBarVisible (false);
    initBindings();
  }


  private void initBindings() {

    // The record row binds every field, and ANYO, SERIE and NUMERO form its key.
    DataRow rec = getRow();
    rec.bind ("ANYO", yearField);
    rec.bind ("SERIE", serieField);
    rec.bind ("NUMERO", numberField);
    rec.bind ("FECHAPACK", packDateField);
    rec.bind ("TEXTOPACK", notesField);
    rec.bind ("CLIENTE", clientField);
    rec.bind ("ATRANSPORTE", carrierField);
    rec.bind ("BULTOS", packagesField);
    rec.bind ("PESO", weightField);
    rec.bind ("VOLUMEN", volumeField);
    setKeyColumns("ANYO,SERIE,NUMERO");
    setEditable(false);
    // A separate row holding the key fields and an empty FECHAPACK goes with the key list to
    // addLinkedReport for PackingListPdt. The PackingList report is tied to FECHAPACK alone.
    rec = new DataRow();
    rec.bind ("ANYO", yearField);
    rec.bind ("SERIE", serieField);
    rec.bind ("NUMERO", numberField);
    rec.putEmpty ("FECHAPACK");
    addLinkedReport ("ANYO,SERIE,NUMERO", rec, "PackingListPdt");
    addReport ("FECHAPACK", "PackingList");
    Dictionaries.bind (this, clientField, clientNameField, "CLIENTES");
    // The CLIENTES lookup by CODIGO serves the customer field and also carries FORVENALBPACK into
    // packingOptions.
    rec = new DataRow();
    rec.bind ("CODIGO", clientField);
    rec.bind ("FORVENALBPACK", packingOptions);
    addLookup ("CODIGO", rec, "CLIENTES");
    CarrierLinker.link (this, carrierField, carrierNameField, "Agencia transporte");
    setDefault (packDateField, XDate.CURRENT);
    // The year starts as the owner's docs year, and the customer field can't be edited here.
    yearField.setObject (owner.docs.getYear());
    setFieldEnabled(clientField, false);

    setLabel (carrierField, "Agencia");
    setLabel (packagesField, "Bultos");
    setLabel (weightField, "Peso");
  }


  final void buildPanel() {

    // Key, date, customer and carrier sit on the west, and totals sit in the centre. Below them,
    // tabs hold the owner's package grid with its buttons, plus the notes.
    FormPanel p1 = new FormPanel();
    p1.setBorder (new PanelBorder());
    p1.addRow ("Albarán:", yearField, serieField);
    p1.addRow (numberField);
    p1.append ("  Fecha packing list:");
    p1.addRow (packDateField);
    p1.addRow ("Cliente:", clientField, clientNameField);
    p1.addRow ("Agencia:", carrierField, carrierNameField);
    FormPanel p2 = new FormPanel();
    p2.setBorder (new PanelBorder());
    p2.addRow ("Bultos:", packagesField);
    p2.addRow ("Kilos:", weightField);
    p2.addRow ("Volumen:", volumeField, Icons.VOLUME);
    owner.setTabOrder (new JComponent[] { volumeField });

    JPanel p0 = new JPanel (new BorderLayout());
    p0.add (p1, BorderLayout.WEST);
    p0.add (p2, BorderLayout.CENTER);

    JPanel pb = new JPanel (new BorderLayout());
    pb.add (owner.detailPanel.getGrid(), BorderLayout.CENTER);
    pb.add (owner.detailPanel.getButtonPanel(), BorderLayout.SOUTH);

    TabbedPane tabs = new TabbedPane();
    tabs.addTab ("  Bultos  ", pb);
    tabs.addTab ("Observaciones", notesField);

    JPanel p = new JPanel (new BorderLayout());
    p.add (p0, BorderLayout.NORTH);
    p.add (tabs, BorderLayout.CENTER);
    getContentPanel().add (p);
  }


  /**
   * Sends ALB_DELETE with the key as one array. Any failure propagates unchecked.
   */
  @Override
  public void deleteRecord() {

    try {
      DataRow rec = getRow();
      XArray params = new XArray();
      params.add (rec.getValue("ANYO")); params.add (rec.getValue("SERIE")); params.add (rec.getValue ("NUMERO"));
      try (PreparedStatement st = getConnection().prepareStatement ("CALL VENALBPACK_REGISTRAR (?,?)")) {
        st.setObject (1, "ALB_DELETE");
        st.setObject (2, params);
        st.executeUpdate();
      }
    }
    catch (Throwable ex) {
      throw sneakyThrow (ex);
    }
  }


  @Override
  public void save() {

    try {
      // An unchanged row issues no call at all.
      if (getRow().equals (getOriginalRow())) return;
      DataRow rec = getRow();
      XArray params = new XArray();
      // ALB_UPDATE parameters in order: key, FECHAPACK, TEXTOPACK, ATRANSPORTE, BULTOS, PESO,
      // VOLUMEN. CLIENTE is bound to the form but not sent.
      params.add (rec.getValue("ANYO")); params.add (rec.getValue("SERIE")); params.add (rec.getValue("NUMERO")); params.add (rec.getValue("FECHAPACK"));
      params.add (rec.getValue("TEXTOPACK")); params.add (rec.getValue("ATRANSPORTE"));
      params.add (rec.getValue("BULTOS")); params.add (rec.getValue("PESO")); params.add (rec.getValue ("VOLUMEN"));
      try (PreparedStatement st = getConnection().prepareStatement ("CALL VENALBPACK_REGISTRAR (?,?)")) {
        st.setObject (1, "ALB_UPDATE");
        st.setObject (2, params);
        st.executeUpdate();
      }
    }
    catch (Throwable ex) {
      throw sneakyThrow (ex);
    }
  }


  /**
   * With a package row selected the owner refreshes the detail; with none, the owner's select
   * dialog opens with a null argument. The empty flag is not read.
   */
  @Override
  public void onSelectionChanged (boolean empty) {

    DataGridPanel pnl = owner.detailPanel;
    if (pnl.getGrid().hasSelection()) {
      owner.refreshDetail (pnl);
    } else {
      owner.showSelectDialog (null);
    }
  }


  @Override
  public void exportExcel()
    throws ValidationException, EOFException, FileNotFoundException,
           InterruptedIOException, SocketException {

    // Export is skipped while there are unsaved changes, since writeExcel reads the stored rows
    // for the key shown.
    if (hasChanges() || packDateField == null) return;
    final FileChooser fc = new FileChooser();
    fc.setTitle ("Exportar packing list a Excel");
    fc.setFileName ("packing_list.xlsx");
    fc.setExtension ("xlsx");

    // Only a confirmed save dialog starts the export. The file from the chooser is handed to
    // runInBackground.
    if (fc.showSaveDialog (getOwnerWindow()))
      runInBackground (() -> {
        writeExcel (fc.getFile());
      });
  }


  private void writeExcel (File file) {

    try (XlsxFileOutput xw = new XlsxFileOutput (file)) {
      // Joins package rows to their lines and articles. The three placeholders after INDEX take
      // year, series and number in that order, and rows come out by package, then line.
      try (PreparedStatement stmt = getConnection().prepareStatement ("SELECT BULTO,L.ARTICULO,L.NOMBRE,L.ARTSERIE,L.OBSERV,A.NOMBRE,L.CAJAS,L.UNIDADES FROM VENALBPACK,VENALBLIN L,ARTICULOS A WHERE " +
          "ANYO=L.ANYO AND SERIE=L.SERIE AND NUMERO=L.NUMERO AND LINEA=L.LINEA AND L.ARTICULO=A.CODIGO ORDER BY ANYO,SERIE,NUMERO,BULTO,LINEA INDEX ANYO=?,SERIE=?,NUMERO=?")) {
        // The header row has six columns, matching the six cells each data row adds below.
        xw.addCell ("Nº Bulto");
        xw.addCell ("Artículo");
        xw.addCell ("Descripción");
        xw.addCell ("Nº Serie");
        xw.addCell ("Cajas");
        xw.addCell ("Unidades");
        xw.endRow();
        int i = 1;
        stmt.setObject (i++, yearField.getObject());
        stmt.setObject (i++, serieField.getObject());
        stmt.setObject (i++, numberField.getObject());
        ResultSet rs = stmt.executeQuery();

        while (rs.next()) {
          // The description comes from L.NOMBRE when the line has no article code and from
          // A.NOMBRE otherwise. L.OBSERV, when present, is appended after a space, so name X with
          // notes Y gives "X Y".
          String code = rs.getString ("L.ARTICULO"), nameCol = (code == null ? "L.NOMBRE" : "A.NOMBRE");
          String notas = rs.getString ("L.OBSERV");
          StringBuilder text = new StringBuilder();
          text.append (rs.getString (nameCol));
          if (notas != null) text.append (" " + notas);
          xw.addCell (rs.getObject ("BULTO"));
          xw.addCell (code);
          xw.addCell (text.toString());
          xw.addCell (rs.getObject ("L.ARTSERIE"));
          xw.addCell (rs.getObject ("L.CAJAS"));
          xw.addCell (rs.getObject ("L.UNIDADES"));
          xw.endRow();
        }
      }
    }
    catch (Throwable ex) {
      throw sneakyThrow (ex);
    }
  }


  /**
   * Precondition: rs must have at least one row, since it is advanced once and that row's BULTOS,
   * PESO and BULTO are read.
   */
  void loadBultosAndWeight (ResultSet rs) throws SQLException {

    rs.next();
    Object packages = rs.getObject ("BULTOS"), weight = rs.getObject ("PESO");
    Object number = rs.getObject("BULTO");
    DataRow rec = getRow(), orig = getOriginalRow();
    // Totals are written into both rows, so the comparison in save does not count them as an edit.
    rec.set ("BULTOS", packages);
    rec.set ("PESO", weight);
    orig.set ("BULTOS", packages);
    orig.set ("PESO", weight);

    // Runs later on the Swing event thread: it selects the grid row whose BULTO equals the package
    // number read above, then refreshes the grid.
    EventQueue.invokeLater(() -> {

      DataRow key = new DataRow (owner.detailPanel.getFieldNames());
      key.set ("BULTO", number);
      owner.detailPanel.getGrid().selectRow (key);
      owner.detailPanel.getGrid().refresh();
    });
  }


  // Rethrows any exception unchanged without declaring it
  @SuppressWarnings ("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T {
    // This lets checked exceptions leave save, deleteRecord and writeExcel, whose signatures
    // declare none.
    throw (T) thrown;
  }
}
