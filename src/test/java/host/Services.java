package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

/**
 * What the system does with started services, which Robolectric only records: each Intent given
 * to startService goes to onStartCommand of its service, created on first use and kept running.
 */
public class Services {
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * IDs rise from 1 across all services, one per delivered Intent.
     */
    private int startId;

    /** Delivers every Intent started so far; returns how many. */
    @SuppressWarnings("unchecked")
    public int deliver() throws ClassNotFoundException {
        int delivered = 0;
        Intent intent;
        // Taking an Intent removes it from the queue, so each one is delivered once. Intents that
        // services start while being delivered are also delivered in this loop.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // The Intent must name a component. One without a component throws here.
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = running.get(name);
            if (service == null) {
                // Created once per class name, then kept and never destroyed.
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
                running.put(name, service);
            }
            // Flags are 0.
            service.withIntent(intent).startCommand(0, ++startId);
            delivered++;
        }
        return delivered;
    }
}
