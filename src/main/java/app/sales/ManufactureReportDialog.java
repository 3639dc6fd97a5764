/*
 * Builds a three-tab parameter form for a manufacturing-order report and binds each filter and
 * option control to a key of the parameter row from getParams, which ManufactureRowReader later
 * reads. The constructor wires listeners that keep the option checkboxes and the valuation choice
 * consistent, then lays out the tabs, then binds fields, searches, lookups, defaults and one
 * validator. The two article panels belong to the owner module, so reset clears them alongside the
 * form.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

import lib.util.ObjectUtil;
import lib.util.XDate;

class ManufactureReportDialog extends ReportFrame {

  private TextField year = new LookupField(4);
  private TextField series = new TextField(2, true);
  private TextField seriesName = new TextField(20);
  private TextField startNumber = new LookupField(6);
  private TextField endNumber = new LookupField(6);
  private DateField startDate = new DateField();
  private DateField endDate = new DateField();
  private DateField finishStartDate = new DateField();
  private DateField finishEndDate = new DateField();
  private TextField inputWarehouse = new LookupField(3);
  private TextField inputWarehouseName = new TextField(40);
  private TextField outputWarehouse = new LookupField(3);
  private TextField outputWarehouseName = new TextField(40);
  private CheckBox detailFinishedArticles = new CheckBox("Detallar art\u00edculos acabados");
  private CheckBox detailRawMaterials = new CheckBox("Detallar materias primas");
  private CheckBox summaryReport = new CheckBox("Informe resumido");
  private ComboBox valuation = new ComboBox(true);
  private TextField entryArticleStart = new TextField(15);
  private TextField entryArticleStartName = new TextField(45);
  private TextField entryArticleEnd = new TextField(15);
  private TextField entryArticleEndName = new TextField(45);
  private TextField entryFamily = new TextField(10);
  private TextField entryFamilyName = new TextField(30);
  private TextField exitArticleStart = new TextField(15);
  private TextField exitArticleStartName = new TextField(45);
  private TextField exitArticleEnd = new TextField(15);
  private TextField exitArticleEndName = new TextField(45);
  private TextField exitFamily = new TextField(10);
  private TextField exitFamilyName = new TextField(30);
  private CheckBox statusStudy = new CheckBox("Estudio");
  private CheckBox statusInProgress = new CheckBox("En curso");
  private CheckBox statusFinished = new CheckBox("Finalizada");
  private CheckBox detailSeries = new CheckBox("Detallar series");
  private CheckBox detailLocations = new CheckBox("Detallar ubicaciones");
  private CheckBox detailUnitsInStudy = new CheckBox("Detallar unidades en estudio");
  private TabbedPane tabs = new TabbedPane();
  /**
   * Module that supplies the fiscal calendar used for the year default and check, the panel from
   * createPanel, and the two article panels placed in the second and third tabs.
   */
  final ManufactureModule owner;

  ManufactureReportDialog(ManufactureModule o) {
    super(o);
    owner = o;
    setResizable(true);

    // Summary and series detail need at least one of the two detail options
    detailFinishedArticles.addItemListener(e -> {
      // Runs on any change of this box. If summary or series detail is on and the user has just
      // cleared the last detail option, the box is ticked again. Example: summary on, raw
      // materials off, the user unticks finished articles, and it is ticked back.
      if ((summaryReport.isSelected() || detailSeries.isSelected()) && !detailFinishedArticles.isSelected() && !detailRawMaterials.isSelected())
        detailFinishedArticles.setSelected(true);
    });
    // The same rule for raw materials, so whichever of the two boxes the user clears last is the
    // one restored.
    detailRawMaterials.addItemListener(e -> {
      if ((summaryReport.isSelected() || detailSeries.isSelected()) && !detailFinishedArticles.isSelected() && !detailRawMaterials.isSelected())
        detailRawMaterials.setSelected(true);
    });
    detailSeries.addItemListener(e -> {
      // Series detail and summary exclude each other: ticking one unticks the other. If neither
      // detail option is on, finished articles is ticked so the rule above still holds.
      if (detailSeries.isSelected()) {
        if (!detailFinishedArticles.isSelected() && !detailRawMaterials.isSelected())
          detailFinishedArticles.setSelected(true);

        summaryReport.setSelected(false);
      }
    });
    summaryReport.addItemListener(e -> {
      // Mirror of the series-detail handler. Unticking either box changes nothing else.
      if (summaryReport.isSelected()) {
        if (!detailFinishedArticles.isSelected() && !detailRawMaterials.isSelected())
          detailFinishedArticles.setSelected(true);

        detailSeries.setSelected(false);
      }
    });

    // The option values are what ends up under ENTVAL. The null option means no valuation, which
    // ManufactureRowReader reads as no price or amount columns.
    valuation.addOption("No valorar", null);
    valuation.addOption("Precio de coste", "C");
    valuation.addOption("Precio de coste medio", "M");
    valuation.addOption("Precio de venta", "V");
    // Valuation and units in study exclude each other
    valuation.addChangeListener((ChangeListener) e -> {
      // Only a non-null choice clears units in study. Switching back to no valuation leaves that
      // box as it is.
      if (valuation.getObject() != null)
        detailUnitsInStudy.setSelected(false);
    });

    detailUnitsInStudy.addItemListener(e -> {
      if (detailUnitsInStudy.isSelected())
        valuation.setObject((Object) null);
    });

    buildLayout();
    bindFields();
  }

  private void bindFields() {
    // These keys are the parameter names read downstream, such as ENTVAL, DETENT, DETSAL,
    // ARTSERIES, UBICACION, RESUMIDO and UNIESTUDIO in ManufactureRowReader, so renaming one on
    // either side breaks that link. ENT keys belong to the finished-articles tab and SAL keys to
    // the raw-materials tab.
    DataRow form = getParams();
    form.bind("ANYO", year);
    form.bind("SERIE", series);
    form.bind("NUMINI", startNumber);
    form.bind("NUMFIN", endNumber);
    form.bind("FECHAINI", startDate);
    form.bind("FECHAFIN", endDate);
    form.bind("FECHAFINI", finishStartDate);
    form.bind("FECHAFFIN", finishEndDate);
    form.bind("ESTUDIO", statusStudy);
    form.bind("CURSO", statusInProgress);
    form.bind("FINALIZ", statusFinished);
    form.bind("DETENT", detailFinishedArticles);
    form.bind("DETSAL", detailRawMaterials);
    form.bind("ARTSERIES", detailSeries);
    form.bind("UBICACION", detailLocations);
    form.bind("RESUMIDO", summaryReport);
    form.bind("ENTINI", entryArticleStart);
    form.bind("ENTFIN", entryArticleEnd);
    form.bind("ENTFAM", entryFamily);
    form.bind("ALMENT", inputWarehouse);
    form.bind("ENTVAL", valuation);
    form.bind("SALINI", exitArticleStart);
    form.bind("SALFIN", exitArticleEnd);
    form.bind("SALFAM", exitFamily);
    form.bind("ALMSAL", outputWarehouse);
    form.bind("UNIESTUDIO", detailUnitsInStudy);
    // The name fields are bound as well, so the text beside each code also becomes an entry of the
    // parameter row.
    form.bind("SERIE_NOM", seriesName);
    form.bind("ALMENT_NOM", inputWarehouseName);
    form.bind("ALMSAL_NOM", outputWarehouseName);
    form.bind("ENTINI_NOM", entryArticleStartName);
    form.bind("ENTFIN_NOM", entryArticleEndName);
    form.bind("ENTFAM_NOM", entryFamilyName);
    form.bind("SALINI_NOM", exitArticleStartName);
    form.bind("SALFIN_NOM", exitArticleEndName);
    form.bind("SALFAM_NOM", exitFamilyName);

    // Two search rows against FABRICACION share the year and series fields. They differ only in
    // which number field receives NUMERO: one for the start of the range and one for the end.
    DataRow m1 = new DataRow();
    m1.bind("ANYO", year);
    m1.bind("SERIE", series);
    m1.bind("NUMERO", startNumber);
    addSearch("NUMERO", m1, "FABRICACION");
    DataRow m2 = new DataRow();
    m2.bind("ANYO", year);
    m2.bind("SERIE", series);
    m2.bind("NUMERO", endNumber);
    addSearch("NUMERO", m2, "FABRICACION");
    // Each lookup pairs a code field with its companion name field, a table and a label.
    addLookup(series, seriesName, "FABSERIES", "Serie");
    addLookup(inputWarehouse, inputWarehouseName, "ALMACENES", "Almac\u00e9n");
    addLookup(outputWarehouse, outputWarehouseName, "ALMACENES", "Almac\u00e9n");
    addLookup(entryArticleStart, entryArticleStartName, "ARTICULOS", "Art\u00edculo");
    addLookup(entryArticleEnd, entryArticleEndName, "ARTICULOS", "Art\u00edculo");
    addLookup(entryFamily, entryFamilyName, "FAMILIAS", "Familia");
    addLookup(exitArticleStart, exitArticleStartName, "ARTICULOS", "Art\u00edculo");
    addLookup(exitArticleEnd, exitArticleEndName, "ARTICULOS", "Art\u00edculo");
    addLookup(exitFamily, exitFamilyName, "FAMILIAS", "Familia");
    // The default year is the fiscal calendar's result for today, the same conversion the
    // validator applies to the start and end dates.
    setDefault(year, owner.fiscalCalendar.getDaysSinceOpeningTo(new XDate()));
    setDefault(detailFinishedArticles, true);
    setDefault(detailRawMaterials, true);
    setDefault(summaryReport, false);
    // Valuation defaults to option C, and all three status boxes start ticked.
    setDefault(valuation, "C");
    setDefault(statusStudy, true);
    setDefault(statusInProgress, true);
    setDefault(statusFinished, true);
    // Number range needs year and series; the date range must fall in the selected year
    addValidator(() -> {
      XDate start = startDate.getDate();
      XDate end = endDate.getDate();
      Integer y0 = (Integer)year.getObject();
      Integer y1 = y0;
      Integer y2 = y0;
      // Without a year or a series, both number fields are emptied instead of raising an error.
      if (y0 == null || series.getObject() == null) {
        startNumber.setObject((Object) null);
        endNumber.setObject((Object) null);
      }
      // Each given date is mapped through the fiscal calendar and must yield the year field's
      // value. A missing date keeps y0 and so passes. Example: year 5, start maps to 5, end maps
      // to 6, so the check throws. With no year, the dates are not checked at all.
      if (y0 != null) {
        if (start != null)
          y1 = owner.fiscalCalendar.getDaysSinceOpeningTo(start);

        if (end != null)
          y2 = owner.fiscalCalendar.getDaysSinceOpeningTo(end);

        if (!ObjectUtil.equal(y0, y1) || !ObjectUtil.equal(y0, y2))
          throw new SQLException("La fechas no est\u00e1n de acuerdo con el a\u00f1o.");
      }
    });
  }

  private void buildLayout() {
    FormPanel gp = new FormPanel();
    gp.setBorder(new PanelBorder());
    gp.addRow("A\u00f1o:", year);
    gp.addRow("Serie:", series, seriesName);
    gp.addRow("N\u00ba inicio:", startNumber, " Fin:");
    gp.append(endNumber);
    gp.addGap(8);
    gp.addRow("Fecha inicio:", startDate, " Fin:");
    gp.append(endDate);
    gp.addRow("Finalizaci\u00f3n inicio:", finishStartDate, " Fin:");
    gp.append(finishEndDate);
    gp.addGap(8);
    gp.addRow("Situaci\u00f3n:", statusStudy);
    gp.addRow("", statusInProgress);
    gp.addRow("", statusFinished);
    FormPanel gp2 = new FormPanel();
    gp2.setBorder(new PanelBorder());
    gp2.append(detailFinishedArticles);
    gp2.append(detailRawMaterials);
    gp2.append(summaryReport);
    gp2.append(detailSeries);
    gp2.append(detailLocations);
    gp2.append(detailUnitsInStudy);
    gp2.addGap(8);
    gp2.append("Tipo de valoraci\u00f3n");
    gp2.append(valuation);
    // "Datos" tab: the filter column on the west, the report options in the centre and the owner's
    // createPanel(true) panel at the south.
    JPanel p1 = new JPanel();
    p1.setLayout(new BorderLayout());
    p1.add(gp, "West");
    p1.add(gp2, "Center");
    p1.add(owner.createPanel(true), "South");
    FormPanel gp3 = new FormPanel();
    gp3.setBorder(new PanelBorder());
    gp3.addRow("A. inicio:", entryArticleStart, entryArticleStartName);
    gp3.addRow("A. fin:", entryArticleEnd, entryArticleEndName);
    gp3.addRow("Familia:", entryFamily, entryFamilyName);
    gp3.addRow("Almac\u00e9n:", inputWarehouse, inputWarehouseName);
    FormPanel gp4 = new FormPanel();
    gp4.setBorder(new PanelBorder());
    gp4.addRow("A. inicio:", exitArticleStart, exitArticleStartName);
    gp4.addRow("A. fin:", exitArticleEnd, exitArticleEndName);
    gp4.addRow("Familia:", exitFamily, exitFamilyName);
    gp4.addRow("Almac\u00e9n:", outputWarehouse, outputWarehouseName);
    // The finished-articles tab holds the ENT filters above the owner's finishedArticlesPanel. The
    // raw-materials tab holds the SAL filters above rawMaterialsPanel.
    JPanel p2 = new JPanel();
    p2.setLayout(new BorderLayout());
    p2.add(gp3, "North");
    p2.add(owner.finishedArticlesPanel, "Center");
    JPanel p3 = new JPanel();
    p3.setLayout(new BorderLayout());
    p3.add(gp4, "North");
    p3.add(owner.rawMaterialsPanel, "Center");
    tabs.addTab("Datos", p1);
    tabs.addTab("Art\u00edculos acabados", p2);
    tabs.addTab("Materias primas", p3);
    getContentPane().add(tabs);
  }

  @Override
  public void reset() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
    // Base reset first, then the two owner-held article panels, which bindFields does not bind.
    super.reset();
    owner.finishedArticlesPanel.clear();
    owner.rawMaterialsPanel.clear();
  }
}
