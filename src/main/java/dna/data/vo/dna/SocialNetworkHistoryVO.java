/*
 * Holds a history event name stamped with the clock time in milliseconds when the object was
 * built, and orders such events newest first with the name as tie-breaker.
 */
package dna.data.vo.dna;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.DateTime;

public class SocialNetworkHistoryVO implements Comparable<SocialNetworkHistoryVO> {
    @JsonProperty
    private String historyEvent;

    @JsonProperty
    private long historyEventTimeMillis;

    @JsonCreator
    public SocialNetworkHistoryVO(@JsonProperty("historyEvent") String historyEvent) {
        this.historyEvent = historyEvent;
        historyEventTimeMillis = DateTime.now().getMillis();
    }

    public String getHistoryEvent() {
        return historyEvent;
    }

    public long getHistoryEventTimeMillis() {
        return historyEventTimeMillis;
    }

    @Override
    public int compareTo(SocialNetworkHistoryVO o) {
        // newest first; two events recorded in the same millisecond are both kept, ordered by name
        int byTime = Long.compare(o.getHistoryEventTimeMillis(), historyEventTimeMillis);
        // Example: this at 1000 ms and o at 2000 ms give Long.compare(2000, 1000) = 1, so o sorts
        // first; at equal times "ADDED" sorts before "DELETED" by string order.
        return byTime != 0 ? byTime : historyEvent.compareTo(o.getHistoryEvent());
    }
}
