/*
 * Registers three ProgressBar view properties with a PropertyRegistry, each tied to a ProgressBar
 * field through FieldBinding. Their property and field names come from the strings table, which
 * class initialization fills by decoding before registerBindings can run.
 */
package com.apptimize;

import android.widget.ProgressBar;

public class ProgressBarBindings {
  /**
   * registerBindings reads all six entries, each as a property name or a field name.
   */
  private static final String[] strings;
  static {
    String[] x = new String[6];
    x[0] = decode("");
    x[1] = decode("");
    x[2] = decode("");
    x[3] = decode("");
    x[4] = decode("");
    x[5] = decode("");
    strings = x;
  }

  // Removes the XOR mask from an encoded string
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int n = 0; n < chars.length; n++) {
      int key;
      // The key repeats every five characters: for example, positions 0 and 5 both use 125, and
      // position 4 uses 123.
      switch (n % 5) {
        case 0:
          key = 125;
          break;
        case 1:
          key = 10;
          break;
        case 2:
          key = 61;
          break;
        case 3:
          key = 22;
          break;
        default:
          key = 123;
          break;
      }
      // XOR with the same key undoes itself, so each character is restored by reapplying its
      // position's key.
      chars[n] = (char) (chars[n] ^ key);
    }
    return new String(chars).intern();
  }


  /**
   * Registers property bindings for use with Android ProgressBars
   * @param propertyRegistry An instance of PropertyRegistry to register the bindings with
   */
  public static void registerBindings(PropertyRegistry propertyRegistry) {
    // Both integer properties use IntConverter and numerical-tag namespacing.
    propertyRegistry.registerAndBind(ViewProperty.create(
        strings[1],
        PersistenceType.NAMESPACED_BY_NUMERICAL_TAG,
        new IntConverter(),
        FieldBinding.create(ProgressBar.class, Integer.TYPE, strings[2])));

    propertyRegistry.registerAndBind(ViewProperty.create(
        strings[3],
        PersistenceType.NAMESPACED_BY_NUMERICAL_TAG,
        new IntConverter(),
        FieldBinding.create(ProgressBar.class, Integer.TYPE, strings[5])));

    // The boolean property uses an identity converter and plain tag namespacing.
    propertyRegistry.registerAndBind(ViewProperty.create(
        strings[0],
        PersistenceType.NAMESPACED_BY_TAG,
        IdentityConverters.converterFor(Boolean.class),
        FieldBinding.create(ProgressBar.class, Boolean.TYPE, strings[4])));
  }
}
