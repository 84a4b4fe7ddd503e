/*
 * Attaches a table of integers keyed by strings to an entity as a behavior of type 32, created on
 * the first store and found again by type lookup.
 */
import java.util.Hashtable;

public final class ValueBehavior extends Behavior {
  private Hashtable values;

  ValueBehavior() {
    this.values = new Hashtable();
    this.behaviorType = 32;
  }

  final void attach(Entity entity) {
  }

  final void onFrame(Entity entity) {
  }

  /**
   * Returns the entity's existing table, or creates and appends one only when create is true.
   * Returns null for a null entity.
   */
  private static ValueBehavior getOrCreate(Entity entity, boolean create) {
    if (entity == null) {
      return null;
    } else {
      ValueBehavior val = (ValueBehavior)entity.findBehavior((byte) 32);

      if (val == null && create) {
        val = new ValueBehavior();
        entity.addBehavior(val);
      }

      return val;
    }
  }

  /**
   * Replaces any earlier value stored under the same key.
   */
  public static void storeValue(Entity entity, String key, int value) {
    ValueBehavior container = getOrCreate(entity, true);
    container.values.put(key, new Integer(value));
  }

  /**
   * Never creates a table, so reading an entity that has no values leaves the entity unchanged.
   */
  public static int loadValue(Entity entity, String key, int defaultValue) {
    ValueBehavior container = getOrCreate(entity, false);

    // If no container found, return default
    if (container == null) {
      return defaultValue;
    }

    // Get value from hashtable
    Integer value = (Integer) container.values.get(key);

    // If no value found, return default
    if (value == null) {
      return defaultValue;
    }

    // Return the value
    return value.intValue();
  }
}
