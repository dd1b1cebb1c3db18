/*
 * Declares a subclass of ImageCacheBase that adds no members.
 */
package com.apptimize;

public class ImageCacheAdapter extends ImageCacheBase {}
