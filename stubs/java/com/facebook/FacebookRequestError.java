/*
 * Stand-in for the Facebook SDK's FacebookRequestError (Facebook sign-in is an outside service).
 */
package com.facebook;

public class FacebookRequestError {

    public enum Category {
        AUTHENTICATION_RETRY, AUTHENTICATION_REOPEN_SESSION, OTHER
    }

    private final Category category;
    private final String errorMessage;

    public FacebookRequestError(Category category, String errorMessage) {
        this.category = category;
        this.errorMessage = errorMessage;
    }

    public Category getCategory() {
        return category;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
