package app.sales;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

import lib.util.DateTimeField;
import lib.util.Callback;
import lib.util.ValueSource;
import lib.util.Platform;
import lib.util.TextUtil;

/**
 * Modal data dialog with a navigation tool bar, foreign key lookups and dependent actions.
 */
public class DataDialog extends BaseDialog2 implements LoginHost
{
	/**
	 * Held weakly so the dialog does not keep its application context reachable; getAppContext
	 * returns null once the context has been collected.
	 */
	private WeakReference owner;
	Connection connection;
	private DataRow data = new DataRow();

	private QueryBuilder queryHelper;
	private int procedureCount;//number of stored procedures

	private boolean accepted = false;
	private boolean initialized = false;
	private boolean closeOnAccept = true;

	/**
	 * These collections stay null until the first registration, and every user checks for null, so
	 * null means nothing is registered.
	 */
	private ArrayList objectFields, foreignKeys;
	private ArrayList dependentActions;
	private LinkedHashMap postTasks;
	private LinkedHashSet tasks;
	private HashMap originalValues;//{field: value}

	private NavigationToolBar toolBar = new NavigationToolBar(this);
	private ActionListener clearListener;

	public DataDialog(AppContext2 owner, String title)
	{
		super(owner, title, true);

		this.owner = new WeakReference(owner);
		connection = owner.getConnection();

		initComponents();
	}

	public DataDialog(AppContext2 owner, Connection connection, String title)
	{
		super(owner, title, true);

		this.owner = new WeakReference(owner);
		this.connection = connection;

		initComponents();
	}

	private void initComponents()
	{
		queryHelper = new QueryBuilder(connection);

		installAcceptAction(true);
		installClearAction(true);

		JComponent contentPane = (JComponent) getContentPane();
		contentPane.setBorder(new EmptyBorder(4, 4, 4, 4));

		JComponent component = getToolBarComponent();
		component.setBorder(new EmptyBorder(6, 6, 0, 5));
		installHeader(component);

		getRootPane().setLayout(new BorderLayout());
		getRootPane().add(component, BorderLayout.NORTH);
		getRootPane().add(contentPane, BorderLayout.CENTER);
		
		setResizable(false);
	}

	protected JComponent getToolBarComponent()
	{
		return toolBar;
	}

	/**
	 * Runs once, from the first open, after all bindings and chained procedures exist. Each action
	 * whose first query entry starts a binding's procedure chain is pointed at that chain and that
	 * binding's row. Example: query "CLIENTES,X" gives "CLIENTES,", which matches chain
	 * "CLIENTES,DESCUENTOS (CODIGO) P1" but not "CLIENTESB".
	 */
	private void applyDependencies()
	{
		if(foreignKeys == null || dependentActions == null)
			return;

		String keyList, tempList;
		int pos;
		for(DependentAction action : (ArrayList<DependentAction>) dependentActions)
		{
			keyList = action.getQuery();
			// A comma at position 0 is treated like no comma, so the whole query plus a comma is
			// used.
			pos = keyList.indexOf(',');

			//first entry of the list, ended by a comma
			if(pos > 0) tempList = keyList.substring(0, pos + 1);
			else tempList = keyList + ',';

			for(ForeignKeyBinding binding : (ArrayList<ForeignKeyBinding>) foreignKeys)
			{
				if(matchesDependency(binding, action, tempList))
				{
					action.setQuery(binding.procedureName);
					action.setQueryRow(binding.values);
					action.setFilter(null);
				}
			}
		}
	}

