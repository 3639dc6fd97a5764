/*
 * Loads and edits the transport data of the current delivery note: boxes, weight and volume. On
 * each reset, initComponents runs applyDependencies through process; that step calls DLG_TARIFACLI
 * with the header's key and fills the three fields. Any error while loading cancels the dialog.
 * calculate copies the nonzero values back into the header and refreshes its state only if
 * something was copied.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JLabel;

import lib.util.TextUtil;
import lib.util.XArray;

/** Ventana de diálogo para gestionar los datos de transporte de un albarán. */

class DeliveryTransportDialog extends DataDialog
{
  private LookupField boxes = new LookupField(6);
  private DecimalField weight = new DecimalField(9, 3);
  private DecimalField volume = new DecimalField(9, 3);

  final SalesDeliveryNotesWindow owner;

  DeliveryTransportDialog(SalesDeliveryNotesWindow parent)
  {
    super(parent.getContext(), "Ventas - Albaranes - Datos transporte");
    owner = parent;

    FormPanel fp = new FormPanel();
    fp.setBorder(new PanelBorder());
    fp.addRow("Bultos:", boxes);
    fp.newRow();
    fp.addRow("Peso:", weight, new JLabel("Kg"));
    fp.newRow();
    fp.addRow("Volumen:", volume, new JLabel("m3"));
    getContentPane().add(fp);
  }

  @Override
  public void reset()
    { initComponents(); super.reset(); }

  private void initComponents()
  {
    // Any exception or AssertionError raised while loading cancels the dialog through
    // cancelWithError.
    try { process(this::applyDependencies); }
      catch (AssertionError | Exception ex) { cancelWithError(ex); }
  }

  private void applyDependencies()
  {
    try
    {
      // Note key in year, series, number order, matching the key column list passed below.
      XArray key = new XArray();
      key.add(owner.header.year.getObject());
      key.add(owner.header.series.getObject());
      key.add(owner.header.number.getObject());

      try (PreparedStatement st = getConnection().prepareStatement(
        "CALL DLG_TARIFACLI (?)"))
      {
        // The procedure reads its argument by position: table, key column list, key values in that
        // same column order, then the model that edits the lines.
        XArray param = new XArray();
        param.add("VENALBARANES");
        param.add("ANYO,SERIE,NUMERO");
        param.add(key);
        param.add(owner.lines.getProcedureName());

        st.setObject(1, param);
        ResultSet rs = st.executeQuery();
        rs.next();
        // Only the first result row is read.
        boxes.setObject(rs.getObject("CAJAS"));
        weight.setObject(rs.getObject("PESO"));
        volume.setObject(rs.getObject("VOLUMEN"));
      }
    }
    catch (Throwable ex) { throw rethrow(ex); }
  }

  /* Calcular */

  @Override
  public void calculate() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException
  {
    Integer numBoxes = boxes.getInteger();
    BigDecimal totalWeight = weight.getDecimal();
    BigDecimal totalVolume = volume.getDecimal();
    boolean updated = false;

    // Null or zero values are skipped so they never overwrite the header. For example, boxes 0 and
    // weight 12.500 set only the weight and still refresh the header.
    if (numBoxes != null && numBoxes.intValue() != 0)
      { owner.header.packagesField.setObject(numBoxes); updated = true; }

    if (totalWeight != null && totalWeight.signum() != 0)
      { owner.header.weightField.setObject(totalWeight); updated = true; }

    if (totalVolume != null && totalVolume.signum() != 0)
      { owner.header.volumeLabel.setText(TextUtil.format(totalVolume) + " m3"); updated = true; }

    // The header state is refreshed only when at least one value was copied.
    if (updated) owner.header.refreshState();
  }

  /** Relanza cualquier excepción sin necesidad de declararla. */

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    { throw (T) thrown; }

}
