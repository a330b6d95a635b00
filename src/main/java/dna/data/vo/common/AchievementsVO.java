/*
 * Holds one social network's achievements as contexts keyed by context name, plus the time of the
 * last change in epoch milliseconds.
 */
package dna.data.vo.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.joda.time.DateTime;

public class AchievementsVO {

    @JsonProperty
    private String socialNetworkName;
    @JsonProperty
    private Map<String, ContextVO> contextVOMap;
    @JsonProperty
    private long lastUpdateTimeMillis;

    /**
     * Stamps the current time; the map is kept as given, so it must be non-null and mutable before
     * addContext is used.
     */
    @JsonCreator
    public AchievementsVO(@JsonProperty("socialNetworkName") String socialNetworkName,
                          @JsonProperty("contextVOMap") Map<String, ContextVO> contextVOMap) {
        this.socialNetworkName = socialNetworkName;
        this.contextVOMap = contextVOMap;
        this.lastUpdateTimeMillis = DateTime.now().getMillis();
    }

    /**
     * Replaces any context already stored under the same name, so adding a second context with an
     * existing name overwrites the first; the timestamp is refreshed either way.
     */
    public void addContext(ContextVO context) {
        this.contextVOMap.put(context.getContextName(), context);
        this.lastUpdateTimeMillis = DateTime.now().getMillis();
    }

    /**
     * Returns null when no context has that name.
     */
    @JsonIgnore
    public ContextVO getContextByName(String contextName) {
        return contextVOMap.get(contextName);
    }

    public String getSocialNetworkName() {
        return socialNetworkName;
    }

    public long getLastUpdateTimeMillis() {
        return lastUpdateTimeMillis;
    }
}
