/*
 * Loads a CSV file into the database table named after the file, updating the rows that match on
 * key columns and inserting the rest. updateTable reads positional arguments, opens the input and
 * the connection, locks tables and reads a type row and a name row with readHeader. It then
 * prepares an INSERT and, when some columns are marked with '*', an UPDATE. Both statements are
 * bound through the one index list from buildInsertStatement, which puts non-key columns first and
 * key columns last, matching the SET-then-WHERE order of the UPDATE.
 */
package app.sales;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;

import bd4.jdbc.Connector;
import lib.io.CsvFileInput;
import lib.util.Errors;

public class CsvTableUpdater {
    
    private final static boolean 
            XML = false;
    
    public static void updateTable(String args[]) {
        if(args.length == 0 || args[0].equals("-?") || args[0].equals("-help")) {
            System.out.println("\nActualizar tabla desde csv\n\n" + 
                    "PARAMETROS:  URL login password TABLA.csv\n" +
                    "             [separador separadorTexto comaDecimal formatoFecha]\n\n" +
                    "Por defecto:  ; \" , dd/MM/yyyy\n");
            System.exit(0);
        }
        for(int p = 0; p < args.length; p++) {
            System.out.println("PARAMETRO " + p + ":  " + args[p]);
        }
        try(
            CsvFileInput ce = openInput(args);
            Connection cn = openConnection(args); ) {
            cn.setAutoCommit(false);
            lockTables(cn);
            String file = args[3];
            String table = tableNameFromFile(file);
            ArrayList<Integer> tipos = new ArrayList();
            ArrayList<String> columnas = new ArrayList();
            HashSet<String> pk = new HashSet();
            readHeader(ce, tipos, columnas, pk);
            ArrayList<Integer> indexInsert = new ArrayList();
            try(
                PreparedStatement psInsert = buildInsertStatement(
                        cn, table, columnas, pk, indexInsert); 
                PreparedStatement psUpdate = pk.isEmpty() ? null :
                        buildUpdateStatement(cn, table, columnas, pk); ) {
                int r = 1;
                Object row[] = new Object[columnas.size()];
                while(ce.hasNext()) {
                    if(ce.hasMoreColumns()) {
                        System.out.println("Guardando fila: " + r++);
                        readRow(ce, tipos, row);
                        // With key columns, the row is first tried as an UPDATE. When that matches
                        // no row (count 0), the same values are bound to the INSERT, so an
                        // existing key is updated and a new one is inserted.
                        if(psUpdate != null) {
                            bindRow(psUpdate, row, indexInsert);
                            int count = psUpdate.executeUpdate();
                            if(count <= 0) {
                                bindRow(psInsert, row, indexInsert);
                                psInsert.executeUpdate();
                            }
                        } else {
                            bindRow(psInsert, row, indexInsert);
                            psInsert.executeUpdate();
                        }
                    }
                    ce.next();
                }
                cn.commit();
            }
        } catch(Throwable e) {
            Errors.report(e);
            System.exit(1);
        } finally {
            System.exit(0);
        }
    }

    /**
     * Upper-cases the path, drops everything up to the last '/' or '\' and cuts at the first
     * ".CSV" after that point. For data/Ventas.csv, i1 is 5 and i2 is 11, giving VENTAS. Without
     * ".CSV", the whole upper-cased path is returned.
     */
    protected static String tableNameFromFile(String file) {
        String t = file.toUpperCase();
        int i1 = 1 + Math.max(t.lastIndexOf('/'), t.lastIndexOf('\\'));
        int i2 = t.indexOf(".CSV", i1);
        if(i2 > 0) {
            t = t.substring(i1, i2);
        }
        return t;
    }
    
    public static CsvFileInput openInput(String args[]) throws IOException {
        return openInputAt(args, 3);
    }
    
    /**
     * Reads the file name at index p and the optional separator, text quote, decimal mark and date
     * format from the next four indexes. Once the arguments run out, it falls back to ; " , and
     * dd/MM/yyyy.
     */
    public static CsvFileInput openInputAt(String args[], int p) throws IOException {
        String csv = args[p++];
        boolean xml = XML;
        char separador = charParam(args, p++, ';');
        char separadorTexto = charParam(args, p++, '"');
        char comaDecimal = charParam(args, p++, ',');
        String formatoFecha = stringParam(args, p++, "dd/MM/yyyy");
        return new CsvFileInput(csv, xml, separador, separadorTexto, 
                comaDecimal, formatoFecha);
    }
    
    /**
     * Returns the default when index p is past the end, otherwise the first character of the
     * argument. The one-character check only runs when assertions are enabled.
     */
    protected static char charParam(String args[], int p, char predeterminado) {
        if(p >= args.length) {
            return predeterminado;
        }
        assert args[p].length() == 1;
        return args[p].charAt(0);
    }
    protected static String stringParam(String args[], int p, String predeterminado) {
        return p < args.length ? args[p] : predeterminado;
    }

    
    public static Connection openConnection(String args[]) 
            throws SQLException {
        String url = args[0];
        String usuario = args[1];
        String password = args[2];
        return Connector.connect("jdbc:bd4://" + url, usuario, password);
    }
    
    public static void lockTables(Connection cn) throws SQLException {
        try(Statement st = cn.createStatement()) {
            st.executeUpdate("LOCK TABLE * IN EXCLUSIVE MODE");
        }
    }
    
