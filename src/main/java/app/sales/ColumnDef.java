package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;

import lib.util.ObjectUtil;
import lib.util.TextUtil;
import lib.util.XDate;
import lib.util.XTime;

/**
 * Definición de una columna de una tabla.
 */
public final class ColumnDef {

	/** Posición de la columna. */
	private int position;
	/** Nombre de la columna. */
	private final String name;
	/** Descripción de la columna. */
	private String remarks;
	/** Tipo interno de datos de la columna. Ver {@link JdbcTypes}. */
	private int type;
	/** Indica si esta columna puede contener nulos. */
	private boolean nullable;
	/**
	 * Valor por omisión. Tipos posibles: <code>Boolean</code>, <code>Byte</code>, <code>Short</code>, <code>Integer</code>, <code>Long</code>,
	 * <code>BigDecimal</code>, <code>XDate</code>, <code>XTime</code> y <code>String</code>. Si es <code>null</code>
	 * significa que la columna no tiene valor por omisión.
	 */
	private Object defaultValue;

	/**
	 * Crea una columna con los parámetros especificados.
	 *
	 * @param name Nombre de la columna.
	 * @param position Posición relativa de la columna en su tabla.
	 * @param remarks Descripción de la columna. Puede ser <code>null</code>.
	 * @param jdbcType Tipo SQL JDBC de la columna.
	 * @param size Tamaño de la columna.
	 * @param nullable Indica si esta columna puede contener nulos.
	 * @param defString Valor por omisión en formato textual.
	 */
	public ColumnDef(final String name, final int position, final String remarks, final int jdbcType, final int size, final boolean nullable,
		final String defString) {

		this.position = position;
		this.name = name;
		this.remarks = remarks;
		// The type must be set before parseDefault runs, because parsing reads getTypeCode() and
		// getScale(), which derive from it.
		this.type = JdbcTypes.toInternalType(jdbcType, size);
		this.nullable = nullable;
		// A bad default text throws out of the constructor, so no column is created with an
		// unparsed default.
		parseDefault(defString);
	}

	/**
	 * Crea una copia de la columna especificada.
	 *
	 * @param colDef Columna a copiar.
	 */
	public ColumnDef(final ColumnDef colDef) {

		this.position = colDef.position;
		this.name = colDef.name;
		this.remarks = colDef.remarks;
		this.type = colDef.type;
		this.nullable = colDef.nullable;
		// The default object is shared with the source column, not parsed again from text.
		this.defaultValue = colDef.defaultValue;
	}

	/**
	 * Procesa el valor por omisión especificado en formato textual.
	 *
	 * @param defString Valor por omisión en formato textual.
	 */
	private void parseDefault(final String defString) {

		// A null text means no default, whatever the column type.
		if (defString == null) {
			defaultValue = null;
			return;
		}

		try {
			switch (getTypeCode()) {
			case Types.BIT:
				// Only TRUE or FALSE, in any letter case, are accepted. Any other text throws,
				// including 1 and 0.
				if (defString.equalsIgnoreCase("TRUE")) {
					defaultValue = true;
				} else if (defString.equalsIgnoreCase("FALSE")) {
					defaultValue = false;
				} else {
					throw new InvalidColumnTypeException("Valor booleano erróneo: " + defString);
				}
				break;
			case Types.TINYINT:
				// Out-of-range text fails here just like malformed text, e.g. "128" for TINYINT.
				// The catch below rewraps the error.
				defaultValue = Byte.valueOf(defString);
				break;
			case Types.SMALLINT:
				defaultValue = Short.valueOf(defString);
				break;
			case Types.INTEGER:
				defaultValue = Integer.valueOf(defString);
				break;
			case Types.BIGINT:
				defaultValue = Long.valueOf(defString);
				break;
			case Types.DECIMAL:
			case Types.NUMERIC:
				BigDecimal decimal = new BigDecimal(defString);
				final int scale = getScale();
				// A negative scale keeps the scale written in the text. Otherwise the value is
				// rescaled without rounding. With scale 2, "1.5" becomes 1.50, while "1.505"
				// throws ArithmeticException, which the catch below does not convert.
				if (scale >= 0) {
					decimal = decimal.setScale(scale, RoundingMode.UNNECESSARY);
				}
				defaultValue = decimal;
				break;
			case Types.DATE:
				defaultValue = XDate.get(defString);
				break;
			case Types.TIME:
				defaultValue = XTime.get(defString);
				break;
			case Types.CHAR:
			case Types.VARCHAR:
				// Fixed and variable character defaults are length-checked against getScale().
				// LONGVARCHAR defaults are taken with no length check.
				NullSentinel.checkLength(defString, getScale());
				defaultValue = defString;
				break;
			case Types.LONGVARCHAR:
				defaultValue = defString;
				break;
			default:
				// Only the types listed above accept a textual default. Any other type must be
				// given a null default text.
				throw new AssertionError();
			}
		} catch (final NumberFormatException nfe) {
			// Keeps the parse failure's stack trace under the column-level exception type.
			final InvalidColumnTypeException e = new InvalidColumnTypeException(defString);
			e.setStackTrace(nfe.getStackTrace());
			throw e;
		}
	}

