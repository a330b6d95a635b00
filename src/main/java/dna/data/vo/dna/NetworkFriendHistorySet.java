/*
 * Wraps a set of network friends with the time the wrapper was built, so snapshots of a friend
 * list can be ordered newest first through compareTo.
 */
package dna.data.vo.dna;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import dna.data.vo.common.NetworkFriendVO;

import java.util.Set;

import org.joda.time.DateTime;

public class NetworkFriendHistorySet implements Comparable<NetworkFriendHistorySet> {
    @JsonProperty
    private Set<NetworkFriendVO> networkFriends;

    @JsonProperty
    private long historyEventTimeMillis;

    @JsonCreator
    public NetworkFriendHistorySet(@JsonProperty("networkFriends") Set<NetworkFriendVO> networkFriends) {
        this.networkFriends = networkFriends;
        // The stamp is the clock reading in milliseconds at construction.
        historyEventTimeMillis = DateTime.now().getMillis();
    }

    public Set<NetworkFriendVO> getNetworkFriends() {
        return networkFriends;
    }

    /**
     * Equal stamps compare as 0, so a sorted set keeps only one of two snapshots made in the same
     * millisecond.
     */
    @Override
    public int compareTo(NetworkFriendHistorySet o) {
        // newest first
        return Long.compare(o.historyEventTimeMillis, historyEventTimeMillis);
    }

}
