package app.sales;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 * The "Documentos" tab of a window: the documents attached to the record of its master form. They are
 * the rows of DOC plus the master's table (DOCARTICULOS for ARTICULOS): the record's key columns,
 * NOMBRE, FECHA and FILE, the CODE of the document's entry in FILES (CODE, NAME), whose content is
 * the file named by that code in the documents folder of the database, as DocumentStore keeps them.
 */
public class LinesController extends FormBase {

    private final BaseForm master;
    private String masterColumns;
    private JComponent buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    private JComponent panel;
    /** The context of FRM_DOCS's commands: the table of the documents and their key columns. */
    private XArray documents;

    /** The documents of the master's records, keyed by the master's own key columns. */
    public LinesController(Object owner, BaseForm master) {
	this(owner, master, master.table, null, null);
    }

    /**
     * The documents of table's records: the master's columns (comma separated) hold the key of the
     * record, stored in the documents' key columns.
     */
    public LinesController(Object owner, BaseForm master, String table, String masterColumns, String keyColumns) {
	super(owner, "DOC" + table, "Documentos");
	this.master = master;
	this.masterColumns = masterColumns;
	if (keyColumns != null) setKeyColumns(keyColumns + ",FILE");
	addButton("Añadir", this::addDocument);
	addButton("Abrir", this::openDocument);
	addButton("Eliminar", () -> runTask(this::delete));
    }

    /** The tab: the list of the documents and their buttons. */
    public JComponent createPanel() {
	if (panel != null) return panel;
	if (masterColumns == null) {
	    masterColumns = String.join(",", master.getKeyColumns());
	    setKeyColumns(masterColumns + ",FILE");
	}
	for (String name : getKeyColumns()) getRow().addColumn(name);
	getRow().addColumn("NOMBRE");
	getRow().addColumn("FECHA");
	setMaster(master, masterColumns);
	// The documents are kept where the procedures run, on the server when there is one.
	setProcedure("FRM_DOCS");
	setDetailData(documents = XArray.valueOf(table, String.join(",", getKeyColumns())));
	CobrosTable grid = createTable(8);
	grid.addColumn("NOMBRE", "Documento", 40);
	grid.addColumn("FECHA", "Fecha", 10);
	panel = new JPanel(new BorderLayout());
	panel.add(grid, BorderLayout.CENTER);
	panel.add(buttons, BorderLayout.SOUTH);
	return panel;
    }

    /** Another command on the selected document, beside Añadir, Abrir and Eliminar. */
    public void addAction(String caption, Runnable action) {
	addButton(caption, action);
    }

    /** Shows the commands on the window's action bar, under the list. */
    public void setActionBar(ActionBar bar) {
	for (java.awt.Component c : buttons.getComponents()) bar.add(c);
	buttons = bar;
    }

    private void addButton(String caption, Runnable action) {
	JButton button = new JButton(caption);
	button.addActionListener(e -> {
	    try {
		action.run();
	    } catch (Exception ex) {
		handleError(ex);
	    }
	});
	buttons.add(button);
    }

    /** Reads the documents of the master's record again. */
    @Override
    public void refresh() {
	if (getTable() != null) masterChanged();
    }

    /** Asks for a file and attaches a copy of it to the master's record, sent to FRM_DOCS with its content. */
    private void addDocument() {
	if (master.getOriginalKey() == null) throw sneaky(new ValidationException(master.getTitle()));
	FileChooser chooser = new FileChooser();
	chooser.setTitle("Añadir documento");
	if (!chooser.choose(panel)) return;
	File source = chooser.getFile();
	XMap values = new XMap();
	for (String name : getKeyColumns()) values.put(name, getRow().getValue(name));
	values.put("NOMBRE", source.getName());
	values.put("FECHA", new XDate());
	values.put("LONGITUD", (int) source.length());
	runTask(() -> {
	    try (InputStream data = new FileInputStream(source)) {
		values.put("DATOS", data);
		execute("CALL FRM_DOCS (?,?,?)", new Object[] { "INSERT", values, documents });
	    }
	});
	refresh();
    }

    /** Opens the selected document with the program the desktop gives its kind of file. */
    private void openDocument() {
	if (isNewRecord()) return;
	try {
	    File copy = new File(System.getProperty("java.io.tmpdir"), getRow().getString("NOMBRE"));
	    Files.write(copy.toPath(), read(getConnection(), getRow().getInt("FILE")));
	    Desktop.getDesktop().open(copy);
	} catch (IOException | SQLException e) {
	    throw sneaky(e);
	}
    }

    @Override
    public boolean confirmDelete() {
	return Dialogs.confirm(panel, "Documentos", "¿Desea eliminar el documento " + getRow().getString("NOMBRE") + "?",
		"Sí", "No", Dialogs.QUESTION);
    }

    /** The content of the document of the code, as the procedure WEB_DOCUMENTO reads it where the documents are kept. */
    static byte[] read(Connection connection, int code) throws SQLException {
	try (PreparedStatement ps = connection.prepareStatement("CALL WEB_DOCUMENTO (?)")) {
	    ps.setObject(1, code);
	    ResultSet rs = ps.executeQuery();
	    if (!rs.next()) throw new SQLException("No se ha encontrado el documento.");
	    return rs.getBytes("DATOS");
	}
    }
}
