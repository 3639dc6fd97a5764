package app.sales;

import lib.util.ValueSource;
import lib.util.ValueHolder;

/**
 * Campo para la generación de albarán desde el servicio de
 * pedidos.
 */
class BoundField extends ValueHolder {

	private final ValueSource source;
	/**
	 * Valor por defecto, o <code>ValueField</code> del que se lee
	 */
	Object defaultValue;
	final DeliveryTransferForm form;

	BoundField(final DeliveryTransferForm form, ValueSource source, Object defaultValue) {
		this.form = form;
		this.source = source;
		this.defaultValue = defaultValue;
	}

	/**
	 * Asigna el valor y, si no es un documento nuevo, lo copia al campo origen.
	 */
	@Override
	public void setObject(Object o) {
		// On an existing document the value is also written to the visible field. A null value
		// writes the default instead.
		super.setObject(o);
		if (!form.newDocumentCheckBox.isSelected()) {
			source.setObject(o == null ? resolveValue() : o);
		}
	}

	/**
	 * Devuelve el valor asignado si no es un documento nuevo; si no, el valor
	 * por defecto.
	 */
	@Override
	public Object getObject() {
		Object object = super.getObject();
		// A new document always reports the default and ignores any stored value.
		return form.newDocumentCheckBox.isSelected() || object == null ? resolveValue() : object;
	}

	/** Resuelve el valor por defecto */
	private Object resolveValue() {
		return defaultValue instanceof ValueSource ? ((ValueSource) defaultValue).getObject()
				: defaultValue;
	}
}
