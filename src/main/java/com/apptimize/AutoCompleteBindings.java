/*
 * Registers two view properties for AutoCompleteTextView with a PropertyRegistry. One is a text
 * property whose value goes through ToStringOp and is bound to a CharSequence field. The other is
 * an integer property converted by IntConverter and bound to an int field. Property and field
 * names come from the names table, which the static initializer fills when the class loads, before
 * registerBindings can run.
 */
package com.apptimize;

import android.widget.AutoCompleteTextView;

public class AutoCompleteBindings {
	private static final String names[];

	static {
		// registerBindings uses entries 0 and 1 for the text property, and entries 3 (property
		// name) then 2 (field name) for the integer property.
		names = new String[] { decode(""), decode(""), decode(""), decode("") };
	}

	// Reverses the XOR obfuscation applied to the string constants.
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		// Each character is XORed with a key picked by its index modulo 5, cycling 71, 56, 57, 24,
		// 125, so running the method twice returns the input; the result is interned.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 71;
				break;
			case 1:
				key = 56;
				break;
			case 2:
				key = 57;
				break;
			case 3:
				key = 24;
				break;
			default:
				key = 125;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	public static void registerBindings(PropertyRegistry registry) {
        registry.registerAndBind(
                ViewProperty.create(names[0],
                                PersistenceType.TEXT,
                                new ToStringOp(),
                                FieldBinding.<AutoCompleteTextView,CharSequence>of(
                                        AutoCompleteTextView.class,
                                        CharSequence.class,
                                        names[1]
                                )
                        )
                );
        // This binding is built with the constructor rather than the of factory, and it passes the
        // primitive int.class as the field type while the generic value type is Integer.
        registry.registerAndBind(
                ViewProperty.create(names[3],
                        PersistenceType.INTEGER,
                        new IntConverter(),
                        new FieldBinding<AutoCompleteTextView, Integer>(
                                AutoCompleteTextView.class,
                                int.class,
                                names[2]
                        )
                ));
	}
}
