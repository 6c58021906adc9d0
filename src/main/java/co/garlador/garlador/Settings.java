/*
 * Maps setting identifiers to values from one SETTINGS frame; the TreeMap keeps ids sorted, so
 * toString reads, for example, Settings{1=4096, 3=100}.
 */
package co.garlador.garlador;

import java.util.Map;
import java.util.TreeMap;

/**
 * The settings one SETTINGS frame carries, by identifier.
 */
public final class Settings {
  private final Map<Integer, Integer> values = new TreeMap<>();

  public void set(int id, int value) {
    values.put(id, value);
  }

  public boolean isSet(int id) {
    return values.containsKey(id);
  }

  public int get(int id) {
    // Check isSet first: an unset id unboxes null and throws.
    return values.get(id);
  }

  @Override
  public String toString() {
    return "Settings" + values;
  }
}
