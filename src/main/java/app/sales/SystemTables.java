package app.sales;

import java.sql.Types;
import java.util.ArrayList;

/**
 * Tablas que contienen información del sistema.
 */
public final class SystemTables {

	/** Siguiente ID disponible. */
	private static int nextId = 1;
	/** Registro de IDs de las tablas del sistema y de sus columnas. */
	public static final StatsRegistry idAllocator = new StatsRegistry();
	/** Tabla de tablas del sistema. */
	public static final TableSchema tablesTable = buildTables();
	/** Tabla de columnas del sistema. */
	public static final TableSchema columnsTable = buildColumns();
	/** Tabla de árboles del sistema. */
	public static final TableSchema treesTable = buildTrees();
	/** Tabla de columnas de los árboles del sistema. */
	public static final TableSchema colsTreesTable = buildColsTrees();
	/** Tabla de índices del sistema. */
	public static final TableSchema indexesTable = buildIndexes();
	/** Tabla de claves ajenas del sistema. */
	public static final TableSchema foreignKeysTable = buildForeignKeys();
	/** Tabla de usuarios del sistema. */
	public static final TableSchema usersTable = buildUsers();
	/** Tabla de permisos sobre tablas. */
	public static final TableSchema tabGrantsTable = buildTabGrants();
	/** Tabla de permisos sobre columnas. */
	public static final TableSchema colGrantsTable = buildColGrants();
	/** Tabla de procedimientos almacenados. */
	public static final TableSchema proceduresTable = buildProcedures();
	/** Tabla de vistas. */
	public static final TableSchema viewsTable = buildViews();

	/**
	 * Crea la tabla SYS.TABLES. Se debe llamar exactamente una sóla vez a este método para crear el objeto {@link #tablesTable}.
	 * Se registra inmediatamente después de su creación.
	 *
	 * @return Objeto de estructura de la tabla SYS.TABLES.
	 */
	private static TableSchema buildTables() {

		// This runs during class initialization, in the order the table fields are declared.
		// nextId and idAllocator are declared before those fields, so they are already set here.
		// Reordering the table fields changes every ID assigned after the moved table.
		final TableSchema table = new TableSchema("SYS", "TABLES", "Tablas");

		// All columns must be added before register, which assigns IDs only to the columns present
		// at that point.
		table.addColumn("CREATOR", Types.CHAR, 40, false);
		table.addColumn("NAME", Types.CHAR, 40, false);
		table.addColumn("REMARKS", Types.CHAR, 128, true);
		table.addColumn("POSITION", Types.INTEGER, 0, false);

		@SuppressWarnings("unchecked")
		final ArrayList keys = new ArrayList();
		keys.add("CREATOR");
		keys.add("NAME");
		table.setPrimaryKey(keys);

		register(table);
		return table;
	}

	/**
	 * Crea la tabla SYS.COLUMNS. Se debe llamar exactamente una sóla vez a este método para crear el objeto {@link #columnsTable}.
	 * Se registra inmediatamente después de su creación.
	 *
	 * @return Objeto de estructura de la tabla SYS.COLUMNS.
	 */
	private static TableSchema buildColumns() {

		final TableSchema table = new TableSchema("SYS", "COLUMNS", "Columnas");

		table.addColumn("CREATOR", Types.CHAR, 40, false);
		table.addColumn("TBNAME", Types.CHAR, 40, false);
		table.addColumn("NAME", Types.CHAR, 40, false);
		table.addColumn("COLSEQ", Types.SMALLINT, 0, false);
		table.addColumn("REMARKS", Types.CHAR, 128, true);
		table.addColumn("COLTYPE", Types.SMALLINT, 0, false);
		table.addColumn("LENGTH", Types.INTEGER, 0, false);
		table.addColumn("NULLS", Types.BIT, 0, false);
		table.addColumn("DEFVALUE", Types.CHAR, 40, true);

		@SuppressWarnings("unchecked")
		final ArrayList keys = new ArrayList();
		keys.add("CREATOR");
		keys.add("TBNAME");
		keys.add("NAME");
		table.setPrimaryKey(keys);
		@SuppressWarnings("unchecked")
		final ArrayList keys1 = new ArrayList();
		keys1.add("CREATOR");
		keys1.add("TBNAME");
		keys1.add("COLSEQ");
		// This second index orders a table's columns by COLSEQ instead of by name.
		table.addIndex(keys1);

		register(table);
		return table;
	}

