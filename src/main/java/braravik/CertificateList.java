/*
 * Presents a list of CertificateInfo values as a list of Certificate objects. wrap builds a
 * Certificate around each stored value when it is read, and unwrap takes the value back out when
 * one is stored. Bulk inserts and clone copy the elements instead of sharing them.
 */
package braravik;

import ZaldeBex.CertificateInfo;
import ZaldeBex.ConvertingList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class CertificateList extends ConvertingList<Certificate, CertificateInfo> implements Cloneable {
    CertificateList(List<CertificateInfo> certificates, boolean readOnly) {
        super(certificates, readOnly);
    }

    @Override
    protected Certificate wrap(CertificateInfo value) {
        return new Certificate(value);
    }

    @Override
    protected CertificateInfo unwrap(Certificate value) {
        return value.getCertificate();
    }

    public Certificate item(int index) {
        return (Certificate) super.get(index);
    }

    @Override
    public boolean addAll(Collection<? extends Certificate> extensions) {
        // Appends by inserting at position size().
        return addAll(size(), extensions);
    }

    @Override
    public boolean addAll(int index, Collection<? extends Certificate> extensions) {
        // A read-only list rejects the call before any element is added.
        if (readOnly)
            throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
        boolean result = false;
        Iterator<? extends Certificate> iterator = extensions.iterator();
        // The result is true whenever the collection had at least one element.
        if (iterator.hasNext())
            result = true;
        while (iterator.hasNext()) {
            Certificate next = iterator.next();
            try {
                // Clones are inserted at consecutive positions, so order is kept: addAll(1, [a,
                // b]) on [x, y] gives [x, a', b', y].
                add(index, (Certificate) next.clone());
            } catch (CloneNotSupportedException e) {
                // If cloning is not supported, the original object is inserted instead.
                add(index, next);
            }
            index++;
        }
        return result;
    }

    @Override
    public int size() {
        return super.size();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        Vector<CertificateInfo> v = new Vector<CertificateInfo>();
        for(int i = 0; i < size(); i++) {
            // Each underlying CertificateInfo is cloned into a fresh Vector, so the copy shares no
            // elements with this list and keeps its readOnly flag.
            v.add((CertificateInfo) unwrap((Certificate) get(i)).clone());
        }
        return new CertificateList(v, readOnly);
    }

}
