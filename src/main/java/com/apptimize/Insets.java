/*
 * Keeps an optional inset Rect for a drawable and moves it between three forms: an InsetDrawable,
 * a nested JSON object, and a wrapping applied to a plain drawable. fromDrawable and fromJson
 * build instances, and applyTo and writeTo use them. A null rect means "no insets", so applyTo
 * returns the drawable unchanged and writeTo adds nothing. Every JSON key comes from the keys
 * table filled in by the static initializer.
 */
package com.apptimize;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

import org.json.JSONObject;

public class Insets {

    private final Rect insets;

    private Insets(Rect insets) {
        this.insets = insets;
    }

    private Drawable applyInset(Drawable drawable) {
        // Without a rect the same drawable object is returned, not a copy.
        return insets == null ? drawable :
                new InsetDrawable(drawable, insets.left, insets.top, insets.right, insets.bottom);
    }

    private void writeInsets(JSONObject data) {
        // With no insets the outer object gets no nested entry at all.
        if (insets == null) {
            return;
        }

        JSONObject inset = new JSONObject();
        inset.put(keys[10], insets.left);
        inset.put(keys[9], insets.right);
        inset.put(keys[6], insets.top);
        inset.put(keys[7], insets.bottom);
        data.put(keys[8], inset);
    }

    public void writeTo(JSONObject data) {
        writeInsets(data);
    }

    private static Rect readInsets(JSONObject data) {
        // When the presence key is missing, the null rect makes the resulting Insets apply
        // nothing.
        if (!data.has(keys[1])) {
            return null;
        }

        // getJSONObject and getInt throw JSONException when an entry is missing or has the wrong
        // type.
        final JSONObject inset = data.getJSONObject(keys[5]);
        Rect rect = new Rect();
        rect.left = inset.getInt(keys[3]);
        rect.right = inset.getInt(keys[4]);
        rect.top = inset.getInt(keys[0]);
        rect.bottom = inset.getInt(keys[2]);
        return rect;
    }

    public static Insets fromJson(JSONObject data) {
        // Never returns null: JSON without insets still gives an Insets object, holding a null
        // rect.
        return new Insets(readInsets(data));
    }

    private static final String[] keys;

    // Each string is XOR-decoded with a repeating five-value mask
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", ""};
        keys = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 79;
                        break;
                    case 1:
                        mask = 64;
                        break;
                    case 2:
                        mask = 41;
                        break;
                    case 3:
                        mask = 81;
                        break;
                    default:
                        mask = 119;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            // intern() makes each key share the JVM's pooled String instance.
            keys[n] = new String(chars).intern();
        }
    }

    public static Drawable unwrap(Drawable drawable) {
        // Non-inset drawables, and null, are returned unchanged.
        return drawable instanceof InsetDrawable ? InsetDrawables.getInnerDrawable((InsetDrawable) drawable) : drawable;
    }

    public Drawable applyTo(Drawable drawable) {
        return applyInset(drawable);
    }

    public static Insets fromDrawable(Drawable drawable) {
        if (drawable instanceof InsetDrawable) {
            InsetDrawable iDrawable = (InsetDrawable) drawable;
            Rect rect = new Rect();
            // The rect holds the padding the InsetDrawable reports, which is then treated as the
            // insets.
            iDrawable.getPadding(rect);
            return new Insets(rect);
        } else {
            // Anything other than an InsetDrawable, null included, gets empty Insets, so applyTo
            // will not wrap it.
            return new Insets(null);
        }
    }
}
