package com.melbera.me.display;

/**
 * Thrown when a camera frame cannot be converted or sampled.
 */
public class ImageConversionException extends Exception {

    public ImageConversionException(String message) {
        super(message);
    }

    public ImageConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