    /**
     * Reads the first CSV row as column types and the second as column names, filling tipos and
     * columnas in the same order. pk receives the names that start with '*', kept with the star.
     * Only the six type names below are accepted, in any case; any other throws IOException, as
     * does a name row whose length differs from the type row.
     */
    protected static void readHeader(
            CsvFileInput ce, ArrayList<Integer> tipos, ArrayList<String> columnas, 
            HashSet<String> pk) throws IOException {
        while(ce.hasMoreColumns()) {
            String s = ce.readString().toUpperCase();
            if(s.equals("CHAR")) {
                tipos.add(Types.CHAR);
            } else if(s.equals("INTEGER")) {
                tipos.add(Types.INTEGER);
            } else if(s.equals("DECIMAL")) {
                tipos.add(Types.DECIMAL);
            } else if(s.equals("DATE")) {
                tipos.add(Types.DATE);
            } else if(s.equals("TIME")) {
                tipos.add(Types.TIME);
            } else if(s.equals("BIT")) {
                tipos.add(Types.BIT);
            } else {
                throw new IOException("Tipo erróneo: " + s);
            }
        }
        ce.next();
        while(ce.hasMoreColumns()) {
            String s = ce.readString();
            // a leading '*' marks a key column
            if(s.charAt(0) == '*') {
                pk.add(s);
            }
            columnas.add(s);
        }
        ce.next();
        if(columnas.size() != tipos.size()) {
            throw new IOException("Número de columnas != tipos");
        }
    }
    
    /**
     * Lists non-key columns first and key columns after them, with the star removed, and records
     * each one's CSV position in indexInsert. For *ID,NAME,PRICE this yields INSERT INTO T
     * (NAME,PRICE,ID) VALUES (?,?,?) and indexInsert [1,2,0].
     */
    private static PreparedStatement buildInsertStatement(
            Connection cn, String table, ArrayList<String> columnas, 
            HashSet<String> pk, ArrayList<Integer> indexInsert) 
            throws SQLException {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO " + table + " (");
        int head = sb.length();
        for(int i = 0; i < columnas.size(); i++) {
            String col = columnas.get(i);
            if(!pk.contains(col)) {
                if(sb.length() > head) sb.append(',');
                sb.append(col);
                indexInsert.add(i);
            }
        }
        for(int i = 0; i < columnas.size(); i++) {
            String col = columnas.get(i);
            if(pk.contains(col)) {
                if(sb.length() > head) sb.append(',');
                assert col.charAt(0) == '*';
                sb.append(col.substring(1));
                indexInsert.add(i);
            }
        }
        sb.append(") VALUES (?");
        for(int i = 1; i < columnas.size(); i++) {
            sb.append(",?");
        }
        sb.append(')');
        assert columnas.size() == indexInsert.size();
        return cn.prepareStatement(sb.toString());
    }
    
    private static PreparedStatement buildUpdateStatement(
            Connection cn, String table, ArrayList<String> columnas,
            HashSet<String> pk) throws SQLException {
        // all stays true only when every unmarked column also appears as a key column, as in
        // *ID,ID, which puts the same name in both SET and WHERE. CASCADE is then added, unless
        // every column is a key, giving UPDATE CASCADE T SET ID=? WHERE ID=?.
        boolean all = true;
        for(String col : columnas) {
            if(col.charAt(0) != '*' && !pk.contains("*" + col)) {
                all = false;
                break;
            }
        }
        if(all && pk.size() == columnas.size()) {
            all = false;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ");
        if(all) {
            sb.append("CASCADE ");
        }
        sb.append(table);
        int head = sb.length();
        for(String col: columnas) {
            if(!pk.contains(col)) {
                sb.append(sb.length() == head ? " SET " : ",");
                sb.append(col).append("=?");
            }
        }
        // SET uses the non-key columns and WHERE the key columns, each in header order, which is
        // the order indexInsert holds. bindRow can therefore bind this statement with that list:
        // for *ID,NAME,PRICE, SET NAME=?,PRICE=? WHERE ID=? takes [1,2,0].
        head = sb.length();
        for(String col: columnas) {
            if(pk.contains(col)) {
                assert col.charAt(0) == '*';
                sb.append(sb.length() == head ? " WHERE " : " AND ");
                sb.append(col.substring(1)).append("=?");
            }
        }
        return cn.prepareStatement(sb.toString());
    }
    
    /**
     * Fills row in header order, converting each cell by its declared type. When a line has fewer
     * cells, the rest are set to null, which also clears values the reused array kept from the
     * previous row.
     */
    protected static void readRow(CsvFileInput ce, ArrayList<Integer> tipos, Object row[]) 
            throws IOException {
        assert tipos.size() == row.length;
        for(int i = 0; i < row.length; i++) {
            Object o = null;
            if(ce.hasMoreColumns()) {
                int tipo = tipos.get(i);
                o = readValue(ce, tipo);
            }
            row[i] = o;
        }
    }
    
    /**
     * Binds parameter k to row[index.get(k-1)], so the parameter order follows the index list
     * rather than the CSV order.
     */
    private static void bindRow(PreparedStatement ps, Object row[],
            ArrayList<Integer> index) throws SQLException {
        int i = 1;
        for(int p : index) {
            ps.setObject(i++, row[p]);
        }
    }
    
    private static Object readValue(CsvFileInput ce, int tipo) throws IOException {
        switch(tipo) {
            case Types.CHAR: 
                return ce.readString();
            case Types.INTEGER: 
                return ce.readInteger();
            case Types.DECIMAL: 
                return ce.readBigDecimal();
            case Types.DATE: 
                return ce.readDate();
            case Types.TIME: 
                return ce.readTime();
            case Types.BIT: 
                return ce.readBoolean();
        }
        throw new AssertionError();
    }
}
