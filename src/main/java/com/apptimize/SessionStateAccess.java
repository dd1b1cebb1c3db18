/*
 * Has no members other than a private constructor, so no code outside this class can create an
 * instance.
 */
package com.apptimize;

// Constructor tag of SessionStateHolder.
final class SessionStateAccess {
    private SessionStateAccess() {
    }
}
