package anton.polstianka.vkcustomstickers;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow for Fresco's SoLoader: Robolectric has no native libraries to load, so SoLoader.init does nothing.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {

    /**
     * Left empty so Fresco's start in the test app loads no native code.
     */
    @Implementation
    public static void init(Context context, int flags) {
    }
}
