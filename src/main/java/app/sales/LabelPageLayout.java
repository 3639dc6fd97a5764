/*
 * Holds the page geometry of a label report, read from a format row. It stores the grid
 * dimensions, the label count per page and the horizontal and vertical gaps converted to points.
 * It also keeps the zero-based slot where printing starts.
 */
package app.sales;

import java.awt.Dimension;
import java.awt.Insets;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;

/**
 * Configuración de un informe que imprime etiquetas.
 **/
public abstract class LabelPageLayout extends JobRunner {

  int columns, rowsPerPage, labelsPerPage;
  int horizontalGap, verticalGap;

  int startOffset;

  final ReportJob owner;

  //*********************************************************************

  protected LabelPageLayout(ReportJob printer,
                                             DataRow params,
                                             Dimension size,
                                             Insets margins,
                                             DataRow format)
  throws ValidationException, EOFException, FileNotFoundException,
         InterruptedIOException, SocketException {
    super(printer, params, size, margins);
    this.owner = printer;

    columns = format.getInt("PAGFILAS");
    rowsPerPage = format.getInt("PAGCOLUMNAS");
    // Labels per page is the product of the two grid dimensions; e.g. 3 and 8 give 24 slots.
    labelsPerPage = columns * rowsPerPage;

    horizontalGap = FontFactory.toPoints(format.getInt("PAGSEPHTAL"));
    verticalGap = FontFactory.toPoints(format.getInt("PAGSEPVERT"));

    // INICIO is entered starting at 1, and subtracting one turns it into the slot index that
    // LabelPageSection uses on the first page; e.g. INICIO 5 skips slots 0 to 3.
    startOffset = params.getInt("INICIO") - 1;
  }

}
