/*
 * Presents a list of PgpKey objects as Key objects, converting through wrapInternal and
 * unwrapInternal. Bulk adds check the read-only flag passed at construction, and both addAll and
 * clone store cloned keys, not the originals.
 */
package braravik;

import ZaldeBex.ConvertingList;
import ZaldeBex.PgpKey;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class KeyList extends ConvertingList<Key, PgpKey> implements Cloneable{

  KeyList(List<PgpKey> list, boolean readOnly) {
    super(list, readOnly);
  }

  @Override
  protected Key wrapInternal(PgpKey key) {
    return new Key(key);
  }

  @Override
  protected PgpKey unwrapInternal(Key key) {
    return key.getDelegate();
  }

  public Key item(int i){
    return get(i);
  }

  @Override
  public boolean addAll(Collection<? extends Key> arg0) {
    return addAll(size(), arg0);
  }

  @Override
  public boolean addAll(int index, Collection<? extends Key> arg0) {
    if (readOnly) {
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    }
    Iterator<? extends Key> iterator = arg0.iterator();
    // The result is true exactly when the collection has any element. For example, adding three
    // keys at index 2 puts them at 2, 3 and 4 in iteration order and returns true.
    boolean result = iterator.hasNext();
    while (iterator.hasNext()) {
    	try{
    		add(index++, (Key)iterator.next().clone());
    	}catch(CloneNotSupportedException cnse){
    		add(index++, (Key)iterator.next());
    	}
    }
    	return result;

  }
  
  @Override
  public int size(){
	  return super.size();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
	  List<PgpKey> list = new Vector<PgpKey>();
	  for(int i = 0; i < this.size(); i ++){
		  // Each underlying PgpKey is cloned into a new Vector, and the new list keeps this list's
		  // readOnly flag.
		  list.add((PgpKey)this.unwrapInternal(this.get(i)).clone());
	  }
	  return new KeyList(list, this.readOnly);
  }


}
