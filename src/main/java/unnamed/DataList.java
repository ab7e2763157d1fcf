package unnamed;

/**
 * A growable list of ints, or of reused Vec2, Rect or Enemy objects. The element type is a bit
 * set: 32 without 16 holds Enemy, 16 with 32 holds Rect, 16 without 32 holds Vec2, anything else
 * holds ints. Setting count to 0 clears the list; its objects stay for reuse.
 */
public final class DataList {
    public int count;
    public int[] ints;
    public int elementType;
    private Object[] items;

    public DataList(int elementType, int capacity) {
        this.elementType = elementType;
        ints = new int[capacity];
        // 48 is 16 | 32: only the object types get object slots. An int list has none, and addNew
        // must not be called on it.
        if ((elementType & 48) != 0) {
            items = new Object[capacity];
        }
    }

    private void grow() {
        if (count == ints.length) {
            // Doubling plus one, so a list of capacity 0 can still grow: 0 gives 1, 6 gives 13.
            int[] newInts = new int[count * 2 + 1];
            System.arraycopy(ints, 0, newInts, 0, count);
            ints = newInts;
            if (items != null) {
                Object[] newItems = new Object[newInts.length];
                System.arraycopy(items, 0, newItems, 0, count);
                items = newItems;
            }
        }
    }

    public void addInt(int v) {
        grow();
        ints[count++] = v;
    }

    /** Returns the next slot's object, cleared when it is an Enemy. */
    public Object addNew() {
        grow();
        Object o = items[count];
        // An object is created once per slot; after that it is reused. Only an Enemy is cleared on
        // reuse.
        if (o == null) {
            if ((elementType & 16) == 0) {
                o = new Enemy();
            } else if ((elementType & 32) != 0) {
                o = new Rect();
            } else {
                o = new Vec2();
            }
            items[count] = o;
        } else if (o instanceof Enemy) {
            ((Enemy) o).clear();
        }
        count++;
        return o;
    }

    public Vec2 addVec() {
        return (Vec2) addNew();
    }

    public Rect addRect() {
        return (Rect) addNew();
    }

    public int getInt(int i) {
        return ints[i];
    }

    public Vec2 getVec(int i) {
        return (Vec2) items[i];
    }

    public Rect getRect(int i) {
        return (Rect) items[i];
    }

    public Enemy getEnemy(int i) {
        return (Enemy) items[i];
    }

    public void set(int i, int v) {
        ints[i] = v;
    }

    public int lastIndex() {
        return count - 1;
    }

    public int getSize() {
        return count;
    }

    /** Removes element i keeping the order; a removed object moves behind the end for reuse. */
    public void remove(int i) {
        int last = count - 1;
        // Moves the last - i elements after i down by one.
        System.arraycopy(ints, i + 1, ints, i, last - i);
        if (items != null) {
            Object o = items[i];
            System.arraycopy(items, i + 1, items, i, last - i);
            // The removed object goes to the freed last slot, so the next addNew reuses it.
            items[last] = o;
        }
        count = last;
    }
}
