/*
 * Stand-in for the Facebook SDK's Request (Facebook sign-in is an outside service): the "me"
 * request answers with the profile of the session, on the main thread as the real one does.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (session == null) {
                    callback.onCompleted(null, new Response(new FacebookRequestError(
                            FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION, "No open session")));
                } else {
                    callback.onCompleted(session.getUser(), new Response(null));
                }
            }
        });
    }
}
