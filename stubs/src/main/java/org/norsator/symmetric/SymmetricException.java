// Stand-in for the sync engine's API: the engine's unchecked exception.
package org.norsator.symmetric;

public class SymmetricException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SymmetricException(String message) {
        super(message);
    }

    public SymmetricException(String message, Throwable cause) {
        super(message, cause);
    }
}
