/*
 * Wraps one X.509 certificate; toString gives the subject's distinguished name as returned by
 * getName.
 */
package com.apptimize;

import java.security.cert.X509Certificate;

// What goes with a DEBUG_CERTIFICATE report: the debuggable app's signing certificate.
class CertificateEvent {
    final X509Certificate certificate;

    CertificateEvent(X509Certificate certificate) {
        this.certificate = certificate;
    }

    @Override
    public String toString() {
        return certificate.getSubjectX500Principal().getName();
    }
}
