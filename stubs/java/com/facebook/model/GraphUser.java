/*
 * Stand-in for the Facebook SDK's GraphUser (Facebook sign-in is an outside service): the plain
 * profile that the stand-in signs in with.
 */
package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

public class GraphUser {

    private final Map<String, Object> properties = new HashMap<>();

    public GraphUser(String id, String name, String email) {
        properties.put("id", id);
        properties.put("name", name);
        properties.put("email", email);
    }

    public String getId() {
        return (String) properties.get("id");
    }

    public String getName() {
        return (String) properties.get("name");
    }

    public Object getProperty(String propertyName) {
        return properties.get(propertyName);
    }
}
