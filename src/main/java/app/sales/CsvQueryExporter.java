/*
 * Runs an SQL query given on the command line and writes its result to a CSV file. exportToCsv
 * reads positional arguments (URL, login, password, output file, query, then an optional
 * separator, text quote, decimal mark and date format). It opens the writer through
 * createCsvWriter and the connection through CsvTableUpdater, then writes a row of type names, a
 * row of column names and one row per record. The two header rows follow the layout that
 * CsvTableUpdater.readHeader reads. Failures go to Errors.report, and the process exits in every
 * case.
 */
package app.sales;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import lib.io.CsvFileOutput;
import lib.util.Errors;
import lombok.SneakyThrows;

public class CsvQueryExporter {
    
    public static void exportToCsv(String args[]) {
        if(args.length == 0 || args[0].equals("-?") || args[0].equals("-help")) {
            System.out.println("\nConsultar hacia archivo csv\n\n" + 
                    "PARAMETROS:  URL login password archivo.csv consulta_sql\n" +
                    "             [separador separadorTexto comaDecimal formatoFecha]\n\n" +
                    "Por defecto:  ; \" , dd/MM/yyyy\n");
            System.exit(0);
        }
        for(int p = 0; p < args.length; p++) {
            System.out.println("PARAMETRO " + p + ":  " + args[p]);
        }
        try(
            CsvFileOutput co = createCsvWriter(args);
            Connection cn = CsvTableUpdater.openConnection(args);
            Statement st = cn.createStatement(); ) {
            ResultSet rs = st.executeQuery(args[4]);
            ResultSetMetaData rmd = rs.getMetaData();
            int n = rmd.getColumnCount();
            for(int i = 1; i <= n; i++) {
                String s = rmd.getColumnTypeName(i);
                // Any type name containing CHAR, such as VARCHAR, is written as plain CHAR, which
                // is the only text type name the importers' header reader accepts.
                if(s.toUpperCase().contains("CHAR")) {
                    s = "CHAR";
                }
                co.addCell(s);
            }
            co.endRow();
            for(int i = 1; i <= n; i++) {
                co.addCell(rmd.getColumnName(i));
            }
            co.endRow();
            int r = 1;
            while(rs.next()) {
                System.out.println("Guardando fila: " + r++);
                for(int i = 1; i <= n; i++) {
                    co.addCell(rs.getObject(i));
                }
                co.endRow();
            }
        } catch(Throwable e) {
            Errors.report(e);
        } finally {
            System.exit(0);
        }
    }

    
    @SneakyThrows
    private static CsvFileOutput createCsvWriter(String args[]) {
        String csv = args[3];
        int p = 5;
        String separador = CsvTableUpdater.stringParam(args, p++, ";");
        char separadorTexto = CsvTableUpdater.charParam(args, p++, '"');
        char comaDecimal = CsvTableUpdater.charParam(args, p++, ',');
        String formatoFecha = CsvTableUpdater.stringParam(args, p++, "dd/MM/yyyy");
        return new CsvFileOutput(csv, separador, separadorTexto, comaDecimal, formatoFecha);
    }
    
}
