/*
 * Edits CAJASCPV rows and hands the row's ALMACEN, NUMERO, FECHA and HORA to a CashCloseChecker
 * before each insert, update and delete reaches the superclass. An exception from that check stops
 * the write.
 */
package app.sales;

import bd4.jdbc.SQLRow;

import java.sql.SQLException;

import lib.util.XDate;
import lib.util.XTime;

public class CashRecordForm extends AbstractLineEditor {

        @Override public void defineTable( ) throws SQLException {
                setTable("CAJASCPV","CODIGO",true);
        }

        @Override public void insert( ) throws SQLException {
                saveCashRecord(getRow( ));
                super.insert( );
        }

        @Override public void update( ) throws SQLException {
                SQLRow row=getRow( );
                SQLRow obj=getBufferRow( );
                // On update these four fields must match the stored row; a change to any of them
                // throws a bare SQLException before the checker runs.
                for (String id:new String[] { "ALMACEN", "NUMERO", "FECHA", "HORA" }) {
                        if (sameValue(row.get(id),obj.get(id)) == false) {
                                throw new SQLException( );
                        }
                }
                saveCashRecord(row);
                super.update( );
        }

        @Override public void delete( ) throws SQLException {
                // Delete checks the stored row's values, which are the ones being removed.
                saveCashRecord(getBufferRow( ));
                super.delete( );
        }

        private void saveCashRecord(SQLRow row) throws SQLException {
                // The checker is created and attached on first use and kept until close.
                if (cashRecord==null) {
                        cashRecord=new CashCloseChecker();
                        cashRecord.attach(this);
                }
                Integer store=row.getInteger("ALMACEN");
                Integer number=row.getInteger("NUMERO");
                XDate date=row.getDate("FECHA");
                XTime time=row.getTime("HORA");
                cashRecord.check(store,number,date,time);
        }

        @Override public void close( ) {
                super.close( );
                closeQuietly(cashRecord);
        }

        private CashCloseChecker cashRecord;
}
