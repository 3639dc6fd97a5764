package app.sales;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import lib.io.FileUtils;
import lib.util.Guard;
import lib.util.GuardFactory;
import lib.util.XArray;

/**
 * Owns one database directory: page file, table map, catalog and recovery. Open either reuses
 * these or rebuilds them from disk.
 */
public final class Database {
	/**
	 * Cache de la base.
	 */
	final CacheFactory cache = new CacheFactory(64);
	PageFile pageFile;
	/** <nombre de tabla, TableStats> */
	Map/* <String, Table> */ tables;
	/** <nombre de vista, TableRef> */
	Map/* <string, ViewRef> */ views;
	SchemaCatalog schema;
	boolean sameSchema;
	StatsRegistry trees;
	final ExecutorService executor;
	final SyncSession storage;
	final String databaseName;
	/** Ruta a los archivos de la base. */ 
	final String directory;
	UserManager listener;
	AccessManager log;
	final LockListener lockManager = new LockListener();
	WalStore recoveryManager;
	final AtomicBoolean closed = new AtomicBoolean();

	int cacheSize;
	int sessionCount;
	int openCount;
	boolean opened;
	boolean cleanShutdown;
	boolean needsRecovery;
	/** 
	 * Indica si hay acceso exclusivo.
	 */
	boolean exclusive;
	/** 
	 * Se marca junto con el acceso exclusivo.
	 */
	boolean exclusiveLocked;

