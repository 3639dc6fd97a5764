package app.sales;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import bd4.jdbc.Connector;
import bd4.jdbc.LDriver;
import lib.util.Callback;
import lib.util.Errors;

/**
 * The main window of the program: it logs the user in to the main database (named by the tag),
 * opens a company and year (database {@code <main>_<year>_<company>}), brings it up to date, and
 * builds the menus from the menu tree (createInstaller) and the programs of the catalog
 * (createCatalog), leaving out what the user's permission profile hides. The windows of the
 * programs open in its desktop.
 * <p>
 * The setting {@code security.server} (host:port[/code]) names the BD4 server; without it the
 * databases open in this process, under the data folder.
 */
public abstract class BaseMenu extends JFrame implements AppContext2 {

    public static final String SERVER_SETTING = "security.server";

    protected final String emp, tag, codeEmp, codeEje;
    private final Set<String> modules = new HashSet<>();
    private final MenuCatalog catalog;
    private final DatabaseInstaller installer;
    private final JDesktopPane desktop = new JDesktopPane();
    private final JLabel status = new JLabel(" ");
    private final HiddenItems hiddenItems = new HiddenItems();
    /** The programs open, by code (without the permission prefix). */
    private final Map<String, Object> running = new HashMap<>();
    private final String server = System.getProperty(SERVER_SETTING);
    private Connection mainConnection, connection;
    private AccountCredentials credentials;
    private Integer company, year;
    private AccountingParams params;
    private ManagementParams management;

    /**
     * @param emp     the company to open, else the user chooses
     * @param tag     the name of the main database
     * @param parts   the modules of the program, separated by commas
     * @param codeEmp the procedure that creates a company's first year
     * @param codeEje the procedure that creates a year of a company
     */
    public BaseMenu(String emp, String tag, String parts, String codeEmp, String codeEje) {
	super(tag);
	this.emp = emp;
	this.tag = tag;
	this.codeEmp = codeEmp;
	this.codeEje = codeEje;
	if (parts != null) for (String p : parts.split("[,; ]+")) if (!p.isEmpty()) modules.add(p.toUpperCase());
	catalog = createCatalog();
	installer = createInstaller();
	JPanel root = new JPanel(new BorderLayout());
	root.add(desktop, BorderLayout.CENTER);
	root.add(status, BorderLayout.SOUTH);
	setContentPane(root);
	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	addWindowListener(new WindowAdapter() {
	    @Override
	    public void windowClosing(WindowEvent e) {
		exit();
	    }
	});
	setSize(1024, 720);
	setLocationRelativeTo(null);
	EventQueue.invokeLater(this::start);
    }

    // ---------------------------------------------------------------- hooks

    /**
     * The items of the company menu, the programs of the main database; addItem adds one. Choosing
     * one of them closes the open year, since they work on the main database.
     */
    protected void addItems(JMenu contents) {
	addItem(contents, "Empresa", "Abrir empresa y ejercicio");
	addItem(contents, "EMPRESAS", "Empresas y ejercicios");
	addItem(contents, "GEMPRESAS", "Grupos de empresas");
	addItem(contents, "USUARIOS", "Usuarios");
	addItem(contents, codeEmp, "Crear primer ejercicio de una empresa");
	addItem(contents, codeEje, "Crear ejercicio");
	addItem(contents, "ImportarBD", "Importar base de datos");
	addItem(contents, "DATOSUSUARIO", "Datos del usuario");
    }

    protected void addItem(JMenu menu, String code, String label) {
	JMenuItem item = new JMenuItem(label);
	item.setActionCommand(code);
	item.addActionListener(e -> executeShowingErrors(() -> openProgram(code)));
	menu.add(item);
    }

    /** The programs of the menu codes. */
    protected abstract MenuCatalog createCatalog();

    /** The menu tree. */
    protected abstract DatabaseInstaller createInstaller();

    /** The upgrade of the company-year databases. */
    protected abstract VersionedUpgrade createUpdater();

