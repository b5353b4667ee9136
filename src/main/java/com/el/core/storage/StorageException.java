/*
 * Unchecked, so storage failures pass up through callers without throws clauses; a cause may be
 * attached.
 */
package com.el.core.storage;

public class StorageException extends RuntimeException {

    public StorageException(String message) {
        super(message);
    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
