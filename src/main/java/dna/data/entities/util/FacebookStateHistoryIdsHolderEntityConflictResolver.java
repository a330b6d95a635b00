/*
 * Merges Riak siblings of a state-history holder into one holder whose ids are the union of every
 * sibling's ids, skipping siblings whose set is null. A single sibling is returned unchanged, and
 * an empty collection gives null.
 */
package dna.data.entities.util;

import com.basho.riak.client.cap.ConflictResolver;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class FacebookStateHistoryIdsHolderEntityConflictResolver implements ConflictResolver<FacebookStateHistoryIdsHolderEntity> {

    @Override
    public FacebookStateHistoryIdsHolderEntity resolve (Collection<FacebookStateHistoryIdsHolderEntity> siblings) {
        // For example, siblings holding {a, b} and {b, c} merge to {a, b, c}. The id is taken from
        // the last sibling iterated.
        if (siblings.size() > 1) {
            String id = null;
            Set<String> resultSet = new HashSet<>();
            for (FacebookStateHistoryIdsHolderEntity eachHolder : siblings) {
                id = eachHolder.getHolderId();
                if (eachHolder.getAllIds() != null) resultSet.addAll(eachHolder.getAllIds());
            }
            return new FacebookStateHistoryIdsHolderEntity(id, resultSet);
        }
        if (siblings.size() == 1) {
            return siblings.iterator().next();
        }
        return null;
    }
}
