package braravik;

import ZaldeBex.ConvertingList;
import ZaldeBex.DsaKey;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * List of DSAKey facades backed by a list of core DsaKey objects; wrap and unwrap convert items
 * between the two forms.
 */
public final class DSAKeyList extends ConvertingList<DSAKey, DsaKey> implements Cloneable
{
    DSAKeyList(final List core, final boolean readOnly) {
        super(core, readOnly);
    }

    /**
     * Wraps a core object in an instance of the facade class.
     *
     * @param coreItem The core object.
     * @return The new facade instance.
     */
    @Override
    protected DSAKey wrap(final DsaKey coreItem) {
        // Every call makes a new facade around the same core object, so two get() calls return
        // different DSAKey instances that share state.
        return new DSAKey(coreItem);
    }

    /**
     * Unwraps a facade instance to the core object.
     *
     * @param item The facade instance.
     * @return The unwrapped core instance.
     */
    @Override
    protected DsaKey unwrap(final DSAKey item) {
        return item.getCore();
    }

    public DSAKey item(int index)
    {
        return get(index);
    }

    @Override
    public boolean addAll(final Collection<? extends DSAKey> items) {
        // Appends at the end by delegating to the indexed overload.
        return addAll(size(), items);
    }

    @Override
    public boolean addAll(int index, final Collection<? extends DSAKey> items) {
        // Checked before anything is read from items, so a read-only list is never partly changed.
        if (readOnly)
            throw new UnsupportedOperationException("Operation prohibited: list is read-only.");

        final Iterator<? extends DSAKey> keys = items.iterator();
        // Records whether items was empty before the loop runs: an empty collection returns false,
        // any other returns true.
        final boolean hasItems = keys.hasNext();

        while(keys.hasNext()) {
            try {
                // Each key is cloned before it is stored, so the list does not share state with
                // the caller's keys; index advances so the items keep their order.
                add(index++, (DSAKey) keys.next().clone());
            }
            catch(CloneNotSupportedException e) {
                // This branch calls keys.next() again, so it adds the item after the one whose
                // clone failed.
                add(index++, keys.next());
            }
        }

        return hasItems;
    }

    @Override
    public int size() { return super.size(); }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Deep copy: each core key is cloned into a new backing list, and the read-only flag is
        // kept.
        final Vector<Object> items = new Vector<Object>();
        for(int i = 0; i < size(); i++)
            items.add(unwrap(get(i)).clone());
        return new DSAKeyList(items, readOnly);
    }
}
