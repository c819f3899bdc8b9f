/**
 * Growable list of the game's moving objects; callers walk it by index up to size.
 */
public final class ObjectList
{
    /**
     * size is the count of live entries; remove and clear keep every slot from size to the end of
     * items null.
     */
    public int size;
    private Object[] items = new Object[16];

    public final void add(Object item)
    {
        // A full array doubles, so 16 slots become 32, then 64, and entries keep their indexes.
        if(size == items.length)
        {
            Object[] grown = new Object[size << 1];
            System.arraycopy(items, 0, grown, 0, size);
            items = grown;
        }
        items[size++] = item;
    }

    public final Object get(int index)
    {
        // Any index below 0 or at or past size gives null instead of throwing.
        if(index < 0 || index >= size)
            return null;
        return items[index];
    }

    public final void remove(int index)
    {
        // Later entries shift down one place, so a caller walking by index must not step past a
        // removal; index must lie from 0 to size - 1.
        size--;
        System.arraycopy(items, index + 1, items, index, size - index);
        items[size] = null;
    }

    public final void clear()
    {
        while(size > 0)
            items[--size] = null;
    }
}
