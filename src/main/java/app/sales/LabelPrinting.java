/*
 * Prints package labels for pending delivery notes, or exports them to a CSV file and runs a
 * command, depending on a format record loaded by code from FORATBULTOS. execute takes the CSV
 * path when the format has both CSVFILE and CSVEXEC; otherwise it builds a LabelJob from the
 * format's page size and margins and starts it. A synchronized set keeps selected shipments as
 * "year,series,number" keys, which selectionArray turns back into rows. The SQL and row-mapping
 * methods pick a destination address and merge the phone into the country text. markPrinted
 * updates the records through a stored procedure, and checked failures inside callbacks are
 * rethrown unchecked through sneakyThrow.
 */
package app.sales;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.Transaction;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import lib.io.CsvFileOutput;
import lib.util.Processes;
import lib.util.XArray;

public class LabelPrinting extends ReportJob {
    
    AccountingParams settings;
    /**
     * Keys are "year,series,number" strings. The TreeSet drops duplicates and orders keys as text,
     * and every access locks on the set itself.
     */
    private final Set selectedShipments = new TreeSet();
    LabelPageLayout pageFormat;
    
    public LabelPrinting(AppContext2 n, AccountingParams settings)
    {
        super(n, "Etiquetas de bultos pendientes");
        this.settings = settings;
        new LabelMenu(this);
    }

    @Override
    public void execute(DataRow params)
        throws ValidationException, EOFException,
               FileNotFoundException, InterruptedIOException, SocketException
    {
        // The FORMATO parameter is the CODIGO of the FORATBULTOS row to use.
        DataRow format = loadFormat(params.getInteger("FORMATO"));
        // Both CSV fields must be set; a format with only one of them prints labels instead.
        if (!format.isNull("CSVFILE") && !format.isNull("CSVEXEC"))
                exportCsv(params, format);
        else
            buildReport(params, format).start();
    }

    @Override
    public ReportSection2 createDefaultPage(Rectangle rectangle, Connection connection, DataRow dataRow)
    {
        return null;
    }

    @Override
    public JobRunner createRunner(DataRow params)
        throws ValidationException, EOFException,
               FileNotFoundException, InterruptedIOException, SocketException
    {
        // Builds the same LabelJob that execute builds, but returns it without starting it.
        return buildReport(params, loadFormat(params.getInteger("FORMATO")));
    }

    private JobRunner buildReport(DataRow params, DataRow format)
        throws ValidationException, EOFException,
               FileNotFoundException, InterruptedIOException, SocketException
    {
        Dimension pageSize = new Dimension(
                FontFactory.toPoints(format.getInt("PAGANCHURA")),
                FontFactory.toPoints(format.getInt("PAGALTURA")));
                
        // Insets takes top, left, bottom and right in that order, so PAGMARSUP, PAGMARIZQ,
        // PAGMARINF and PAGMARDER map to those sides, each converted by FontFactory.toPoints.
        Insets margins = new Insets(
                FontFactory.toPoints(format.getInt("PAGMARSUP")),
                FontFactory.toPoints(format.getInt("PAGMARIZQ")),
                FontFactory.toPoints(format.getInt("PAGMARINF")),
                FontFactory.toPoints(format.getInt("PAGMARDER")));
                
        return new LabelJob(this, params, pageSize, margins, format);
    }
    
    
    private void exportCsv(final DataRow params, DataRow format) throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException
    {
        final String csvFile = format.getString("CSVFILE");
        final String csvExec = format.getString("CSVEXEC");
        // The export runs inside a Callback handed to setParameter, and any failure leaves it
        // through sneakyThrow.
        setParameter(new lib.util.Callback() {
            public void run ()
            {
                try
                {
                    CsvFileOutput fwriter = new CsvFileOutput(csvFile);
                    try {
                        DataRow newColumnSet = newColumnSet();//labels
                        // Fills the label columns from the form parameters with no formatters, so
                        // FECHA and PESO stay raw; copyRow does not set ANYO, SERIE or NUMERO.
                        copyRow(newColumnSet, params, null, null);
                        int columnCount = newColumnSet.size();

                        // Writes a header row of column names; DataRow columns are indexed from 1.
                        for (int i = 1; i <= columnCount; ++i) {
                            fwriter.addCell(newColumnSet.getColumnName(i));
                        }
                        fwriter.endRow();
                        // Writes one identical data row per package: BULTOS 3 gives the header
                        // plus 3 rows, and BULTOS 0 gives only the header.
                        int labelCount = newColumnSet.getInt("BULTOS");
                        for (int labelNumber = 0; labelNumber < labelCount; ++labelNumber) {
                            for (int i = 1; i <= columnCount; ++i){ 
                                 fwriter.addCell(newColumnSet.getValue(i));
                            }
                            fwriter.endRow();
                        }
                    } finally {
                        // The file is closed before runCommand, so the command reads the complete
                        // output.
                        fwriter.close();
                    }
                   runCommand(csvExec);
                }
                catch (Throwable t)
                {
                    throw sneakyThrow (t);
                }
            }
        });
    }

