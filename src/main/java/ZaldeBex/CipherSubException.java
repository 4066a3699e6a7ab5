package ZaldeBex;

/**
 * Carries the same error code and message as ComponentException, so callers may catch either type.
 */
class CipherSubException extends ComponentException {

    CipherSubException(int errorCode, String message) {
        super(errorCode, message);
    }

    CipherSubException(Throwable cause, int errorCode, String message) {
        super(cause, errorCode, message);
    }
}
