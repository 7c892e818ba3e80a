// Stand-in for JourneyMap's client singleton: whether mapping is on and which folder holds the current world's map data.
package journeymap.client;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public final class JourneymapClient {
    private static final JourneymapClient INSTANCE = new JourneymapClient();

    private volatile boolean enabled;
    private volatile @Nullable File worldDir;

    private JourneymapClient() {
    }

    public static JourneymapClient getInstance() {
        return INSTANCE;
    }

    public boolean enabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public @Nullable File worldDir() {
        return worldDir;
    }
}
