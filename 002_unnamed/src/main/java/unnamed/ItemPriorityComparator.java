package unnamed;

import java.util.Comparator;

/**
 * 
 * message sort
 *
 */
public final class ItemPriorityComparator implements Comparator {

  public final int compare(final Object obj1, final Object obj2) {
    final OfflineMessage item1 = (OfflineMessage) obj1;
    final OfflineMessage item2 = (OfflineMessage) obj2;

    if (item1.status == 0 && item2.status != 0) {
      return -1;
    }
    if (item1.status != 0 && item2.status == 0) {
      return 1;
    }
    if (item1.sendTime > item2.sendTime) {
      return 1;
    } else if (item1.sendTime < item2.sendTime) {
      return -1;
    } else {
      return 0;
    }
  }
}
