/*
 * Deletes the rows listed in a CSV file from the database table named after that file. deleteRows
 * reuses CsvTableUpdater to open the file and the connection, lock tables and read the two header
 * rows. It then builds one parameterized DELETE whose conditions are the key columns, or every
 * column when none is marked. For each data row, the condition values are picked out, bound and
 * run, and all the deletes are committed together at the end.
 */
package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

import lib.io.CsvFileInput;
import lib.util.Errors;

public class CsvRowDeleter {
    
    public static void deleteRows(String args[]) {
        if(args.length == 0 || args[0].equals("-?") || args[0].equals("-help")) {
            System.out.println("\nBorrar en tabla desde csv\n\n" + 
                    "PARAMETROS:  URL login password TABLA.csv\n" +
                    "             [separador separadorTexto comaDecimal formatoFecha]\n\n" +
                    "Por defecto:  ; \" , dd/MM/yyyy\n");
            System.exit(0);
        }
        for(int p = 0; p < args.length; p++) {
            System.out.println("PARAMETRO " + p + ":  " + args[p]);
        }
        try(
            CsvFileInput ce = CsvTableUpdater.openInput(args);
            Connection cn = CsvTableUpdater.openConnection(args); ) {
            // Auto-commit is turned off before the lock, so the lock statement and every delete
            // run in the one transaction that the commit below ends.
            cn.setAutoCommit(false);
            CsvTableUpdater.lockTables(cn);
            String file = args[3];
            String table = CsvTableUpdater.tableNameFromFile(file);
            ArrayList<Integer> tipos = new ArrayList();
            ArrayList<String> columnas = new ArrayList();
            HashSet<String> pk = new HashSet();
            CsvTableUpdater.readHeader(ce, tipos, columnas, pk);
            // With key columns marked by a leading '*', as for the updater, only they name the
            // rows to delete; otherwise every column does.
            ArrayList<Integer> claves = new ArrayList();
            ArrayList<String> condiciones = new ArrayList();
            for(int i = 0; i < columnas.size(); i++) {
                String col = columnas.get(i);
                if(pk.isEmpty() || pk.contains(col)) {
                    claves.add(i);
                    // Key names keep their '*' in the header lists, so it is stripped here. For
                    // example, the header *ID,NAME gives claves [0] and the condition ID, while
                    // the unmarked ID,NAME gives [0,1] and the conditions ID and NAME.
                    condiciones.add(pk.isEmpty() ? col : col.substring(1));
                }
            }
            try(PreparedStatement ps = buildDeleteStatement(cn, table, condiciones); ) {
                int r = 1;
                Object row[] = new Object[columnas.size()];
                while(ce.hasNext()) {
                    // Rows with no cells are skipped, but ce.next() below still runs, so the
                    // reader always advances.
                    if(ce.hasMoreColumns()) {
                        System.out.print("Borrando fila: " + r++);
                        CsvTableUpdater.readRow(ce, tipos, row);
                        Object valores[] = claves.stream().map(i -> row[i]).toArray();
                        bindValues(ps, valores); 
                        int count;
                        try {
                            count = ps.executeUpdate();
                            if(count == 0) {
                                System.out.print("  >>  no se ha borrado");
                            }
                        } catch(SQLException e) {
                            System.out.print("  >>  no se ha borrado:\n" + e);
                        }
                        System.out.println();
                    }
                    ce.next();
                }
            }
            cn.commit();
        } catch(Throwable e) {
            Errors.report(e);
            System.exit(1);
        } finally {
            System.exit(0);
        }
    }

    /**
     * Joins one col=? test per condition with AND, for example DELETE FROM VENTAS WHERE ID=? AND
     * NAME=?. The list must hold at least one name, because the first test is taken with get(0).
     */
    private static PreparedStatement buildDeleteStatement(
            Connection cn, String table, ArrayList<String> columnas) 
            throws SQLException {
        StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM " + table + " WHERE ");
        sb.append(columnas.get(0) + "=?");
        for(int i = 1; i < columnas.size(); i++) {
            sb.append(" AND " + columnas.get(i) + "=?");
        }
        return cn.prepareStatement(sb.toString());
    }

    private static void bindValues(PreparedStatement ps, Object row[])
            throws SQLException {
        for(int i = 0; i < row.length; i++) {
            ps.setObject(i + 1, row[i]);
        }
    }

}