    private DataRow loadFormat(Integer format)
        throws ValidationException, EOFException,
               FileNotFoundException, InterruptedIOException, SocketException
    {
        // A one-element array lets the anonymous callback hand back its result; r[0] stays null
        // unless setParameter has run the callback before it returns.
        final DataRow[] r = { null };
        final Connection c = getOwner().getConnection();
        setParameter(new lib.util.Callback ()
            {
                public void run ()
                {
                    r[0] = queryFormat(c, format);
                }
            });
        return r[0];
    }
    
    /**
     * Reads the FORATBULTOS row whose CODIGO matches and copies it into a new DataRow with the
     * same column names, in the same order.
     */
    private DataRow queryFormat(Connection context, Integer format) {
        PreparedStatement statement;
        try {
            statement = context.prepareStatement
    	    ("SELECT * FROM FORATBULTOS WHERE CODIGO=?");
            try {statement.setObject(1, format);
    		  ResultSet rs = statement.executeQuery();
    		  rs.next();
                  ResultSetMetaData md = rs.getMetaData();
                  int columnCount = md.getColumnCount();
                  DataRow newColumns = new DataRow();
                  // Names are added first and values are then set by the same 1-based index, so
                  // each value lands under its own column.
                  for (int columnNumber = 1; columnNumber <= columnCount; ++columnNumber)
                      newColumns.addColumn(md.getColumnName(columnNumber));
                  for (int columnNumber = 1; columnNumber <= columnCount; ++columnNumber)
                      newColumns.set(columnNumber, rs.getObject(columnNumber));
                  return newColumns;
            } finally {
        	// Under JDBC, closing the statement also closes its ResultSet.
        	statement.close();
            }
        } catch (Throwable t) {
            throw sneakyThrow (t);
        }
    }

    void runCommand(String command) {
        try {
            Process p = Processes.exec(command);
            InputStream exitStream = p.getInputStream();
            try {
                InputStream stderr = p.getErrorStream();
                try {
                    // stdout is copied to System.out while stderr is read on a separate thread. Any
                    // stderr text fails the command as an SQLException, whatever the exit value.
                    final StringBuilder errorBuffer = new StringBuilder();
                    final IOException[] errorFailure = { null };
                    // Reading stderr on its own thread keeps a full stderr pipe from blocking the
                    // child process while this thread drains stdout.
                    Thread errorReader = new Thread() {
                        public void run() {
                            try {
                                int c; while ((c = stderr.read()) != -1)
                                    errorBuffer.append((char)c);
                            } catch (IOException e) {
                                errorFailure[0] = e;
                            }
                        }
                    };
                    errorReader.start();
                    // Each byte read from stdout is written to System.out until end of stream.
                    int exitValue; while ((exitValue = exitStream.read()) != -1)
                        System.out.write(exitValue);
                    // Joining first makes sure all stderr text is in errorBuffer, and that any
                    // read failure there is rethrown, before the buffer is checked.
                    errorReader.join();
                    if (errorFailure[0] != null)
                        throw errorFailure[0];
                    p.waitFor();
                    if (errorBuffer.length() > 0)
                        throw new SQLException(errorBuffer.toString());
                } finally {
                    // Streams close in reverse order of opening, stderr first, even when a check
                    // above throws.
                    stderr.close();
                }
            } finally {
                exitStream.close();
            }
        } catch (Throwable t) {
            throw sneakyThrow (t);
        }
    }
    
