/*
 * Wraps one input component of a DataTable2 grid, keeping the form's selected row and column in
 * step with focus and turning key presses into grid navigation. On focus gain the cell records its
 * position. On focus loss it ends editing and highlights a text field whose value differs from the
 * stored one. Left and right move between rows and up and down between columns, skipping disabled
 * cells; running past the first or last column calls the form's prevRow or nextRow and then
 * refocuses the selected cell. Enter commits, switches editing mode or moves one row on, depending
 * on what is filled in and enabled.
 */
package app.sales;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComponent;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;

import lib.util.ObjectUtil;
import lib.util.ValueSource;

class GridCell implements FocusListener, KeyListener, ValueSource {
    private final int gridRow;
    private final int gridCol;
    /**
     * Must also be a JComponent, since getComponent casts it for listeners, borders and focus.
     */
    final ValueSource component;
    final DataTable2 form;

    GridCell(DataTable2 form, int gridRow, int gridCol, ValueSource comp) {
        this.form = form;
        this.gridRow = gridRow;
        this.gridCol = gridCol;
        this.component = comp;
        this.getComponent().addFocusListener(this);
        this.getComponent().addKeyListener(this);
        // The left edge always uses the strong line color; the top edge is strong only in column 0
        // and light elsewhere.
        Color color = gridCol == 0 ? UiUtil.LINE_COLOR : UiUtil.LIGHT_LINE_COLOR;
        CompoundBorder compoundBorder = new CompoundBorder(
                new MatteBorder(0, 1, 0, 0, UiUtil.LINE_COLOR),
                new MatteBorder(1, 0, 0, 0, color));
        this.getComponent().setBorder(new CompoundBorder(compoundBorder, UiUtil.CELL_BORDER));
        if(comp instanceof TextField) {
            TextField txtField = (TextField) comp;
            // The input verifier is removed, and selection colors are set to black text on white
            // so that selected text looks like plain text.
            txtField.setInputVerifier(null);
            txtField.setSelectedTextColor(Color.black);
            txtField.setSelectionColor(Color.white);
        }
    }

    @Override
    public void focusGained(FocusEvent e) {
        this.form.selectedRow = this.gridRow;
        this.form.selectedColumn = this.gridCol;
        this.setHighlight(true);
    }

