/*
 * Merges Riak siblings of one ids holder into a single holder whose set is the union of every
 * sibling's set, so ids added by concurrent writes are kept.
 */
package dna.data.entities.util;

import com.basho.riak.client.cap.ConflictResolver;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class Level3SocialDNAIdsHolderEntityConflictResolver implements ConflictResolver<Level3SocialDNAIdsHolderEntity> {

    @Override
    public Level3SocialDNAIdsHolderEntity resolve(Collection<Level3SocialDNAIdsHolderEntity> siblings) {
        if (siblings.size() > 1) {
            // Ends up as the key of the last sibling visited.
            String id = null;
            Set<String> resultSet = new HashSet<String>();
            for (Level3SocialDNAIdsHolderEntity eachHolder : siblings) {
                id = eachHolder.getHolderId();
                // A sibling stored without an id set adds nothing.
                if (eachHolder.getAllIds() != null) resultSet.addAll(eachHolder.getAllIds());
            }
            return new Level3SocialDNAIdsHolderEntity(id, resultSet);
        } else if (siblings.size() == 1) {
            return siblings.iterator().next();
        } else {
            return null;
        }
    }

}
