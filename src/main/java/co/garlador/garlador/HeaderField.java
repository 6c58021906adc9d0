/*
 * A decoded name and value pair; toString gives the "name: value" form the tests compare.
 */
package co.garlador.garlador;

/**
 * One decoded header.
 */
public final class HeaderField {
  public final String name;
  public final String value;

  public HeaderField(String name, String value) {
    this.name = name;
    this.value = value;
  }

  @Override
  public String toString() {
    return name + ": " + value;
  }
}