	/**
	 * Key fields and dependent fields are compared by reference, so a binding matches only when it
	 * shares the same Field objects as the action's row. Dependent names at position zero or below
	 * in the action row are not compared.
	 */
	private boolean matchesDependency(ForeignKeyBinding binding, DependentAction action, String tempList)
	{
		if(!(binding.procedureName + ',').startsWith(tempList)) return false;
		if(binding.keyNames.length != action.options.getKeyNames().length) return false;

		String key;
		DataRow dataRow = action.getRow();
		for(int i = 0; i < binding.keyNames.length; i++)
		{
			key = binding.keyNames[i];

			if(dataRow.getField(action.options.getKeyNames()[i]) != binding.values.getField(key))
				return false;
		}

		int pos;
		for(String name : binding.dependentNames)
		{
			pos = dataRow.indexOf(name);

			if(pos > 0 && dataRow.getField(pos) != binding.values.getField(name))
				return false;
		}

		return true;
	}

	@Override
	public Connection getConnection()
	{
		return connection;
	}

	/**
	 * Returns the application context that owns this dialog.
	 */
	public AppContext2 getAppContext()
	{
		return (AppContext2) owner.get();
	}

	@Override
	public DataRow getSessionState()
	{
		return data;
	}

	public NavigationControls getNavigation()
	{
		return toolBar.navigation;
	}

	public void installAcceptAction(boolean install)
	{
		// Tasks and lookups run first, then the acceptance check, calculation and commit. The
		// finally block always rolls back. This discards the work when the check fails or anything
		// throws; after a successful commit there is nothing left to undo. With install false a
		// null listener is passed.
		ActionListener listener = !install? null: event ->
		{
			BusyToken busy = new BusyToken(getAppContext());

			try
			{
				runTasksBeforeAccept();
				if(isAcceptable())
				{
					calculate();
					commitTransaction();

					// With closeOnAccept off, the data is committed but the dialog stays open and
					// accepted keeps its value.
					if(closeOnAccept)
					{
						accepted = true;
						closeDialog();
					}
				}
			}
			catch(AssertionError | Exception ex)
			{
				// cancelWithError rolls back and reports the error; the finally block then rolls
				// back again.
				cancelWithError(ex);
			}
			finally
			{
				rollbackTransaction();
				busy.release();
			}
		};

		UiUtils.setAction(toolBar.newButton, "Aceptar", listener);
	}

	public void installClearAction(boolean install)
	{
		ActionListener listener = !install? null: e ->
		{
			BusyToken busy = new BusyToken(getAppContext());

			try
			{
				if(confirmClear())
				{
					refresh();
				}
			}
			catch(AssertionError | Exception ex)
			{
				handleError(ex);
			}
			finally
			{
				busy.release();
			}
		};

		if(clearListener != null) toolBar.clearButton.removeActionListener(clearListener);
		clearListener = listener;
		if(listener != null) toolBar.clearButton.addActionListener(listener);
	}

	public void setCloseOnAccept(boolean h)
	{
		closeOnAccept = h;
	}

	/**
	 * Checks if the current state allows to finish the dialog.
	 * <br>Returns true by default; meant to be overridden.
	 * @return true if the dialog can be accepted
	 */
	public boolean isAcceptable()
	{
		return true;
	}

	public boolean confirmClear()
	{
		return Dialogs.confirm(this, getTitle(), "\u00bfDesea limpiar el di\u00e1logo?", "S\u00ed", "No", Dialogs.QUESTION);
	}

	/**
	 * Establishes explicitly the state of this dialog.
	 * @param accepted true to mark the dialog as accepted
	 */
	public void setAccepted(boolean accepted)
	{
		this.accepted = accepted;
	}

	/**
	 * Checks if the dialog has been accepted.
	 * @return true if the dialog has been accepted
	 */
	public boolean isAccepted()
	{
		return accepted;
	}

	/**
	 * Sets the fields to their preset values before the dialog is shown; a subclass sets its own
	 * values first.
	 */
	public void reset()
	{
		restoreValues();
	}

	/**
	 * Shows the dialog, which is modal, and tells whether it has been accepted.
	 * @return true if the dialog has been accepted
	 */
	public boolean showAndAccept()
	{
		open();
		return isAccepted();
	}

