/*
 * Every public fetch starts a JMonitor, makes one GET to the Graph API with the access token
 * appended, and parses the JSON answer into value objects, stopping the monitor in finally so the
 * time is logged on failure too. The profile comes from the /me endpoint; friends, subscribers,
 * own-wall posts and likes come from FQL queries through fql. I/O failures and unreadable JSON
 * both become ServiceException carrying the acting account id, and an error row in the likes
 * answer becomes ForbiddenException. The API address is read on every request, so changing the
 * system property takes effect on the next call.
 */
package dna.social.network.facebook;

import akka.dispatch.ExecutionContexts;

import dna.data.vo.fb.FacebookPostVO;
import dna.data.vo.fb.FacebookUserProfileVO;
import dna.play.util.exceptions.ForbiddenException;
import dna.play.util.exceptions.ServiceException;
import dna.play.util.identity.Token;
import dna.play.util.jmonitor.JMonitor;
import dna.play.util.jmonitor.JMonitorFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import scala.concurrent.ExecutionContext;

/**
 * Reads a user's profile, friends, subscribers, own-wall posts and likes from Facebook's Graph API
 * with the user's access token. The API's address is the system property facebook.graph.url.
 */
public class FacebookProvider {

    public static final String GRAPH_URL_PROPERTY = "facebook.graph.url";

    private static final String DEFAULT_GRAPH_URL = "https://graph.facebook.com";

    /**
     * One field list serves both the friends and the subscribers query, so fetchUsers reads both
     * answers' rows the same way.
     */
    private static final String USER_FIELDS = "uid, name, sex, locale, email, pic, friend_count";

