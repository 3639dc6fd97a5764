package app.sales;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * The layout of a form: rows of cells, a caption and its fields side by side. A cell is a
 * component, a String (shown as a label), an Icon (shown as a label), an Integer, which makes
 * the cell before it span that many columns, or one of the markers LABEL and FILL.
 * <p>
 * By default addRow starts a new row and append continues the current one. After setColumns(n)
 * the cells flow from left to right and a new row starts every n columns.
 */
public class FormPanel extends JPanel {

    /** Style of a panel with no space around its cells. */
    public static final int COMPACT = 1;

    /** Style of a panel whose cells all go on one row. */
    public static final int HORIZONTAL = 2;

    /** Cell marker: the cell before it is a caption, aligned to the right of its column. */
    public static final Object LABEL = new Object();

    /** Cell marker: the cell before it stretches across the width left to it. */
    public static final Object FILL = new Object();

    private int space, indent;
    private final GridBagLayout layout = new GridBagLayout();
    private int columns;
    private int row = -1;
    private int column;
    private Component last;

    public FormPanel() {
        this(0);
    }

    /** @param style 0, COMPACT or HORIZONTAL */
    public FormPanel(int style) {
        space = style == COMPACT ? 0 : 2;
        if (style == HORIZONTAL)
            columns = Integer.MAX_VALUE;
        setLayout(layout);
        GridBagConstraints filler = new GridBagConstraints();
        filler.gridx = 1000;
        filler.gridy = 1000;
        filler.weightx = 1;
        filler.weighty = 1;
        add(Box.createGlue(), filler);
    }

    /** Starts a new row (when not flowing) with the given cells, usually a caption and its fields. */
    public void addRow(Object... cells) {
        if (columns == 0)
            newRow();
        append(cells);
    }

    /** Adds the cells to the current row. */
    public void append(Object... cells) {
        for (Object cell : cells) {
            if (cell instanceof Integer)
                span((Integer) cell);
            else if (cell == LABEL || cell == FILL)
                mark(cell);
            else
                place(cell, 1, 0, 0);
        }
    }

    /** Adds a cell that spans the given number of columns. */
    public void addCell(Object cell, int span) {
        place(cell, span, 0, 0);
    }

    /** Adds a cell with extra space on its left and right, in steps of four pixels. */
    public void addCell(Object cell, int leftGap, int rightGap) {
        place(cell, 1, leftGap, rightGap);
    }

    public void addCell(Object cell, int span, int leftGap, int rightGap) {
        place(cell, span, leftGap, rightGap);
    }

    /** Leaves the given number of cells of the current row empty. */
    public void skip(int cells) {
        startRowIfNone();
        column += cells;
    }

    /** Ends the current row: the next cell goes to the start of a new one. */
    /** Shows an icon after the cells of the current row. */
    public void setIcon(javax.swing.Icon icon) {
	append(icon);
    }

    public void newRow() {
        row++;
        column = 0;
    }

    /** Adds an empty row of the given height in pixels. */
    public void addGap(int size) {
        newRow();
        place(Box.createVerticalStrut(size), 1, 0, 0);
        newRow();
    }

    public void addGap() {
        addGap(8);
    }

    /** Adds a row holding a line across the panel. */
    public void addSeparator() {
        newRow();
        GridBagConstraints c = constraints(0, 0, 0);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(new JSeparator(), c);
        newRow();
    }

    /** The space, in pixels, around each cell added from now on. */
    public void setSpacing(int pixels) {
        space = pixels;
    }

    /** Starts a new row whose first cell stands in by the given steps of four pixels. */
    public void addIndent(int steps) {
        newRow();
        indent = steps;
    }

    /** Makes the cells flow, with a new row every given number of columns; 0 turns it off. */
    public void setColumns(int columns) {
        this.columns = columns;
    }

    private void startRowIfNone() {
        if (row < 0)
            newRow();
    }

    private void place(Object cell, int span, int leftGap, int rightGap) {
        startRowIfNone();
        if (columns > 0 && column > 0 && column + span > columns)
            newRow();
        Component component = cell instanceof Component ? (Component) cell
                : cell instanceof Icon ? new JLabel((Icon) cell)
                : new JLabel(cell == null ? "" : cell.toString());
        GridBagConstraints c = constraints(span, leftGap + indent, rightGap);
        indent = 0;
        add(component, c);
        column += span;
        last = component;
    }

    private GridBagConstraints constraints(int span, int leftGap, int rightGap) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = column;
        c.gridy = row;
        c.gridwidth = span;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(space, space + 4 * leftGap, space, space + 4 * rightGap);
        return c;
    }

    private void mark(Object marker) {
        if (last == null)
            return;
        GridBagConstraints c = layout.getConstraints(last);
        if (marker == LABEL) {
            c.anchor = GridBagConstraints.EAST;
        } else {
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1;
        }
        layout.setConstraints(last, c);
    }

    private void span(int span) {
        if (last == null)
            return;
        GridBagConstraints c = layout.getConstraints(last);
        column += span - c.gridwidth;
        c.gridwidth = span;
        layout.setConstraints(last, c);
    }
}
