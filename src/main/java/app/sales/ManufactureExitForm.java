package app.sales;

import java.math.BigDecimal;
import java.sql.SQLException;

import bd4.jdbc.SQLRow;

/**
 * FRM_FABRICSAL: edits the consumed lines of a manufacturing order (FABRICSAL), keyed by ANYO,
 * SERIE, NUMERO and LINEA; a new line takes the next number. Each line takes its units out of
 * the stock of its warehouse, and a change or a deletion undoes the stored line first.
 */
public class ManufactureExitForm extends AbstractLineEditor {
        private AccountingPoster stock;

        @Override public void defineTable( ) throws SQLException {
                setTable("FABRICSAL","ANYO,SERIE,NUMERO,LINEA",true);
        }

        @Override public void insert( ) throws SQLException {
                super.insert( );
                move(getRow( ),false);
        }

        @Override public void update( ) throws SQLException {
                super.update( );
                move(getBufferRow( ),true);
                move(getRow( ),false);
        }

        @Override public void delete( ) throws SQLException {
                super.delete( );
                move(getBufferRow( ),true);
        }

        private void move(SQLRow line,boolean undo) throws SQLException {
                if (stock==null) {
                        stock=new AccountingPoster( );
                        stock.attach(this);
                }
                BigDecimal units=line.getBigDecimal("UNIDADES");
                if (undo && units!=null) units=units.negate( );
                stock.addMovement(getTableName( ),line.getString("ARTICULO"),line.getString("ARTSERIE"),!undo,
                        (Integer)line.get("ALMACEN"),line.getDate("FECHA"),units,null,false);
        }

        @Override public void close( ) {
                super.close( );
                closeQuietly(stock);
        }
}
