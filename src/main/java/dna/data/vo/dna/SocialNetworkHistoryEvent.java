/*
 * Lists the two social network history event kinds, ADDED and DELETED.
 */
package dna.data.vo.dna;

public enum SocialNetworkHistoryEvent {
    ADDED,
    DELETED;
}
