/*
 * Checked exception carrying a message and an optional cause for jar processing failures.
 */
package com.calnolio.jarcharm;

@SuppressWarnings("WeakerAccess")
public class JarCharmException extends Exception {
    public JarCharmException(String message) {
        super(message);
    }

    public JarCharmException(String message, Throwable cause) {
        super(message, cause);
    }
}
