package com.cleversolutions.ads;

/** The app's own ad shown when no network fills: a headline, text and the link it opens. */
public final class LastPageAdContent {
    private final String headline;
    private final String adText;
    private final String destinationURL;
    private final String imageURL;
    private final String iconURL;

    /**
     * All fields are final and unchecked: nulls are kept as given, and the content cannot change
     * after construction.
     */
    public LastPageAdContent(String headline, String adText, String destinationURL, String imageURL, String iconURL) {
        this.headline = headline;
        this.adText = adText;
        this.destinationURL = destinationURL;
        this.imageURL = imageURL;
        this.iconURL = iconURL;
    }

    public String getHeadline() { return headline; }
    public String getAdText() { return adText; }
    public String getDestinationURL() { return destinationURL; }
    public String getImageURL() { return imageURL; }
    public String getIconURL() { return iconURL; }
}
