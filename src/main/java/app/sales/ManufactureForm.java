package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * FRM_FABRICACION: edits the manufacturing orders (FABRICACION, FabricacionForm), keyed by ANYO,
 * SERIE and NUMERO; a new order takes the next number of its year and series. Deleting an order
 * deletes its finished (FABRICENT) and consumed (FABRICSAL) lines, undoing their stock.
 * ProductionOrderCloser edits the orders through it.
 */
public class ManufactureForm extends AbstractLineEditor {
        private ManufactureEntryForm entryForm;
        private ManufactureExitForm exitForm;

        @Override public void defineTable( ) throws SQLException {
                open( );
        }

        /** Edits the manufacturing orders. */
        public void open( ) {
                setTable("FABRICACION","ANYO,SERIE,NUMERO",true);
        }

        @Override public void delete( ) throws SQLException {
                if (entryForm==null) {
                        entryForm=new ManufactureEntryForm( );
                        entryForm.attach(this);
                        exitForm=new ManufactureExitForm( );
                        exitForm.attach(this);
                }
                deleteLines(entryForm);
                deleteLines(exitForm);
                super.delete( );
        }

        private void deleteLines(AbstractLineEditor lines) throws SQLException {
                lines.defineTable( );
                try (PreparedStatement ps=prepare("SELECT EXCLUSIVE * FROM "+lines.getTableName( )+
                        " ORDER BY ANYO DESC,SERIE DESC,NUMERO DESC,LINEA DESC INDEX ANYO=?,SERIE=?,NUMERO=?")) {
                        for (int i=1; i<=3; i++) ps.setObject(i,getBufferRow( ).get(i==1? "ANYO": i==2? "SERIE": "NUMERO"));
                        ResultSet rs=ps.executeQuery( );
                        while (rs.next( )) {
                                lines.getBufferRow( ).set(rs);
                                lines.delete( );
                        }
                }
        }

        @Override public void close( ) {
                super.close( );
                closeQuietly(entryForm);
                closeQuietly(exitForm);
        }
}