	/**
	 * Returns a copy of the dialog data.
	 * @return a copy of the data if the dialog has been accepted; otherwise it returns null.
	 */
	public DataRow snapshot()
	{
		return accepted? new DataRow(data): null;
	}

	/**
	 * Clears the dialog, restores the preset values
	 * and sets the focus in the first enabled control.
	 */
	@Override
	public void refresh() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException
	{
		Callback task= this::restoreValues;

		process(task);
		focusFirstComponent();
	}

	/**
	 * Registered field values are read before anything is cleared and written back last. They
	 * survive the reset and override the presets.
	 */
	public void restoreValues()
	{
		//values of the registered fields are kept across the reset
		Object[] savedFields=null;

		if(objectFields != null)
		{
			savedFields = new Object[objectFields.size()];

			for(int i = 0; i < savedFields.length; i++)
			{
				savedFields[i] = ((ValueSource) objectFields.get(i)).getObject();
			}
		}

		data.clear();

		// Lookup state is cleared too, so the lookups refreshed at the end start from the restored
		// keys.
		if(foreignKeys != null)
			for(ForeignKeyBinding binding : (ArrayList<ForeignKeyBinding>) foreignKeys)
			{
				binding.values.clear();
				binding.targetValues.clear();
			}

		Iterator it;
		Map.Entry entry;

		if(originalValues != null)
		{
			for(it = originalValues.entrySet().iterator(); it.hasNext();)
			{
				entry = (Map.Entry) it.next();
				Object object= entry.getValue();
				// A preset held as a Field is read now, so it restores that field's current value
				// rather than its value at preset time.
				if(object instanceof ValueSource) object= ((ValueSource) object).getObject();
				((ValueSource) entry.getKey()).setObject(object);
			}
		}

		if(objectFields != null)
		{
			// A saved null leaves the preset value in place.
			for(int i = 0; i < savedFields.length; i++)
			{
				if(savedFields[i] != null)
					((ValueSource) objectFields.get(i)).setObject(savedFields[i]);
			}
		}

		// Lookups run last, after the keys have their restored values.
		refreshForeignKeys();
	}

	public JComponent getFirstEnabledComponent()
	{
		ValueSource field;
		JComponent component;
		int i, length = data.size();

		// Field positions are 1-based: 1 through size inclusive.
		for(i = 1; i <= length; i++)
		{
			field = data.getField(i);
			if(field instanceof JComponent)
			{
				component = (JComponent) field;
				if(component.isEnabled()) return component;
			}
		}
		return null;
	}

	public void focusFirstComponent()
	{
		// Fields that are not components, or are disabled, are skipped; when none is found the
		// focus is left unchanged.
		JComponent tile = getFirstEnabledComponent();
		if(tile != null) UiUtil.requestFocus(tile);
	}

	/**
	 * Adds a foreign key binding that looks up the fields of the row
	 * through the given key fields.
	 * @param key1 the key field names
	 * @param row the fields of the binding
	 * @param key2 the procedure used for the lookup
	 * @param message the name shown when nothing is found, or null
	 */
	@Override
	public void showOptionDialog(String key1, DataRow row, String key2, String message)
	{
		if(foreignKeys == null)
			foreignKeys = new ArrayList();

		foreignKeys.add(new ForeignKeyBinding(this, key1, row, key2, message));
	}

	@Override
	public void showDialog(String key1, DataRow row, String key2)
	{
		showOptionDialog(key1, row, key2, null);
	}

	@Override
	public void showMessage(ValueSource field, String message, String key2)
	{
		// Here message becomes the lookup procedure and key2 the not-found name.
		showOptionDialog("CODIGO", new DataRow(field), message, key2);
	}

	public void addCodeStoredProcedure(ValueSource field, String message, String key)
	{
		showQuestion("CODIGO", new DataRow(field), message, key);
	}