    /**
     * Records one shipment key; for example, ANYO 24, SERIE "A" and NUMERO 15 give "24,A,15". A
     * row missing any of the three values is ignored.
     */
    void launch(DataRow params) {
        synchronized (selectedShipments) {
            Object year = params.getValue("ANYO");
            Object fiscalSeries = params.getValue("SERIE");
            Object number = params.getValue("NUMERO");
            if (year == null || fiscalSeries == null || number == null) return;

            StringBuilder shipId = new StringBuilder(14);
            shipId.append(year);
            shipId.append(',');
            shipId.append(fiscalSeries);
            shipId.append(',');
            shipId.append(number);

            // Adding a key already present changes nothing, and text order puts "24,A,100" before
            // "24,A,15".
            selectedShipments.add(shipId.toString());
        }
    }

    final boolean hasSelection() {
        synchronized (selectedShipments) {
            return !selectedShipments.isEmpty();
        }
    }
    
    /**
     * Splits each key at its commas into a three-element row of Integer year, String series and
     * Integer number, in the set's order. A non-numeric year or number throws
     * NumberFormatException, and a fourth token throws AssertionError.
     */
    final XArray selectionArray() {
        synchronized (selectedShipments) {
            XArray array = new XArray(selectedShipments.size());
            Iterator i = selectedShipments.iterator();
            while (i.hasNext()) {
                StringTokenizer parts = new StringTokenizer((String) i.next(),",");
                XArray arrayRow = new XArray(3);
                array.add(arrayRow);
                
                arrayRow.add(Integer.valueOf(parts.nextToken()));
                arrayRow.add(parts.nextToken());
                arrayRow.add(Integer.valueOf(parts.nextToken()));
                if (parts.hasMoreTokens()) throw new AssertionError();
            }
            return array;
        }
    }

    final void clearSelection() {
        synchronized (selectedShipments) {
            selectedShipments.clear();
        }
    }
    
    /**
     * Joins the VENALBATPRN queue with delivery notes V, carrier T, its creditor A, contact C (for
     * the agency name) and client D. Only rows with IMPBUL=TRUE are selected, and parameter 1 is
     * the carrier's label format FORATBUL. The text ends with a space so callers can append more
     * conditions.
     */
    protected StringBuilder baseQuery() {
        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT ANYO,SERIE,NUMERO,C.NOMBREF,");
        sqlQuery.append("V.FECHA,V.BULTOS,V.PESO,V.VOLUMEN,V.REFERENCIA,");
        sqlQuery.append("V.ENOMBREF,V.ENOMBREC,V.EDOMICILIO,V.EDOMICILIO2,");
        sqlQuery.append("V.ECPOSTAL,V.EPOBLACION,V.EPROVINCIA,V.EPAIS,V.ETELEFONO,");
        sqlQuery.append("V.TNOMBREF,V.TNOMBREC,V.TDOMICILIO,V.TDOMICILIO2,");
        sqlQuery.append("V.TCPOSTAL,V.TPOBLACION,V.TPROVINCIA,V.TPAIS,V.TTELEFONO,");
        sqlQuery.append("D.TNOMBREF,D.TNOMBREC,D.TDOMICILIO,D.TDOMICILIO2,");
        sqlQuery.append("D.TCPOSTAL,D.TPOBLACION,D.TPROVINCIA,D.TPAIS,D.TTELEFONO ");
        sqlQuery.append("FROM VENALBATPRN,VENALBARANES V,ATRANSPORTES T,");
        sqlQuery.append("ACREEDORES A,CONTACTOS C,CLIENTES D ");
        sqlQuery.append("WHERE IMPBUL=TRUE AND ANYO=V.ANYO ");
        sqlQuery.append("AND SERIE=V.SERIE AND NUMERO=V.NUMERO ");
        sqlQuery.append("AND V.ATRANSPORTE=T.CODIGO AND T.CODIGO=A.CODIGO ");
        sqlQuery.append("AND A.TIPO=C.TIPO AND A.CODIGO=C.CODIGO ");
        sqlQuery.append("AND V.CLIENTE=D.CODIGO ");
        sqlQuery.append("AND T.FORATBUL=? ");
        return sqlQuery;
    }

