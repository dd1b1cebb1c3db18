/*
 * Contract for turning a Drawable into a URI and back, releasing a drawable when done, and
 * exposing the Resources it resolves against; building a URI may throw URISyntaxException.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Converts drawables to/from URI's.
 */
public interface DrawableUriResolver {

    Drawable fromUri(URI uri);

    URI toUri(Drawable drawable) throws URISyntaxException;

    void release(Drawable drawable);

    Resources getResources();
}
