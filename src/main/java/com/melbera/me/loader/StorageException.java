package com.melbera.me.loader;

/**
 * Thrown when loading or saving palettes goes wrong, wrapping the original exception.
 */
public class StorageException extends Exception {

    /**
     * @param originalException the original exception that we're wrapping here.
     */
    public StorageException(Exception originalException) {
        // The wrapped exception becomes the cause, so getCause() returns it.
        super(originalException);
    }
}
