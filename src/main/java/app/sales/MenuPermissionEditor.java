package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * FRM_MENPERMISOS: edits a menu permission profile (MENPERMISOS, keyed by CODIGO) of the year,
 * as MenuPermissionsForm saves it; the form's context value is the list of the menu codes
 * selected in its tree, which become the profile's lines (MENLINEAS) in place of those it had.
 * The profile's code and name go to MENPERMISOS of the main database too, where the users window
 * gives it to users (USUARIOS.MENPERMISO).
 */
public class MenuPermissionEditor extends AbstractLineEditor {

        @Override public void defineTable( ) throws SQLException {
                setTable("MENPERMISOS","CODIGO",true);
        }

        @Override public void insertRow() throws SQLException {
                super.insertRow();
                storeLines();
                storeInMain(false);
        }

        @Override public void updateRow() throws SQLException {
                super.updateRow();
                storeLines();
                storeInMain(false);
        }

        @Override public void deleteRow() throws SQLException {
                super.deleteRow();
                storeInMain(true);
        }

        /** The profile's row of the main database: deleted, or written with the code and name of the year's. */
        private void storeInMain(boolean delete) throws SQLException {
                try (Connection main=openConnection(SchemaCatalog.prefixOf(getDatabaseName()),"DBA")) {
                        main.setAutoCommit(false);
                        try (PreparedStatement remove=main.prepareStatement("DELETE FROM MENPERMISOS WHERE CODIGO=?")) {
                                remove.setObject(1,getBufferRow().get("CODIGO")==null ? getRow().get("CODIGO") : getBufferRow().get("CODIGO"));
                                remove.executeUpdate();
                        }
                        if (!delete) try (PreparedStatement insert=main.prepareStatement("INSERT INTO MENPERMISOS (CODIGO,NOMBRE) VALUES (?,?)")) {
                                insert.setObject(1,getRow().get("CODIGO"));
                                insert.setObject(2,getRow().get("NOMBRE"));
                                insert.executeUpdate();
                        }
                        main.commit();
                }
        }

        private void storeLines() throws SQLException {
                Object code=getRow().get("CODIGO");
                try (PreparedStatement delete=prepare("DELETE FROM MENLINEAS WHERE MENPERMISO=?")) {
                        delete.setObject(1,getBufferRow().get("CODIGO")==null ? code : getBufferRow().get("CODIGO"));
                        delete.executeUpdate();
                }
                try (PreparedStatement insert=prepare("INSERT INTO MENLINEAS (MENPERMISO,MENU) VALUES (?,?)")) {
                        for (Object menu : (XArray)getOption()) {
                                insert.setObject(1,code);
                                insert.setObject(2,menu);
                                insert.executeUpdate();
                        }
                }
        }
}