	/**
	 * Indica el nombre de la columna.
	 *
	 * @return Nombre de la columna.
	 */
	@Override
	public String toString() {

		return name;
	}

	/**
	 * Genera la expresión textual SQL CREATE TABLE de esta columna.
	 *
	 * @param padding Tamaño deseado para el campo 'nombre'.
	 * @return Expresión textual SQL de esta columna.
	 */
	public String toSql(final int padding) {

		final StringBuilder sb = new StringBuilder(name);
		// Pads the name with spaces to the given width so type names line up across columns, e.g.
		// "ID" with padding 6 gets four spaces.
		while (sb.length() < padding) {
			sb.append(' ');
		}

		sb.append(JdbcTypes.typeName(type));

		if (!nullable) {
			sb.append(" NOT NULL");
		}

		if (defaultValue != null) {
			sb.append(" DEFAULT ");
			// Text, date and time defaults are written between single quotes, booleans as SQL
			// keywords, and other numbers through TextUtil.format.
			if (defaultValue instanceof String || defaultValue instanceof XDate || defaultValue instanceof XTime) {
				sb.append("'" + defaultValue + "'");
			} else if (defaultValue instanceof Boolean) {
				sb.append(((boolean) defaultValue) ? "TRUE" : "FALSE");
			} else {
				sb.append(TextUtil.format(defaultValue));
			}
		}

		return sb.toString();
	}

	/**
	 * Indica la posición de la columna en su tabla.
	 *
	 * @param position Posición relativa de la columna en su tabla.
	 */
	public void setPosition(final int position) {

		this.position = position;
	}

	/**
	 * Indica la posición de la columna en su tabla.
	 *
	 * @return Posición relativa de la columna en su tabla.
	 */
	public int getPosition() {

		return position;
	}

	/**
	 * Indica el nombre de la columna.
	 *
	 * @return Nombre de la columna.
	 */
	public String getName() {

		return name;
	}

	/**
	 * Indica la descripción de la columna.
	 *
	 * @param remarks Descripción de la columna. Puede ser <code>null</code>.
	 */
	public void setRemarks(final String remarks) {

		this.remarks = remarks;
	}

	/**
	 * Indica la descripción de la columna.
	 *
	 * @return Descripción de la columna.
	 */
	public String getRemarks() {

		return remarks;
	}

	/**
	 * Indica el tipo interno de la columna. Ver {@link JdbcTypes}.
	 *
	 * @return Tipo interno de la columna.
	 */
	public int getType() {

		return type;
	}

	/**
	 * Indica el tipo JDBC de la columna.
	 *
	 * @return Tipo JDBC de la columna.
	 */
	public int getTypeCode() {

		return JdbcTypes.toJdbcType(type);
	}

	/**
	 * Indica la longitud del tipo SQL de esta columna.
	 *
	 * @return Longitud del tipo SQL de esta columna.
	 */
	public int getSize() {

		return NullSentinel.sizeOf(type);
	}

	/**
	 * Indica la escala del tipo SQL de esta columna.
	 *
	 * @return Escala del tipo SQL de esta columna.
	 */
	public int getScale() {

		return NullSentinel.scaleOf(type);
	}

	/**
	 * Indica la máxima cantidad de dígitos del tipo SQL de esta columna.
	 *
	 * @return Máxima cantidad de dígitos del tipo SQL de esta columna.
	 */
	public int getPrecision() {

		return NullSentinel.precisionOf(type);
	}

	/**
	 * Indica si esta columna puede contener nulos.
	 *
	 * @param nullable Indica si esta columna puede contener nulos.
	 */
	public void setNullable(final boolean nullable) {

		this.nullable = nullable;
	}

	/**
	 * Indica si esta columna puede contener nulos.
	 *
	 * @return <code>true</code> si esta columna puede contener nulos.
	 */
	public boolean isNullable() {

		return nullable;
	}

	/**
	 * Indica el valor por omisión de esta columna.
	 *
	 * @return Valor por omisión de esta columna en formato interno. Si es <code>null</code> significa que la columna no tiene valor por omisión.
	 */
	public Object getDefaultValue() {

		return defaultValue;
	}

