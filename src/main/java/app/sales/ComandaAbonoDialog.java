/*
 * A delivery-note variant of the inherited dialog, tied to the order window: on open it copies the
 * order's waiter, series, invoice format, printer, recalculation flag and customer into the
 * inherited fields, then lets the parent open. Its insert statement calls COMANDAS_FINALIZAR in
 * mode 'A' with the order key and the chosen seller, series, format and recalculation flag. After
 * a successful accept the order screen is reset and shown again.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

class ComandaAbonoDialog extends DeliveryNoteDialog 
{

  final ComandaWindow owner;

  ComandaAbonoDialog(ComandaWindow owner)
  {
    super(owner);
    this.owner = owner;
  }

  @Override
  public void onOpen()
  {
    sellerCode.setObject(owner.order.waiter.getObject());
    sellerName.setObject(owner.order.waiterName.getObject());
    // The series code is editable only when the order's xSeries flag is set; otherwise the preset
    // series stays fixed.
    seriesCode.setEnabled(owner.order.xSeries);
    seriesCode.setObject(owner.order.series);
    seriesName.setObject(owner.order.seriesName);
    format.setObject(owner.order.invoiceForm);
    printer.setObject(owner.order.invoicePrinter);
    recalcButton.setObject(owner.order.recalculate);
    clientCode.setObject(owner.order.customer.getObject());
    // The parent opens last, so it sees the values preset above.
    super.onOpen();
  }

  @Override
  protected PreparedStatement prepareInsert(Integer seller, String series,
      Integer format, boolean recalculate) throws SQLException
  {
    PreparedStatement s = getConnection().prepareStatement(
        "CALL COMANDAS_FINALIZAR ('A',?,?,?,?,?,?,?,?,?)");
    // Placeholders are bound in procedure order: warehouse, number, date, zone, table, then the
    // four values chosen in the dialog.
    int i = 1;
    s.setObject(i++, owner.order.warehouse.getObject());
    s.setObject(i++, owner.order.number.getObject());
    s.setObject(i++, owner.order.date.getObject());
    s.setObject(i++, owner.order.zone.getObject());
    s.setObject(i++, owner.order.table.getObject());
    s.setObject(i++, seller);
    s.setObject(i++, series);
    s.setObject(i++, format);
    s.setObject(i++, recalculate);
    return s;
  }

  @Override
  public void accept()
      throws EOFException, FileNotFoundException, InterruptedIOException,
      SocketException, SQLException
  {
    super.accept();
    // This line runs only if the parent accept returned without throwing, so a failed delivery
    // note leaves the current order on screen.
    owner.order.newRecord();
    owner.setCurrentScreen(owner.order);
  }

}
