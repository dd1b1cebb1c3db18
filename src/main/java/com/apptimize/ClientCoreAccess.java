/*
 * Has no members and cannot be instantiated from outside; only its type matters.
 */
package com.apptimize;

/**
 * Tag type of the package constructor of {@link ClientCallbacks}.
 */
final class ClientCoreAccess {
    private ClientCoreAccess() {
    }
}