    /** The upgrade of the tables of the program's modules. */
    protected abstract VersionedUpgrade createRegistry();

    /**
     * The process of a code: the creation of a company's first year (codeEmp) or of a year
     * (codeEje), or a process of the catalog (PRO_); null for the other codes.
     */
    protected ImportWindow createWindow(String code) {
	if (code.equals(codeEmp)) return new CreateFiscalYearDialog(this, true, codeEmp);
	if (code.equals(codeEje)) return new CreateFiscalYearDialog(this, false, codeEje);
	try {
	    // The company data window edits the open company's row of the main database.
	    if (code.equals("DATOSEMPRESA"))
		return (ImportWindow) catalog.create("PRO_" + code, this, params, loadCompany(mainConnection, company));
	    // What the catalog cannot give them: the backup's kind, the closing's procedure (its code), and
	    // the statement of the user's own data (by default, ALTER USER of the user logged in).
	    if (code.equals("COPIASEGURIDAD")) return new BackupDialog(this, true);
	    if (code.equals("DATOSUSUARIO")) return new UserDialog(this, null);
	    if (code.equals("CIERREEJERCICIO")) return new YearClosing(this, params, "PRO_" + code);
	    // A process of the catalog that is no ImportWindow (a dialog, a panel) is shown as a program.
	    Class<?> program = catalog.getProgram("PRO_" + code);
	    return program != null && ImportWindow.class.isAssignableFrom(program) ? (ImportWindow) createProgram("PRO_" + code) : null;
	} catch (Exception e) {
	    throw Errors.unchecked(e);
	}
    }

    // ---------------------------------------------------------------- start

    /** Login, company and year, menus. */
    void start() {
	if (!login()) {
	    exit();
	    return;
	}
	setVisible(true);
	executeShowingErrors(() -> {
	    List<Object[]> years = loadYears();
	    Object[] chosen = emp == null ? null : newestYear(years, Integer.valueOf(emp));
	    if (chosen == null) chosen = chooseYear(years);
	    if (chosen != null) openYear((Integer) chosen[0], (Integer) chosen[1]);
	    else buildMenus();
	});
    }

    /** Asks for the user and password until the main database opens; false when cancelled. */
    boolean login() {
	while (true) {
	    LoginDialog dialog = new LoginDialog(this, tag, getTitle());
	    if (server != null) dialog.setServerAddress(server);
	    dialog.open();
	    if (!dialog.isAccepted()) return false;
	    try {
		if (connectMain(dialog)) return true;
	    } catch (Exception e) {
		handleError(e);
	    }
	}
    }

    /** False when the login window has shown why the server refused the connection. */
    private boolean connectMain(LoginDialog dialog) throws IOException, SQLException {
	Connection c;
	if (server != null) c = dialog.connect();
	else {
	    new LDriver();
	    DatabaseServer.registerProcedures();
	    // As the server does: the daily backup and the mail of backup.txt (2FA codes, MAIL_TEST).
	    BackupJob.reconfigure(() -> { }, () -> { });
	    c = Connector.connect("jdbc:bd4://" + tag, dialog.getUser(), dialog.getPassword());
	    c.setAutoCommit(false);
	}
	if (c == null) return false;
	try {
	    login(c, dialog.getUser(), dialog.getPassword());
	} catch (Throwable e) {
	    try {
		c.close();
	    } catch (SQLException closing) {
		e.addSuppressed(closing);
	    }
	    throw e;
	}
	return true;
    }

    /** Takes the connection to the main database, creating its tables the first time. */
    void login(Connection main, String user, String password) throws IOException, SQLException {
	mainConnection = main;
	credentials = new AccountCredentials(user, password);
	if (!hasTable(main, "EMPRESAS")) createTables(main, "/apl/gest/prog/principal.sql");
    }