	/**
	 * Crea la tabla SYS.TREES. Se debe llamar exactamente una sóla vez a este método para crear el objeto {@link #treesTable}.
	 * Se registra inmediatamente después de su creación.
	 *
	 * @return Objeto de estructura de la tabla SYS.TREES.
	 */
	private static TableSchema buildTrees() {

		final TableSchema table = new TableSchema("SYS", "TREES", "Arboles");

		table.addColumn("CREATOR", Types.CHAR, 40, false);
		table.addColumn("TBNAME", Types.CHAR, 40, false);
		table.addColumn("TREESEQ", Types.SMALLINT, 0, false);
		table.addColumn("ISUNIQUE", Types.BIT, 0, false);
		table.addColumn("COLCOUNT", Types.SMALLINT, 0, false);
		table.addColumn("POSITION", Types.INTEGER, 0, false);

		@SuppressWarnings("unchecked")
		final ArrayList keys = new ArrayList();
		keys.add("CREATOR");
		keys.add("TBNAME");
		keys.add("TREESEQ");
		table.setPrimaryKey(keys);

		register(table);
		return table;
	}

	/**
	 * Crea la tabla SYS.COLSTREES. Se debe llamar exactamente una sóla vez a este método para crear el objeto {@link #colsTreesTable}.
	 * Se registra inmediatamente después de su creación.
	 *
	 * @return Objeto de estructura de la tabla SYS.COLSTREES.
	 */
	private static TableSchema buildColsTrees() {

		final TableSchema table = new TableSchema("SYS", "COLSTREES", "Columnas de los Arboles");

		table.addColumn("CREATOR", Types.CHAR, 40, false);
		table.addColumn("TBNAME", Types.CHAR, 40, false);
		table.addColumn("TREESEQ", Types.SMALLINT, 0, false);
		table.addColumn("COLSEQ", Types.SMALLINT, 0, false);
		table.addColumn("COLNAME", Types.CHAR, 40, false);
		table.addColumn("COLASC", Types.BIT, 0, false);

		@SuppressWarnings("unchecked")
		final ArrayList keys = new ArrayList();
		keys.add("CREATOR");
		keys.add("TBNAME");
		keys.add("TREESEQ");
		keys.add("COLSEQ");
		table.setPrimaryKey(keys);
		@SuppressWarnings("unchecked")
		final ArrayList keys1 = new ArrayList();
		keys1.add("CREATOR");
		keys1.add("TBNAME");
		keys1.add("TREESEQ");
		keys1.add("COLNAME");
		// It has the same prefix as the primary key but ends in COLNAME instead of COLSEQ, so a
		// tree's columns are also ordered by name.
		table.addIndex(keys1);

		register(table);
		return table;
	}

	/**
	 * Crea la tabla SYS.INDEXES. Se debe llamar exactamente una sóla vez a este método para crear el objeto {@link #indexesTable}.
	 * Se registra inmediatamente después de su creación.
	 *
	 * @return Objeto de estructura de la tabla SYS.INDEXES.
	 */
	private static TableSchema buildIndexes() {

		final TableSchema table = new TableSchema("SYS", "INDEXES", "Indices");

		table.addColumn("CREATOR", Types.CHAR, 40, false);
		table.addColumn("TBNAME", Types.CHAR, 40, false);
		table.addColumn("NAME", Types.CHAR, 128, false);
		table.addColumn("ISUNIQUE", Types.BIT, 0, false);
		table.addColumn("COLCOUNT", Types.SMALLINT, 0, false);
		table.addColumn("TREESEQ", Types.SMALLINT, 0, false);

		@SuppressWarnings("unchecked")
		final ArrayList keys = new ArrayList();
		keys.add("CREATOR");
		keys.add("TBNAME");
		keys.add("NAME");
		table.setPrimaryKey(keys);

		register(table);
		return table;
	}

