package app.sales;

/**
 * Campo lógico que toma el valor false mientras el campo de bloqueo del formulario esté activo.
 */
@SuppressWarnings("serial")
class FalseWhenLockedField2 extends lib.util.ValueHolder {

	final BaseEditForm parent;
	
	FalseWhenLockedField2(BaseEditForm parent) {
		this.parent = parent;		
	}

	@Override
	public void setObject(Object value) {
		// While the lock field holds true, any value written here becomes false; a null lock
		// counts as unlocked.
		Boolean lock = (Boolean) parent.lockField.getObject();
		if (lock != null && lock)
			value = false;
		super.setObject(value);
	}

}