    static boolean hasTable(Connection c, String table) throws SQLException {
	try (PreparedStatement ps = c.prepareStatement("SELECT NAME FROM SYS.TABLES WHERE NAME=?")) {
	    ps.setObject(1, table);
	    try (ResultSet rs = ps.executeQuery()) {
		return rs.next();
	    }
	}
    }

    /** Runs the statements of a schema file of the program (separated by ';', "--" comments). */
    static void createTables(Connection c, String resource) throws SQLException {
	try (Statement st = c.createStatement()) {
	    for (String s : ViewUpgrade.statements(resource)) st.executeUpdate(s);
	}
	c.commit();
    }

    /** The company years that the user may open: {company, year, company name}, newest year first. */
    List<Object[]> loadYears() throws SQLException {
	List<Object[]> years = new ArrayList<>();
	String user = credentials.getUser();
	boolean all = "DBA".equals(user) || "ADMIN".equals(user);
	String sql = all ? "SELECT EMPRESA,ANYO,E.NOMBRE FROM BDDATOS,EMPRESAS E WHERE EMPRESA=E.CODIGO"
		: "SELECT EMPRESA,ANYO,E.NOMBRE FROM ACCESOS,EMPRESAS E WHERE USUARIO=? AND EMPRESA=E.CODIGO";
	try (PreparedStatement ps = mainConnection.prepareStatement(sql + " ORDER BY EMPRESA,ANYO DESC")) {
	    if (!all) ps.setObject(1, user);
	    try (ResultSet rs = ps.executeQuery()) {
		while (rs.next()) years.add(new Object[] { rs.getObject(1), rs.getObject(2), rs.getString(3) });
	    }
	}
	return years;
    }

    private static Object[] newestYear(List<Object[]> years, Integer company) {
	for (Object[] y : years) if (company.equals(y[0])) return y;
	return null;
    }

    private Object[] chooseYear(List<Object[]> years) {
	if (years.isEmpty()) {
	    showStatus("No hay ejercicios: cree la empresa en \"Empresas y ejercicios\" y después su primer ejercicio.");
	    return null;
	}
	String[] names = new String[years.size()];
	for (int i = 0; i < names.length; i++) {
	    Object[] y = years.get(i);
	    names[i] = y[0] + " " + y[2] + " - " + y[1];
	}
	Object answer = JOptionPane.showInputDialog(this, "Empresa y ejercicio:", getTitle(), JOptionPane.QUESTION_MESSAGE,
		null, names, names[0]);
	for (int i = 0; i < names.length; i++) if (names[i].equals(answer)) return years.get(i);
	return null;
    }

    /** The name of the database of a company year. */
    String databaseName(Integer company, Integer year) {
	return tag + "_" + year + "_" + company;
    }

    /**
     * Opens a company year: its database is brought up to date, its parameters read, and the
     * menus rebuilt for the user's permissions.
     */
    void openYear(Integer company, Integer year) throws IOException, SQLException {
	closeYear();
	connection = openConnection(databaseName(company, year));
	this.company = company;
	this.year = year;
	createUpdater().upgrade(connection, credentials.getPassword(), createRegistry());
	loadHiddenItems();
	params = new AccountingParams(connection);
	management = new ManagementParams(connection);
	setTitle(tag + " - " + params.getName() + " - " + year);
	buildMenus();
    }

    /** The row of the company in EMPRESAS of the main database, every column (the company data window edits it). */
    static DataRow loadCompany(Connection main, Integer company) throws SQLException {
	DataRow row = new DataRow();
	try (PreparedStatement ps = main.prepareStatement("SELECT * FROM EMPRESAS WHERE CODIGO=?")) {
	    ps.setObject(1, company);
	    try (ResultSet rs = ps.executeQuery()) {
		if (rs.next()) row.load(rs);
	    }
	}
	main.commit();
	return row;
    }

    /** Back to the main database: the windows of the year close. */
    void closeYear() throws SQLException {
	for (JInternalFrame f : desktop.getAllFrames()) f.dispose();
	running.clear();
	if (connection != null) connection.close();
	connection = null;
	company = year = null;
	params = null;
	management = null;
	hiddenItems.clear();
	setTitle(tag);
	buildMenus();
    }

