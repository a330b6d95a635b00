package dna.play.util.exceptions;

/**
 * The account already has an active account of that social network.
 */
public class SocialNetworkAlreadyExistException extends ServiceException {

    public SocialNetworkAlreadyExistException(String message, String accountId) {
        super(message, accountId);
    }
}
