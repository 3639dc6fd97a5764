package app.sales;

import lib.util.ValueSource;
import lib.util.ValueHolder;

/** Campo virtual que devuelve su valor en función de un selector entre dos
 * campos reales.
 */

class ConditionalField extends ValueHolder {

	/**
	 * The value has no storage of its own; it is always read from and written to one of the two
	 * real fields.
	 */
	private BooleanSelector selector;
	private ValueSource trueField;
	private ValueSource falseField;

	// ƒconstructor.............................................................
	/** Construye un campo condicional virtual a partir de un selector y de dos
	 * campos reales, uno con el valor para Sí y otro para No.
	 *
	 * @param selector Selector lógico correspondiente a Sí/No
	 * @param trueField Campo real con el valor para Sí
	 * @param falseField Campo real con el valor para No
	 */

	ConditionalField(BooleanSelector selector, ValueSource trueField, ValueSource falseField) {
		this.selector = selector;
		this.trueField = trueField;
		this.falseField = falseField;
		// The selector keeps a reference to this field through dependent.
		selector.dependent = this;
	}


	// ƒsetValue..............................................................
	/** Establece el valor del campo.
	 *
	 * @param value El nuevo valor del campo
	 */

	@Override
	public void setObject(Object value) {
		// The value goes to the field chosen by the selector, and the other field is cleared. If
		// nothing is selected, both fields are cleared and the value is dropped.
		Boolean b = (Boolean) selector.getObject();
		if (b == null) {
			trueField.setObject(null);
			falseField.setObject(null);
		}
		else if (b) {
			trueField.setObject(value);
			falseField.setObject(null);
		}
		else {
			falseField.setObject(value);
			trueField.setObject(null);
		}
	}


	// ƒgetObject.............................................................
	/** Devuelve el valor del campo.
	 *
	 * @return El valor del campo
	 */

	@Override
	public Object getObject() {
		Boolean b = (Boolean) selector.getObject();
		// With no selection the value is null, whatever the fields hold.
		if (b == null) return null;
		return b ? trueField.getObject() : falseField.getObject();
	}
}
