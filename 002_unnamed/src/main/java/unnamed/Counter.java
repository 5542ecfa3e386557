package unnamed;

/**
 * Plain mutable int holder starting at 0, with no synchronization.
 */
public final class Counter
{
    private int count = 0;

    public final int getCount()
    {
        return this.count;
    }

    public final void setCount(int count)
    {
        this.count = count;
    }
}
