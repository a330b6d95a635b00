/*
 * Getter-only view of a user profile taken from one social network: its level-2 account id, the
 * network name, basic personal fields, that network's achievements, its friends and its social DNA
 * friends.
 */
package dna.data.entities;

import dna.data.vo.common.AchievementsVO;
import dna.data.vo.common.NetworkFriendVO;
import dna.data.vo.common.SocialDNAFriendVO;

import java.util.List;

public interface UserProfileView {

    String getSocialNetworkLevel2AccountId(); 
    
    String getSocialNetworkName();
    
    String getName();
    
    String getGender();
    
    String getLocale();
    
    String getPictureUrl();
    
    String getEmail();
    
    AchievementsVO getNetworkAchievements();
    
    List<NetworkFriendVO> getNetworkFriends(); 
    
    List<SocialDNAFriendVO> getSocialDNAFriends();

}
