package com.apptimize;

// Base of ImageCacheAdapter; the first commit gives it no members.
class ImageCacheBase {
}
