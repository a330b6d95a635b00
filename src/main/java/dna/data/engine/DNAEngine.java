/*
 * Combines per-network achievements into one achievements object labelled "DNA". For every
 * constant in ContextNames, the scores that the networks report under that name are summed,
 * multiplied by a penalty and truncated to an int. The public method picks the penalty from how
 * many networks were passed in and hands each context to the private helper. Every resulting
 * context gets the rank "defaultRank".
 */
package dna.data.engine;

import dna.data.vo.common.AchievementsVO;
import dna.data.vo.common.ContextVO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DNAEngine {

    
    public static AchievementsVO calculateSocialDNAAchievements(Collection<AchievementsVO> networksAchievemnts) {
        
        double penalty = 1; // penalty coeficent, if participated in less than two social networks
        
        // An empty or single-element collection keeps only a quarter of the summed score; two or
        // more networks keep all of it.
        boolean enablePenalty = networksAchievemnts.size() <= 1;
        
        if(enablePenalty) {
            penalty = 0.25;
        }
        
        Map<String, ContextVO> finalMap = new HashMap<>();
        
        AchievementsVO resultAchievements = new AchievementsVO("DNA", finalMap);
        
        for(ContextNames contextName: ContextNames.values()) {
            resultAchievements.addContext(calculateResultContext(contextName.name(), networksAchievemnts, penalty));
        }
        
        return resultAchievements;
    }

    private static ContextVO calculateResultContext(String contextName, Collection<AchievementsVO> networksAchievemnts, double penalty) {
        List<ContextVO> contextVOs = new ArrayList<>();
        
        for(AchievementsVO eachAchievements: networksAchievemnts) {
            // Networks with no context of this name add nothing to the sum.
            if(eachAchievements.getContextByName(contextName) != null) {
                contextVOs.add(eachAchievements.getContextByName(contextName));
            }
        }
        
        double tmpScores = 0;
        
        for(ContextVO eachContext: contextVOs) {
            tmpScores += eachContext.getScore();
        }
        
        String resultRank = "defaultRank";
        // Example: one network scoring 10 with penalty 0.25 gives (int)2.5 = 2, because the cast
        // truncates toward zero.
        int resultScores = (int)(penalty*tmpScores);
        
        return new ContextVO(contextName, resultRank, resultScores);
    }
    
}