    /**
     * The codes that the user's permission profile (USUARIOS.MENPERMISO of the main database) does
     * not list in MENLINEAS of the year; a user without a profile sees everything.
     */
    void loadHiddenItems() throws SQLException {
	hiddenItems.clear();
	Integer profile = null;
	if (hasTable(mainConnection, "USUARIOS"))
	    try (PreparedStatement ps = mainConnection.prepareStatement("SELECT MENPERMISO FROM USUARIOS WHERE USUARIO=?")) {
		ps.setObject(1, credentials.getUser());
		try (ResultSet rs = ps.executeQuery()) {
		    if (rs.next()) profile = (Integer) rs.getObject(1);
		}
		mainConnection.commit();
	    }
	if (profile == null) return;
	try (PreparedStatement ps = connection.prepareStatement("SELECT CODIGO,L.MENPERMISO FROM MENUS,MENLINEAS L "
		+ "WHERE ?*=L.MENPERMISO AND CODIGO*=L.MENU ORDER BY CODIGO")) {
	    ps.setObject(1, profile);
	    try (ResultSet rs = ps.executeQuery()) {
		while (rs.next()) if (rs.getObject(2) == null) hiddenItems.hide(rs.getString(1).toUpperCase());
	    }
	}
    }

    // ---------------------------------------------------------------- menus

    /**
     * The company menu, then a menu for each group of the tree with the items whose program is in
     * the catalog and that the user may see; with no year open, only the company menu.
     */
    void buildMenus() {
	JMenuBar bar = new JMenuBar();
	JMenu contents = new JMenu("Empresa");
	addItems(contents);
	contents.addSeparator();
	JMenuItem exit = new JMenuItem("Salir");
	exit.addActionListener(e -> exit());
	contents.add(exit);
	bar.add(contents);
	if (year != null)
	    for (int i = 0; i < installer.getChildCount(); i++) {
		TreeEntry group = (TreeEntry) installer.getChildAt(i);
		JMenu menu = new JMenu(group.getLabel());
		for (int j = 0; j < group.getChildCount(); j++) {
		    TreeEntry leaf = (TreeEntry) group.getChildAt(j);
		    String code = leaf.getName();
		    if (code.length() > 4 && !code.startsWith("OPC_") && hiddenItems.isVisible(code)
			    && catalog.contains(code))
			addItem(menu, code, leaf.getLabel());
		}
		if (menu.getItemCount() > 0) bar.add(menu);
	    }
	setJMenuBar(bar);
	bar.revalidate();
    }

    /** What a menu item does: "Empresa" chooses another year; a tree code opens its program. */
    void openProgram(String code) throws Exception {
	if ("Empresa".equals(code)) {
	    Object[] chosen = chooseYear(loadYears());
	    if (chosen != null) openYear((Integer) chosen[0], (Integer) chosen[1]);
	    return;
	}
	boolean ofYear = installer.getCodes().contains(code);
	if (!ofYear) closeYear();
	String name = ofYear ? code.substring(4) : code;
	// A report or window of the year opens its own program, not the process of the same name.
	ImportWindow window = ofYear && !code.startsWith("PRO_") ? null : createWindow(name);
	if (window != null) show(window, null, name);
	else show(createProgram(ofYear ? code : "FRM_" + code), null, name);
    }

    /**
     * Creates the program of a permission code with the values it may ask for; null when the
     * catalog has none.
     */
    Object createProgram(String code) throws Exception {
	return catalog.contains(code) ? catalog.create(code, this, installer, params, management, createUpdater()) : null;
    }

