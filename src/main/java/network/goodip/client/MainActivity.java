/*
 * An empty BridgeActivity subclass; the Capacitor base class hosts the web app.
 */
package network.goodip.client;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
}
