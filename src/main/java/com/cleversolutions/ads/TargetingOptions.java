/*
 * Holds the user and content details passed to ad networks as plain mutable fields: gender, age,
 * location, keywords, content link and user id. Setters store any value unchecked, except that the
 * user id turns null into empty text.
 */
package com.cleversolutions.ads;

import android.location.Location;
import java.util.Set;

/** What the app tells the networks about its user and content. */
public final class TargetingOptions {
    /**
     * Gender codes for setGender; the setter takes any int without checking it.
     */
    public static final int GENDER_UNKNOWN = 0;
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;

    private int gender = GENDER_UNKNOWN;
    /**
     * Age defaults to 0, and location, keywords and content link default to null.
     */
    private int age;
    private Location location;
    private Set<String> keywords;
    private String contentUrl;
    private String userID = "";

    public int getGender() { return gender; }
    public void setGender(int gender) { this.gender = gender; }
    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }
    public Location getLocation() { return location; }
    public void setLocation(Location location) { this.location = location; }
    public Set<String> getKeywords() { return keywords; }
    public void setKeywords(Set<String> keywords) { this.keywords = keywords; }
    public String getContentUrl() { return contentUrl; }
    public void setContentUrl(String contentUrl) { this.contentUrl = contentUrl; }
    public String getUserID() { return userID; }
    /**
     * Null becomes empty text, so getUserID never returns null.
     */
    public void setUserID(String userID) { this.userID = userID == null ? "" : userID; }
}