    // the calls block on the network, so they get threads of their own
    private static final ExecutionContext executionContext = ExecutionContexts.fromExecutorService(Executors
            .newCachedThreadPool(new ThreadFactory() {
                // Daemon threads do not keep the JVM alive, and the cached pool adds a thread for
                // each blocking call running at the same time.
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "facebook-provider");
                    thread.setDaemon(true);
                    return thread;
                }
            }));

    public static ExecutionContext getExecutionContext() {
        return executionContext;
    }

    public static FacebookUserProfileVO fetchUserProfileByAccessToken(String facebookAccessToken, Token at) {
        JMonitor monitor = JMonitorFactory.start("FB: FacebookProvider.fetchUserProfileByAccessToken");
        try {
            // The path already carries a query, so get joins the token with "&".
            String answer = get("/me?fields=id,name,gender,locale,email,picture", facebookAccessToken, at);
            return FacebookUserProfileVO.createFromGraphJSON(answer, at);
        } catch (JSONException e) {
            // Parse failures are rethrown unchecked with the acting account's id and the
            // JSONException as the cause.
            throw new ServiceException("Facebook answer could not be read.", e, at.getAccountId());
        } finally {
            monitor.stop();
        }
    }

    public static List<FacebookUserProfileVO> fetchUserFriendsByAccessToken(String facebookAccessToken, Token at) {
        JMonitor monitor = JMonitorFactory.start("FB: FacebookProvider.fetchUserFriendsByAccessToken");
        try {
            // The inner query selects the ids of the token user's friends; the outer one loads
            // their fields.
            return fetchUsers("SELECT " + USER_FIELDS + " FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1 = me())",
                    facebookAccessToken, at);
        } finally {
            monitor.stop();
        }
    }

    public static List<FacebookUserProfileVO> fetchUserSubscribersByAccessToken(String facebookAccessToken, Token at) {
        JMonitor monitor = JMonitorFactory.start("FB: FacebookProvider.fetchUserSubscribersByAccessToken");
        try {
            return fetchUsers("SELECT " + USER_FIELDS
                    + " FROM user WHERE uid IN (SELECT subscriber_id FROM subscription WHERE subscribed_id = me())", facebookAccessToken, at);
        } finally {
            monitor.stop();
        }
    }

    public static List<FacebookPostVO> fetchUserPostsFromOwnWallByAccessToken(String facebookAccessToken, Token at) {
        JMonitor monitor = JMonitorFactory.start("FB: FacebookProvider.fetchUserPostsFromOwnWallByAccessToken");
        try {
            JSONArray rows = fql("SELECT post_id, message, likes, comments FROM stream WHERE source_id = me() AND actor_id = me()",
                    facebookAccessToken, at);
            List<FacebookPostVO> posts = new ArrayList<FacebookPostVO>();
            for (int i = 0; i < rows.length(); i++) {
                // Each row is turned back into text because the value-object factories take JSON
                // strings; an error answer from fql arrives here as its sole row.
                posts.add(FacebookPostVO.createFromJSON(rows.get(i).toString(), at));
            }
            return posts;
        } catch (JSONException e) {
            throw new ServiceException("Facebook answer could not be read.", e, at.getAccountId());
        } finally {
            monitor.stop();
        }
    }

    public static Set<String> fetchUserAllUserLikesByAccessToken(String facebookAccessToken, Token at) {
        JMonitor monitor = JMonitorFactory.start("FB: FacebookProvider.fetchUserAllUserLikesByAccessToken");
        try {
            JSONArray rows = fql("SELECT object_id FROM like WHERE user_id = me()", facebookAccessToken, at);
            Set<String> likedObjectIds = new HashSet<String>();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                // Because fql returns an error answer as the only row, this check turns it into
                // ForbiddenException, with the error text appended directly after the period.
                if (row.has("error"))
                    throw new ForbiddenException("Facebook communication failed." + row.getString("error"), at.getAccountId());
                // A set, so an object that appears in more than one row is kept once.
                likedObjectIds.add(row.getString("object_id"));
            }
            return likedObjectIds;
        } catch (JSONException e) {
            throw new ServiceException("Facebook answer could not be read.", e, at.getAccountId());
        } finally {
            monitor.stop();
        }
    }

    private static List<FacebookUserProfileVO> fetchUsers(String query, String facebookAccessToken, Token at) {
        try {
            JSONArray rows = fql(query, facebookAccessToken, at);
            List<FacebookUserProfileVO> users = new ArrayList<FacebookUserProfileVO>();
            for (int i = 0; i < rows.length(); i++) {
                users.add(FacebookUserProfileVO.createFromFqlJSON(rows.get(i).toString(), at));
            }
            return users;
        } catch (JSONException e) {
            throw new ServiceException("Facebook answer could not be read.", e, at.getAccountId());
        }
    }

    /**
     * The rows of an FQL answer. An answer holding "error" comes back as its only row, so the
     * parser that reads the rows reports it.
     */
    private static JSONArray fql(String query, String facebookAccessToken, Token at) throws JSONException {
        JSONObject answer = new JSONObject(get("/fql?q=" + encode(query), facebookAccessToken, at));
        // For example, {"data":[{...},{...}]} yields the two rows, while {"error":{...}} yields a
        // one-element array holding that whole answer.
        return answer.has("error") ? new JSONArray().put(answer) : answer.getJSONArray("data");
    }

    private static String get(String pathAndQuery, String facebookAccessToken, Token at) {
        // Both "/me?fields=..." and "/fql?q=..." already contain "?", so every shown caller gets
        // "&access_token=..."; "?" is used only for a bare path.
        String separator = pathAndQuery.contains("?") ? "&" : "?";
        // Read on each request, so a test can point the provider at another address by setting the
        // property before the call.
        String graphUrl = System.getProperty(GRAPH_URL_PROPERTY, DEFAULT_GRAPH_URL);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(graphUrl + pathAndQuery + separator + "access_token="
                    + encode(facebookAccessToken)).openConnection();
            // Facebook answers a refused token with an error status and the error in the body
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            // The stream is closed in finally whether reading ends normally or throws.
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at end of stream.
                for (int read; (read = in.read(buffer)) != -1;) {
                    body.write(buffer, 0, read);
                }
                // The body is decoded as UTF-8 whatever charset the response declares.
                return body.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // Failures to connect, to read the status or to read the body all end in this one
            // ServiceException.
            throw new ServiceException("Facebook communication failed.", e, at.getAccountId());
        }
    }

    private static String encode(String value) {
        // Form encoding: spaces become "+", and characters such as "=", "(" and "," are
        // percent-encoded, so FQL text survives inside the query string.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
