/*
 * Wraps a DsaKey core object and forwards each getter and setter for the p, q, g, x and y byte
 * values, and for the private and public key strings, to that core. Both public byte-array
 * constructors and every setter taking a whole byte array clone non-null arrays first, so later
 * edits to the caller's array leave the key unchanged. The offset-and-length and String overloads
 * pass their input on without that copy. Getters return whatever the core returns. A DSAKey
 * creates its own core, shares one handed in by package code, or wraps a clone of another key's
 * core through clone().
 */
package braravik;

import ZaldeBex.ComponentException;
import ZaldeBex.DsaKey;

/**
 * Facade over the core DsaKey; every checked ComponentException from the core is rethrown as
 * BraraVikException, so callers see only that type.
 */
public class DSAKey implements Cloneable {

    /**
     * Assigned by every constructor and never replaced afterwards, so all accessors act on the
     * same core for the life of this facade.
     */
    private DsaKey core = null;

    public DSAKey()
    {
        core = new DsaKey();
    }

    /**
     * Stores the given core without copying it; DSAKeyList.wrap uses this, so the facade and the
     * list entry refer to the same DsaKey and changes through either show in both.
     */
    DSAKey(DsaKey core)
    {
        this.core = core;
    }

    public DSAKey(byte[] p, byte[] q, byte[] g, byte[] x)
            throws BraraVikException
    {
        try {
            // Null arrays stay null and others are cloned; the fourth core argument, which the
            // five-argument constructor fills with y, is null here, so no y value is supplied.
            this.core = new DsaKey((p != null) ? (byte[]) p.clone() : null,
                    (q != null) ? (byte[]) q.clone() : null, (g != null) ? (byte[]) g.clone() : null,
                    null, (x != null) ? (byte[]) x.clone() : null);
        } catch (ComponentException e) {
            throw new BraraVikException(e);
        }
    }

    public DSAKey(byte[] p, byte[] q, byte[] g, byte[] x, byte[] y)
            throws BraraVikException
    {
        try {
            // The core takes its values in the order p, q, g, y, x, so y and x swap places
            // relative to this constructor's own parameter list.
            this.core = new DsaKey((p != null) ? (byte[]) p.clone() : null,
                    (q != null) ? (byte[]) q.clone() : null, (g != null) ? (byte[]) g.clone() : null,
                    (y != null) ? (byte[]) y.clone() : null, (x != null) ? (byte[]) x.clone() : null);
        } catch (ComponentException e) {
            throw new BraraVikException(e);
        }
    }

    /**
     * Returns the live core rather than a copy; DSAKeyList.unwrap relies on this to reach the
     * object it stores.
     */
    DsaKey getCore()
    {
        return core;
    }

    public byte[] getG()
    {
        return core.getG();
    }

    public void setG(byte[] value)
            throws BraraVikException
    {
        try {
            // Cloning here means a caller who later overwrites its array cannot change the key's g
            // value.
            core.setG((value != null) ? (byte[]) value.clone() : null);
        } catch (ComponentException e) {
            throw new BraraVikException(e);
        }
    }

    public void setG(byte[] bytes, int length1, int length2)
            throws BraraVikException
    {
        try {
            // Unlike setG(byte[]), the array is not cloned here, and both int arguments are
            // forwarded unchanged, so any copying or range checking is up to the core.
            core.setG(bytes, length1, length2);
        } catch (ComponentException e) {
            throw new BraraVikException(e);
        }
    }

    public void setG(String value)
            throws BraraVikException
    {
        try {
            // value.getBytes() uses the platform default charset, so non-ASCII text can give
            // different bytes on different machines; a null value throws NullPointerException, not
            // BraraVikException.
            core.setG(value.getBytes());
        } catch (ComponentException e) {
            throw new BraraVikException(e);
        }
    }

    public byte[] getP()
    {
        return core.getP();
    }