	@Override
	public void showPair(ValueSource field1, ValueSource field2, String message, String key2)
	{
		showQuestion("CODIGO", new DataRow(field1, field2), message, key2);
	}

	/**
	 * Chains a stored procedure to every foreign key binding
	 * that contains all the given key fields of the row.
	 * @param keys the key field names
	 * @param row the fields passed to the procedure
	 * @param procedure the procedure name
	 */
	public final void addStoredProcedure(String keys, DataRow row, String procedure)
	{
		if(foreignKeys == null)
			throw new IllegalStateException("No se ha encontrado ninguna clave ajena de la que dependa el procedimiento almacenado.");

		// The counter advances even when no binding matches, so each call gets its own alias
		// prefix.
		procedureCount++;
		boolean locatedKey = false;

		StringBuilder buffer;
		ArrayList list;
		String[] dependentKeys;
		IdentityHashMap keyMap;
		LinkedHashMap map;
		String[] keyNames = TextUtil.splitList(keys);
		String keyList = row.getOtherNames(keyNames);
		dependentKeys = TextUtil.splitList(keyList);

		String alias, key;
		ValueSource field;
		int len, index;
		boolean matching;
		// Example: chain "CLIENTES" with key CODIGO, chaining procedure "DESCUENTOS" as the first
		// one, becomes "CLIENTES,DESCUENTOS (CODIGO) P1". The row's other fields are added as
		// "P1.<name>".
		for(ForeignKeyBinding binding : (ArrayList<ForeignKeyBinding>) foreignKeys)
		{
			buffer = new StringBuilder(binding.procedureName);
			keyMap = new IdentityHashMap();
			map = new LinkedHashMap();

			//{name: field} and {field: name} of the binding
			len = binding.values.size();
			for(index = 1; index <= len; index++)
			{
				key = binding.values.getColumnName(index);
				field = binding.values.getField(index);
				map.put(key, field);
				// Keyed by identity, so fields are matched as objects regardless of equals. A
				// field bound under two names maps to the later name.
				keyMap.put(field, key);
			}

			matching = true;
			for(String keyName : keyNames)
			{
				// A binding matches only if every key field of the row is one of its own Field
				// objects.
				matching &= keyMap.containsKey(row.getField(keyName));
			}

			if(matching)
			{
				locatedKey = true;

				list = new ArrayList();
				list.addAll(Arrays.asList(binding.dependentNames));
				for(String dependentKey : dependentKeys)
				{
					// Aliases keep chained fields apart from the binding's own names. Date/time
					// fields are stored but not made dependent names, following the constructor's
					// filter.
					alias = "P" + procedureCount + '.' + dependentKey;
					field = row.getField(dependentKey);
					map.put(alias, field);

					if(!(field instanceof DateTimeField))
						list.add(alias);
				}

				buffer.append(',');
				buffer.append(procedure);
				buffer.append(" (");
				// Commas are added only after the first key inside the parentheses.
				len = buffer.length();
				for(String key2 : keyNames)
				{
					if(buffer.length() > len)
						buffer.append(',');

					// Keys are written under the binding's own names for the shared fields, which
					// may differ from the row's names.
					buffer.append((String) keyMap.get(row.getField(key2)));
				}
				buffer.append(") P");
				buffer.append(procedureCount);
				binding.procedureName = buffer.toString();
				binding.dependentNames = (String[]) list.toArray(new String[00]);

				// Rebuilt from the ordered map, so the binding's fields keep their positions and
				// the aliases follow them.
				binding.values = new DataRow();
				for(Iterator it = map.entrySet().iterator(); it.hasNext();)
				{
					Map.Entry entry = (Map.Entry) it.next();
					binding.values.bind((String) entry.getKey(), (ValueSource) entry.getValue());
				}
			}
		}

		// Thrown only when no binding matched.
		if(!locatedKey)
			throw new IllegalStateException("No se ha encontrado ninguna clave ajena de la que dependa el procedimiento almacenado.");
	}

