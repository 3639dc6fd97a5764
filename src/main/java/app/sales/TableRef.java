package app.sales;

import java.util.Arrays;
import java.util.HashSet;

import lib.util.TextUtil;

/**
 * Relación entre una tabla y la tabla referida, con sus columnas permitidas y su condición.
 */
public final class TableRef {

	/** Nombre del creador de la tabla (owner). */
	private final String owner;
	/** Nombre de esta tabla (table). */
	private final String table;
	/** Nombre del creador de la tabla referida. */
	private final String refOwner;
	/** Nombre de la tabla referida. */
	private final String refTable;
	/** Nombre cualificado de esta tabla. */
	private final String qualifiedName;
	/** Nombre cualificado de la tabla referida. */
	private final String refQualifiedName;
	/**
	 * Lista de nombres de las columnas permitidas. El resto están prohibidas.
	 */
	private final String[] columns;
	/**
	 * Lista de nombres de las columnas permitidas. El resto están prohibidas. Sirve para comprobar rápidamente si la instrucción menciona
	 * columnas prohibidas.
	 */
	private final HashSet columnSet;
	/** Condición de la vista. Puede ser <code>null</code>. */
	private final Expression condition;

	/**
	 * Construye una nueva vista.
	 *
	 * @param owner Nombre del creador de la tabla.
	 * @param table Nombre de la tabla.
	 * @param refOwner Nombre del creador de la tabla referida.
	 * @param refTable Nombre de la tabla referida.
	 * @param columns Lista de columnas permitidas. Puede ser <code>null</code>, en cuyo caso todas las
	 *            columnas están disponibles.
	 * @param condition Condición de la vista. Puede ser <code>null</code>.
	 */
	@SuppressWarnings("unchecked")
	public TableRef(final String owner, final String table, final String refOwner, final String refTable, final String columns,
		final Expression condition) {

		this.owner = owner;
		this.table = table;
		this.refOwner = refOwner;
		this.refTable = refTable;
		this.condition = condition;

		// Qualified names have the form "owner.table", e.g. owner A and table V give "A.V".
		this.qualifiedName = this.owner + '.' + this.table;
		this.refQualifiedName = this.refOwner + '.' + this.refTable;

		// A null column list means every column is allowed. Both columns and columnSet stay null
		// in that case.
		if (columns == null) {
			this.columns = null;
			columnSet = null;
		} else {
			this.columns = TextUtil.splitList(columns);
			// The set mirrors the array for constant-time lookups in checkSelect. Repeated names
			// collapse in the set but stay in the array.
			columnSet = new HashSet(Arrays.asList(this.columns));
		}
	}

	/**
	 * Indica el creador de esta tabla.
	 *
	 * @return Creador de esta tabla.
	 */
	public String getOwner() {

		return owner;
	}

	/**
	 * Indica el nombre de esta tabla.
	 *
	 * @return Nombre de esta tabla.
	 */
	public String getTable() {

		return table;
	}

	/**
	 * Indica el nombre cualificado de esta tabla.
	 *
	 * @return Nombre cualificado de esta tabla.
	 */
	public String getQualifiedName() {

		return qualifiedName;
	}

	/**
	 * Indica el nombre cualificado de la tabla referida.
	 *
	 * @return Nombre cualificado de la tabla referida.
	 */
	public String getRefQualifiedName() {

		return refQualifiedName;
	}

	/**
	 * Indica la cantidad de nombres de columnas. Si retorna cero significa que ve todas las columnas.
	 *
	 * @return Cantidad de nombres de columnas. Si retorna cero significa que ve todas las columnas.
	 */
	public int getColumnCount() {

		return columns == null ? 0 : columns.length;
	}

	/**
	 * Indica un nombre de columna.
	 *
	 * @param colNum Número de columna, a partir de 0.
	 * @return Nombre de la columna.
	 */
	public String getColumn(final int colNum) {

		// Throws NullPointerException when no column list was given, so callers check
		// getColumnCount() first.
		return columns[colNum];
	}

	/**
	 * Comprueba si está permitido seleccionar la columna especificada.
	 *
	 * @param loginName Nombre del usuario para el mensaje de error.
	 * @param colName Nombre de la columna a probar.
	 * @throws AccessDeniedException Está prohibidio seleccionar esta columna.
	 */
	public void checkSelect(final String loginName, final String colName) {

		// Matching is exact and case-sensitive on the names as split from the list.
		if (columnSet == null || columnSet.contains(colName)) {
			return;
		}

		throw new AccessDeniedException(loginName, "SELECT", owner, table, colName);
	}

	/**
	 * Comprueba si la condición de la vista se cumple.
	 *
	 * @param row Fila a comprobar.
	 * @return <code>true</code> si la fila es visible para la vista.
	 */
	public boolean isVisible(final Row row) {

		// No condition means every row is visible. A null result counts as not visible, and a
		// non-Boolean result throws ClassCastException.
		final Boolean result = condition == null ? Boolean.TRUE : (Boolean) condition.evaluate(row);
		return result != null && result.booleanValue();
	}

	/**
	 * Indica la condición de la vista.
	 *
	 * @return Condición de la vista. Puede ser <code>null</code>.
	 */
	public Expression getCondition() {

		return condition;
	}

	/**
	 * Indica el nombre de esta tabla y de la tabla referida.
	 *
	 * @return Nombres de esta tabla y de la tabla referida.
	 */
	@Override
	public String toString() {

		// For example, "A.V:B.T".
		return qualifiedName + ':' + refQualifiedName;
	}
}
