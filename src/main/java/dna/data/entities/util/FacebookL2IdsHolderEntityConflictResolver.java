/*
 * Merges the sibling ids-holder versions that Riak returns for one key into a single holder.
 */
package dna.data.entities.util;

import com.basho.riak.client.cap.ConflictResolver;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class FacebookL2IdsHolderEntityConflictResolver implements ConflictResolver<FacebookL2IdsHolderEntity> {
    public FacebookL2IdsHolderEntity resolve(Collection<FacebookL2IdsHolderEntity> siblings) {
        // Two or more siblings become one holder holding the union of their non-null sets, so
        // {a,b} and {b,c} give {a,b,c}, and holderId comes from the last sibling visited; one
        // sibling is returned as is, and none gives null.
        if (siblings.size() > 1) {
            String id = null;
            Set<String> resultSet = new HashSet<String>();
            for (FacebookL2IdsHolderEntity eachHolder : siblings) {
                id = eachHolder.getHolderId();
                if (eachHolder.getAllIds() != null) resultSet.addAll(eachHolder.getAllIds());
            }

            return new FacebookL2IdsHolderEntity(id, resultSet);
        } else if (siblings.size() == 1) {
            return siblings.iterator().next();
        }
        return null;

    }
}