	/**
	 * Adds a dependent action for each of the named fields
	 * that is a component of the row.
	 * @param dbTableName the field names
	 * @param row the fields of the dialog
	 * @param tableOptions the table definition
	 * @param condition whether to reload when a record is found
	 */
	public void addDependentAction(String dbTableName, DataRow row, TableDefinition tableOptions, boolean condition)
	{
		if(dependentActions == null)
			dependentActions = new ArrayList();

		String[] names = TextUtil.splitList(dbTableName);
		for(String name : names)
		{
			// Names whose field is not a component get no action and raise no error.
			if(row.isFieldOfType(name, JComponent.class))
			{
				dependentActions.add(new DependentAction(this, name, toolBar.navigation, queryHelper, row, tableOptions, condition));
			}
		}
	}

	/**
	 * Same as addDependentAction, using the default setting of the table definition.
	 * @param dbTableName the field names
	 * @param row the fields of the dialog
	 * @param options the table definition
	 */
	public void addDependentActionDefault(String dbTableName, DataRow row, TableDefinition options)
	{
		if (options != null) addDependentAction(dbTableName, row, options, options.isReloadOnSuccess());
	}

	@Override
	public void showConfirm(String key2, DataRow row, String dbTableName, boolean condition)
	{
		addDependentAction(key2, row, getAppContext().getTableDefinition(dbTableName), condition);
	}

	/** Shows a warning to the user. */
	public void showWarning(String message)
	{
		Dialogs.showMessage(this, getTitle(), message, "Aceptar", Dialogs.WARNING);
	}

	@Override
	public void showWarning(String key2, DataRow row, String dbTableName)
	{
		addDependentActionDefault(key2, row, getAppContext().getTableDefinition(dbTableName));
	}

	/**
	 * Adds a foreign key binding and a dependent action for each key field.
	 * @param keys the key field names
	 * @param row the fields of the binding
	 * @param dbTableName the table name
	 * @param message the name shown when nothing is found, or null
	 */
	@Override
	public void showQuestion(String keys, DataRow row, String dbTableName, String message)
	{
		// The binding is added before the per-key actions; the two are wired together in
		// applyDependencies on the first open.
		showOptionDialog(keys, row, dbTableName, message);

		String[] names = TextUtil.splitList(keys);
		for(String name : names)
		{
			showWarning(name, row, dbTableName);
		}
	}

	public void addLinkedAction(String keys, DataRow row, String dbTableName)
	{
		showQuestion(keys, row, dbTableName, null);
	}

	public void registerField(String key)
	{
		registerObject(data.getField(key));
	}

	/**
	 * Registered fields keep their current value across refresh instead of taking their presets.
	 */
	public void registerObject(ValueSource field)
	{
		if(objectFields == null)
			objectFields = new ArrayList();

		objectFields.add(field);
	}

	/**
	 * Sets the value of a field of the dialog data by its name.
	 * @param key the field name
	 * @param value the value, or a field holding it
	 */
	public void setValue(String key, Object value)
	{
		setValueIn(data, key, value);
	}

	public void setValueIn(DataRow dataRow, String key, Object value)
	{
		setFieldValue(dataRow.getField(key), value);
	}

	public void setFieldValue(ValueSource field, Object value)
	{
		// A preset replaces the registration; otherwise refresh would restore the saved value over
		// it. ArrayList.remove drops only the first occurrence.
		if(objectFields != null) objectFields.remove(field);

		if(originalValues == null) originalValues = new LinkedHashMap();

		// A put on an existing key keeps its old position in the LinkedHashMap, so the entry is
		// removed first to move it to the end; restore order follows insertion.
		originalValues.remove(field);
		originalValues.put(field, value);

		if(value instanceof ValueSource)
		{
			field.setObject(((ValueSource) value).getObject());
		}
		else
		{
			field.setObject(value);
		}
	}

