/*
 * Edits warehouse adjustment types in AJUSTIPOS: a code key, a required name, separate indexes on
 * each, and the name as the owner window's search field. Type 1 is guarded, throwing SQLException.
 * updateRecord refuses it once the row differs from the original, and delete refuses it outright.
 * Other codes go on to BaseForm.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JComponent;

/**
 * Editor del tipo de ajustes.
 */
class WarehouseAdjustTypeEditor extends BaseForm {

    // -- Campos --
    private LookupField codeField = new LookupField(2);
    private TextField nameField = new TextField(30);

    final WarehouseAdjustTypeWindow owner;

    /**
     * Crea el editor.
     * 
     * @param owner  la ventana principal
     */
    WarehouseAdjustTypeEditor(WarehouseAdjustTypeWindow owner) {
        super(owner, "AJUSTIPOS", "Tipos de ajustes de almacén");
        this.owner = owner;

        // Configura columnas
        getRow().bind("CODIGO", codeField);
        getRow().bind("NOMBRE", nameField);
        setKeyColumns("CODIGO");
        addIndex("CODIGO");
        addIndex("NOMBRE");

        // Define validación
        setRequiredColumn("NOMBRE", "Nombre");

        FormPanel panel = new FormPanel();

        panel.addRow("Código:", codeField);
        panel.addRow("Nombre:", nameField, Icons.SEARCH);
        // Makes the name field the window's search field, matching the search icon in its row.
        owner.setSearchable(new JComponent[] { nameField });
        getContentPanel().add(panel);
    }

    // ═══════════════════════════════════════════════════
    // Métodos sobrecargados
    // ════════════════════════─══════════════════════════

    @Override
    public void updateRecord() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
        // Both conditions must hold: saving type 1 unchanged still reaches super.updateRecord,
        // while renaming it throws. The code comes from the field's current value, not from the
        // original row.
        if (!getRow().equals(getOriginalRow()) && codeField.getInteger().intValue() == 1)
            throw new SQLException("No se puede modificar el tipo 1.");
        else
            super.updateRecord();
    }

    @Override
    public void delete() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
        // Unlike the update guard, this refuses type 1 whether or not the row was edited.
        if (codeField.getInteger().intValue() == 1)
            throw new SQLException("No se puede borrar el tipo 1.");
        else
            super.delete();
    }
}
