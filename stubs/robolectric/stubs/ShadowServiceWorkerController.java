/*
 * Stand-in for the device's WebView provider's ServiceWorkerController, which Robolectric does
 * not have (getInstance throws there). Registered for every run in
 * src/test/resources/robolectric.properties. It keeps the client the app sets, as the provider
 * does; service-worker requests would be handed to that client.
 */
package stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final Controller controller = new Controller();

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return controller;
    }

    public static class Controller extends ServiceWorkerController {
        public ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            // Null here, unlike the provider, which returns a settings object.
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    }
}