    SQLQuery buildQuery(Connection context, DataRow params) {
        StringBuilder sqlQuery = baseQuery();
        
        Object atransporte = params.getValue("ATRANSPORTE");
        // A carrier filter becomes parameter 2. For example, FORMATO 5 with ATRANSPORTE 12 binds 5
        // then 12, while without a carrier only 5 is bound.
        if (atransporte != null) sqlQuery.append("AND V.ATRANSPORTE=? ");
        
        sqlQuery.append("ORDER BY ANYO,SERIE,NUMERO");
        SQLQuery query = new SQLQuery(context, sqlQuery.toString());
        query.set(1, params.getValue("FORMATO"));
        if (atransporte != null) query.set(2, atransporte); 
        // The query is executed here, so callers receive it already run.
        query.run();
        return query;
    }
    
    /**
     * These are the 17 label columns shared by fillRow, copyRow and the CSV export.
     */
    protected DataRow newColumnSet(){
        return new DataRow(
                    "ANYO", "SERIE", "NUMERO",
                    "FECHA", "NOMBREF", "NOMBREC", "DOMICILIO", "DOMICILIO2",
                    "CPOSTAL", "POBLACION", "PROVINCIA", "PAIS",
                    "BULTOS", "PESO", "VOLUMEN", "REFERENCIA", "AGENCIA");
    }

    /**
     * Copies one query row into the label columns, formatting FECHA and PESO only when a formatter
     * is given.
     */
    protected void fillRow(DataRow target, SQLQuery source,
            DateFormatter dateFormatter, DecimalFormatter decimalFormatter)
    {
        Object fecha = source.get("V.FECHA");
        Object peso = source.get("V.PESO");
        target.set("ANYO", source.get("ANYO"));
        target.set("SERIE", source.get("SERIE"));
        target.set("NUMERO", source.get("NUMERO"));
        target.set("FECHA",dateFormatter == null ? fecha : dateFormatter.format(fecha));
        target.set("BULTOS", source.get("V.BULTOS"));
        target.set("PESO", decimalFormatter == null ? peso : decimalFormatter.format(peso));
        target.set("VOLUMEN", source.get("V.VOLUMEN"));
        target.set("REFERENCIA", source.get("V.REFERENCIA"));
        target.set("AGENCIA", source.get("C.NOMBREF"));
        
        // The address source is the V.T fields when V.TNOMBREF is set, else V.E when V.ENOMBREF is
        // set, else the client's D.T fields. Only the name decides; the other fields come from the
        // same source even when they are null.
        String destPrefix = "V.T";
        if (source.get("V.TNOMBREF")==null)
            destPrefix = (source.get("V.ENOMBREF")==null) ? "D.T" : "V.E";
        String country = source.getString(destPrefix+"PAIS");
        String phone = source.getString(destPrefix+"TELEFONO");
        // A phone is merged into PAIS: country "ES" with phone "555" gives "ES   Tel: 555", and a
        // phone alone gives "Tel: 555". With no phone, the country is left as is.
        if (phone != null) {
            StringBuilder sb = new StringBuilder();
            if (country != null) sb.append(country + "   ");
            sb.append("Tel: " + phone);
            country = sb.toString();
        }

        target.set("NOMBREF", source.get(destPrefix+"NOMBREF"));
        target.set("NOMBREC", source.get(destPrefix+"NOMBREC"));
        target.set("DOMICILIO", source.get(destPrefix+"DOMICILIO"));
        target.set("DOMICILIO2", source.get(destPrefix+"DOMICILIO2"));
        target.set("CPOSTAL", source.get(destPrefix+"CPOSTAL"));
        target.set("POBLACION", source.get(destPrefix+"POBLACION"));
        target.set("PROVINCIA", source.get(destPrefix+"PROVINCIA"));
        target.set("PAIS", country);
           
    }

