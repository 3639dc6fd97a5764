/*
 * Base for label reports whose page format is a row, looked up by code, in the table named by
 * formatName. configureForm wires the parameter form: choosing a format shows its name and grid
 * size and recomputes the total label count. The start index is then checked against that total.
 * createRunner loads the chosen format row and converts its page size and margins to points. It
 * then passes everything to the subclass through createLabelPage, while the default page hook
 * returns null.
 */
package app.sales;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Clase base para la creación de un informe que imprime etiquetas.
 */
public abstract class LabelReportBase extends ReportJob {

  private final String formatName;

  /**
   * Format code entered by the user and the only format field copied into the report parameters as
   * FORMATO.
   */
  private TextField labelCode  = new LookupField(2);
  private TextField labelName = new TextField(40);

  /**
   * Grid dimensions shown from the selected format row and used only to compute totalLabels.
   */
  private TextField pageRows = new LookupField(2);
  private TextField pageColumns = new LookupField(2);
  private TextField totalLabels = new LookupField(4);

  /**
   * Position of the first label to print, counted from 1, passed on as INICIO.
   */
  private TextField startIndex = new LookupField(4);

  //*********************************************************************

  public LabelReportBase(AppContext2 context,
                         String name,
                         String title) {
    super(context, title);

    formatName = name;
  }

  //*********************************************************************

  protected void addQueryFields(DataRow params) {
    // Only the format code and the start index reach the report parameters; the other fields are
    // for display and validation.
    params.bind("FORMATO", labelCode);
    params.bind("INICIO", startIndex);
  }

  protected void addFormatFields(DataRow params) {
  }

  protected void configureForm(LoginHost f){
    // This row binds the format columns to the display fields and is passed to showQuestion
    // together with the format table name.
    DataRow params = new DataRow();
    params.bind("CODIGO", labelCode);
    params.bind("NOMBRE", labelName);
    params.bind("PAGFILAS", pageRows);
    params.bind("PAGCOLUMNAS", pageColumns);
    params.bind("IMPRESORA", createDestinationAccessor());

    // Subclasses can bind more format columns here before the row is used.
    addFormatFields(params);
    f.showQuestion("CODIGO", params, formatName, "Formato");

    // The total is computed from the grid and cannot be edited.
    totalLabels.setEnabled(false);
    f.bindRecord(labelCode, this::updateTotal);
    f.setRequired(labelCode, "Formato");

    // Starts at 1, the first slot of the page.
    f.setFieldValue(startIndex, 1);
    f.bindRecord(startIndex, () ->{
      int index = ((Integer)startIndex.getObject()).intValue();
      int total = ((Integer)totalLabels.getObject()).intValue();
      // Rejects a start index outside 1 to total; e.g. a 3 by 8 format gives a total of 24, so 25
      // is refused with the message below.
      if (index < 1 || index > total) {
        throw new SQLException("El índice de la primera etiqueta " +
                               "debe estar entre 1 y " + total +
                               ".");
      }
    });
  }

  private void updateTotal() {
    Integer columns = (Integer)pageRows.getObject();
    Integer rows = (Integer)pageColumns.getObject();

    // When either grid dimension is null the total falls back to 1, so only index 1 passes the
    // start index check.
    int total = 1;
    if (columns != null && rows != null)
      total = columns.intValue() * rows.intValue();
    totalLabels.setObject(total);
  }

  //*********************************************************************

  protected void layoutFields(FormPanel f) {
    f.addRow("Formato:", labelCode, labelName);
    f.addRow("Etiquetas:", pageRows);
    f.addRow("x", pageColumns);
    f.addRow("=", totalLabels);
    f.addRow("  Inicio:", startIndex);
  }

  void addDestination(FormPanel f) {
    f.addGap(4);
    f.addRow("Destino:", getDestinationOptions());
  }

  //*********************************************************************

  @Override
  public final ReportSection2 createDefaultPage(Rectangle      rectangle,
                                         Connection     connection,
                                         DataRow sourceParams) {
    // Label reports do not use a default page; printing goes through the runner from createRunner
    // instead.
    return null;
  }

  /**
   * Creates a label page based on the specified data.
   * @param params Report parameters.
   * @param size Expected page size.
   * @param margins Expected page margins.
   * @param f Format parameters.
   */
  protected abstract JobRunner createLabelPage(DataRow params,
                                                Dimension size, Insets margins,
                                                DataRow f)
  throws ValidationException, EOFException, FileNotFoundException,
         InterruptedIOException, SocketException;

  @Override
  public final JobRunner createRunner(DataRow params)
  throws ValidationException, EOFException, FileNotFoundException,
         InterruptedIOException, SocketException {
    // The callback passed to setParameter fills this row, and the getInt calls below read it
    // afterwards.
    final DataRow format = new DataRow();
    setParameter(() ->{
      // Try-with-resources closes the statement, and the result set closes with it.
      try (PreparedStatement statement = prepareQuery(getOwner().getConnection())) {
        statement.setObject(1, params.getValue("FORMATO"));
        ResultSet rs = statement.executeQuery();
        // Only the first row is read, since the format is selected by its code.
        rs.next();

        ResultSetMetaData meta = rs.getMetaData();
        int parameterCount = meta.getColumnCount();
        // Columns are created first so that the positional set calls below fill them in the same
        // order as the result set.
        for (int i = 1; i <= parameterCount; i++) {
          format.addColumn(meta.getColumnName(i));
        }
        for (int i = 1; i <= parameterCount; i++) {
          format.set(i, rs.getObject(i));
        }
      }
    });

    // Insets take top, left, bottom, right, matching PAGMARSUP, PAGMARIZQ, PAGMARINF and
    // PAGMARDER.
    return createLabelPage(params,
                           new Dimension(FontFactory.toPoints(
                                               format.getInt("PAGANCHURA")),
                                         FontFactory.toPoints(
                                               format.getInt("PAGALTURA"))),
                           new Insets(FontFactory.toPoints(
                                               format.getInt("PAGMARSUP")),
                                      FontFactory.toPoints(
                                               format.getInt("PAGMARIZQ")),
                                      FontFactory.toPoints(
                                               format.getInt("PAGMARINF")),
                                      FontFactory.toPoints(
                                               format.getInt("PAGMARDER"))),
                           format);
  }

  //**********************************************************************

  protected PreparedStatement prepareQuery(Connection connection)
  throws SQLException {
    // The table name comes from formatName, and the code is bound as the single parameter.
    return connection.prepareStatement("SELECT * FROM " + formatName +
                                       " WHERE CODIGO=?");
  }

}
