package dna.play.util.identity;

/**
 * Who acts: the account on whose behalf an operation runs.
 */
public class Token {

    private final String accountId;

    public Token(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }
}
