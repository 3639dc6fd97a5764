/*
 * Runs the electronic tax submissions for each company that has a TRIBCONFIG value, by overriding
 * the hooks of a batch task base class. processCompany decodes that value into VeriFactu,
 * TicketBAI and SII flags and runs the matching senders on the company's connection. It then
 * writes one log line with the company, a label of the methods used and the signature mode. The
 * VeriFactu and TicketBAI paths commit the connection after registering or sending the pending
 * invoices. execute is the manual entry point and ends in the same submit path.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.XDriver;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lib.util.Reflection;
import lib.util.XArray;

/**
* Envia impuestos
*/
public class TaxSubmission extends DatabaseBatchTask {


    /**
	* {@inheritDoc}
	*/

    @Override
    public void execute(XArray argList) throws SQLException {
        
        prepareManualRun();

        // Manual runs take no arguments.
        assert(argList.isEmpty());

        System.out.println("Llamada manual a envío tributario.");

        submit();
    }



    /**
	* {@inheritDoc}
	*/

    @Override
    public void submit() {

        System.out.println("Envío tributario...");

        runAll();
    }


	
    /**
	* {@inheritDoc}
	*/

    @Override
    protected boolean isSelected(ResultSet companyRow) throws SQLException {
        return companyRow.getObject("TRIBCONFIG") != null;
    }


	
    /**
	* {@inheritDoc}
	*/

    @Override
    protected void processCompany(Connection conn, ResultSet companyRow) throws SQLException {

        Integer taxConfig;
        boolean verifactu;
        boolean tbai;
        boolean sii;
        String txt;

        taxConfig = (Integer)companyRow.getObject("TRIBCONFIG");

        verifactu = VatConfig.isVeriFactuCode(taxConfig);

        tbai = VatConfig.isTicketBaiCode(taxConfig);

        sii = VatConfig.isSiiCode(taxConfig);


        /* Comprobación de que no se superponen los métodos de impuestos electrónicos. */
        assert(verifactu && tbai == false || tbai && verifactu == false || verifactu == false && tbai == false);

        // The label stays empty when no method applies; when TicketBAI and SII are both set it
        // reads "tbai sii".
        txt = "";

        if (verifactu) {
            sendVrft(conn);
            txt = "vrft";
        } else if (tbai) {
            sendTbai(conn);
            txt = sii ? "tbai sii" : "tbai";
        } else if (sii) {
            txt = "sii";
        }

        // SII companies that chose automatic sending (SIIAUTO) send their pending records here too.
        if (sii) {
            sendSii(conn, companyRow);
        }

        logLine(describeCompany(conn) +";" +txt +";" +getSignatureMode(conn));
    }

    
    private void sendVrft(Connection conn) throws SQLException {

        // The issued invoices still pending (IVAREP.TRIBPDTENV) are registered in the chain first, in
        // the server's time zone, and their records sent with it.
        try (SiiRecordSender invoices = new SiiRecordSender()) {

            invoices.setConnection(conn);

            invoices.execute(XArray.valueOf(java.util.TimeZone.getDefault().getID(), null, null));

            // Reads every row the sender yields until nextRow returns null; the rows themselves
            // are discarded.
            while (invoices.nextRow() != null) {
            }
        }
        // Committing here keeps the registrations even if the recorder below throws.
        conn.commit();

        try (VerifactuRecorder vrftRecorder = new VerifactuRecorder()) {

            vrftRecorder.setConnection(conn);

            vrftRecorder.processPendingRecords();
        }
    }


    private void sendSii(Connection conn, ResultSet companyRow) throws SQLException {

        try (SiiInvoiceSync siiSync = new SiiInvoiceSync()) {

            siiSync.setConnection(conn);

            siiSync.synchronizeAutomatically(companyRow.getString("NOMBRE"), companyRow.getString("DNICIF"));
        }
    }


    /**
    * Ejecuta el procedimiento TBAI_TPVRUN si corresponde.
     */
    private void sendTbai(Connection conn) throws SQLException {

        Class c;
        Procedure tbaiPosRunner;

        // The TBAITPV check gates the whole TicketBAI step, including the invoice sending further
        // down.
        if (shouldRun(conn, "TBAITPV") == false) {
            return;
        }
        
        c = XDriver.getProcedure("TBAI_TPVRUN");

        try {
            // The procedure class is loaded by name and created by reflection with no arguments.
            // Any failure while creating or running it is rethrown through wrapException, so the
            // invoice sending below is skipped.
            tbaiPosRunner = (Procedure)Reflection.newInstance(c, new Object[0]);

            try (Procedure session1 = tbaiPosRunner) {

                session1.setConnection(conn);

                session1.execute((XArray)null);
            }
        } catch (Exception ex) {
            throw wrapException(ex);
        }

        // The issued invoices still pending (IVAREP.TRIBPDTENV) are signed and sent one by one,
        // under the number of this send.
        try (InvoiceLoader invoices = new InvoiceLoader(); Statement st = conn.createStatement()) {

            invoices.setConnection(conn);

            int envio = 1;
            ResultSet rs = st.executeQuery("SELECT ENVIO FROM TBAIFAC WHERE ENVIO<>NULL");
            while (rs.next()) {
                // The send number is one past the highest ENVIO read, and at least 1: values 3 and
                // 7 give 8, and no rows give 1.
                envio = Math.max(envio, rs.getInt(1) + 1);
            }

            rs = st.executeQuery("SELECT ANYO,SERIE,NUMERO FROM IVAREP WHERE TRIBPDTENV=TRUE ORDER BY ANYO,SERIE,NUMERO");
            while (rs.next()) {
                // Invoices go out in year, series and number order, all under the same send
                // number.
                invoices.process(envio, true, false, (Integer)rs.getObject(1), rs.getString(2), (Integer)rs.getObject(3));
            }
        }
        conn.commit();
    }

	
    private String getSignatureMode(Connection conn) throws SQLException {

        String ret;
        Statement st;
        ResultSet rs;
        boolean isChainMd4v17;

        ret = "";

        try (Statement st1 = st = conn.createStatement()) {

            rs = st.executeQuery("SELECT SELLOBD4,KEYSTORE FROM PARKEYSTORE WHERE CODIGO=1");

            // Without the parameter row, the mode is an empty string.
            if (rs.next() == false) { 
                return ret;
            }

            isChainMd4v17 = rs.getBoolean("SELLOBD4");

            // SELLOBD4 takes precedence over a stored keystore. Otherwise a KEYSTORE value gives
            // "certificado" and a null one gives an empty mode.
            if (isChainMd4v17) {
                ret = "sello";
            } else {
                ret = rs.getObject("KEYSTORE") == null ? "" : "certificado";
            }
        }

        return ret;
    }


    @Override
    protected String getLogName() {
        return "trib.log";
    }
}
