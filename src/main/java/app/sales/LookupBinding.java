/*
 * Ties a group's key fields to a table lookup run from each key field's validator through
 * SqlHelper.rowExists. A found key is saved in a snapshot and causes every other binding of the
 * form to be checked in turn. An empty key clears the dependent fields without any query. The
 * snapshot means that an unchanged key is never looked up twice.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.function.Function;

import javax.swing.JComponent;

import lib.util.TextUtil;
import lib.util.ValueSource;

/// Key fields of a row that must match an existing record of a table.
/// The other fields of the row are disabled and cleared when the key is not found.
class LookupBinding {
    final DataTable2 form;
    final String[] fieldNames;
    /**
     * Number of groups on the form when this binding was created.
     */
    final int groupIndex;
    final String tableName;
    /**
     * Key values as of the last successful lookup or clear; later edits are compared against it.
     */
    private final DataRow snapshot;
    final DataRow values;
    private final String[] disabledNames;
    private final String errorMessage;

    LookupBinding(DataTable2 form, String[] columnNames, DataRow group, String tableName, String errorMessage) {
        this.form = form;
        this.fieldNames = columnNames;
        this.disabledNames = TextUtil.splitList(group.getOtherNames(this.fieldNames));
        this.values = group;
        this.tableName = tableName;
        this.errorMessage = errorMessage;
        this.groupIndex = form.groups.size();
        this.snapshot = new DataRow();

        for(String s : this.fieldNames) {
            this.snapshot.addColumn(s);
        }

        for(int i = 0; i < this.fieldNames.length; ++i) {
            // Only the last key field reports a missing record, and only when errorMessage is set;
            // earlier fields return true even when the lookup fails.
            boolean last = i + 1 == this.fieldNames.length;
            ValueSource field = this.values.getField(this.fieldNames[i]);
            if(field instanceof TextField) {
                TextField txtField = (TextField) field;
                txtField.setValidatorEnabled(true);
                txtField.setValidator((accepted) -> {
                    try {
                        if(accepted && !this.resolve() && last && this.errorMessage != null) {
                            // Thrown inside the try, so the catch shows it and the validator
                            // returns false.
                            throw new SQLException("No se ha encontrado: " + this.errorMessage);
                        }
                    } catch (Exception ex) {
                        form.showError(ex);
                        return false;
                    }
                    return true;
                });
            }
        }

        for(String s : this.disabledNames) {
            ValueSource field = this.values.getField(s);
            if(field instanceof JComponent) {
                ((JComponent) field).setEnabled(false);
            }
        }
    }

    private boolean hasEmptyKey() {
        for(String name : this.fieldNames) {
            if(this.values.isNull(name)) {
                return true;
            }
        }
        return false;
    }

    private void clearDependents() {
        for(String s : this.disabledNames) {
            this.values.set(s, (Object) null);
        }
        this.saveSnapshot();
    }

    final void saveSnapshot() {
        this.snapshot.copyFrom(this.values);
    }

    private boolean keyChanged() {
        // An empty key is reported as unchanged, so no lookup runs, but the dependents are still
        // cleared.
        if(this.hasEmptyKey()) {
            this.clearDependents();
            return false;
        } else {
            return !this.values.sameValues(this.snapshot, this.fieldNames);
        }
    }

    private boolean resolve() throws DatabaseException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
        // Returns true without a query when the key equals the snapshot; leaving a field whose
        // value was already found costs no database call.
        if(!this.keyChanged()) {
            return true;
        } else if(SqlHelper.rowExists(this.form.getConnection(), this.tableName, this.fieldNames, this.values)) {
            this.snapshot.copyFrom(this.values);
            this.resolveOthers();
            return true;
        } else {
            this.clearDependents();
            return false;
        }
    }

    private void resolveOthers() throws DatabaseException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
        // The resolving flag stops a binding checked inside this loop from starting a nested loop
        // of its own, and finally resets it even when a lookup throws.
        if(this.form.bindings != null && !this.form.resolving) {
            try {
                this.form.resolving = true;

                for(LookupBinding fkBinding : (ArrayList<LookupBinding>) this.form.bindings) {
                    if(fkBinding != this) {
                        fkBinding.resolve();
                    }
                }

                // Editing is switched off once all bindings have been checked.
                this.form.setEditing(false);
            } finally {
                this.form.resolving = false;
            }

        }
    }
}
