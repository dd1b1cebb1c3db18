package com.apptimize;

/**
 * Owner handed to {@link ConnectionFactoryImpl}; it only stores it.
 */
interface ConnectionOwner {
}
