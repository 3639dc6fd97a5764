/*
 * Keeps adjustment headers in AJUSTES, keyed by ALMACEN and FECHA, and removes their AJUSLIN lines
 * through an AdjustmentLines editor attached to this form before the header itself is deleted. The
 * line editor and the line query are built on first use and then reused.
 */
package app.sales;

import bd4.jdbc.SQLRow;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class AdjustmentForm extends AbstractLineEditor {

        @Override public void defineTable( ) throws SQLException {
                setTable("AJUSTES","ALMACEN,FECHA");
        }

        // Deletes every line of the adjustment before deleting the header.
        @Override public void delete( ) throws SQLException {
                if (lineForm==null) {
                        lineForm=new AdjustmentLines();
                        lineForm.attach(this);
                }
                // Table setup and adjuster preparation run on every delete, before any line is
                // loaded into the editor.
                lineForm.defineTable( );
                lineForm.prepareAdjuster( );
                SQLRow cursor=lineForm.getBufferRow( );
                ResultSet st=queryLines(getBufferRow( ));
                // Each line row is copied into the editor's buffer row and deleted through the
                // editor; the header is deleted only after the last line.
                while (st.next( )) {
                        cursor.set(st);
                        lineForm.delete( );
                }
                super.delete( );
        }

        private ResultSet queryLines(SQLRow r) throws SQLException {
                if (linesQuery==null) {
                        linesQuery=prepare("SELECT EXCLUSIVE * FROM "+
                                "AJUSLIN ORDER BY ALMACEN DESC,FECHA DESC,LINEA DESC "+
                                "INDEX ALMACEN=?,FECHA=?");
                }
                linesQuery.setObject(1,r.get("ALMACEN"));
                linesQuery.setObject(2,r.get("FECHA"));
                return linesQuery.executeQuery( );
        }

        @Override public void close( ) {
                super.close( );
                closeQuietly(linesQuery);
                linesQuery=null;
                closeQuietly(lineForm);
        }

        private PreparedStatement linesQuery;
        private AdjustmentLines lineForm;
}
