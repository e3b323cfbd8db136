/*
 * Stand-in for the Facebook SDK's Session (Facebook sign-in is an outside service): the session of
 * the profile signed in through com.parse.ParseFacebookUtils, the stand-in for Parse's Facebook utils.
 */
package com.facebook;

import com.facebook.model.GraphUser;

public class Session {

    private static GraphUser profile = new GraphUser("100000000000001", "Demo Traveller", "demo.traveller@example.com");

    private final GraphUser user;

    public Session(GraphUser user) {
        this.user = user;
    }

    /** The profile that the next sign-in uses; a test sets its own. */
    public static void setProfile(GraphUser nextProfile) {
        profile = nextProfile;
    }

    public static GraphUser getProfile() {
        return profile;
    }

    public GraphUser getUser() {
        return user;
    }

    public String getAccessToken() {
        return "standin-" + user.getId();
    }
}
