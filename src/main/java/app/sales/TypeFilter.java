package app.sales;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import lib.util.ValueSource;
import lib.util.XArray;

/**
 * The "these types only / all but these types" choice of a report's options: the rows (CODIGO,
 * NOMBRE) of a type table, each with a mark, and the mode that says whether the marked codes are
 * included or excluded.
 */
public class TypeFilter extends JPanel {

    private final AppContext2 context;
    private final JRadioButton include, exclude;
    private final List<Object[]> rows = new ArrayList<>();
    private final TypesModel model = new TypesModel();
    private final JTable grid = new JTable(model);
    private String table;
    /** The mode and the marks of each table's filters, kept while the program runs (saveSettings). */
    private static final java.util.Map<String, Object[]> savedSettings = new java.util.HashMap<>();

    public TypeFilter(AppContext2 context) {
	this(context, null, 3, 30, "Incluir los tipos marcados", "Excluir los tipos marcados");
    }

    /**
     * @param title the text above the list, or null
     * @param codeWidth the width of the codes, in characters
     * @param nameWidth the width of the names, in characters
     * @param includeText the caption of the include mode
     * @param excludeText the caption of the exclude mode
     */
    public TypeFilter(AppContext2 context, String title, int codeWidth, int nameWidth, String includeText,
	    String excludeText) {
	super(new BorderLayout());
	this.context = context;
	include = new JRadioButton(includeText, true);
	exclude = new JRadioButton(excludeText);
	ButtonGroup modes = new ButtonGroup();
	modes.add(include);
	modes.add(exclude);
	JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
	if (title != null) top.add(new JLabel(title.trim()));
	top.add(include);
	top.add(exclude);
	int w = grid.getFontMetrics(grid.getFont()).charWidth('0');
	grid.getColumnModel().getColumn(0).setPreferredWidth(3 * w);
	grid.getColumnModel().getColumn(1).setPreferredWidth((codeWidth + 1) * w);
	grid.getColumnModel().getColumn(2).setPreferredWidth((nameWidth + 1) * w);
	add(top, BorderLayout.NORTH);
	add(new JScrollPane(grid), BorderLayout.CENTER);
    }

    /** The table of the types; its rows are read at once, with the settings last saved for it. */
    public void setTable(String table) {
	this.table = table;
	refresh();
	Object[] saved = savedSettings.get(table);
	if (saved != null) {
	    getModeControl().setObject(saved[0]);
	    getListControl().setObject(saved[1]);
	}
    }

    /** Keeps the mode and the marks, which the next filter of the same table starts with. */
    public void saveSettings() {
	savedSettings.put(table, new Object[] { getMode(), getCodes() });
    }

    /** Reads the types again, keeping the marks of the codes still there. */
    public void refresh() {
	List<Object> marked = new ArrayList<>();
	for (Object[] r : rows) if (Boolean.TRUE.equals(r[0])) marked.add(r[1]);
	rows.clear();
	Connection con = context == null ? null : context.getConnection();
	if (table != null && con != null)
	    try (PreparedStatement ps = con.prepareStatement("SELECT CODIGO, NOMBRE FROM " + table + " ORDER BY CODIGO");
		    ResultSet rs = ps.executeQuery()) {
		while (rs.next()) rows.add(new Object[] { marked.contains(rs.getObject(1)), rs.getObject(1), rs.getObject(2) });
	    } catch (SQLException e) {
		throw new IllegalStateException(e.getMessage(), e);
	    }
	model.fireTableDataChanged();
    }

    /** The height of the list, in rows. */
    public void setTypeCount(int visibleRows) {
	grid.setPreferredScrollableViewportSize(
		new java.awt.Dimension(grid.getPreferredSize().width, visibleRows * grid.getRowHeight()));
    }

    /** The marked codes (comma separated) when they are the ones included, else null. */
    public String getSelected() {
	return include.isSelected() ? getCodes() : null;
    }

    /** The marked codes (comma separated) when they are the ones excluded, else null. */
    public String getUnselected() {
	return include.isSelected() ? null : getCodes();
    }

    /** Unmarks every type. */
    public void clear() {
	for (Object[] r : rows) r[0] = Boolean.FALSE;
	model.fireTableDataChanged();
    }

    /** True when the marked codes are the ones included, false when they are the ones excluded. */
    public Boolean getMode() {
	return include.isSelected();
    }

    /** The marked codes, separated by commas. */
    public String getCodes() {
	StringBuilder codes = new StringBuilder();
	for (Object[] r : rows)
	    if (Boolean.TRUE.equals(r[0])) codes.append(codes.length() > 0 ? "," : "").append(r[1]);
	return codes.toString();
    }

    /** The names of the marked types, separated by commas. */
    public String getNames() {
	StringBuilder names = new StringBuilder();
	for (Object[] r : rows)
	    if (Boolean.TRUE.equals(r[0])) names.append(names.length() > 0 ? "," : "").append(r[2]);
	return names.toString();
    }

    /** The marked codes, as a list; null when none is marked (no types to check). */
    public XArray getSelection() {
	XArray codes = new XArray();
	for (Object[] r : rows)
	    if (Boolean.TRUE.equals(r[0])) codes.add(r[1]);
	return codes.isEmpty() ? null : codes;
    }

    /** Before a report runs: keeps the mark being edited, and rejects excluding every type (nothing would be
     * listed). */
    public void checkSelection() throws ValidationException {
	if (grid.isEditing()) grid.getCellEditor().stopCellEditing();
	XArray marked = getSelection();
	if (!include.isSelected() && marked != null && marked.size() == rows.size())
	    throw new ValidationException("No se pueden excluir todos los tipos.");
    }

    /** The mode as a value that settings can store and give back. */
    public ValueSource getModeControl() {
	return new ValueSource() {
	    public Object getObject() {
		return getMode();
	    }

	    public void setObject(Object value) {
		(Boolean.FALSE.equals(value) ? exclude : include).setSelected(true);
	    }
	};
    }

    /** The marked codes as a value that settings can store and give back. */
    public ValueSource getListControl() {
	return new ValueSource() {
	    public Object getObject() {
		return getCodes();
	    }

	    public void setObject(Object value) {
		List<String> codes = value == null ? List.of() : List.of(value.toString().split(","));
		for (Object[] r : rows) r[0] = codes.contains(String.valueOf(r[1]));
		model.fireTableDataChanged();
	    }
	};
    }

    private final class TypesModel extends AbstractTableModel {
	private final String[] captions = { "", "Código", "Nombre" };

	public int getRowCount() {
	    return rows.size();
	}

	public int getColumnCount() {
	    return 3;
	}

	@Override
	public String getColumnName(int column) {
	    return captions[column];
	}

	@Override
	public Class<?> getColumnClass(int column) {
	    return column == 0 ? Boolean.class : Object.class;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
	    return column == 0;
	}

	public Object getValueAt(int row, int column) {
	    return rows.get(row)[column];
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
	    rows.get(row)[0] = value;
	}
    }
}