    public void setP(byte[] value)
            throws BraraVikException
    {
        try {
            core.setP((value != null) ? (byte[]) value.clone() : null);
        } catch (ComponentException e) {
            throw new BraraVikException(e);
        }
    }

    public void setP(byte[] bytes, int offset, int length)
            throws BraraVikException
    {
        try {
            // The array is not cloned here, unlike setP(byte[]); offset and length go to the core
            // unchanged.
            core.setP(bytes, offset, length);
        } catch (ComponentException e) {
            throw new BraraVikException(e);
        }
    }

    public void setP(String value)
            throws BraraVikException
    {
        try {
            // As with setG(String), the bytes come from the platform default charset and a null
            // value throws NullPointerException.
            core.setP(value.getBytes());
        } catch (ComponentException e) {
            throw new BraraVikException(e);
        }
    }

    public String getPrivateKey()
    {
        return core.getPrivateKey();
    }

    public void setPrivateKey(String value)
            throws BraraVikException
    {
        try {
            // The string, null included, is passed to the core unchanged.
            core.setPrivateKey(value);
        } catch (ComponentException e) {
            throw new BraraVikException(e);
        }
    }

    public String getPublicKey()
    {
        return core.getPublicKey();
    }

    public void setPublicKey(String value)
            throws BraraVikException
    {
        try {
            core.setPublicKey(value);
        } catch (ComponentException e) {
            throw new BraraVikException(e);
        }
    }

    public byte[] getQ()
    {
        return core.getQ();
    }

    public void setQ(byte[] value)
            throws BraraVikException
    {
        try {
            core.setQ((value != null) ? (byte[]) value.clone() : null);
        } catch (ComponentException e) {
            throw new BraraVikException(e);
        }
    }

    public void setQ(byte[] bytes, int offset, int length)
            throws BraraVikException
    {
        try {
            // No clone is made here; offset and length are handed to the core as given.
            core.setQ(bytes, offset, length);
        } catch (ComponentException e) {
            throw new BraraVikException(e);
        }
    }

    public void setQ(String value)
            throws BraraVikException
    {
        try {
            core.setQ(value.getBytes());
        } catch (ComponentException e) {
            throw new BraraVikException(e);
        }
    }

    public byte[] getX()
    {
        return core.getX();
    }

    public void setX(byte[] value)
            throws BraraVikException
    {
        try {
            core.setX((value != null) ? (byte[]) value.clone() : null);
        } catch (ComponentException e) {
            throw new BraraVikException(e);
        }
    }

    public void setX(byte[] bytes, int offset, int length)
            throws BraraVikException
    {
        try {
            // Unlike setX(byte[]), the caller's array reaches the core without being cloned first.
            core.setX(bytes, offset, length);
        } catch (ComponentException e) {
            throw new BraraVikException(e);
        }
    }

    public void setX(String value)
            throws BraraVikException
    {
        try {
            core.setX(value.getBytes());
        } catch (ComponentException e) {
            throw new BraraVikException(e);
        }
    }

    public byte[] getY()
    {
        return core.getY();
    }

    public void setY(byte[] value)
            throws BraraVikException
    {
        try {
            core.setY((value != null) ? (byte[]) value.clone() : null);
        } catch (ComponentException e) {
            throw new BraraVikException(e);
        }
    }

    public void setY(byte[] bytes, int offset, int length)
            throws BraraVikException
    {
        try {
            // The array reaches the core uncloned, with offset and length forwarded as given.
            core.setY(bytes, offset, length);
        } catch (ComponentException e) {
            throw new BraraVikException(e);
        }
    }

    public void setY(String value)
            throws BraraVikException
    {
        try {
            core.setY(value.getBytes());
        } catch (ComponentException e) {
            throw new BraraVikException(e);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Wraps the result of core.clone() instead of reusing this.core; any
        // CloneNotSupportedException from the core propagates to the caller.
        return new DSAKey((DsaKey)core.clone());
    }
}
