// Stand-in for an obfuscated Bigo SDK interface: a handler of one system broadcast.
package sg.bigo.ads.c0;

import android.content.Context;
import android.content.Intent;

public interface e {
    void a(Context context, Intent intent);
}
