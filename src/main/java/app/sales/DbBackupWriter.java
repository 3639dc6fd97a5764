package app.sales;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

/**
 * Escribe la copia de seguridad de una base a través de su conexión, en el formato que lee
 * DatabaseRestorer (versión 5, comprimido con gzip): "BD4_BACKUP", la versión, "BD4_SCRIPT" y
 * el script de la base (GET DATABASE SCRIPT); "BD4_USERS" y el script de usuarios, permisos y
 * vistas; "SYS.PROCEDURES" y el nombre y el código de cada procedimiento; "SYS.TABLES", el
 * número de tablas y, por cada una, su nombre, su número de filas y las filas.
 */
final class DbBackupWriter {
    static final int VERSION = 5;
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final Connection connection;
    private final File file;
    /** Carpeta wal de la base (copia programada); null en la copia desde el programa. */
    private final File walDir;
    private boolean manual = true;
    private boolean includeVersion;
    private volatile boolean cancelled;

    DbBackupWriter(Connection connection, File file) {
        this(connection, file, null);
    }

    DbBackupWriter(Connection connection, File file, File walDir) {
        this.connection = connection;
        this.file = file;
        this.walDir = walDir;
    }

    void setManual(boolean manual) {
        this.manual = manual;
    }

    /** Marca la copia de una base cuyo punto de control previo no se completó. */
    void setIncludeVersion(boolean includeVersion) {
        this.includeVersion = includeVersion;
    }

    void cancel() {
        this.cancelled = true;
    }

    void write() throws IOException {
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(file.toPath()));
                Statement statement = connection.createStatement()) {
            Channel channel = new OutputChannel(out);
            channel.writeLine("BD4_BACKUP");
            channel.writeInt(VERSION);
            channel.writeLine("BD4_SCRIPT");
            List<String> script = new ArrayList<>();
            try (ResultSet rs = statement.executeQuery("GET DATABASE SCRIPT")) {
                while (rs.next()) {
                    script.add(rs.getString(1));
                }
            }
            writeLines(channel, script);
            ByteBuf users = new ByteBuf();
            int count = SchemaExporter.exportScript(connection, users);
            channel.writeLine("BD4_USERS");
            channel.writeInt(count);
            channel.write(users.array(), 0, users.size());
            List<String> procedures = new ArrayList<>();
            try (ResultSet rs = statement.executeQuery("SELECT NAME,PROSCRIPT FROM SYS.PROCEDURES")) {
                while (rs.next()) {
                    procedures.add(rs.getString(1).trim());
                    procedures.add(rs.getString(2));
                }
            }
            channel.writeLine("SYS.PROCEDURES");
            channel.writeInt(procedures.size() / 2);
            for (String line : procedures) {
                channel.writeLine(line);
            }
            channel.writeLine("SYS.TABLES");
            writeTables(channel, statement);
            channel.flush();
        } catch (SQLException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
        if (cancelled) {
            throw new IOException("Se ha cancelado la copia de seguridad.");
        }
    }

    private static void writeLines(Channel channel, List<String> lines) throws IOException {
        channel.writeInt(lines.size());
        for (String line : lines) {
            channel.writeLine(line);
        }
    }

    /** Las tablas de la base, sin las del sistema, con los nombres que usa DatabaseRestorer. */
    private void writeTables(Channel channel, Statement statement) throws IOException, SQLException {
        Map<String, TableSchema> tables = new TreeMap<>(
                SchemaExporter.loadTables(connection, new StatsRegistry(SystemTables.idAllocator)));
        tables.keySet().removeIf(name -> name.startsWith("SYS."));
        channel.writeInt(tables.size());
        for (Map.Entry<String, TableSchema> entry : tables.entrySet()) {
            TableSchema schema = entry.getValue();
            // The rows are counted while they are read, so they wait in memory until the count is
            // written.
            ByteBuf rows = new ByteBuf();
            int count = 0;
            try (ResultSet rs = statement.executeQuery("SELECT * FROM " + entry.getKey())) {
                while (rs.next() && !cancelled) {
                    Row row = new Row(schema);
                    for (int column = 0; column < schema.getColumnCount(); column++) {
                        row.setValue(column, BaseStatement.toColumnType(schema.getColumn(column), rs.getObject(column + 1)), false);
                    }
                    rows.writeData(row.getBytes());
                    count++;
                }
            }
            channel.writeLine(entry.getKey());
            channel.writeInt(count);
            channel.write(rows.array(), 0, rows.size());
        }
    }

    /**
     * Si la copia parte de un punto de control completo de la base, después del cual se pueden
     * borrar los WAL archivados. Las copias desde el programa no lo miran.
     */
    boolean hasCheckpoint() {
        return !manual && !includeVersion && walDir != null
                && new File(walDir.getParentFile(), "BD4.version").exists();
    }

    /**
     * Borra los WAL archivados antes del último punto de control con más de days días; sin días
     * (WALDAYS vacío) se guardan todos.
     */
    void purgeWal(Integer days) {
        File[] files = walDir.listFiles(File::isFile);
        if (days == null || files == null) {
            return;
        }
        long checkpoint = new File(walDir.getParentFile(), "BD4.version").lastModified();
        long limit = Math.min(checkpoint, System.currentTimeMillis() - days * DAY_MILLIS);
        for (File wal : files) {
            if (wal.getName().startsWith("WAL_") && wal.lastModified() < limit) {
                wal.delete();
            }
        }
    }
}
