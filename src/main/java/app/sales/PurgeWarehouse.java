package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;

// Mantenimiento del almacén: depura fabricaciones, ajustes y traspasos de los
// ejercicios hasta el elegido, y las series y artículos sin existencias ni uso

/**
 * DEPURAR_ALMACEN (year, manufacturing, adjustments, transfers, unused serials, unused
 * articles), as WarehouseDebugWindow calls it: deletes, with their lines, the finished
 * manufacturing orders (FABRICACION of SITUACION '2'), the stock adjustments and the transfers of
 * the years up to the given one; and the serials (ARTSERIES) and hidden articles (OCULTO) that
 * have no stock left in any warehouse. Each kind is its own transaction, and reports how many it
 * deleted; the stock is not moved, as the documents deleted were already counted in it.
 */
public class PurgeWarehouse extends MaintenanceTask {

    @Override
    public void execute(XArray values) throws SQLException {
        // What comes before the next year goes.
        Integer year = (Integer) values.get(0) + 1;
        XDate limit = new XDate(year * 10000 + 101);
        if (Boolean.TRUE.equals(values.get(1))) purge("Depurando fabricaciones", "SELECT EXCLUSIVE ANYO,SERIE,NUMERO FROM FABRICACION WHERE ANYO<? AND SITUACION='2'", year, "FABRICENT", "FABRICSAL", "FABRICACION");
        if (Boolean.TRUE.equals(values.get(2))) purge("Depurando ajustes", "SELECT EXCLUSIVE ALMACEN,FECHA FROM AJUSTES WHERE FECHA<?", limit, "AJUSLIN", "AJUSTES");
        if (Boolean.TRUE.equals(values.get(3))) purge("Depurando traspasos", "SELECT EXCLUSIVE ANYO,NUMERO FROM TRASPASOS WHERE ANYO<?", year, "TRASPLIN", "TRASPASOS");
        if (Boolean.TRUE.equals(values.get(4))) purgeUnused("Depurando series", "SELECT EXCLUSIVE ARTICULO,SERIE FROM ARTSERIES", "ARTSERALM", "ARTSERIES");
        if (Boolean.TRUE.equals(values.get(5))) purgeUnused("Depurando artículos", "SELECT EXCLUSIVE CODIGO FROM ARTICULOS WHERE OCULTO", "ARTICALM", "ARTICULOS");
    }

    /** Deletes the rows of the tables with each key that the select gives, in the order given. */
    private void purge(String title, String select, Object limit, String... tables) throws SQLException {
        transaction(true);
        try (PreparedStatement ps = prepare(select)) {
            ps.setObject(1, limit);
            ResultSet rs = ps.executeQuery();
            String[] key = keyColumns(rs);
            int count = 0;
            showProgress(title, count);
            while (rs.next()) {
                showProgress(title, ++count);
                for (String table : tables) delete(table, key, rs);
            }
        }
        transaction(false);
    }

    /**
     * Deletes the serials or articles that the select gives and whose stock rows (ARTSERALM,
     * ARTICALM) all hold no units, with those rows.
     */
    private void purgeUnused(String title, String select, String stock, String table) throws SQLException {
        transaction(true);
        try (PreparedStatement ps = prepare(select)) {
            ResultSet rs = ps.executeQuery();
            String[] key = keyColumns(rs);
            String[] stockKey = key.length > 1 ? key : new String[] {"ARTICULO"};
            int count = 0;
            showProgress(title, count);
            while (rs.next()) {
                if (hasStock(stock, stockKey, rs)) continue;
                showProgress(title, ++count);
                delete(stock, stockKey, rs);
                delete(table, key, rs);
            }
        }
        transaction(false);
    }

    private boolean hasStock(String stock, String[] key, ResultSet row) throws SQLException {
        try (PreparedStatement ps = prepare("SELECT STOCKUNI FROM " + stock + where(key) + " AND STOCKUNI<>0")) {
            for (int i = 0; i < key.length; i++) ps.setObject(i + 1, row.getObject(i + 1));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    private void delete(String table, String[] key, ResultSet row) throws SQLException {
        try (PreparedStatement ps = prepare("DELETE FROM " + table + where(key))) {
            for (int i = 0; i < key.length; i++) ps.setObject(i + 1, row.getObject(i + 1));
            ps.executeUpdate();
        }
    }

    private static String[] keyColumns(ResultSet rs) throws SQLException {
        String[] key = new String[rs.getMetaData().getColumnCount()];
        for (int i = 0; i < key.length; i++) key[i] = rs.getMetaData().getColumnLabel(i + 1);
        return key;
    }

    private static String where(String[] key) {
        StringBuilder sb = new StringBuilder(" WHERE ");
        for (int i = 0; i < key.length; i++) sb.append(i == 0 ? "" : " AND ").append(key[i]).append("=?");
        return sb.toString();
    }
}
