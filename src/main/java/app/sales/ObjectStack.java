/*
 * Growable array-backed stack of objects with random access. get and set accept negative offsets
 * counted from the top. extend and discard push or drop many slots at once. Slots at or above size
 * are always null, because pop, discard and clear null what they remove and grow copies only live
 * entries.
 */
package app.sales;

import java.util.Arrays;
import java.util.NoSuchElementException;

public class ObjectStack {

	private Object[] elements;
	private int size;

	public ObjectStack() {
		elements = new Object[16];
	}

	private void grow(int capacity) {
		int oldCapacity = elements.length;
		// Grows by half, but at least to the requested capacity. For example, 16 slots become 24,
		// and 24 become 36.
		int newCapacity = oldCapacity + (oldCapacity >> 1);
		if (newCapacity < capacity)
			newCapacity = capacity;
		Object[] data = new Object[newCapacity];
		System.arraycopy(elements, 0, data, 0, size);
		elements = data;
	}

	public Object get(int offset) {
		// A negative offset counts from the top: with size 5, offset -1 gives index 4. An offset
		// below -size gives a negative index, and the array access rejects it.
		int index = offset >= 0 ? offset : size + offset;
		if (index >= size)
			throw new ArrayIndexOutOfBoundsException();
		return elements[index];
	}

	public void set(int offset, Object element) {
		int index = offset >= 0 ? offset : size + offset;
		if (index >= size)
			throw new ArrayIndexOutOfBoundsException();
		elements[index] = element;
	}

	public void push(Object element) {
		if (size == elements.length)
			grow(size + 1);
		elements[size++] = element;
	}

	public Object pop() {
		if (size == 0)
			throw new NoSuchElementException("Empty stack");
		int tops = --size;
		Object top = elements[tops];
		// Clears the vacated slot so the stack keeps no reference to the popped object and the
		// slots above size stay null.
		elements[tops] = null;
		return top;
	}

	/**
	 * Adds length slots on top. They read as null because slots above size are always null.
	 */
	public void extend(int length) {
		if (length < 0)
			throw new IllegalArgumentException();
		int newSize = size + length;
		if (newSize > elements.length)
			grow(newSize);
		size = newSize;
	}

	/**
	 * Drops length entries from the top. It fails without changing anything when fewer than length
	 * remain.
	 */
	public void discard(int length) {
		if (length < 0)
			throw new IllegalArgumentException();
		if (size < length)
			throw new NoSuchElementException();
		int oldSize = size;
		size -= length;
		Arrays.fill(elements, size, oldSize, null);
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public void clear() {
		Arrays.fill(elements, 0, size, null);
		size = 0;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append('[');
		for (int i = 0; i < size; ++i) {
			if (i > 0)
				sb.append(", ");
			sb.append(elements[i]);
		}
		sb.append(']');
		return sb.toString();
	}

}
