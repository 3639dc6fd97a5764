/*
 * Maintains the header of a warehouse transfer and cascades header changes to its TRASPLIN lines
 * through one TransferLineEditor. When the date or either warehouse changes, each stored line is
 * reloaded and updated with the new header values, so its movements are reversed and posted again.
 * A delete first removes every line through the same handler and then removes the header row.
 */
package app.sales;

import bd4.jdbc.SQLRow;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Controlador encabezado de traspaso entre almacenes.
*/
public class TransferOrder extends AbstractLineEditor {
  private PreparedStatement linesQuery;
  private TransferLineEditor lineHandler;

  @Override
  public void defineTable() throws SQLException { setTable("TRASPASOS", "ANYO,NUMERO", true); }

  @Override
  public void update() throws SQLException {
    // The stored values in the buffer row are compared with the edited row before super.update
    // runs.
    SQLRow r = getRow(); SQLRow br = getBufferRow();
    // Sólo se actualizan las líneas si cambian la fecha o los almacenes.
    boolean needLinesUpdate = !br.get ("FECHA").equals (r.get ("FECHA")) || !br.get ("ALMENT").equals (r.get ("ALMENT")) || !br.get ("ALMSAL").equals (r.get ("ALMSAL"));
    super.update();
    if (needLinesUpdate) {
      ensureLineHandler();
      SQLRow lr = lineHandler.getRow(); SQLRow blr = lineHandler.getBufferRow();
      ResultSet rs = queryLines (r);
      // Each result row becomes the line's stored values and is copied into its edited row, which
      // then takes FECHA, ALMENT and ALMSAL from the header.
      while (rs.next()) { blr.set (rs); lr.set (blr); lr.set ("FECHA", r); lr.set ("ALMENT", r); lr.set ("ALMSAL", r); lineHandler.update(); }
    }
  }

  @Override
  public void delete() throws SQLException {
    ensureLineHandler();
    SQLRow r = lineHandler.getBufferRow();
    // Lines are removed first, so their movements and order quantities are reversed before the
    // header row goes.
    ResultSet rs = queryLines (getBufferRow()); while (rs.next()) { r.set (rs); lineHandler.delete(); }
    super.delete();
  }

  private void ensureLineHandler() throws SQLException { if (lineHandler == null) { lineHandler = new TransferLineEditor(); lineHandler.attach (this); } lineHandler.defineTable(); lineHandler.ensureMovementRecorder(); }

  private ResultSet queryLines (SQLRow r) throws SQLException {
    // Prepared once and reused with the header's ANYO and NUMERO.
    if (linesQuery == null) linesQuery = prepare ("SELECT EXCLUSIVE * FROM TRASPLIN ORDER BY ANYO DESC,NUMERO DESC,LINEA DESC INDEX ANYO=?,NUMERO=?");
    linesQuery.setObject (1, r.get ("ANYO")); linesQuery.setObject (2, r.get ("NUMERO")); return linesQuery.executeQuery();
  }

  @Override
  public void close() { super.close(); closeQuietly (linesQuery); linesQuery = null; closeQuietly (lineHandler); }
}
