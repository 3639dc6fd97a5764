package app.sales;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lib.util.XArray;
import lib.util.XMap;

/**
 * FRM_DOCS: the documents attached to records. The documents of a table's records are the rows of
 * DOC plus its name (DOCIVAREP for IVAREP): the record's key columns, NOMBRE, FECHA and FILE, the
 * CODE of the document's entry in FILES (CODE, NAME). The content is the file named by that code in
 * the documents folder of the database (files/database under the base folder).
 * As FRM_DOCS it edits the document rows of the table given with setTable. A procedure that keeps
 * documents attaches one to store a document, to find the documents of a record before deleting the
 * record, and to delete them once the record is gone.
 */
public class DocumentStore extends AbstractLineEditor {
    /** The DOC table and the WHERE of the record's key columns that find was given, and the key's values. */
    private String foundTable;
    private Object[] foundKey;

    /** Stores data (length bytes) as the document name of the record whose key and values are given. */
    public void store(XMap values, String name, int length, InputStream data) throws SQLException {
        Integer code;
        try (PreparedStatement ps = prepare("SELECT CODE FROM FILES ORDER BY CODE DESC"); ResultSet rs = ps.executeQuery()) {
            code = rs.next() ? rs.getInt(1) + 1 : 1;
        }
        File file = new File(folder(), code.toString());
        try {
            Files.createDirectories(file.getParentFile().toPath());
            if (Files.copy(data, file.toPath()) != length) throw new SQLException("El documento " + name + " no está completo.");
            try (PreparedStatement ps = prepare("INSERT INTO FILES (CODE,NAME) VALUES (?,?)")) {
                ps.setObject(1, code);
                ps.setObject(2, name);
                ps.executeUpdate();
            }
            clear();
            getRow().set(values);
            getRow().set("FILE", code);
            insert();
        } catch (IOException e) {
            if (!(e instanceof FileAlreadyExistsException)) file.delete();
            throw new SQLException(e.getMessage(), e);
        } catch (SQLException | RuntimeException e) {
            file.delete();
            throw e;
        }
    }

    /** The codes of the documents of the record of table whose key columns (comma separated) hold key. */
    public List find(String table, String keys, Object[] key) throws SQLException {
        List codes = new ArrayList();
        if (!hasTable("DOC" + table)) return codes;
        String[] columns = splitList(keys);
        StringBuilder sql = new StringBuilder("DOC").append(table);
        for (int i = 0; i < columns.length; i++) sql.append(i == 0 ? " WHERE " : " AND ").append(columns[i]).append("=?");
        foundTable = sql.toString();
        foundKey = key;
        try (PreparedStatement ps = prepare("SELECT FILE FROM " + foundTable)) {
            for (int i = 0; i < columns.length; i++) ps.setObject(i + 1, key[i]);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) codes.add(rs.getObject(1));
            }
        }
        return codes;
    }

    /**
     * Deletes the documents that find gave: their rows, by the record's key and FILE (the DOC table's key, which
     * the engine's DELETE needs), their FILES entries and their files.
     */
    public void deleteAll(List codes) throws SQLException {
        for (Object code : codes) {
            try (PreparedStatement ps = prepare("DELETE FROM " + foundTable + " AND FILE=?")) {
                for (int i = 0; i < foundKey.length; i++) ps.setObject(i + 1, foundKey[i]);
                ps.setObject(foundKey.length + 1, code);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = prepare("DELETE FROM FILES WHERE CODE=?")) {
                ps.setObject(1, code);
                ps.executeUpdate();
            }
            new File(folder(), code.toString()).delete();
        }
    }

    /** The documents folder of the procedure's database. */
    private File folder() throws SQLException {
        return new File(AppPaths.baseDir() + "files", AppPaths.databasePathFromUrl(getConnection().getMetaData().getURL()));
    }

    /**
     * FRM_DOCS, as the Documentos tab (LinesController) calls it: its context names the documents' table and
     * key columns; INSERT stores the values' DATOS (an InputStream of LONGITUD bytes) as store does, and
     * DELETE deletes the document's row, its FILES entry and its file.
     */
    @Override
    public void execute(XArray args) throws SQLException {
        XArray context = (XArray) args.get(args.size() - 1);
        setTable((String) context.get(0), (String) context.get(1));
        if ("INSERT".equals(args.get(0)) && args.get(1) instanceof XMap values) {
            store(values, (String) values.get("NOMBRE"), (Integer) values.get("LONGITUD"), (InputStream) values.get("DATOS"));
            return;
        }
        super.execute(args);
        if (!"DELETE".equals(args.get(0))) return;
        try (PreparedStatement ps = prepare("DELETE FROM FILES WHERE CODE=?")) {
            ps.setObject(1, getBufferRow().get("FILE"));
            ps.executeUpdate();
        }
        new File(folder(), getBufferRow().get("FILE").toString()).delete();
    }
}