    /** Shows a program: a window (at the record of the key, when given), a process (on the key's row) or a report. */
    private void show(Object program, Object key, String code) throws Exception {
	if (program != null) running.put(code.toUpperCase(), program);
	// A program is forgotten once its window closes: a process (the till) by the close of its dialog.
	JInternalFrame window = program instanceof ImportWindow w ? w.dialog : program instanceof JInternalFrame f ? f : null;
	if (window != null) window.addInternalFrameListener(new InternalFrameAdapter() {
	    @Override
	    public void internalFrameClosed(InternalFrameEvent e) {
		running.remove(code.toUpperCase(), program);
	    }
	});
	if (program instanceof JInternalFrame f) {
	    addFrame(f);
	    if (key instanceof DataRow row && f instanceof BaseFrame b) b.onRecord(row);
	    else if (key != null && f instanceof BaseFrame b) {
		BaseForm form = b.currentForm();
		form.load(keyValues(form, key));
	    }
	} else if (program instanceof ImportWindow w) {
	    if (key instanceof DataRow row) w.load(row);
	    else if (key instanceof Object[] values) {
		// The key of the record of the window in front, under its key columns (else named 1, 2...).
		String[] names = desktop.getSelectedFrame() instanceof BaseFrame b && b.currentForm() != null
			? b.currentForm().getKeyColumns() : new String[0];
		DataRow row = new DataRow();
		for (int i = 0; i < values.length; i++) row.set(names.length == values.length ? names[i] : String.valueOf(i + 1), values[i]);
		w.load(row);
	    } else w.open();
	}
	else if (program instanceof ReportJob r) r.execute();
	else if (program instanceof BaseDialog2 d) d.open();
	else if (program instanceof JComponent c) {
	    // A panel (the disk usage) opens in a window of its own, under the label of its menu item.
	    JInternalFrame f = new JInternalFrame(code, true, true);
	    for (int i = 0; i < installer.getChildCount(); i++)
		for (int j = 0; j < installer.getChildAt(i).getChildCount(); j++)
		    if (((TreeEntry) installer.getChildAt(i).getChildAt(j)).getName().substring(4).equals(code))
			f.setTitle(((TreeEntry) installer.getChildAt(i).getChildAt(j)).getLabel());
	    f.setContentPane(c);
	    addFrame(f);
	}
	else showStatus("No existe el programa " + code + ".");
    }

    // ---------------------------------------------------------------- AppContext2

    /** The connection to the open company year; with none open, to the main database. */
    @Override
    public Connection getConnection() {
	return connection != null ? connection : mainConnection;
    }

    private final Map<String, DataRow> selections = new HashMap<>();

    @Override
    public void setSelection(String table, DataRow row) {
	selections.put(table, new DataRow(row));
    }

    @Override
    public String getDatabase() {
	return year == null ? tag : databaseName(company, year);
    }

    @Override
    public AccountCredentials getCredentials() {
	return credentials;
    }

    @Override
    public HiddenItems getHiddenItems() {
	return hiddenItems;
    }

    @Override
    public boolean hasModule(String name) {
	return modules.contains(name.toUpperCase());
    }

    /** The list that the window of a table gives for its lookups, or null. */
    @Override
    public TableDefinition getTableDefinition(String name) {
	try {
	    return catalog.createTable("FRM_" + name, this, params, management);
	} catch (Exception e) {
	    throw Errors.unchecked(e);
	}
    }

    /** Opens the window (FRM_), else the process (PRO_), else the report (INF_) of the code. */
    @Override
    public void openForm(String code, Object key) {
	executeShowingErrors(() -> {
	    String found = "FRM_" + code;
	    for (String kind : new String[] { "PRO_", "INF_" }) if (!catalog.contains(found)) found = kind + code;
	    show(createProgram(found), key, code);
	});
    }

    private static Object[] keyValues(BaseForm form, Object key) {
	if (key instanceof Object[] values) return values;
	if (!(key instanceof DataRow row)) return new Object[] { key };
	String[] names = form.getKeyColumns();
	Object[] values = new Object[names.length];
	for (int i = 0; i < names.length; i++) values[i] = row.getValue(names[i]);
	return values;
    }