    /**
     * Works like fillRow, but reads a flat row that already holds the address plus TELEFONO, and
     * merges the phone into PAIS the same way.
     */
    void copyRow(DataRow target, DataRow source,
            DateFormatter dateFormatter, DecimalFormatter decimalFormatter)
    {
        Object fecha = source.getValue("FECHA");
        Object peso = source.getValue("PESO");

        String country = source.getString("PAIS");
        String phone = source.getString("TELEFONO");
        if (phone != null) {
            StringBuilder sb = new StringBuilder();
            if (country != null) sb.append(country + "   ");
            sb.append("Tel: " + phone);
            country = sb.toString();
        }
                
        target.set("FECHA",dateFormatter == null ? fecha : dateFormatter.format(fecha));
        target.set("NOMBREF", source.getValue("NOMBREF"));
        target.set("NOMBREC", source.getValue("NOMBREC"));
        target.set("DOMICILIO", source.getValue("DOMICILIO"));
        target.set("DOMICILIO2", source.getValue("DOMICILIO2"));
        target.set("CPOSTAL", source.getValue("CPOSTAL"));
        target.set("POBLACION", source.getValue("POBLACION"));
        target.set("PROVINCIA", source.getValue("PROVINCIA"));
        target.set("PAIS", country);
        target.set("BULTOS", source.getValue("BULTOS"));
        target.set("PESO", decimalFormatter == null ? peso : decimalFormatter.format(peso));
        target.set("VOLUMEN", source.getValue("VOLUMEN"));
        target.set("REFERENCIA", source.getValue("REFERENCIA"));
        target.set("AGENCIA", source.getValue("AGENCIA"));
           
    }

    /**
     * Builds a 7-column recipient row from R-prefixed fields. The postal code is joined to the
     * town with three spaces, so "12345" and "Town" give "12345   Town"; with both null, POBLACION
     * is an empty string.
     */
    protected DataRow mapRecipient(DataRow record, DataRow format){
        DataRow receiver =new DataRow(
                "NOMBREF", "NOMBREC", "DOMICILIO", "DOMICILIO2",
                "POBLACION", "PROVINCIA", "PAIS");
        receiver.set("NOMBREF", record.getString("RNOMBREF"));
        receiver.set("NOMBREC", record.getString("RNOMBREC"));
        receiver.set("DOMICILIO", record.getString("RDOMICILIO"));
        receiver.set("DOMICILIO2", record.getString("RDOMICILIO2"));
        StringBuilder town = new StringBuilder();
        if (!record.isNull("RCPOSTAL")) town.append(record.getString("RCPOSTAL")+"   ");
        if (!record.isNull("RPOBLACION")) town.append(record.getString("RPOBLACION"));
        receiver.set("POBLACION",town.toString());
        receiver.set("PROVINCIA", record.getString("RPROVINCIA"));
        receiver.set("PAIS", record.getString("RPAIS"));
        return receiver;
    }

    /**
     * Calls VENALBATPRN_ACTUALIZAR with "IMPBUL" and the key array inside a transaction. The
     * commit runs only after executeUpdate returns, and the statement and transaction are closed
     * in finally blocks either way.
     */
    void markPrinted(final XArray ids, Connection context) {
        try {
            Transaction tx = new Transaction(context);
            try {
        	PreparedStatement st =
        	    context.prepareStatement
        	    ("CALL VENALBATPRN_ACTUALIZAR (?,?)");
        	try {st.setObject(1, "IMPBUL");
        	st.setObject(2, ids);
        	st.executeUpdate();
        	tx.commit();
            } finally {
        	st.close();
        	}
            } finally {tx.close();}
        } 
        catch (Throwable t)
        {
            throw sneakyThrow (t);
        }                
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast is unchecked and erased, so the original throwable propagates as is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) t;
    }

}
