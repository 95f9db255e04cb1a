/*
 * Growable circular queue over one array: addLast writes at tail and wraps to index zero, get and
 * removeAt turn a logical index into an array slot by adding head, and resize copies the items
 * into order starting at zero. The fields head, tail and size are public and shared with both
 * nested iterator classes, which read items only through size and get. Unless libGDX's
 * Collections.allocateIterators is set, iterator() hands out one of two reused iterators, so at
 * most two loops over the same buffer may be open at once.
 */
package unnamed;

import com.badlogic.gdx.utils.Collections;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.StringBuilder;
import com.badlogic.gdx.utils.reflect.ArrayReflection;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** A RingBuffer (aka Circular Buffer).
 * @param <T> the element type.
 *
 */
public class RingBuffer<T> implements Iterable<T> {
	/**
	 * Backing array; its length is the capacity, and slots outside the live range may hold stale
	 * values.
	 */
	public T[] items;
	public int head;
	/**
	 * Array slot where the next addLast writes; it equals head both when the buffer is empty and
	 * when it is full, so size tells the two apart.
	 */
	public int tail;
	public int size;
	private CachedIterable cachedIterable;

	/** Creates an empty RingBuffer with a capacity of 16.
	 */
	public RingBuffer () {
		this(16);
	}

	/** Create a queue with the specified starting capacity. */
	@SuppressWarnings("unchecked")
	public RingBuffer (int capacity) {
		items = (T[])new Object[capacity];
	}

	/**
	 *
	 * @param value item to push back.
	 *
	 */
	public void addLast (T value) {
		T[] a = items;
		// A full buffer doubles before writing, e.g. 16 slots become 32.
		if (size == a.length) {
			resize(a.length << 1);
			a = items;
		}

		a[tail++] = value;
		if (tail == a.length) {
			tail = 0;
		}
		size++;
	}



	/** Resize the internal array to fit the specified newSize.
	 ** @param newSize Resized size of internal array.
	 */
	public void resize (int newSize) {
		T[] items = this.items;
		int head = this.head;
		int tail = this.tail;

		@SuppressWarnings("unchecked")
		T[] newArray = (T[]) ArrayReflection.newInstance(((Class) items.getClass().getComponentType()), newSize);
		// With head == tail and size > 0 the buffer is full and takes the wrapped branch: for 4
		// slots with head 2, rest is 2, so old slots 2 and 3 go to 0 and 1 and old slots 0 and 1
		// go to 2 and 3.
		if (head < tail) {
			// Continuous
			System.arraycopy(items, head, newArray, 0, tail - head);
		} else if (size > 0) {
			// Wrapped
			int rest = items.length - head;
			System.arraycopy(items, head, newArray, 0, rest);
			System.arraycopy(items, 0, newArray, rest, tail);
		}
		this.items = newArray;
		this.head = 0;
		// After the copy the items sit in order from slot zero, so the next write goes to slot
		// size.
		this.tail = size;
	}

	/**
	 * Two buffers are equal when they hold equal items in the same logical order, whatever their
	 * capacities or head positions; each side walks and wraps its own array.
	 */
	public boolean equals (Object obj) {
		if (this == obj) return true;
		if (obj == null || !(obj instanceof RingBuffer)) return false;
		RingBuffer q = (RingBuffer)obj;
		int size = this.size;
		if (q.size != size) return false;
		T[] myArray = this.items;
		int myCapacity = myArray.length;
		@SuppressWarnings("unchecked")
		T[] itemArray = (T[])q.items;
		int itemCapacity = itemArray.length;
		for (int i = 0, n = size, myIndex = head, itemIndex = q.head; i < n; i++) {
			Object myItem = myArray[myIndex];
			Object itemItem = itemArray[itemIndex];
			if (myItem == null ? itemItem != null : !myItem.equals(itemItem)) return false;
			myIndex++;
			itemIndex++;
			if (myIndex == myCapacity) myIndex = 0;
			if (itemIndex == itemCapacity) itemIndex = 0;
		}
		return true;
	}

	/** Returns the item at the specified index. */
	public T get (int index) {
		if (index < 0) throw new IndexOutOfBoundsException("index can't be < 0: " + index);
		if (index >= size) throw new IndexOutOfBoundsException("index can't be >= size: " + index + " >= " + size);
		T[] a = items;
		// One subtraction is enough to wrap because index < size <= length: with 8 slots, head 6
		// and index 3, the sum 9 maps to slot 1.
		index += head;
		return a[index >= a.length ? index - a.length : index];
	}

	public int hashCode () {
		int size = this.size;
		T[] myArray = this.items;
		int myCapacity = myArray.length;
		int index = head;
		// Seeded with 1 + size and multiplied by 31 per item, null adding nothing: a buffer
		// holding only x hashes to 2 * 31 + x.hashCode().
		int h = 1 + size;
		for (int i = 0; i < size; i++) {
			Object item = myArray[index];
			h = h * 31;
			if (item != null) h += item.hashCode();
			index++;
			if (index == myCapacity) index = 0;
		}
		return h;
	}

