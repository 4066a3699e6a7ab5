package ZaldeBex;

import java.util.Iterator;

/**
 * Wraps an untyped iterator and converts each element on the fly. Null elements stay null and are
 * never passed to transform.
 */
abstract class TransformIterator<OUT_T, IN_T>
implements Iterator<OUT_T> {
	private Iterator source = null;
    protected boolean readOnly = false;

	public TransformIterator(Iterator source, boolean readOnly) {
		this.source = source;
        this.readOnly = readOnly;
	}

	/**
	 * Overrides of this class must
	 * convert an underlying collection element
	 * into the element type returned by this iterator.
	 * 
	 * @return the converted element.
	 */
	protected abstract OUT_T transform(IN_T obj);

	// helper method to handle null objects.
	protected final OUT_T convertOrNull(IN_T o) {
		return (o == null) ? null : transform(o);
	}

	/**
	 * @return Returns true if there are any more elements in the collection.
	 */
	@Override
	public boolean hasNext() {
		return source.hasNext();
	}

	/**
	 * Gets the next element in the collection.
	 * @return Next element.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public OUT_T next() {
		return convertOrNull((IN_T)source.next());
	}

	/**
	 * Removes the current element from the collection.
	 * @throws UnsupportedOperationException In read-only mode.
	 */
	@Override
	public void remove() {
        // In read-only mode the underlying collection is never changed. Otherwise removal goes
        // through the source iterator and follows its rules.
        if (readOnly) {
            throw new UnsupportedOperationException("Operation prohibited: collection is read-only.");
        }

		source.remove();
	}
}
