package dna.play.util.exceptions;

/**
 * Unchecked failure of a service operation, tied to the account that asked for it (null when no
 * account is known).
 */
public class ServiceException extends RuntimeException {

    private final String accountId;

    public ServiceException(String message, String accountId) {
        super(message);
        this.accountId = accountId;
    }

    public ServiceException(String message, Throwable cause, String accountId) {
        super(message, cause);
        this.accountId = accountId;
    }
}
