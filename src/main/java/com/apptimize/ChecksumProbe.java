/*
 * A mutable pair of checksums, whose owner field always points back at the object itself.
 */
package com.apptimize;

// Owner of a ProcessInfoMap: the checksums it reports for this process.
class ChecksumProbe {
    final ChecksumProbe owner = this;
    long msgChecksum;
    long myChecksum;
}
