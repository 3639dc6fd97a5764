/*
 * Holds at most one key on the owner's shared named lock; begin takes it, and end or close
 * releases it.
 */
package app.sales;

class NamedLock implements AutoCloseable {
	
	NamedLock(final MonitorServer owner) {
		this.owner = owner;
	}
	
	final void begin(String key) {
		assert this.key == null;
		this.key = key;
		owner.namedLock.begin(key);
	}
	
	final void end(String key) {
		assert key.equals(this.key);
		owner.namedLock.end(key);
		this.key = null;
	}
	
	@Override
	public void close() {
		// Skips the release when end has already cleared the key.
		if (key != null) {
			owner.namedLock.end(key);
			key = null;
		}
	}
	
	private String key;	
	final MonitorServer owner;	
}
