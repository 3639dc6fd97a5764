/*
 * Reads the engine's SYS catalog tables over JDBC for one of two uses: building TableSchema
 * objects with their columns, index column lists and StatsRegistry values, or writing a script of
 * CREATE USER, GRANT and CREATE VIEW lines to a Channel. Each public method opens one Statement
 * and runs its queries on it one after another, closing each ResultSet before the next query
 * starts. Rows are grouped into tables and index trees only because the ORDER BY clauses keep
 * related rows together. In loadTables the column pass must run before the index pass, because
 * index rows look up their table in the map that the column pass fills.
 */
package app.sales;

import bd4.jdbc.EngineConnection;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class SchemaExporter {
    /**
     * Returns one TableSchema per table, in CREATOR and TBNAME order, each holding its columns in
     * COLSEQ order; an empty catalog gives an empty list. Unlike loadTables, it records no
     * statistics and no indexes.
     */
    public static ArrayList loadColumns(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            var schemas = new ArrayList<>();
            TableSchema schema = null;
            try (ResultSet rs = statement.executeQuery(
                    "SELECT CREATOR,TBNAME,NAME,COLTYPE,LENGTH FROM SYS.COLUMNS ORDER BY CREATOR,TBNAME,COLSEQ")) {
                while (rs.next()) {
                    var owner = rs.getString("CREATOR");
                    var table = rs.getString("TBNAME");
                    var key = owner + '.' + table;
                    var name = rs.getString("NAME");
                    var type = rs.getShort("COLTYPE");
                    var length = rs.getInt("LENGTH");
                    // A row whose CREATOR.TBNAME differs from the current schema's qualified name
                    // starts a new schema, so each table comes out as one entry only because the
                    // ORDER BY keeps its rows together.
                    if ((schema == null) || !schema.getQualifiedName().equals(key)) {
                        schema = new TableSchema(owner, table, null);
                        schemas.add(schema);
                    }
                    schema.addColumn(name, type, length, true);
                }
            }
            return schemas;
        }
    }

    /**
     * Returns a map from qualified table name to TableSchema, filling in columns and index column
     * lists and recording per-table and per-index values in stats along the way.
     */
    public static Map loadTables(Connection connection, StatsRegistry stats) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            var tables = new HashMap<String,TableSchema>();
            // readColumns must run first, because readIndexes looks up each index row's table in
            // the map this pass fills and uses the result directly.
            readColumns(statement, tables, stats);
            readIndexes(statement, tables, stats);
            return tables;
        }
    }

    private static void readColumns(
            Statement statement, Map tables, StatsRegistry stats) throws SQLException {
        TableSchema current = null;
        try (ResultSet rs = statement.executeQuery(
                "SELECT CREATOR,TBNAME,NAME,COLTYPE,LENGTH,T.POSITION"
                + " FROM SYS.COLUMNS,SYS.TABLES T"
                + " WHERE CREATOR=T.CREATOR AND TBNAME=T.NAME"
                + " ORDER BY CREATOR,TBNAME,COLSEQ")) {
            while (rs.next()) {
                var owner = rs.getString("CREATOR");
                var table = rs.getString("TBNAME");
                var key = owner + '.' + table;
                var name = rs.getString("NAME");
                var type = rs.getShort("COLTYPE");
                var length = rs.getInt("LENGTH");
                if ((current == null) || !current.getQualifiedName().equals(key)) {
                    current = new TableSchema(owner, table, null);
                    tables.put(current.getQualifiedName(), current);
                    // The joined POSITION value is the same on every row of a table, so it is
                    // recorded once, on the first row of each table.
                    stats.setCount(current, rs.getInt("T.POSITION"));
                }
                current.addColumn(name, type, length, true);
            }
        }
    }

    private static void readIndexes(
            Statement statement, Map tables, StatsRegistry stats) throws SQLException {
        try (ResultSet rs = statement.executeQuery(
                "SELECT CREATOR,TBNAME,TREESEQ,COLSEQ,COLNAME,COLASC,T.ISUNIQUE,T.COLCOUNT,T.POSITION"
                + " FROM SYS.COLSTREES,SYS.TREES T"
                + " WHERE CREATOR=T.CREATOR AND TBNAME=T.TBNAME AND TREESEQ=T.TREESEQ"
                + " ORDER BY CREATOR,TBNAME,TREESEQ,COLSEQ")) {
            while (rs.next()) {
                var owner = rs.getString("CREATOR");
                var table = rs.getString("TBNAME");
                var treeSeq = rs.getInt("TREESEQ");
                var colSeq = rs.getInt("COLSEQ");
                var column = rs.getString("COLNAME");
                var ascending = rs.getBoolean("COLASC");
                // The key is built the same way as in readColumns, so a tree's table is found only
                // if that table also has rows in SYS.COLUMNS.
                var schema = (TableSchema) tables.get(owner + '.' + table);
                ColumnList index;
                // A tree number below the schema's current index count is taken as an index
                // already built for this table and is fetched by that number. Otherwise a
                // ColumnList is built from T.ISUNIQUE, T.COLCOUNT and T.POSITION, which are read
                // only at that point. The ORDER BY keeps all rows of one tree together, in COLSEQ
                // order.
                if (treeSeq < schema.getIndexCount()) {
                    index = schema.getIndex(treeSeq);
                } else {
                    var unique = rs.getBoolean("T.ISUNIQUE");
                    var count = rs.getInt("T.COLCOUNT");
                    var value = rs.getInt("T.POSITION");
                    index = new ColumnList(treeSeq, unique, count);
                    schema.addColumnList(index);
                    stats.setValue(schema, treeSeq, value);
                }
                // Each column goes into the COLSEQ slot of the list, paired with the column
                // definition found by name and with its ascending flag.
                var columnDef = schema.findColumn(column);
                index.setColumn(colSeq, new IndexColumn(columnDef, ascending));
            }
        }
    }

    /**
     * Writes users, then table grants, then column grants, then views, so each login is created
     * before any line that names it. Returns the total number of statements written; a user counts
     * once even when key bytes follow its line.
     */
    public static int exportScript(Connection connection, Channel output)
            throws IOException, SQLException {
        try (Statement statement = connection.createStatement()) {
            var count = exportUsers(connection, statement, output);
            count += exportTableGrants(statement, output);
            count += exportColumnGrants(statement, output);
            count += exportViews(statement, output);
            return count;
        }
    }

    /**
     * Writes one CREATE USER line for each SYS.USERS row except DBA, ordered by group and then
     * login, and returns how many it wrote.
     */
    private static int exportUsers(Connection connection, Statement statement, Channel output)
            throws IOException, SQLException {
        int count = 0;
        try (ResultSet rs = statement.executeQuery(
                "SELECT * FROM SYS.USERS WHERE LOGIN<>'DBA' ORDER BY USERGROUP,LOGIN")) {
            // Worked out once per call from the connection URL; it decides whether the extended
            // user columns and stored keys are read at all.
            var extended = usesExtendedUsers(connection);
            var cmd = new StringBuilder();
            while (rs.next()) {
                var login = rs.getString("LOGIN");
                var name = quoteValue(rs, "NAME");
                var group = rs.getString("USERGROUP");
                var key = fetchUserKey(connection, extended, login);
                // Only a 16-byte key is written. In that case the command has '?' in the key
                // position and the raw key bytes are written right after the line; no key, or a
                // key of any other length, gives NULL.
                var hasKey = (key != null) && (key.length == 16);
                // Without the extended columns, MAXCONN is still written, as 0.
                var conns = extended ? rs.getInt("MAXCONN") : 0;
                var email = extended ? rs.getString("EMAIL") : null;
                // getObject keeps a SQL NULL as null, so DAYS2FA is then left out instead of being
                // written as 0.
                var days2fa = extended ? ((Integer) rs.getObject("DAYS2FA")) : null;
                var data2fa = extended ? rs.getString("DATA2FA") : null;
                // The builder is reused and cleared for each row. Example: login CLERK, name A'B,
                // no group and not extended gives CREATE USER CLERK,NULL SET
                // NAME='A\'B',MAXCONN=0.
                cmd.setLength(0);
                cmd.append("CREATE USER ").append(login).append(',');
                cmd.append(hasKey ? '?' : "NULL");
                cmd.append(" SET NAME=").append(name);
                if (group != null) {
                    cmd.append(",USERGROUP=").append(quoteValue(rs, "USERGROUP"));
                }
                cmd.append(",MAXCONN=").append(conns);
                if (email != null) {
                    cmd.append(",EMAIL=").append(quoteValue(rs, "EMAIL"));
                }
                if (days2fa != null) {
                    cmd.append(",DAYS2FA=").append(days2fa);
                }
                if (data2fa != null) {
                    cmd.append(",DATA2FA=").append(quoteValue(rs, "DATA2FA"));
                }
                output.writeLine(cmd.toString());
                if (hasKey) {
                    output.write(key);
                }
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the value as a single-quoted literal, with a backslash put before each backslash and
     * each single quote, so it's becomes 'it\'s'. SQL NULL becomes the bare word NULL. These are
     * exactly the two escapes SqlTokenizer accepts inside a string.
     */
    private static String quoteValue(ResultSet rs, String column) throws SQLException {
        var value = rs.getString(column);
        if (value == null) {
            return "NULL";
        }
        var length = value.length();
        var sb = new StringBuilder();
        sb.append('\'');
        for (var i = 0; i < length; i++) {
            var ch = value.charAt(i);
            if ((ch == '\\') || (ch == '\'')) {
                sb.append('\\');
            }
            sb.append(ch);
        }
        sb.append('\'');
        return sb.toString();
    }

    /**
     * Writes one GRANT per SYS.TABGRANTS row and returns the count. TYPE codes I, S, U and D map
     * to INSERT, SELECT, UPDATE and DELETE; any other code, null included, throws AssertionError
     * and ends the whole export.
     */
    private static int exportTableGrants(Statement statement, Channel output)
            throws IOException, SQLException {
        int count = 0;
        try (ResultSet rs = statement.executeQuery("SELECT * FROM SYS.TABGRANTS ORDER BY LOGIN,TYPE")) {
            var cmd = new StringBuilder();
            while (rs.next()) {
                var type = rs.getString("TYPE");
                var owner = rs.getString("CREATOR");
                cmd.setLength(0);
                cmd.append("GRANT ");
                if ("I".equals(type)) {
                    cmd.append("INSERT");
                } else if ("S".equals(type)) {
                    cmd.append("SELECT");
                } else if ("U".equals(type)) {
                    cmd.append("UPDATE");
                } else if ("D".equals(type)) {
                    cmd.append("DELETE");
                } else {
                    throw new AssertionError();
                }
                cmd.append(" ON ");
                // Tables owned by DBA are named without an owner prefix. Example: TYPE S, owner
                // DBA, table ORDERS and login CLERK give GRANT SELECT ON ORDERS TO CLERK.
                if (!"DBA".equals(owner)) {
                    cmd.append(owner).append('.');
                }
                cmd.append(rs.getString("TBNAME"));
                cmd.append(" TO ");
                cmd.append(rs.getString("LOGIN"));
                output.writeLine(cmd.toString());
                count++;
            }
        }
        return count;
    }

    /**
     * Works like exportTableGrants but per column. Only S and U are accepted, and the column goes
     * in parentheses after the privilege, as in GRANT UPDATE(PRICE) ON APP.ITEMS TO CLERK.
     */
    private static int exportColumnGrants(Statement statement, Channel output)
            throws IOException, SQLException {
        int count = 0;
        try (ResultSet rs = statement.executeQuery("SELECT * FROM SYS.COLGRANTS ORDER BY LOGIN,TYPE")) {
            var cmd = new StringBuilder();
            while (rs.next()) {
                var type = rs.getString("TYPE");
                var owner = rs.getString("CREATOR");
                cmd.setLength(0);
                cmd.append("GRANT ");
                if ("S".equals(type)) {
                    cmd.append("SELECT");
                } else if ("U".equals(type)) {
                    cmd.append("UPDATE");
                } else {
                    throw new AssertionError();
                }
                cmd.append('(').append(rs.getString("COLNAME")).append(')');
                cmd.append(" ON ");
                if (!"DBA".equals(owner)) {
                    cmd.append(owner).append('.');
                }
                cmd.append(rs.getString("TBNAME"));
                cmd.append(" TO ");
                cmd.append(rs.getString("LOGIN"));
                output.writeLine(cmd.toString());
                count++;
            }
        }
        return count;
    }

    /**
     * Writes one CREATE VIEW per SYS.VIEWS row. The view name is prefixed by LOGIN and the base
     * table by CREATOR, and each prefix is left out when it is DBA.
     */
    private static int exportViews(Statement statement, Channel output)
            throws IOException, SQLException {
        int count = 0;
        try (ResultSet rs = statement.executeQuery("SELECT * FROM SYS.VIEWS ORDER BY LOGIN,NAME")) {
            var cmd = new StringBuilder();
            while (rs.next()) {
                var login = rs.getString("LOGIN");
                var columns = rs.getString("COLUMNS");
                var owner = rs.getString("CREATOR");
                var condition = rs.getString("CONDITION");
                cmd.setLength(0);
                cmd.append("CREATE VIEW ");
                if (!"DBA".equals(login)) {
                    cmd.append(login).append('.');
                }
                cmd.append(rs.getString("NAME"));
                // A null COLUMNS value selects all columns. COLUMNS and CONDITION text is copied
                // as stored, with no quoting.
                cmd.append(" AS SELECT ").append((columns == null) ? "*" : columns);
                cmd.append(" FROM ");
                if (!"DBA".equals(owner)) {
                    cmd.append(owner).append('.');
                }
                cmd.append(rs.getString("TBNAME"));
                if (condition != null) {
                    cmd.append(" WHERE ").append(condition);
                }
                output.writeLine(cmd.toString());
                count++;
            }
        }
        return count;
    }

    /**
     * Takes the text after the last '/' of the connection URL, or the whole URL when it has no
     * '/', and returns what SchemaCatalog.isPlain reports for it.
     */
    private static boolean usesExtendedUsers(Connection connection) throws SQLException {
        var url = connection.getMetaData().getURL();
        var index = url.lastIndexOf('/');
        return SchemaCatalog.isPlain(url.substring(index + 1));
    }

    private static byte[] fetchUserKey(
            Connection connection, boolean extended, String login) throws SQLException {
        // When extended is true the connection must be an EngineConnection; when it is false no
        // key is fetched and null is returned.
        return extended ? ((EngineConnection) connection).loadFile(login) : null;
    }
}
