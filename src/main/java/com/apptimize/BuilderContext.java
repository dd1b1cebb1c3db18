/*
 * An empty serializable marker with a fixed serialVersionUID, so its serialized form stays
 * compatible.
 */
package com.apptimize;

import java.io.Serializable;

/**
 * Opaque context a request builder carries; nothing in the tree reads a member of it.
 */
final class BuilderContext implements Serializable {
    private static final long serialVersionUID = 0L;
}
