package app.sales;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

/**
 * Lista de definiciones de tablas identificadas por nombre. Las tablas deben estar ordenadas para que
 * <code>{@link #equals}</code> retorne <code>true</code> comparando listas de tablas idénticas.
 */
public final class SchemaCatalog {

	/** Lista de tablas con clave basada en el nombre cualificado. */
	private final TreeMap tablesByName;

	/** Crea una lista de tablas vacía. */
	public SchemaCatalog() {

		// TreeMap keeps values in name order, and equals relies on this to pair tables by
		// position.
		tablesByName = new TreeMap();
	}

	/**
	 * Crea una copia de la lista de tablas especificada.
	 *
	 * @param catalog Lista de tablas a copiar.
	 */
	@SuppressWarnings("unchecked")
	public SchemaCatalog(final SchemaCatalog catalog) {

		// Copies the mappings only, so both catalogs share the same TableSchema objects.
		tablesByName = new TreeMap(catalog.tablesByName);
	}

	/**
	 * Agrega una tabla a la lista.
	 *
	 * @param table Definición de la tabla a agregar.
	 */
	@SuppressWarnings("unchecked")
	public void addTable(final TableSchema table) {

		// A duplicate name fails with AssertionError. By then put has already replaced the old
		// table with the new one.
		if (tablesByName.put(table.getQualifiedName(), table) != null) {
			throw new AssertionError();
		}
	}

	/**
	 * Obtiene una tabla de la lista.
	 *
	 * @param qualifiedName Nombre de la tabla a recuperar.
	 * @return Definición de la tabla, o <code>null</code> si no existe en la lista.
	 */
	public TableSchema getTable(final String qualifiedName) {

		return (TableSchema) tablesByName.get(qualifiedName);
	}

	/**
	 * Elimina una tabla de la lista.
	 *
	 * @param qualifiedName Nombre de la tabla a eliminar.
	 */
	public void removeTable(final String qualifiedName) {

		// Removing an absent name fails with AssertionError.
		if (tablesByName.remove(qualifiedName) == null) {
			throw new AssertionError();
		}
	}

	/**
	 * Indica los nombres de todas las tablas de la lista.
	 *
	 * @return Lista de nombres de tablas.
	 */
	public Set tableNames() {

		// These are read-only views backed by the map, so they reflect later additions and
		// removals.
		return Collections.unmodifiableSet(tablesByName.keySet());
	}

	/**
	 * Indica todas las tablas de la lista.
	 *
	 * @return Lista de tablas, en orden de nombre.
	 */
	public Collection tables() {

		return Collections.unmodifiableCollection(tablesByName.values());
	}

	/**
	 * Compara esta lista con otra y decide si son idénticas.
	 *
	 * @param obj Objeto a comparar con esta lista.
	 * @return <code>true</code> si <code>obj</code> es una lista de tablas idénticas a ésta.
	 */
	@Override
	public boolean equals(final Object obj) {

		if (this == obj) {
			return true;
		}
		if (!(obj instanceof SchemaCatalog)) {
			return false;
		}
		final SchemaCatalog o = (SchemaCatalog) obj;

		final int size = tablesByName.size();
		if (size != o.tablesByName.size()) {
			return false;
		}

		final Iterator itThis = tablesByName.values().iterator();
		final Iterator itOther = o.tablesByName.values().iterator();

		// Both maps iterate in name order. Tables are paired by position and compared with
		// sameStructure, not equals.
		for (int i = 0; i < size; i++) {
			if (!((TableSchema) itThis.next()).sameStructure((TableSchema) itOther.next())) {
				return false;
			}
		}

		assert !itThis.hasNext() && !itOther.hasNext();
		return true;
	}

	/** @see java.util.TreeMap#hashCode(). */
	@Override
	public int hashCode() {

		return tablesByName.hashCode();
	}

	/**
	 * Indica el nombre base de una tabla, a partir del carácter que sigue al primer '/'. Si el nombre tiene prefijo, devuelve el prefijo
	 * seguido de '_'. Los nombres terminados en '_' devuelven <code>null</code>.
	 *
	 * @param qualifiedName Nombre cualificado de una tabla.
	 * @return Nombre base de la tabla, o <code>null</code> si el nombre termina en '_'.
	 */
	public static String baseName(final String qualifiedName) {

		// For example, "AB_" returns null.
		if (qualifiedName.endsWith("_")) {
			return null;
		}

		final String prefix = prefixOf(qualifiedName);
		final int slash = qualifiedName.indexOf('/') + 1;
		// Without a '/', slash is 0. "AB_CD" gives "AB_", "X/AB_CD" gives "AB_", and "X/CD" gives
		// "CD".
		return prefix == null ? qualifiedName.substring(slash) : prefix.substring(slash) + '_';
	}

	/**
	 * Indica el prefijo de una tabla. Se utiliza el carácter '_' como separador entre el prefijo y el resto del nombre.
	 *
	 * @param qualifiedName Nombre cualificado de una tabla.
	 * @return Prefijo del nombre. Si no posee prefijo, devuelve <code>null</code>.
	 */
	public static String prefixOf(final String qualifiedName) {

		final int underscore = qualifiedName.indexOf('_');
		// Only the first '_' splits the name, so "A_B_C" gives "A". A name whose only '_' is the
		// last character, like "A_", has no prefix.
		return underscore == -1 || underscore + 1 == qualifiedName.length() ? null : qualifiedName.substring(0, underscore);
	}

	/**
	 * Indica si el nombre de la tabla es plano o es cualificado.
	 *
	 * @param qualifiedName Nombre de la tabla, puede ser cualificado.
	 * @return <code>true</code> si el nombre de la tabla es plano.
	 */
	public static boolean isPlain(final String qualifiedName) {

		// "A_" counts as plain, because its trailing underscore is not a separator.
		return prefixOf(qualifiedName) == null;
	}
}
