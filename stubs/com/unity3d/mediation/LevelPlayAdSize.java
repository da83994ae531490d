// Stand-in for the LevelPlay SDK: a banner size, fixed or custom with a fallback.
package com.unity3d.mediation;

public class LevelPlayAdSize {
    public static final LevelPlayAdSize BANNER = new LevelPlayAdSize(320, 50, "BANNER", false, null);
    public static final LevelPlayAdSize LARGE = new LevelPlayAdSize(320, 90, "LARGE", false, null);
    public static final LevelPlayAdSize MEDIUM_RECTANGLE = new LevelPlayAdSize(300, 250, "MEDIUM_RECTANGLE", false, null);
    public static final LevelPlayAdSize LEADERBOARD = new LevelPlayAdSize(728, 90, "LEADERBOARD", false, null);

    private final int width;
    private final int height;
    private final String description;
    private final boolean adaptive;
    private final LevelPlayAdSize fallback;

    public LevelPlayAdSize(int width, int height, String description, boolean adaptive, LevelPlayAdSize fallback) {
        this.width = width;
        this.height = height;
        this.description = description;
        this.adaptive = adaptive;
        this.fallback = fallback;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public String getDescription() { return description; }

    public boolean isAdaptive() { return adaptive; }

    public LevelPlayAdSize getFallback() { return fallback; }
}
