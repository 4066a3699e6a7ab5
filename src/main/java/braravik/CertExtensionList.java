package braravik;

import ZaldeBex.CertificateExtension;
import ZaldeBex.ConvertingList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A list of CertExtension objects.
 */
public final class CertExtensionList extends ConvertingList<CertExtension, CertificateExtension> implements Cloneable {
    /**
     * Wraps the given list; with readOnly set, addAll throws UnsupportedOperationException.
     */
    CertExtensionList(List<CertificateExtension> parent, boolean readOnly) {
        super(parent, readOnly);
    }

    @Override
    protected CertExtension wrap(CertificateExtension obj) {
        return new CertExtension(obj);
    }

    @Override
    protected CertificateExtension unwrap(CertExtension obj) {
        return obj.getExtension();
    }

    public CertExtension item(int index) {
        return get(index);
    }

    @Override
    public boolean addAll(Collection<? extends CertExtension> objs) {
        // Appends at the end through the indexed overload, so cloning applies here too.
        return addAll(size(), objs);
    }

    @Override
    public boolean addAll(int index, Collection<? extends CertExtension> objs) {
        if (readOnly)
            throw new UnsupportedOperationException("Operation prohibited: list is read-only.");

        boolean added = false;
        // The index grows with each element so the added items keep their order after the
        // insertion point.
        for (Iterator<? extends CertExtension> iter = objs.iterator(); iter.hasNext(); index++) {
            added = true;

            /* Add a clone of the object, so that the object stored in the list
                is distinct from what was passed in.

                If cloning fails, the following element is added uncloned instead.
            */
            try {
                CertExtension obj = (CertExtension) iter.next();
                this.add(index, (CertExtension) obj.clone());
            } catch (CloneNotSupportedException cnse) {
                // now we have an index offset that needs adjusting
                index++;
                this.add(index, iter.next());
            }
        }
        // True when the collection had at least one element; an empty collection changes nothing
        // and returns false.
        return added;
    }

    /**
     * Returns the number of entries in the list.
     */
    public int size() {
        return super.size();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Every stored extension is cloned, so the copy shares no extension objects with this list
        // and keeps its read-only flag.
        List<CertificateExtension> clonedList = new Vector<CertificateExtension>();
        for (int i = 0; i < size(); i++) {
            CertificateExtension clonedObject = (CertificateExtension) unwrap(get(i)).clone();
            clonedList.add(clonedObject);
        }

        return new CertExtensionList(clonedList, readOnly);
    }
}
