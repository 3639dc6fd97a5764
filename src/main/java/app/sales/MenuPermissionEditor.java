package app.sales;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * FRM_MENPERMISOS: edits a menu permission profile (MENPERMISOS, keyed by CODIGO) of the main
 * database, as MenuPermissionsForm saves it; the form's context value is the list of the menu codes
 * selected in its tree, which become the profile's lines (MENLINEAS) in place of those it had.
 */
public class MenuPermissionEditor extends AbstractLineEditor {

        @Override public void defineTable( ) throws SQLException {
                setTable("MENPERMISOS","CODIGO",true);
        }

        @Override public void insertRow() throws SQLException {
                super.insertRow();
                storeLines();
        }

        @Override public void updateRow() throws SQLException {
                super.updateRow();
                storeLines();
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
