package com.apptimize;

// Base of ImageCacheAdapter; holds nothing.
class ImageCacheBase {
}
