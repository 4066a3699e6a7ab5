package braravik;

import ZaldeBex.Attribute;
import ZaldeBex.ComponentException;

/**
 * A header field and its value.
 *
 *
 * This class models a header and its field-value pair.
 *
 */
public class Header implements Cloneable {
  /**
   * All field and value state lives in this Attribute. The package constructor shares an existing
   * Attribute, so edits to it are visible through the list that holds it.
   */
  private Attribute delegate = null;

  public Header() {
    delegate = new Attribute();
  }

  /*package*/ Header(Attribute d) {
    delegate = d;
  }

  public Header(String field, String value) {
    delegate = new Attribute(field, value);
  }

  /*package*/ Attribute getDelegate() {
    return this.delegate;
  }

  /**
   * The header field name.
   *
   */
  public String getField() {
    return delegate.getName();
  }

  public void setField(String value) throws BraraVikException {
    try {
      delegate.setName(value);
    }
    catch (ComponentException ex) {
      throw new BraraVikException(ex);
    }
  }

  /**
   * The header line's value.
   *
   */
  public String getValue() {
    return delegate.getValue();
  }

  public void setValue(String value) throws BraraVikException {
    try {
      delegate.setValue(value);
    }
    catch (ComponentException ex) {
      throw new BraraVikException(ex);
    }
  }

  public Object clone() throws CloneNotSupportedException {
    // Deep copy: the clone wraps a cloned Attribute, so changing it does not affect the original.
    return new Header((Attribute) delegate.clone());
  }



}
