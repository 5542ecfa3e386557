/*
 * Holds an id, a name and a thread-safe map of NamedValue items, keyed by the decimal string of
 * each item's number. Adding an item whose number is already present replaces the earlier item.
 * removeItem expects that same string key, for example "42" for number 42.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;

public final class ItemRegistry {
  private int id;
  private String name;
  private ConcurrentHashMap items = new ConcurrentHashMap();

  public final int getId() {
    return id;
  }

  public final void setId(int id) {
    this.id = id;
  }

  public final String getName() {
    return name;
  }

  public final void setName(String name) {
    this.name = name;
  }

  public final void addItem(NamedValue item) {
    items.put(String.valueOf(item.getNumber()), item);
  }

  public final NamedValue removeItem(String id) {
    return (NamedValue)items.remove(id);
  }

  public final NamedValue[] getItems() {
    return (NamedValue[])items.values().toArray(new NamedValue[0]);
  }
}
