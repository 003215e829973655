/*
 * Hazelcast query predicate that keeps the map entries whose JSON value has a "user" field equal
 * to the token of the user given at construction. Entries without that field never match.
 */
package garveto.core.services.job.script.objects.network.http;

import garveto.core.data.User;

import com.hazelcast.query.Predicate;

import io.jsync.json.JsonObject;

import java.util.Map;

/**
 * Matches the host reservations of "http.clustered.hosts.reserved.data" whose "user" is the
 * user's token.
 */
public class ReservedHostsPredicate implements Predicate<String, JsonObject> {
    private final String userToken;

    public ReservedHostsPredicate(User user) {
        userToken = user.token();
    }

    @Override
    public boolean apply(Map.Entry<String, JsonObject> entry) {
        return userToken.equals(entry.getValue().getString("user"));
    }
}