	/**
	 * Returns an iterator for this object. Remove is supported.
	 */
	public Iterator<T> iterator () {
		if (Collections.allocateIterators) return new RingIterator(this, true);
		if (cachedIterable == null) cachedIterable = new CachedIterable(this);
		return cachedIterable.iterator();
	}

	public String toString () {
		if (size == 0) return "[]";
		T[] items = this.items;
		int head = this.head;
		int tail = this.tail;
		StringBuilder buffer = new StringBuilder(64);
		buffer.append('[');
		// The first item is written before the loop tests against tail, so a full buffer, where
		// head equals tail, still prints every item.
		buffer.append(items[head]);
		while ( (head = (head + 1) % items.length) != tail) {
			buffer.append(", ");
			buffer.append(items[head]);
		}
		buffer.append(']');
		return buffer.toString();
	}

	/** Removes the item at the specified index. */
	public T removeAt (int index) {
		if (index < 0) throw new IndexOutOfBoundsException("index can't be < 0: " + index);
		if (index >= size) throw new IndexOutOfBoundsException("index can't be >= size: " + index + " >= " + size);
		T[] items = this.items;
		int head = this.head;
		int tail = this.tail;
		index += head;
		T value;
		// Unwrapped case: the items after the index shift one slot toward head and tail moves
		// back.
		if (head < tail) {
			// index is between head and tail.
			value = items[index];
			System.arraycopy(items, index + 1, items, index, tail - index);
			items[tail] = null;
			this.tail--;
		} else if (index >= items.length) {
			// index is between 0 and tail.
			index -= items.length;
			value = items[index];
			System.arraycopy(items, index + 1, items, index, tail - index);
			this.tail--;
		} else {
			// index is between head and items.length.
			value = items[index];
			// The item lies between head and the array end, so the items before it shift one slot
			// up, the old head slot is cleared and head advances, wrapping to zero at the end.
			System.arraycopy(items, head, items, head + 1, index - head);
			items[head] = null;
			this.head++;
			if (this.head == items.length) {
				this.head = 0;
			}
		}
		size--;
		return value;
	}

	/**
	 * Holds two RingIterators and hands them out in turn, so a loop inside another loop gets a
	 * separate iterator; asking for a third deactivates the older one, whose next use then throws.
	 */
	static public class CachedIterable<T> implements Iterable<T> {
		private final RingBuffer<T> ring;
		private final boolean allowRemove;
		RingIterator first, second;

		public CachedIterable (RingBuffer<T> ring) {
			this(ring, true);
		}

		public CachedIterable (RingBuffer<T> ring, boolean allowRemove) {
			this.ring = ring;
			this.allowRemove = allowRemove;
		}

		public Iterator<T> iterator () {
			if (Collections.allocateIterators) return new RingIterator(ring, allowRemove);
			if (first == null) {
				first = new RingIterator(ring, allowRemove);
				second = new RingIterator(ring, allowRemove);
			}
			// A fresh request reuses whichever iterator is inactive and rewinds it to index zero.
			if (!first.active) {
				first.index = 0;
				first.active = true;
				second.active = false;
				return first;
			}
			second.index = 0;
			second.active = true;
			first.active = false;
			return second;
		}
	}

	static public class RingIterator<T> implements Iterator<T>, Iterable<T> {
		private final RingBuffer<T> ring;
		private final boolean allowRemove;
		/**
		 * Logical index of the next item to return, counted from head, not an array slot.
		 */
		int index;
		/**
		 * Cleared by CachedIterable when this iterator is handed out again, making any loop still
		 * using it fail instead of reading from a rewound position.
		 */
		boolean active = true;

		public RingIterator (RingBuffer<T> ring, boolean allowRemove) {
			this.ring = ring;
			this.allowRemove = allowRemove;
		}

		public Iterator<T> iterator () {
			return this;
		}

		public boolean hasNext () {
			if (!active) throw new GdxRuntimeException("#iterator() cannot be used nested.");
			return index < ring.size;
		}

		public T next () {
			int index = this.index;
			if (index >= ring.size) throw new NoSuchElementException(String.valueOf(index));
			if (!active) throw new GdxRuntimeException("#iterator() cannot be used nested.");
			this.index = index + 1;
			return ring.get(index);
		}

		public void remove () {
			if (!allowRemove) throw new GdxRuntimeException("Remove not allowed.");
			// Stepping back first makes index point at the item just returned by next; after
			// removeAt the following item slides into that position, so the next call to next
			// returns it without skipping.
			index--;
			ring.removeAt(index);
		}

	}
}
