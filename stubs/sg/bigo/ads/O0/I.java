// Stand-in for an obfuscated Bigo SDK text helper: a is "null or empty".
package sg.bigo.ads.O0;

public final class I {
    public static boolean a(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
