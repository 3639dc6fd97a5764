package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import bd4.jdbc.SQLRow;

/**
 * FRM_VENALBARANES: edits the sales delivery notes (VENALBARANES), keyed by ANYO, SERIE and
 * NUMERO; a new note takes the next number of its year and series. Deleting a note deletes its
 * lines through FRM_VENALBLIN (QuoteLine), which undoes their stock and totals. The procedures
 * that make delivery notes (orders served, POS tickets, contracts, imports) write their headers
 * through it.
 */
public class DeliveryNoteEditor extends AbstractLineEditor {
        private QuoteLine lineEditor;
        private PreparedStatement linesQuery;
        private PreparedStatement totalUpdate;
        private AccountBalanceUpdater pendingInvoice;
        private PreparedStatement customerDiscounts;

        @Override public void defineTable( ) throws SQLException {
                setTable("VENALBARANES","ANYO,SERIE,NUMERO",true);
        }

        /**
         * A note made without its discounts (typed in its window, or served from an order that has
         * none) takes its customer's, none where the customer has none, as its invoice takes them;
         * one made without its currency (served from an order, which has none) takes its customer's.
         */
        @Override public void insert( ) throws SQLException {
                SQLRow row=getRow( );
                if (customerDiscounts==null) customerDiscounts=prepare("SELECT DTOCOM,DTOESP,DTOPPAG,MONEDA FROM CLIENTES WHERE CODIGO=?");
                customerDiscounts.setObject(1,row.get("CLIENTE"));
                try (ResultSet rs=customerDiscounts.executeQuery( )) {
                        boolean found=rs.next( );
                        for (String column : new String[] {"DTOCOM","DTOESP","DTOPPAG"})
                                if (row.isNull(column)) row.set(column,found && rs.getObject(column)!=null ? rs.getObject(column) : Amounts.ZERO);
                        if (found && row.isNull("MONEDA")) row.set("MONEDA",rs.getObject("MONEDA"));
                }
                super.insert( );
        }

        @Override public void delete( ) throws SQLException {
                if (lineEditor==null) {
                        lineEditor=new QuoteLine( );
                        lineEditor.attach(this);
                }
                lineEditor.defineTable( );
                ResultSet rs=queryLines(getBufferRow( ).get("ANYO"),getBufferRow( ).get("SERIE"),getBufferRow( ).get("NUMERO"));
                while (rs.next( )) {
                        lineEditor.getBufferRow( ).set(rs);
                        lineEditor.delete( );
                }
                super.delete( );
        }

        /**
         * A note that is invoiced (FACANYO set) takes its total off its customer's amount pending
         * to invoice (PDTFACT), which its lines added; cancelling or deleting the invoice gives it back.
         * A note not invoiced whose customer or rate changes takes its total at its old rate off its
         * old customer and adds it at its rate to its customer. Whatever its state, a note whose
         * customer changes gives its lines the new customer's code.
         */
        @Override public void update( ) throws SQLException {
                SQLRow old=getBufferRow( ), row=getRow( );
                if (old.isNull("FACANYO") && !Boolean.TRUE.equals(old.get("NOFACTURAR"))) {
                        if (pendingInvoice==null) (pendingInvoice=new AccountBalanceUpdater( )).attach(this);
                        if (!row.isNull("FACANYO"))
                                pendingInvoice.updateBalance("C",(Integer) old.get("CLIENTE"),"PDTFACT",old.isNull("CAMBIO")? row.getBigDecimal("CAMBIO"): old.getBigDecimal("CAMBIO"),old.getBigDecimal("TOTALBARAN").negate( ));
                        else if (!Boolean.TRUE.equals(row.get("NOFACTURAR")) && !(sameValue(old.get("CLIENTE"),row.get("CLIENTE")) && sameValue(old.get("CAMBIO"),row.get("CAMBIO")))) {
                                pendingInvoice.updateBalance("C",(Integer) old.get("CLIENTE"),"PDTFACT",old.getBigDecimal("CAMBIO"),old.getBigDecimal("TOTALBARAN").negate( ));
                                pendingInvoice.updateBalance("C",(Integer) row.get("CLIENTE"),"PDTFACT",row.getBigDecimal("CAMBIO"),row.getBigDecimal("TOTALBARAN"));
                        }
                }
                if (!sameValue(old.get("CLIENTE"),row.get("CLIENTE")))
                        try (PreparedStatement lines=prepare("UPDATE VENALBLIN SET CLIENTE=? WHERE ANYO=? AND SERIE=? AND NUMERO=?")) {
                                lines.setObject(1,row.get("CLIENTE"));
                                lines.setObject(2,old.get("ANYO"));
                                lines.setObject(3,old.get("SERIE"));
                                lines.setObject(4,old.get("NUMERO"));
                                lines.executeUpdate( );
                        }
                super.update( );
        }

        /** Sets the note's TOTALBARAN to the sum of its lines' amounts, before it is invoiced. */
        public void consolidate(Integer year,String series,Integer number) throws SQLException {
                BigDecimal total=BigDecimal.ZERO;
                ResultSet rs=queryLines(year,series,number);
                while (rs.next( )) {
                        BigDecimal units=rs.getBigDecimal("UNIDADES");
                        if (units!=null) total=total.add(AmountMath.applyDiscount(units,rs.getBigDecimal("PRECIO"),rs.getBigDecimal("DESCUENTO")==null? BigDecimal.ZERO: rs.getBigDecimal("DESCUENTO")));
                }
                if (totalUpdate==null) totalUpdate=prepare("UPDATE VENALBARANES SET TOTALBARAN=? WHERE ANYO=? AND SERIE=? AND NUMERO=?");
                totalUpdate.setObject(1,total);
                totalUpdate.setObject(2,year);
                totalUpdate.setObject(3,series);
                totalUpdate.setObject(4,number);
                if (totalUpdate.executeUpdate( )==0) throw new SQLException("No se ha podido actualizar el albarán");
                getRow( ).set("TOTALBARAN",total);
        }

        private ResultSet queryLines(Object year,Object series,Object number) throws SQLException {
                if (linesQuery==null) linesQuery=prepare("SELECT EXCLUSIVE * FROM VENALBLIN ORDER BY ANYO DESC,SERIE DESC,NUMERO DESC,LINEA DESC INDEX ANYO=?,SERIE=?,NUMERO=?");
                linesQuery.setObject(1,year);
                linesQuery.setObject(2,series);
                linesQuery.setObject(3,number);
                return linesQuery.executeQuery( );
        }

        @Override public void close( ) {
                super.close( );
                closeQuietly(linesQuery);
                closeQuietly(totalUpdate);
                closeQuietly(customerDiscounts);
                linesQuery=totalUpdate=customerDiscounts=null;
                closeQuietly(lineEditor);
                closeQuietly(pendingInvoice);
        }
}
