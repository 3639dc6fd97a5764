/*
 * Edits purchase delivery notes in COMALBARANES, keyed by supplier, date and number, and hands
 * work on their COMALBLIN lines to a shared PurchaseDeliveryLineForm. Update keeps the supplier's
 * pending amount in step and applies header discount changes to the lines. Delete removes each
 * line through the line form, then the header, then the stored history. Two commands reprint line
 * labels and duplicate a note, optionally reversing its quantities. The line form, history store
 * and balance updater are created on first use and attached to this form, and each use of the line
 * form goes through prepareLineHandler.
 */
package app.sales;

import bd4.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import lib.util.XArray;
import lib.util.XDate;

public class PurchaseNoteForm extends AbstractLineEditor {

        /**
         * ARTICETIQ expects [command, [supplier, date, number]] and DUPLICAR expects [command,
         * [seven values]]; any other command goes to the superclass.
         */
        @Override public void execute(XArray args) throws SQLException {
                String action=(String)args.get(0);
                if (action.equals("ARTICETIQ")) {
                        assert args.size( )==2;
                        reprintLabels((XArray)args.get(1));
                } else
                if (action.equals("DUPLICAR")) {
                        assert args.size( )==2;
                        duplicateNote((XArray)args.get(1));
                } else {
                        super.execute(args);
                }
        }

        @Override public void defineTable( ) throws SQLException {
                setTable("COMALBARANES","PROVEEDOR,FECHA,NUMERO");
        }

        // When discounts or the exchange rate change, they are applied again to every line.
        @Override public void update( ) throws SQLException {
                super.update( );
                SQLRow row=getRow( );
                SQLRow obj=getBufferRow( );
                // The supplier balance and the line discounts are handled only if the saved row
                // differs from the stored one.
                if (row.equals(obj)) {
                        return;
                }
                // The stored total is taken off and the new total added, each only while that
                // version is not invoiced. An uninvoiced note going from 100 to 120 gives -100
                // then +120, a net +20. Invoicing it, by setting FACFECHA, gives only -100.
                updateBillingBalance(obj);
                updateBillingBalance(row);
                BigDecimal dtoCom=row.getBigDecimal("DTOCOM");
                BigDecimal dtoEsp=row.getBigDecimal("DTOESP");
                BigDecimal dtoPPag=row.getBigDecimal("DTOPPAG");
                BigDecimal cambio=row.getBigDecimal("CAMBIO");
                if (sameValue(dtoCom,obj.getBigDecimal("DTOCOM"))
                 && sameValue(dtoEsp,obj.getBigDecimal("DTOESP"))
                 && sameValue(dtoPPag,obj.getBigDecimal("DTOPPAG"))
                 && sameValue(cambio,obj.getBigDecimal("CAMBIO"))) {
                        return;
                }
                // Lines are reloaded only when DTOCOM, DTOESP, DTOPPAG or CAMBIO changed, and the
                // new values are passed to each line.
                prepareLineHandler( );
                ResultSet st=queryLines(
                        row.getInteger("PROVEEDOR"),
                        row.getDate("FECHA"),
                        row.getString("NUMERO")
                );
                while (st.next( )) {
                        // Both of the line form's rows get the same stored line, so applyDiscounts
                        // starts from matching old and new values.
                        lineHandler.getRow( ).set(st);
                        lineHandler.getBufferRow( ).set(st);
                        lineHandler.applyDiscounts(
                                dtoCom,
                                dtoEsp,
                                dtoPPag,
                                cambio
                        );
                }
        }

        @Override public void delete( ) throws SQLException {
                // The key is read from the stored row before anything is removed. Lines go first,
                // history is read before the header is deleted, and the history is cleared only
                // after that delete returns.
                SQLRow row=getBufferRow( );
                Integer provid=row.getInteger("PROVEEDOR");
                XDate date=row.getDate("FECHA");
                String number=row.getString("NUMERO");
                processLines(provid,date,number);
                List data=fetchHistory(provid,date,number);
                super.delete( );
                historyLog.deleteAll(data);
        }

        private List fetchHistory(Integer provid, XDate date,String number ) throws SQLException {
                if (historyLog==null) {
                        historyLog=new DocumentStore();
                        historyLog.attach(this);
                }
                // The history table keys the date as ALBFECHA, not FECHA.
                return historyLog.find(getTableName(),
                    "PROVEEDOR,ALBFECHA,NUMERO",
                    new Object[] { provid,date,number }
                );
        }

        private void processLines(Integer provid,XDate albfecha,String numero)
                throws SQLException
        {
                prepareLineHandler( );
                SQLRow cursor=lineHandler.getBufferRow( );
                ResultSet set=queryLines(provid,albfecha,numero);
                while (set.next( )) {
                        cursor.set(set);
                        lineHandler.delete( );
                }
        }