    @Override
    public void printReport(String code, DataRow params) {
	executeShowingErrors(() -> {
	    ReportJob report = getReport(code);
	    if (report != null) report.execute(params);
	    else showStatus("No existe el informe " + code + ".");
	});
    }

    @Override
    public void reloadSettings() {
	executeShowingErrors(() -> {
	    params = new AccountingParams(connection);
	    management = new ManagementParams(connection);
	});
    }

    @Override
    public void restart() {
	executeShowingErrors(() -> openYear(company, year));
    }

    @Override
    public Object getWindow(String code) {
	return running.get(code.toUpperCase());
    }

    @Override
    public ImportWindow getAction(String code) {
	try {
	    // A process of the catalog that is no ImportWindow (a dialog, a panel) is shown as a program.
	    Class<?> program = catalog.getProgram("PRO_" + code);
	    return program != null && ImportWindow.class.isAssignableFrom(program) ? (ImportWindow) createProgram("PRO_" + code) : null;
	} catch (Exception e) {
	    throw Errors.unchecked(e);
	}
    }

    /** A new report of the menu code, or null when the code names none. */
    public ReportJob getReport(String code) {
	try {
	    return createProgram("INF_" + code) instanceof ReportJob r ? r : null;
	} catch (Exception e) {
	    throw Errors.unchecked(e);
	}
    }

    @Override
    public void addFrame(JInternalFrame frame) {
	if (frame.getParent() == null) desktop.add(frame);
	if (frame.getWidth() == 0 || frame.getHeight() == 0) frame.pack();
	frame.setVisible(true);
	try {
	    frame.setSelected(true);
	} catch (java.beans.PropertyVetoException e) {
	    // The window keeps the focus that it has.
	}
    }

    /** The keystore of PARKEYSTORE, when its password is kept for signing (PASSWSIG). */
    @Override
    public DigitalSigner getSigner() {
	return params == null || params.getKeystore() == null || params.getKeystorePassword() == null ? null
		: new DigitalSigner(params.getKeystore(), params.getKeystorePassword());
    }

    /** The name of the open company; with no year open, the program's. */
    @Override
    public String getName() {
	return params == null ? tag : params.getName();
    }

    /** Runs the main window's own work through execute; the error that it throws on is shown, and the program goes on. */
    private void executeShowingErrors(Callback work) {
	try {
	    execute(work);
	} catch (Exception e) {
	    handleError(e);
	}
    }

    @Override
    public PrintStream getLogStream() {
	return System.out;
    }

    @Override
    public PrintStream getErrorStream() {
	return System.err;
    }

    @Override
    public void showStatus(String message) {
	status.setText(message == null || message.isEmpty() ? " " : message);
    }

    @Override
    public void handleError(Throwable error) {
	error.printStackTrace(getErrorStream());
	Dialogs.showMessage(this, getTitle(), Errors.describe(error), "Aceptar", Dialogs.ERROR);
    }

    /** The bounds of a window of the program kept under the name in the user's preferences, or null. */
    public java.awt.Rectangle loadBounds(String name) {
	String[] b = java.util.prefs.Preferences.userNodeForPackage(BaseMenu.class).node("bounds").get(name, "").split(",");
	return b.length != 4 ? null
		: new java.awt.Rectangle(Integer.parseInt(b[0]), Integer.parseInt(b[1]), Integer.parseInt(b[2]), Integer.parseInt(b[3]));
    }

    /** Keeps the bounds of a window under the name, for the next time it opens. */
    public void storeBounds(String name, java.awt.Rectangle r) {
	java.util.prefs.Preferences.userNodeForPackage(BaseMenu.class).node("bounds").put(name, r.x + "," + r.y + "," + r.width + "," + r.height);
    }

    /** Closes the connections and ends the program. */
    public void exit() {
	for (Connection c : new Connection[] { connection, mainConnection })
	    if (c != null) try {
		c.close();
	    } catch (SQLException e) {
		e.printStackTrace(getErrorStream());
	    }
	dispose();
	System.exit(0);
    }
}
