/*
 * Runs an SQL query from the command line and writes the result to an .xlsx workbook in the same
 * layout as the CSV exporter. That layout is a row of type names with CHAR-like names collapsed to
 * CHAR, a row of column names, then one row per record. The arguments are URL, login, password,
 * output file and query. Failures go to Errors.report, and the process exits afterwards.
 */
package app.sales;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import lib.io.XlsxFileOutput;
import lib.util.Errors;

public class XlsQueryExporter {
    public static void exportToXls(String args[]) {
        if(args.length == 0 || args[0].equals("-?") || args[0].equals("-help")) {
            System.out.println("\nConsultar hacia archivo xls\n\n" + 
                    "PARAMETROS:  URL login password archivo.xlsx consulta_sql\n");
            System.exit(0);
        }
        try(
            XlsxFileOutput xo = new XlsxFileOutput(toXlsxFile(args[3]));
            Connection cn = CsvTableUpdater.openConnection(args);
            Statement st = cn.createStatement(); ) {
            ResultSet rs = st.executeQuery(args[4]);
            ResultSetMetaData rmd = rs.getMetaData();
            int n = rmd.getColumnCount();
            for(int i = 1; i <= n; i++) {
                String s = rmd.getColumnTypeName(i);
                if(s.toUpperCase().contains("CHAR")) {
                    s = "CHAR";
                }
                xo.addCell(s);
            }
            xo.endRow();
            for(int i = 1; i <= n; i++) {
                xo.addCell(rmd.getColumnName(i));
            }
            xo.endRow();
            int r = 1;
            while(rs.next()) {
                System.out.println("Guardando fila: " + r++);
                for(int i = 1; i <= n; i++) {
                    xo.addCell(rs.getObject(i));
                }
                xo.endRow();
            }
        } catch(Throwable e) {
            Errors.report(e);
        } finally {
            System.exit(0);
        }
    }
    
    /**
     * Keeps a name that already ends in .xlsx in any case. Otherwise it drops the text after the
     * last dot and appends .xlsx, so out.csv becomes out.xlsx and report becomes report.xlsx.
     */
    private static File toXlsxFile(String csv) {
        if(csv.toLowerCase().endsWith(".xlsx")) {
            return new File(csv);
        }
        int i = csv.lastIndexOf('.');
        if(i >= 0) {
            csv = csv.substring(0, i);
        }
        return new File(csv + ".xlsx");
    }
}
