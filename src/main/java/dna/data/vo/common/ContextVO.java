/*
 * Immutable triple of a context's name, rank text and integer score, read from and written to
 * JSON; AchievementsVO stores these keyed by contextName.
 */
package dna.data.vo.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ContextVO {

    @JsonProperty
    private String contextName;
    @JsonProperty
    private String rank;
    @JsonProperty
    private int score;

    @JsonCreator
    public ContextVO(@JsonProperty("contextName") String contextName,
                     @JsonProperty("rank") String rank,
                     @JsonProperty("score") int score) {
        this.contextName = contextName;
        this.rank = rank;
        this.score = score;
    }

    public String getContextName() {
        return contextName;
    }

    public String getRank() {
        return rank;
    }

    public int getScore() {
        return score;
    }
}