	@Override
	public void setDefaultValue(ValueSource field, Object value)
	{
		// The default fills the field only if it is still empty when the tasks run before
		// accepting. The preset below is applied now.
		bindRecord(field, () ->
		{
			if(field.getObject() == null)
			{
				Object newValue= value;
				if(newValue instanceof ValueSource) newValue= ((ValueSource) newValue).getObject();

				field.setObject(newValue);
			}
		});
		setFieldValue(field, value);
	}

	/**
	 * Presets a field value and requires the field to have a value when accepting.
	 * @param field the field
	 * @param value the value, or a field holding it
	 * @param message the message shown when the field is empty
	 */
	public void setRequiredValue(ValueSource field, Object value, String message)
	{
		setRequired(field, message);
		setFieldValue(field, value);
	}

	@Override
	public void setRequired(ValueSource field, String message)
	{
		// Runs among the post tasks before accepting; the ValidationException stops the accept,
		// which then rolls back.
		bindRecord(field, () ->
		{
			if(field.getObject() == null)
				throw new ValidationException(message != null? message: labels.get(field));
		});
	}

	/** The caption that names the field when it is required and left empty. */
	public void setLabel(Object field, String caption)
	{
		labels.put(field, caption);
	}

	private final HashMap<Object, String> labels = new HashMap<>();

	public void addPostTask(Callback task)
	{
		bindRecord(null, task);
	}

	@Override
	public void bindRecord(ValueSource field, Callback task)
	{
		SqlHelper.bindAction(field, task);

		// The task is bound to the field on every call, but postTasks keeps only the task's first
		// field, in order of first registration.
		if(postTasks == null) postTasks = new LinkedHashMap();

		if(!postTasks.containsKey(task))
		{
			postTasks.put(task, field);
		}
	}

	@Override
	public void bindRecordByName(String dbColumnName, Callback task)
	{
		bindRecord(data.getField(dbColumnName), task);
	}

	public void addFinalTask(Callback task)
	{
		// A set, so the same task runs once per accept, in order of first addition.
		if(tasks == null) tasks = new LinkedHashSet();
		tasks.add(task);
	}

	/**
	 * Binds a task to a field and adds it to the tasks run before accepting.
	 * 
	 * @param field the field
	 * @param task the task
	 */
	public void addTask(ValueSource field, Callback task)
	{
		SqlHelper.bindAction(field, task);
		addFinalTask(task);
	}

	/**
	 * Runs the task when the user leaves the field with its value changed, or clicks a check box;
	 * an error is reported.
	 */
	public void addChangeListener(ValueSource field, Callback task)
	{
		if(field instanceof javax.swing.AbstractButton box)
		{
			box.addActionListener(e -> runTask(task));
		}
		else if(field instanceof java.awt.Component component)
		{
			component.addFocusListener(new java.awt.event.FocusAdapter()
			{
				private Object entered;

				@Override
				public void focusGained(java.awt.event.FocusEvent e)
				{
					entered = field.getObject();
				}

				@Override
				public void focusLost(java.awt.event.FocusEvent e)
				{
					if(!java.util.Objects.equals(entered, field.getObject()))
						runTask(task);
				}
			});
		}
	}

	/** The component after which Tab goes back to the first enabled component of the dialog. */
	public void setLastFocusable(JComponent component)
	{
		component.setFocusTraversalKeysEnabled(false);
		component.addKeyListener(new java.awt.event.KeyAdapter()
		{
			@Override
			public void keyPressed(java.awt.event.KeyEvent e)
			{
				if(e.getKeyCode() != java.awt.event.KeyEvent.VK_TAB) return;
				if(e.isShiftDown()) component.transferFocusBackward();
				else focusFirstComponent();
				e.consume();
			}
		});
	}

	/** Enables or disables the fields of the dialog's content, the tool bar aside. */
	public void setFieldsEnabled(boolean enabled)
	{
		getContentPane().setEnabled(enabled);
		for(java.awt.Component component : getContentPane().getComponents())
			component.setEnabled(enabled);
	}