	public Database(ExecutorService executor, SyncSession storage, String databaseName,
                    UserManager listener, int cacheSize,
					DatabaseSnapshot schemaRegistry) throws IOException {		
		this.executor = executor;
		this.storage = storage;
		this.databaseName = databaseName;
		this.listener = listener;		
		this.directory = AppPaths.directoryFor(databaseName);
		this.cacheSize = cacheSize;
		// Without a snapshot, log, catalog, stats and views stay null, so the first open takes the
		// rebuild path.
		if (schemaRegistry != null) {
			this.log = schemaRegistry.getLog();
			this.schema = schemaRegistry.getSchema();
			this.trees = schemaRegistry.getTrees();
			this.views = schemaRegistry.getViews();
		}		
	}	
	/**
	 * Abre el archivo de páginas PAGES.dat.
	 */
	private void openPageFile()	throws IOException {
		File dataFile = new File(directory, "PAGES.dat");
		File mapFile = new File(directory, "PAGES.map");
	     // Si existe el registro WAL, el mapa se borra para que la
	     // recuperación parta sin él.
	     if (new File(directory, "WAL.dat").exists()
	    		 && mapFile.exists() && !FileUtils.deleteRecursively(mapFile))
	    	 throw new IOException("No se puede borrar '" + mapFile + "' para preparar la recuperación.");
		pageFile = new PageFile(dataFile, 0, mapFile);		
	}
	/**
	 * Registra las tablas de sistema.
	 */
	private void createSystemTables() throws IOException {		
		registerTable(SystemTables.tablesTable);
		registerTable(SystemTables.columnsTable);
		registerTable(SystemTables.treesTable);
		registerTable(SystemTables.colsTreesTable);
		registerTable(SystemTables.indexesTable);
		registerTable(SystemTables.foreignKeysTable);
		registerTable(SystemTables.usersTable);
		registerTable(SystemTables.tabGrantsTable);
		registerTable(SystemTables.colGrantsTable);
		registerTable(SystemTables.proceduresTable);
		registerTable(SystemTables.viewsTable);
	}
	/**
	 * Una base nueva lleva en SYS.USERS la fila de DBA (sin clave: la suya es DBA.key), que ALTER USER
	 * modifica; las copias (SchemaExporter, DatabaseRestorer) no la escriben porque la base la crea.
	 */
	private void addDbaUser() throws IOException {
		try (TableSession ses = ((TableStats) tables.get("SYS.USERS")).openSession()) {
			Row row = new Row(ses.getSchema());
			row.setValue(0, "DBA");
			row.setValue(ses.getSchema().columnIndex("MAXCONN"), Integer.valueOf(0));
			ses.insert(row);
		}
	}
	/**
	 * Registra la tabla en el mapa de tablas con su nombre como clave. 
	 */
	private void registerTable(TableSchema table) throws IOException {
		// A second table with the same name replaces the earlier entry.
		TableStats stats = new TableStats(pageFile,
			cache, table, trees.getStats(table), lockManager);
		tables.put(table.getQualifiedName(), stats);
	}
	/**
	 * Carga el catálogo del sistema. 
	 */
	private void loadSystemCatalog() throws IOException {
		TableSchema table;
		Cursor cursor;
		Row row;
		int posCreator;
		int posName;
		int posRemarks;
		int posPosition;
		// Cargar todas las tablas
		try (TableSession ses = ((TableStats) tables.get("SYS.TABLES"))
			.openSession()) {
			table = ses.getSchema();
			cursor = ses.openRowIterator();
			posCreator = table.columnIndex("CREATOR");
			posName = table.columnIndex("NAME");
			posRemarks = table.columnIndex("REMARKS");
			posPosition = table.columnIndex("POSITION");
			for (cursor.reset(); cursor.hasNext(); cursor.next()) {
				int rowId = cursor.currentRowId();
				row = ses.readRow(rowId);
				TableSchema newTable = new TableSchema((String) row
					.getValue(posCreator), (String) row.getValue(posName),
					(String) row.getValue(posRemarks));
				schema.addTable(newTable);
				trees.setCount(newTable, ((Integer) row.getValue(posPosition)).intValue());
			}
		}
		// Cargar columnas de todas las tablas
		try (TableSession ses = ((TableStats) tables.get("SYS.COLUMNS")).openSession()) {
			table = ses.getSchema();
			cursor = ses.openRowIterator();
			int posTbName;
			int posColSeq;
			int posAlias;
			int posColType;
			int posLength;
			int posNulls;
			int posDefValue;
			posCreator = table.columnIndex("CREATOR");
			posTbName = table.columnIndex("TBNAME");
			posName = table.columnIndex("NAME");
			posColSeq = table.columnIndex("COLSEQ");
			posAlias = table.columnIndex("REMARKS");
			posColType = table.columnIndex("COLTYPE");
			posLength = table.columnIndex("LENGTH");
			posNulls = table.columnIndex("NULLS");
			posDefValue = table.columnIndex("DEFVALUE");
			for (cursor.reset(); cursor.hasNext(); cursor.next()) {
				int rowId = cursor.currentRowId();
				row = ses.readRow(rowId);
				// The key joins creator and table name with a dot. For example, "SYS" and "TABLES"
				// give "SYS.TABLES".
				String tableKey = (String) row.getValue(posCreator)
				                + "." + (String) row.getValue(posTbName);
				schema.getTable(tableKey).addColumn((String) row.getValue(posName),						
				  ((Short) row.getValue(posColSeq)).shortValue(),
				  (String) row.getValue(posAlias),
				  ((Short) row.getValue(posColType)).shortValue(),
				  ((Integer) row.getValue(posLength)).intValue(),
				  ((Boolean) row.getValue(posNulls)).booleanValue(),
				  (String) row.getValue(posDefValue));
			}
		}
		// Cargar los árboles de las tablas
		try (TableSession ses = ((TableStats) tables.get("SYS.TREES")).openSession()) {
			table = ses.getSchema();
			cursor = ses.openRowIterator();
			posCreator = table.columnIndex("CREATOR");
			int posTbName = table.columnIndex("TBNAME");
			int posTreeSeq = table.columnIndex("TREESEQ");
			int posUnique = table.columnIndex("ISUNIQUE");
			int posColCount = table.columnIndex("COLCOUNT");
			posPosition = table.columnIndex("POSITION");
			for (cursor.reset(); cursor.hasNext(); cursor.next()) {
				int rowId = cursor.currentRowId();
				row = ses.readRow(rowId);
				String tableKey = (String) row.getValue(posCreator)
				           + "." + (String) row.getValue(posTbName);
				short treeSeq = ((Short) row.getValue(posTreeSeq)).shortValue();
				int position = ((Integer) row.getValue(posPosition)).intValue();
				TableSchema tSchema = schema.getTable(tableKey);
				tSchema.addColumnList(new ColumnList(treeSeq,
				  ((Boolean) row.getValue(posUnique)).booleanValue(),
				    ((Short) row.getValue(posColCount)).shortValue()));
				trees.setValue(tSchema, treeSeq, position);
			}
		}
		// Cargar información de las columnas en las listas
		try (TableSession ses = ((TableStats) tables.get("SYS.COLSTREES")).openSession()) {
			table = ses.getSchema();
			cursor = ses.openRowIterator();
			posCreator = table.columnIndex("CREATOR");
			int posTbName = table.columnIndex("TBNAME");
			int posTreeSeq = table.columnIndex("TREESEQ");
			int posColName = table.columnIndex("COLNAME");
			int posColSeq = table.columnIndex("COLSEQ");
			int posColAsc = table.columnIndex("COLASC");
			for (cursor.reset(); cursor.hasNext(); cursor.next()) {
				int rowId = cursor.currentRowId();
				row = ses.readRow(rowId);
				String tableKey = (String) row.getValue(posCreator)
				                + "." + (String) row.getValue(posTbName);
				Short treeSeq = (Short) row.getValue(posTreeSeq);
				String colName = (String) row.getValue(posColName);
				Boolean colAsc = (Boolean) row.getValue(posColAsc);
				Short colSeq = (Short) row.getValue(posColSeq);
				TableSchema tSchema = schema.getTable(tableKey);
				// This needs the list from SYS.TREES and the column from SYS.COLUMNS to be loaded
				// already.
				ColumnList colList = tSchema.getIndex(treeSeq.shortValue());
				ColumnDef colDef = tSchema.findColumn(colName);
				IndexColumn indexCol = new  IndexColumn(colDef, colAsc);
				colList.setColumn(colSeq.shortValue(), indexCol);
			}
		}
		// Cargar información de los índices en las tablas
		try (TableSession ses = ((TableStats) tables.get("SYS.INDEXES")).openSession()) {
			table = ses.getSchema();
			cursor = ses.openRowIterator();
			posCreator = table.columnIndex("CREATOR");
			int posTbName = table.columnIndex("TBNAME");
			posName = table.columnIndex("NAME");
			int posUnique = table.columnIndex("ISUNIQUE");
			int posColCount = table.columnIndex("COLCOUNT");
			int posTreeSeq = table.columnIndex("TREESEQ");
			for (cursor.reset(); cursor.hasNext(); cursor.next()) {
				int rowId = cursor.currentRowId();
				row = ses.readRow(rowId);
				String tableKey = (String) row.getValue(posCreator)
				                 + "." + (String) row.getValue(posTbName);
				Short tree = (Short) row.getValue(posTreeSeq);
				String idxName = (String) row.getValue(posName);
				Short colCount = (Short) row.getValue(posColCount);
				Boolean unique = (Boolean) row.getValue(posUnique);
				TableSchema tSchema = schema.getTable(tableKey);
				ColumnList colList = tSchema.getIndex(tree.shortValue());
				tSchema.addIndex(colList, idxName, colCount.shortValue(),
				    unique.booleanValue());
			}
		}
		// Cargar información de las llaves externas en las tablas
		try (TableSession ses = ((TableStats) tables.get("SYS.FOREIGNKEYS")).openSession()) {
			table = ses.getSchema();
			cursor = ses.openRowIterator();
			posCreator = table.columnIndex("CREATOR");
			int posTbName = table.columnIndex("TBNAME");
			posName = table.columnIndex("NAME");
			int posRefCreator = table.columnIndex("REFCREATOR");
			int posRefTbName = table.columnIndex("REFTBNAME");
			int posDelete = table.columnIndex("ONDELETE");
			int posColCount = table.columnIndex("COLCOUNT");
			int posTreeSeq = table.columnIndex("TREESEQ");
			for (cursor.reset(); cursor.hasNext(); cursor.next()) {
				int rowId = cursor.currentRowId();
				row = ses.readRow(rowId);
				String tableKey = (String) row.getValue(posCreator)
				                + "." + (String) row.getValue(posTbName);
				String fkName = (String) row.getValue(posName);
				String refCreator = (String) row.getValue(posRefCreator);
				String refTableName = (String) row.getValue(posRefTbName);
				Character deleteAction = (Character) row.getValue(posDelete);
				Short colCount = (Short) row.getValue(posColCount);
				short treeSeq = ((Short) row.getValue(posTreeSeq)).shortValue();
				TableSchema tSchema = schema.getTable(tableKey);
				ColumnList colList = tSchema.getIndex(treeSeq);
				tSchema.addForeignKey(colList, fkName, colCount.shortValue(),
				    refCreator, refTableName,
					deleteAction.charValue());
			}
		}
		// Cargar vistas
		try (TableSession ses = ((TableStats) tables.get("SYS.VIEWS")).openSession()) {
			FilterBuilder filterMaker = new FilterBuilder();
			table = ses.getSchema();
			cursor = ses.openRowIterator();
			int posLogin = table.columnIndex("LOGIN");
			posName = table.columnIndex("NAME");
			posCreator = table.columnIndex("CREATOR");
			int posTbName = table.columnIndex("TBNAME");
			int posColumns = table.columnIndex("COLUMNS");
			int posConditions = table.columnIndex("CONDITION");
			for (cursor.reset(); cursor.hasNext(); cursor.next()) {
				row = ses.readRow(cursor.currentRowId());
				String login = (String) row.getValue(posLogin);
				String name = (String) row.getValue(posName);
				String creator = (String) row.getValue(posCreator);
				String tbName = (String) row.getValue(posTbName);
				String cols = (String) row.getValue(posColumns);
				String where = (String) row.getValue(posConditions);
				Expression filter = null;
				// A view without a condition gets a null filter. The referenced table must already
				// be in the catalog.
				if (where != null) {
					TableSchema tSchema = schema.getTable(creator + "." + tbName);
					XArray whereExpr = filterMaker.parseConditions(where);
					filter = new Expression(tSchema, whereExpr);
				}
				TableRef viewDef = new TableRef(login, name,
				            creator, tbName, cols, filter);
				// A later row with the same qualified name overwrites the earlier view.
				views.put(viewDef.getQualifiedName(), viewDef);
			}
		}
	}
	/**
	 * Aplica el esquema recibido al esquema de la base de datos. 
	 */
	private void applySchema(SchemaCatalog newSchema) throws IOException {
		// The assignment inside the condition records whether the catalogs are equal. When they
		// are, the received object replaces the local one so both share it. Otherwise every table
		// is unlinked and rebound to the local catalog before it is registered.
		if (sameSchema = schema.equals(newSchema))
			// Si es el mismo esquema, se toma el recibido
			schema = newSchema;
		for (TableSchema table : (Collection<TableSchema>) schema.tables()) {
			if (!sameSchema) {
				table.unlink();
				table.bindSchema(schema);
			}			
			registerTable(table);		
		}
	}
	/**
	 * Devuelve el esquema de la base y lo marca como compartido.
	 * @return el objeto con el esquema de la base;
	 */
	public SchemaCatalog getSchema() {
		// The caller now holds the same object, so later schema applications treat it as shared.
		try (Guard guard = monitor.acquire()) {
			sameSchema = true;
			return schema;
		}
	}
	/**
	 * Revisa o crea el recuperador.
	 * @param session - sesión que abre la base.
	 * @throws IOException excepción de E/S.
	 */
	private void attachRecovery(DbSession session) throws IOException {
		// Recovery is off when the directory is locked or there is no storage. Otherwise the
		// manager is built once and its WAL files are replayed with this session. Later opens keep
		// it and do not replay again.
		if (AppPaths.isLocked(directory) || storage == null)
			recoveryManager = null;
		else if (recoveryManager == null) {
			recoveryManager = new WalStore(storage, databaseName, directory);
			recoveryManager.applyWalFiles(session);
		}
	}
	/**
	 * Abre la base de datos si ésta ya existe o la crea de otro modo.<br>
	 * @param session - sesión que abre la base.
	 * @param schema - esquema que se aplica a la base.
	 * @throws IOException excepción de E/S.	 
     */
	final void open(final DbSession session, SchemaCatalog schema)
		throws IOException {
		// The exclusive check runs before the session count, so an exclusive mark refuses even
		// while other sessions are open.
		if (exclusive)
			throw new DatabaseException("No es posible conectar a la base de datos '"
												+ databaseName + "' porque hay un acceso exclusivo.");
		// Once any session is open the database counts as open, so the rest is skipped and opened
		// keeps its value.
		if (sessionCount > 0)
			return;
		// This stays false if any step below throws, so a failed open is never reported as opened.
		opened = false;
		boolean exists = AppPaths.hasDataFiles(directory);
		// Si la base no ha sido limpiada
		if (exists && tables != null && this.schema != null)
			// Continuar
			pageFile.reopen();
		// Si no existe o la base fue limpiada
		else {
			// Insertion order is kept, so system tables come first and the catalog's tables follow
			// in catalog order.
			tables = new LinkedHashMap/*  <String, Table> */();
			recoveryManager = null;
			final DirectoryState directoryState = new DirectoryState(directory);
			cleanShutdown = directoryState.isCleanShutdown();
			needsRecovery = directoryState.needsRecovery();
			boolean fresh = !directoryState.hasCatalog();
			if (fresh)
				// Sin catálogo se sincroniza el almacenamiento
				session.syncStorage();
			// Crear la base de datos
			if (fresh = (!exists || fresh || this.trees == null)) {
				log = null;
				this.schema = new SchemaCatalog();
				this.trees = new StatsRegistry(SystemTables.idAllocator);
				views = new HashMap/* <String, TableRef> */();
			}
			// Order matters. The page file must exist before system tables are registered, because
			// each TableStats takes it. The system tables must be registered before
			// loadSystemCatalog, which looks them up by their "SYS." names.
			openPageFile();
			createSystemTables();
			if (fresh)
				loadSystemCatalog();
			applySchema(schema);
			if (!directoryState.hasCatalog())
				addDbaUser();
		} // if
		attachRecovery(session);
		opened = true;
	}
	/**
	 * Devuelve el nombre de la base de datos.
	 * @return el nombre.
	 */
	public String getName() {
		return databaseName;
	}
	/**
	 * Devuelve el número de sesiones que usan la base de datos.
	 * @return el número de sesiones.
	 */
	public int getSessionCount() {
		try (Guard guard = monitor.acquire()) {
			return sessionCount;
		}
	}
    /**
	 * Crea una sesión de trabajo sobre la base de datos.
	 * @param schema esquema de la base;
	 * @param user usuario que entra;
	 * @param gate - control de acceso;
	 * @param lockKey - llave de liberación;
	 * @param appName aplicación desde la que se conecta;
	 * @param closeAction <em>Runnable</em> que recibe la sesión.
	 * @return la sesión de trabajo configurada con la base o <code>null</code>
	 *         si la base es exclusiva y la aplicación es "sync".
	 * @throws IOException excepción de E/S.
	 */
	public DbSession openSession(SchemaCatalog schema,
					 String user, 
					 AccessGate gate,	 
					 AbortCheck lockKey, 
					 String appName, 
                     Runnable closeAction) throws IOException {
		try (Guard guard = monitor.acquire()) {
			// A "sync" client gets null instead of an exception while the database is exclusive.
			if (exclusive && "sync".equals(appName))
				return null;			
			return new DbSession(this, schema, user, gate, lockKey, appName, closeAction);
		}
	}
	/**
	 * Obtiene el tamaño de la cache de la base de datos en páginas.
	 * @return el tamaño de la cache en páginas
	 */
	public int getCacheSize() {
		return cacheSize;
	}
	/**
	 * Marca la base con acceso exclusivo.
	 */
	public void lockExclusive() {
		try (Guard guard = monitor.acquire()) {
			exclusive = true;
			exclusiveLocked = true;
		}
	}
	/**
	 * Limpia la cache de la base.
	 */
	public void clearCache() {
		cache.clear();
	}
	/**
	 * Indica si hay registro de árboles.
	 * @return <code>true</code> si existe el registro de árboles.
	 */
	public boolean hasTreeStore() {
		return this.trees != null;
	}
	/**
	 * Crea una instantánea con el estado del catálogo de la base.
	 * @return la instantánea.
	 */
	public DatabaseSnapshot toSnapshot() {
		// This is checked only with assertions enabled. Otherwise a null registry goes into the
		// snapshot.
		assert this.trees != null;
		return new DatabaseSnapshot(log, schema, trees, views);
	}
	final GuardFactory monitor = new GuardFactory();
}
