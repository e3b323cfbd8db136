/*
 * Stand-in for Parse's Facebook utils (Facebook sign-in is an outside service; the v3 utils are not
 * served). It signs in with the plain profile of com.facebook.Session through the real Parse SDK, so
 * isNew() and isLinked come from the server, whose Facebook check is stubs/backend/facebook-auth.js.
 */
package com.parse;

import android.app.Activity;
import android.content.Intent;

import com.facebook.Session;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import bolts.Continuation;
import bolts.Task;

public final class ParseFacebookUtils {

    private static final String AUTH_TYPE = "facebook";
    private static Session session;

    private ParseFacebookUtils() {
    }

    public static void logIn(Collection<String> permissions, Activity activity, LogInCallback callback) {
        final Session opened = new Session(Session.getProfile());
        Task<ParseUser> task = ParseUser.logInWithInBackground(AUTH_TYPE, authData(opened))
                .onSuccess(new Continuation<ParseUser, ParseUser>() {
                    @Override
                    public ParseUser then(Task<ParseUser> task) {
                        session = opened;
                        return task.getResult();
                    }
                });
        ParseTaskUtils.callbackOnMainThreadAsync(task, callback);
    }

    public static void link(ParseUser user, Collection<String> permissions, Activity activity, SaveCallback callback) {
        final Session opened = new Session(Session.getProfile());
        Task<Void> task = user.linkWithInBackground(AUTH_TYPE, authData(opened))
                .onSuccess(new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) {
                        session = opened;
                        return null;
                    }
                });
        ParseTaskUtils.callbackOnMainThreadAsync(task, callback);
    }

    public static boolean isLinked(ParseUser user) {
        return user.isLinked(AUTH_TYPE);
    }

    public static Session getSession() {
        return session;
    }

    /** The stand-in signs in without a separate Facebook screen, so there is no result to hand on. */
    public static void finishAuthentication(int requestCode, int resultCode, Intent data) {
    }

    private static Map<String, String> authData(Session opened) {
        Map<String, String> authData = new HashMap<>();
        authData.put("id", opened.getUser().getId());
        authData.put("access_token", opened.getAccessToken());
        return authData;
    }
}