	public void refreshForeignKeys()
	{
		if(foreignKeys != null)
			for(ForeignKeyBinding binding : (ArrayList<ForeignKeyBinding>) foreignKeys)
			{
				binding.execute();
			}
	}

	public void installEnterKey(JComponent component)
	{
		// The component's own Enter handling is turned off so the key reaches the listener, which
		// clicks accept.
		if(component instanceof EditableComponent)
			((EditableComponent) component).setHandlesEnter(false);

		component.addKeyListener(new DialogEnterKeyListener(this));
	}

	@Override
	public void open()
	{
		try
		{
			// Dependencies are wired and the dialog packed only on the first open; reload runs
			// every time. Errors are reported but the dialog still opens, with accepted reset.
			if(!initialized)
			{
				applyDependencies();

				initialized = true;
				pack();
			}

			reload();
		}
		catch(Exception ex)
		{
			handleError(ex);
		}

		accepted = false;
		focusFirstComponent();
		super.open();
	}

	private void runTasksBeforeAccept() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException
	{
		//nothing to run
		if(foreignKeys == null && postTasks == null && tasks == null) return;

		// The order is chained lookups, then field-bound post tasks, then final tasks. The first
		// exception stops the rest and reaches the accept handler, which rolls back.
		Callback task= () ->
		{
			if(foreignKeys != null)
				for(ForeignKeyBinding binding : (ArrayList<ForeignKeyBinding>) foreignKeys)
				{
					binding.runProcedure();
				}
	
			if(postTasks != null)
			{
				SqlHelper.runAllTasks(postTasks);
			}
	
			if(tasks != null)
			{
				for(Callback finalTask : (LinkedHashSet<Callback>) tasks)
					finalTask.run();
			}
		};
		process(task);
	}

	public void calculate() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException
	{
		Callback task= () ->
		{
			System.out.println("Calculando...");
			onCalculate();
		};

		process(task);
	}

	//hook run while accepting; does nothing by default
	public void onCalculate() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException
	{
	}

	@Override
	public final void reload() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException
	{
		process(this::refreshForeignKeys);
	}

	private void commitTransaction() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException
	{
		Callback task= () ->
		{
			try
			{
				System.out.println("Confirmando...");
				connection.commit();
			}
			catch(Throwable ex)
			{
				// Rethrows the original throwable unwrapped, including a checked SQLException.
				throw sneakyThrow(ex);
			}
		};

		process(task);
	}

	protected void cancelWithError(Throwable ex)
	{
		System.out.println("Cancelando...");
		rollbackTransaction();

		handleError(ex);
	}

	private void rollbackTransaction()
	{
		try
		{
			// Runs after every accept attempt, including after a commit and after cancelWithError.
			process(connection::rollback);
		}
		//rollback failures are ignored
		catch(Exception e)
		{
		}
	}

	@Override
	public PrintStream getLogStream()
	{
		return getAppContext().getLogStream();
	}

	@Override
	public PrintStream getErrorStream()
	{
		return getAppContext().getErrorStream();
	}

	/**
	 * Runs a task with the log stream of the application context.
	 *
	 * @param task the task to run
	 */
	@Override
	public void process(Callback task) throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException
	{
		Platform.execute(getLogStream(), task);
	}

	@Override
	public void showStatus(String message)
	{
		getAppContext().showStatus(message);
	}

	@Override
	public void handleError(Throwable ex)
	{
		getAppContext().handleError(ex);
	}

	void pressAccept()
	{
		toolBar.newButton.doClick();
	}

	/**
	 * T is inferred as an unchecked type at each call, so any throwable leaves without wrapping or
	 * a throws clause. The return type only lets callers write throw sneakyThrow(ex).
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T)thrown;
	}

}
