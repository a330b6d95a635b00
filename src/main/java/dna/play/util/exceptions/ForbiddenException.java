package dna.play.util.exceptions;

/**
 * The social network refused the request, for example for an invalid access token.
 */
public class ForbiddenException extends ServiceException {

    public ForbiddenException(String message, String accountId) {
        super(message, accountId);
    }
}