	/**
	 * Crea la tabla SYS.FOREIGNKEYS. Se debe llamar exactamente una sóla vez a este método para crear el objeto
	 * {@link #foreignKeysTable}. Se registra inmediatamente después de su creación.
	 *
	 * @return Objeto de estructura de la tabla SYS.FOREIGNKEYS.
	 */
	private static TableSchema buildForeignKeys() {

		final TableSchema table = new TableSchema("SYS", "FOREIGNKEYS", "Claves Ajenas");

		table.addColumn("CREATOR", Types.CHAR, 40, false);
		table.addColumn("TBNAME", Types.CHAR, 40, false);
		table.addColumn("NAME", Types.CHAR, 128, false);
		table.addColumn("REFCREATOR", Types.CHAR, 40, false);
		table.addColumn("REFTBNAME", Types.CHAR, 40, false);
		table.addColumn("ONDELETE", Types.CHAR, 1, false);
		table.addColumn("COLCOUNT", Types.SMALLINT, 0, false);
		table.addColumn("TREESEQ", Types.SMALLINT, 0, false);

		@SuppressWarnings("unchecked")
		final ArrayList keys = new ArrayList();
		keys.add("CREATOR");
		keys.add("TBNAME");
		keys.add("NAME");
		table.setPrimaryKey(keys);

		register(table);
		return table;
	}

	/**
	 * Crea la tabla SYS.USERS. Se debe llamar exactamente una sóla vez a este método para crear el objeto {@link #usersTable}.
	 * Se registra inmediatamente después de su creación.
	 *
	 * @return Objeto de estructura de la tabla SYS.USERS.
	 */
	private static TableSchema buildUsers() {

		final TableSchema table = new TableSchema("SYS", "USERS", "Usuarios");

		table.addColumn("LOGIN", Types.CHAR, 40, false);
		table.addColumn("PASSWORD", Types.BINARY, 0, true);
		table.addColumn("NAME", Types.CHAR, 40, true);
		table.addColumn("USERGROUP", Types.CHAR, 40, true);
		table.addColumn("MAXCONN", Types.INTEGER, 0, false);
		table.addColumn("EMAIL", Types.CHAR, 120, true);
		table.addColumn("DAYS2FA", Types.INTEGER, 0, true);
		table.addColumn("DATA2FA", Types.LONGVARCHAR, 0, true);

		@SuppressWarnings("unchecked")
		final ArrayList keys = new ArrayList();
		keys.add("LOGIN");
		table.setPrimaryKey(keys);
		@SuppressWarnings("unchecked")
		final ArrayList keys1 = new ArrayList();
		keys1.add("NAME");
		keys1.add("LOGIN");
		// Each secondary index ends with LOGIN, the primary key, so entries with equal NAME or
		// USERGROUP stay distinct and are ordered by LOGIN.
		table.addIndex(keys1);
		@SuppressWarnings("unchecked")
		final ArrayList keys2 = new ArrayList();
		keys2.add("USERGROUP");
		keys2.add("LOGIN");
		table.addIndex(keys2);
		@SuppressWarnings("unchecked")
		final ArrayList keys3 = new ArrayList();
		keys3.add("USERGROUP");
		keys3.add("NAME");
		keys3.add("LOGIN");
		table.addIndex(keys3);

		register(table);
		return table;
	}

	/**
	 * Crea la tabla SYS.TABGRANTS. Se debe llamar exactamente una sóla vez a este método para crear el objeto {@link #tabGrantsTable}.
	 * Se registra inmediatamente después de su creación.
	 *
	 * @return Objeto de estructura de la tabla SYS.TABGRANTS.
	 */
	private static TableSchema buildTabGrants() {

		final TableSchema table = new TableSchema("SYS", "TABGRANTS", "Permisos de Tablas");

		table.addColumn("LOGIN", Types.CHAR, 40, false);
		table.addColumn("TYPE", Types.CHAR, 1, false);
		table.addColumn("CREATOR", Types.CHAR, 40, false);
		table.addColumn("TBNAME", Types.CHAR, 40, false);

		@SuppressWarnings("unchecked")
		final ArrayList keys = new ArrayList();
		keys.add("LOGIN");
		keys.add("TYPE");
		keys.add("CREATOR");
		keys.add("TBNAME");
		table.setPrimaryKey(keys);
		@SuppressWarnings("unchecked")
		final ArrayList keys1 = new ArrayList();
		keys1.add("CREATOR");
		keys1.add("TBNAME");
		keys1.add("LOGIN");
		keys1.add("TYPE");
		// It holds the same columns as the primary key, reordered to start with CREATOR and
		// TBNAME, so grants are ordered per table as well as per login.
		table.addIndex(keys1);

		register(table);
		return table;
	}

