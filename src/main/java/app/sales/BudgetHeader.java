package app.sales;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * FRM_PRESUPUESTOS: edits the quotes (PRESUPUESTOS, BudgetForm), keyed by ANYO, SERIE and NUMERO;
 * a new quote takes the next number of its year and series. Deleting a quote deletes its lines
 * (PRESUPLIN).
 */
public class BudgetHeader extends AbstractLineEditor {
        private PreparedStatement linesDelete;

        @Override public void defineTable( ) throws SQLException {
                setTable("PRESUPUESTOS","ANYO,SERIE,NUMERO",true);
        }

        @Override public void delete( ) throws SQLException {
                if (linesDelete==null) linesDelete=prepare("DELETE FROM PRESUPLIN WHERE ANYO=? AND SERIE=? AND NUMERO=?");
                linesDelete.setObject(1,getBufferRow( ).get("ANYO"));
                linesDelete.setObject(2,getBufferRow( ).get("SERIE"));
                linesDelete.setObject(3,getBufferRow( ).get("NUMERO"));
                linesDelete.executeUpdate( );
                super.delete( );
        }

        @Override public void close( ) {
                super.close( );
                closeQuietly(linesDelete);
                linesDelete=null;
        }
}
