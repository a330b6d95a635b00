/*
 * Resolves Riak siblings of a view-history holder by building one holder with the union of all
 * non-null id sets. One sibling passes through unchanged, and none gives null.
 */
package dna.data.entities.util;

import com.basho.riak.client.cap.ConflictResolver;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class FacebookViewHistoryEntityConflictResolver implements ConflictResolver<FacebookViewHistoryEntity> {

    @Override
    public FacebookViewHistoryEntity resolve (Collection<FacebookViewHistoryEntity> siblings) {
        // The last sibling iterated supplies the id. For example, {x} and {x, y} give {x, y}.
        if (siblings.size() > 1) {
            String id = null;
            Set<String> resultSet = new HashSet<>();
            for (FacebookViewHistoryEntity eachHolder : siblings) {
                id = eachHolder.getHolderId();
                if (eachHolder.getAllIds() != null) resultSet.addAll(eachHolder.getAllIds());
            }
            return new FacebookViewHistoryEntity(id, resultSet);
        }
        if (siblings.size() == 1) {
            return siblings.iterator().next();
        }
        return null;
    }
}