	/**
	 * Crea la tabla SYS.COLGRANTS. Se debe llamar exactamente una sóla vez a este método para crear el objeto {@link #colGrantsTable}.
	 * Se registra inmediatamente después de su creación.
	 *
	 * @return Objeto de estructura de la tabla SYS.COLGRANTS.
	 */
	private static TableSchema buildColGrants() {

		final TableSchema table = new TableSchema("SYS", "COLGRANTS", "Permisos de Columnas");

		table.addColumn("LOGIN", Types.CHAR, 40, false);
		table.addColumn("TYPE", Types.CHAR, 1, false);
		table.addColumn("CREATOR", Types.CHAR, 40, false);
		table.addColumn("TBNAME", Types.CHAR, 40, false);
		table.addColumn("COLNAME", Types.CHAR, 40, false);

		@SuppressWarnings("unchecked")
		final ArrayList keys = new ArrayList();
		keys.add("LOGIN");
		keys.add("TYPE");
		keys.add("CREATOR");
		keys.add("TBNAME");
		keys.add("COLNAME");
		table.setPrimaryKey(keys);
		@SuppressWarnings("unchecked")
		final ArrayList keys1 = new ArrayList();
		keys1.add("CREATOR");
		keys1.add("TBNAME");
		keys1.add("COLNAME");
		keys1.add("LOGIN");
		keys1.add("TYPE");
		// It holds the same columns as the primary key, led by CREATOR, TBNAME and COLNAME, so
		// grants are also ordered per column.
		table.addIndex(keys1);

		register(table);
		return table;
	}

	/**
	 * Crea la tabla SYS.PROCEDURES. Se debe llamar exactamente una sóla vez a este método para crear el objeto {@link #proceduresTable}.
	 * Se registra inmediatamente después de su creación.
	 *
	 * @return Objeto de estructura de la tabla SYS.PROCEDURES.
	 */
	private static TableSchema buildProcedures() {

		final TableSchema table = new TableSchema("SYS", "PROCEDURES", "Procedimientos Almacenados");

		table.addColumn("NAME", Types.CHAR, 40, false);
		table.addColumn("PROSCRIPT", Types.LONGVARCHAR, 0, true);

		@SuppressWarnings("unchecked")
		final ArrayList keys = new ArrayList();
		keys.add("NAME");
		table.setPrimaryKey(keys);

		register(table);
		return table;
	}

	/**
	 * Crea la tabla SYS.VIEWS. Se debe llamar exactamente una sóla vez a este método para crear el objeto {@link #viewsTable}.
	 * Se registra inmediatamente después de su creación.
	 *
	 * @return Objeto de estructura de la tabla SYS.VIEWS.
	 */
	private static TableSchema buildViews() {

		final TableSchema table = new TableSchema("SYS", "VIEWS", "Vistas");

		table.addColumn("LOGIN", Types.CHAR, 40, false);
		table.addColumn("NAME", Types.CHAR, 40, false);
		table.addColumn("CREATOR", Types.CHAR, 40, false);
		table.addColumn("TBNAME", Types.CHAR, 40, false);
		table.addColumn("COLUMNS", Types.LONGVARCHAR, 0, true);
		table.addColumn("CONDITION", Types.LONGVARCHAR, 0, true);

		@SuppressWarnings("unchecked")
		final ArrayList keys = new ArrayList();
		keys.add("LOGIN");
		keys.add("NAME");
		table.setPrimaryKey(keys);
		@SuppressWarnings("unchecked")
		final ArrayList keys1 = new ArrayList();
		keys1.add("CREATOR");
		keys1.add("TBNAME");
		keys1.add("LOGIN");
		keys1.add("NAME");
		// It holds the same columns as the primary key, led by the referred CREATOR and TBNAME, so
		// views are also ordered per base table.
		table.addIndex(keys1);

		register(table);
		return table;
	}

	/**
	 * Asigna un ID a una tabla del sistema y a sus columnas.
	 * Se debe llamar a este método para registrar cada una de las tablas del sistema una sóla vez.
	 *
	 * @param table Tabla a la cual hay que asignarle un ID.
	 */
	private static void register(final TableSchema table) {

		// finish runs before any ID is assigned to the table or its columns.
		table.finish();

		// Los IDs avanzan de dos en dos
		idAllocator.setCount(table, nextId);
		nextId += 2;

		// Column IDs follow column index order, that is, addColumn order.
		for (int i = 0; i < table.getColumnCount(); ++i) {
			idAllocator.setValue(table, i, nextId);
			nextId += 2;
		}
	}
}
