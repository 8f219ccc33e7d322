/*
 * Checked exception that carries a readable description of an AR failure.
 */
package com.obvimex.snaptales.app;

/**
 * A failure of the AR session, with a message for the log and the person.
 */
public class SnapTalesException extends Exception {
    private static final long serialVersionUID = 1L;

    public SnapTalesException(String description) {
        super(description);
    }

    /**
     * Returns the same text as getMessage, the description given to the constructor.
     */
    public String getString() {
        return getMessage();
    }
}
