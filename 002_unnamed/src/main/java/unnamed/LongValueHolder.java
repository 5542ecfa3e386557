package unnamed;

/**
 * A NamedCount that also carries a long, 0 until set.
 */
public final class LongValueHolder extends NamedCount
{
  private long value = 0L;

  public final long getValue() {
    return this.value;
  }

  public final void setValue(long value) {
    this.value = value;
  }
}
