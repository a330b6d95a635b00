package dna.play.util.exceptions;

/**
 * The entity asked for is not stored.
 */
public class EntityNotFoundException extends ServiceException {

    public EntityNotFoundException(String message, String accountId) {
        super(message, accountId);
    }
}