        private void reprintLabels(XArray args) throws SQLException {
                Iterator iter=args.iterator( );
                // Exactly three values are expected, supplier, date and number, and XDate.get
                // converts the date value.
                Integer provid=(Integer)iter.next( );
                XDate date=XDate.get(iter.next( ));
                String number=(String)iter.next( );
                assert iter.hasNext( )==false;
                prepareLineHandler( );
                SQLRow cursor=lineHandler.getRow( );
                SQLRow obj=lineHandler.getBufferRow( );
                ResultSet set=queryLines(provid,date,number);
                while (set.next( )) {
                        // Each line is loaded into both rows before printing, so both rows hold
                        // the same line when printLabels runs.
                        cursor.set(set);
                        obj.set(set);
                        lineHandler.printLabels( );
                }
        }

        private void duplicateNote(XArray args) throws SQLException {
                Iterator iter=args.iterator( );
                // Seven values in order: source supplier, date and number, then target supplier,
                // date and number, then the reverse flag.
                Integer provid0=(Integer)iter.next( );
                XDate date0=XDate.get(iter.next( ));
                String number0=(String)iter.next( );
                Integer provid=(Integer)iter.next( );
                XDate date=XDate.get(iter.next( ));
                String number=(String)iter.next( );
                boolean reverse=(Boolean)iter.next( );
                assert iter.hasNext( )==false;
                // The table is set again before find loads the source header into the row, which
                // is then given the new key.
                defineTable( );
                find(new Object[] { provid0, date0, number0 });
                SQLRow cursor=getRow( );
                cursor.set("PROVEEDOR",provid);
                cursor.set("FECHA",date);
                cursor.set("NUMERO",number);
                // The copy starts uninvoiced, with TOTALBARAN at zero.
                cursor.setNull("FACFECHA");
                cursor.setNull("FACNUMERO");
                cursor.set("TOTALBARAN",Amounts.ZERO);
                insert( );
                prepareLineHandler( );
                SQLRow row=lineHandler.getRow( );
                ResultSet st=queryLines(provid0,date0,number0);
                while (st.next( )) {
                        // Each source line keeps its other fields but gets the new key, and its
                        // order references and ETIQUETA are cleared.
                        row.set(st);
                        row.set("PROVEEDOR",provid);
                        row.set("FECHA",date);
                        row.set("NUMERO",number);
                        row.setNull("PEDANYO");
                        row.setNull("PEDSERIE");
                        row.setNull("PEDNUMERO");
                        row.setNull("PEDLINEA");
                        row.setNull("ETIQUETA");
                        // With reverse set, units change sign, so 5 becomes -5, giving the copy
                        // opposite quantities.
                        if (reverse) {
                                row.set("UNIDADES",row.getBigDecimal("UNIDADES").negate());
                        }
                        lineHandler.insert( );
                }
        }

        private ResultSet queryLines( Integer provid,XDate date,String number )
                throws SQLException
        {
                if (purchaseLinesQuery==null) {
                        // Returns one note's lines in LINEA order.
                        purchaseLinesQuery=prepare("SELECT EXCLUSIVE * FROM "+
                                "COMALBLIN ORDER BY PROVEEDOR,FECHA,NUMERO,LINEA INDEX PROVEEDOR=?,FECHA=?,NUMERO=?");
                }
                int i=1;
                purchaseLinesQuery.setObject(i++,provid);
                purchaseLinesQuery.setObject(i++,date);
                purchaseLinesQuery.setObject(i++,number);
                return purchaseLinesQuery.executeQuery( );
        }

        private void prepareLineHandler( ) throws SQLException {
                if (lineHandler==null) {
                        lineHandler=new PurchaseDeliveryLineForm( );
                        lineHandler.attach(this);
                }
                // Every call clears the line form and turns its checking off, whether the form was
                // just created or is being reused.
                lineHandler.clear( );
                lineHandler.setChecking(false);
        }

        // Only notes not yet invoiced count towards the supplier's pending amount.
        private void updateBillingBalance(SQLRow row) throws SQLException {
                if (row.isNull("FACFECHA")==false) {
                        return;
                }
                if (billingHandler==null) {
                        billingHandler=new AccountBalanceUpdater();
                        billingHandler.attach(this);
                }
                Integer provid=row.getInteger("PROVEEDOR");
                BigDecimal divisa=row.getBigDecimal("CAMBIO");
                BigDecimal balance=row.getBigDecimal("TOTALBARAN");
                // The sign comes from which row was passed: getRow adds its total, and the buffer
                // row subtracts it.
                if (row!=getRow()) {
                        assert row==getBufferRow();
                        balance=balance.negate();
                }
                // The supplier code, exchange rate and signed total go to the updater together
                // with the fixed "P" and "PDTFACT" arguments.
                billingHandler.updateBalance(
                        "P",
                        provid,
                        "PDTFACT",
                        divisa,
                        balance
                );
        }

        @Override public void close( ) {
                super.close( );
                closeQuietly(purchaseLinesQuery);
                purchaseLinesQuery=null;
                closeQuietly(lineHandler);
                closeQuietly(historyLog);
                closeQuietly(billingHandler);
        }

        private PreparedStatement purchaseLinesQuery;
        private PurchaseDeliveryLineForm lineHandler;
        private DocumentStore historyLog;
        private AccountBalanceUpdater billingHandler;
}
