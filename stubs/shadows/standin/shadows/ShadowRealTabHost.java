// Lets the framework's own TabHost run under Robolectric: the built-in ShadowTabHost keeps tabs in a
// list and hangs the indicators on the TabHost, not on its TabWidget, which the main screen's tab
// bar reads (V2MainActivity.updateTabStyle, the badge, the local account's hidden alarm tab).
package standin.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class ShadowRealTabSpec {
    }
}
