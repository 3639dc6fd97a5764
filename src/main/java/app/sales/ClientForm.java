/*
 * Saves clients through MultiTableForm and then does follow-up work on CLIENTES. An update that
 * changes the billing client moves pending amounts between billing clients, and both insert and
 * update rewrite an edited web password as a hash. All follow-up work runs after the superclass
 * has written, using statements prepared on first use and closed in close.
 */
package app.sales;

import bd4.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.PasswordHash;

public class ClientForm extends MultiTableForm {

        @Override public void insert( ) throws SQLException {
                super.insert( );
                syncWebPassword( );
        }

        @Override public void update( ) throws SQLException {
                super.update( );
                updateBillingBalances();
                syncWebPassword( );
        }

        // Moves the pending amounts from the previous billing client to the new one.
        private void updateBillingBalances() throws SQLException {
                // tableRow gives the values just saved and storedTableRow the previous ones;
                // nothing happens when CFACTURAR is unchanged.
                SQLRow row=tableRow("CLIENTES");
                Integer cfact1=row.getInteger("CFACTURAR");
                Integer cfact0=storedTableRow("CLIENTES").getInteger("CFACTURAR");
                if (sameValue(cfact1,cfact0)) {
                        return;
                }
                BigDecimal factdue=row.getBigDecimal("PDTFACT");
                BigDecimal fservi=row.getBigDecimal("PDTSERV");
                // The client's own PDTFACT and PDTSERV are added to the new billing client and
                // taken from the old one. For example, amounts of 100 and 20 with CFACTURAR going
                // from 7 to 9 give client 9 +100 and +20 and client 7 -100 and -20. A null side is
                // skipped.
                if (cfact1!=null) {
                        adjustBillingBalance(cfact1,factdue,fservi);
                }
                if (cfact0!=null) {
                        adjustBillingBalance(cfact0,factdue.negate(),fservi.negate());
                }
                // Runs after both adjustments: if any client names this one as its CFACTURAR, the
                // update is rejected.
                checkNotBillingTarget();
        }

        private void checkNotBillingTarget() throws SQLException {
                if (billingClientQuery==null) {
                        billingClientQuery=getConnection().prepareStatement("SELECT CODIGO FROM CLIENTES " +
                                "ORDER BY CFACTURAR INDEX CFACTURAR=?");
                        // Only existence matters, so one row per fetch is enough.
                        billingClientQuery.setFetchSize(1);
                }
                billingClientQuery.setObject(1,getRow( ).get("CODIGO"));
                if (billingClientQuery.executeQuery( ).next()) {
                        throw new SQLException("El cliente actual está definido como el cliente " +
                                "a facturar en otros clientes.");
                }
        }

        private void adjustBillingBalance(Integer cfact,BigDecimal difact,BigDecimal difser)
                throws SQLException
        {
                if (billingBalanceUpdate==null) {
                        // The increments are done in SQL, so they add to the stored totals rather
                        // than overwrite them; a client code that doesn't exist updates no row and
                        // throws.
                        billingBalanceUpdate=prepare("UPDATE CLIENTES SET "+
                                "PDTFACT=PDTFACT+?,PDTSERV=PDTSERV+? "+
                                "WHERE CODIGO=?"
                        );
                }
                int i=1;
                billingBalanceUpdate.setObject(i++,difact);
                billingBalanceUpdate.setObject(i++,difser);
                billingBalanceUpdate.setObject(i++,cfact);
                if (billingBalanceUpdate.executeUpdate( )==0) {
                        throw new SQLException("No se ha podido actualizar el cliente a facturar");
                }
        }

        private void syncWebPassword( ) throws SQLException {
                // Only an edited WEBPASS is rewritten. The column then holds PasswordHash's
                // encoding of the entered value.
                if (isModified("WEBPASS")==false) {
                        return;
                }
                // Runs after the superclass write and sets WEBPASS by CODIGO; zero updated rows
                // throws a bare SQLException.
                if (webPasswordUpdate==null) {
                        webPasswordUpdate=prepare("UPDATE CLIENTES "+
                                "SET WEBPASS=? WHERE CODIGO=?");
                }
                String passw=(String)modifiedValue("WEBPASS");
                SQLRow row=tableRow("CLIENTES");
                webPasswordUpdate.setObject(1,PasswordHash.hash(passw));
                webPasswordUpdate.setObject(2,row.get("CODIGO"));
                if (webPasswordUpdate.executeUpdate( )==0) {
                        throw new SQLException( );
                }
        }

        @Override public void close( ) {
                super.close( );
                closeQuietly(billingBalanceUpdate);
                billingBalanceUpdate=null;
                closeQuietly(billingClientQuery);
                billingClientQuery=null;
                closeQuietly(webPasswordUpdate);
                webPasswordUpdate=null;
        }

        private PreparedStatement billingBalanceUpdate;
        private PreparedStatement billingClientQuery;
        private PreparedStatement webPasswordUpdate;
}
