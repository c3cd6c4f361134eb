package com.quaroria.jones.utils.concurrent;

/**
 * Thrown when an method is called on the wrong thread. This is notably for UI methods being called from non UI threads
 */
public class CalledFromWrongThreadException extends RuntimeException {

    /**
     * A fixed id keeps serialized instances compatible across builds.
     */
    private static final long serialVersionUID = -2198043386254966905L;

    public CalledFromWrongThreadException(String string) {
        super(string);
    }

}