	/**
	 * Indica el valor por omisión en formato textual.
	 *
	 * @return Valor por omisión en formato textual. Si es <code>null</code> significa que no tiene valor por omisión.
	 */
	public Object getDefaultString() {

		// Built from the parsed value, so it can differ from the text given. A NUMERIC default
		// "1.5" with scale 2 reads back as "1.50", and a BIT default "True" reads back as "true".
		return defaultValue == null ? null : defaultValue.toString();
	}

	/**
	 * Comprueba que el objeto especificado es válido para esta columna.
	 *
	 * @param newValue Objeto a comprobar.
	 * @throws NullValueException El nuevo valor es <code>null</code> aunque esta columna no puede contener nulos.
	 */
	public void checkValue(final Object newValue) {

		// Null passes only for nullable columns. Non-null values are checked against the internal
		// type.
		if (newValue == null) {
			if (nullable) {
				return;
			}

			throw new NullValueException(name);
		}

		NullSentinel.checkValue(type, newValue);
	}

	/**
	 * Cambia la estructura de esta columna.
	 *
	 * @param newJdbcType Nuevo tipo SQL JDBC de la columna. Debe ser compatible con el actual.
	 * @param newSize Nuevo tamaño de la columna.
	 * @param newNullable Nuevo estado de la propiedad nullable.
	 * @param newDefString Nuevo valor por omisión en formato textual.
	 * @throws DatabaseException El tipo nuevo no es compatible con el actual, o el tamaño no es válido.
	 */
	public void changeType(final int newJdbcType, final int newSize, final boolean newNullable, final String newDefString) {

		final int currentJdbcType = getTypeCode();

		// CHAR and NCHAR may replace each other.
		final boolean charType = newJdbcType == Types.CHAR || newJdbcType == Types.NCHAR;
		final boolean previousCharType = currentJdbcType == Types.CHAR || currentJdbcType == Types.NCHAR;
		final boolean compatibleTypes = charType && previousCharType;

		// A CHAR column may become LONGVARCHAR, but not the reverse.
		final boolean longTransfer = currentJdbcType == Types.CHAR && newJdbcType == Types.LONGVARCHAR;
		boolean typeChanged = currentJdbcType != newJdbcType;

		// Switching between BINARY and LONGVARBINARY counts as no type change, so it passes the
		// check below.
		if (currentJdbcType == Types.BINARY && newJdbcType == Types.LONGVARBINARY
			|| currentJdbcType == Types.LONGVARBINARY && newJdbcType == Types.BINARY) {

			typeChanged = false;
		}

		// Keeping the same type always passes this check.
		if (typeChanged && !compatibleTypes && !longTransfer) {
			throw new DatabaseException("No se puede cambiar el tipo de la columna '" + name + "'");
		}

		// -1 sólo se admite como escala de DECIMAL o NUMERIC
		if (newSize < 0 && (newSize != -1 || (newJdbcType != Types.DECIMAL && newJdbcType != Types.NUMERIC))) {
			throw new DatabaseException("No se puede cambiar el tamaño de la columna a un valor negativo");
		}

		// The new size is compared with the current scale. For types outside this list it must
		// equal that scale. For DECIMAL and NUMERIC it is the new scale.
		if (getScale() != newSize) {
			switch (currentJdbcType) {
			case Types.NCHAR:
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.DECIMAL:
			case Types.NUMERIC:
			case Types.VARCHAR:
				break;
			default:
				throw new DatabaseException("Sólo se permite cambiar el tamaño de las columnas de tipo " + "CHAR, NCHAR, BINARY, "
					+ "LONG CHAR y LONG BINARY, " + "y la escala de DECIMAL");
			}
		}

		// The type and size checks have all run before this point, so a rejected type or size
		// leaves the column unchanged.
		this.type = JdbcTypes.toInternalType(newJdbcType, newSize);
		this.nullable = newNullable;
		parseDefault(newDefString);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {

		// Position and default value are left out, as in equals, so columns that differ only in
		// those hash alike.
		int hash = 7;
		hash = 89 * hash + name.hashCode();
		hash = 89 * hash + (remarks != null ? remarks.hashCode() : 0);
		hash = 89 * hash + type;
		hash = 89 * hash + (nullable ? 1 : 0);
		return hash;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(final Object o) {

		if (!(o instanceof ColumnDef)) {
			return false;
		}

		final ColumnDef colDef = (ColumnDef) o;
		// Position and default value are not compared, so two columns that differ only in those
		// are equal.
		return this == o || name.equals(colDef.name) && type == colDef.type && nullable == colDef.nullable && ObjectUtil.equal(remarks, colDef.remarks);
	}
}