    @Override
    public void focusLost(FocusEvent e) {
        this.form.stopEditing();
        if(!(this.component instanceof TextField)) {
            return;
        }
        TextField txtField = (TextField) this.component;
        // The stored value lives in items at the column plus the form's columnOffset, with its row
        // index shifted by one. With gridCol 2 and columnOffset 10, row 3 compares against
        // items.get(12).getValue(4).
        int traversalCol = this.gridCol + this.form.columnOffset;
        if(traversalCol < this.form.items.size()) {
            DataRow group = (DataRow) this.form.items.get(traversalCol);
            Object og = group.getValue(this.gridRow + 1);
            this.setHighlight(!ObjectUtil.equal(txtField.getObject(), og));
        } else {
            // Past the stored items, any non-null value counts as a change.
            this.setHighlight(txtField.getObject() != null);
        }
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // Keys already handled by the component are left alone.
        if(e.isConsumed()) {
            return;
        }
        TextField txtField = this.component instanceof TextField ? (TextField) this.component : null;
        int deltaRow = 0;
        int deltaCol = 0;
        switch(e.getKeyCode()) {
            case KeyEvent.VK_ENTER:
                try {
                    // An empty row 0 in this column commits that column. If no later row has an
                    // enabled cell in column 0, editing stays on. Otherwise editing stops and
                    // focus moves one row down.
                    if(this.form.cellAt(0, this.gridCol).getObject() == null) {
                        this.form.selectedColumn = this.gridCol;
                        this.form.commitEdit();
                        return;
                    } else if(this.hasNoEnabledAfter(this.gridRow)) {
                        this.form.setEditing(true);
                        return;
                    } else {
                        this.form.setEditing(false);
                        deltaRow = 1;
                    }
                } catch(Exception ex) {
                    // Errors from committing or switching modes are shown, and the key handling
                    // stops there.
                    this.form.showError(ex);
                    return;
                }
                break;
            case KeyEvent.VK_PAGE_UP:
                this.form.pageUpButton.doClick();
                return;
            case KeyEvent.VK_PAGE_DOWN:
                this.form.pageDownButton.doClick();
                return;
            case KeyEvent.VK_END:
                // Only Ctrl held alone triggers the jump; with other modifiers also held the key
                // does nothing here.
                if(e.getModifiersEx() == InputEvent.CTRL_DOWN_MASK) {
                    this.form.endButton.doClick();
                }
                return;
            case KeyEvent.VK_HOME:
                if(e.getModifiersEx() == InputEvent.CTRL_DOWN_MASK) {
                    this.form.homeButton.doClick();
                }
                return;
            case KeyEvent.VK_LEFT:
                // Left leaves the cell only when the caret is at the start or text is selected;
                // otherwise the text field moves its own caret.
                if(txtField == null || txtField.getSelectionEnd() == 0
                        || txtField.getSelectionStart() != txtField.getSelectionEnd()) {
                    this.form.stopEditing();
                    deltaRow = -1;
                }
                break;
            case KeyEvent.VK_UP:
                this.form.stopEditing();
                deltaCol = -1;
                break;
            case KeyEvent.VK_RIGHT:
                // Right leaves the cell only when text is selected or the caret is at the end of
                // the text.
                if(txtField == null || txtField.getSelectionStart() != txtField.getSelectionEnd()
                        || txtField.getSelectionStart() == txtField.getText().length()) {
                    this.form.stopEditing();
                    deltaRow = 1;
                }
                break;
            case KeyEvent.VK_DOWN:
                this.form.stopEditing();
                deltaCol = 1;
                break;
            default:
                return;
        }
        if(deltaRow != 0 || deltaCol != 0) {
            int stepRow = this.gridRow + deltaRow;
            int stepCol = this.gridCol + deltaCol;
            // Walks in the chosen direction past disabled cells, within the rows list and
            // columnCount. From column 3 of 4, pressing Down gives stepCol 4, which fails the
            // bound at once and leads to nextRow.
            while(stepRow >= 0 && stepRow < this.form.rows.size() && stepCol >= 0
                    && stepCol < this.form.columnCount) {
                GridCell cell = this.form.cellAt(stepRow, stepCol);
                if(cell.isEnabledCell()) {
                    if(deltaRow == 0) {
                        this.form.selectedColumn = stepCol;
                        cell.focusCell();
                    } else {
                        this.form.selectedRow = stepRow;
                        cell.focusCell();
                    }
                    return;
                }
                stepRow += deltaRow;
                stepCol += deltaCol;
            }
            // If the walk left the row range instead, neither branch runs and focus returns to the
            // selected cell.
            if(stepCol < 0) {
                this.form.prevRow(null);
            } else if(stepCol >= this.form.columnCount) {
                this.form.nextRow(null);
            }
            GridCell target = this.form.cellAt(this.form.selectedRow, this.form.selectedColumn);
            target.focusCell();
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    private boolean hasNoEnabledAfter(int row) {
        // Checks column 0 of each later row, whatever column this cell is in.
        for(int r = row + 1; r < this.form.rows.size(); ++r) {
            if(this.form.cellAt(r, 0).isEnabledCell()) {
                return false;
            }
        }
        return true;
    }

    final JComponent getComponent() {
        return (JComponent) this.component;
    }

    @Override
    public Object getObject() {
        return this.component.getObject();
    }

    @Override
    public void setObject(Object obj) {
        // A value set from code is not an edit, so the highlight is cleared.
        this.component.setObject(obj);
        this.setHighlight(false);
    }

    final void focusCell() {
        this.form.selectedRow = this.gridRow;
        this.form.selectedColumn = this.gridCol;
        // Selection is set before focusing, and focusGained sets the same values again once focus
        // arrives.
        UiUtil.prepareFocus();
        this.getComponent().requestFocusInWindow();
    }

    final boolean hasFocus() {
        return this.getComponent().isFocusOwner();
    }

    private boolean isEnabledCell() {
        return this.getComponent().isEnabled();
    }

    /**
     * Only enabled text fields change background; other components and disabled fields keep
     * theirs.
     */
    private void setHighlight(boolean v) { if(this.component instanceof TextField && ((TextField) this.component).isEnabled()) {
            ((TextField) this.component).setBackground(v ? UiUtil.HIGHLIGHT : Color.white);
        }
    }
}
