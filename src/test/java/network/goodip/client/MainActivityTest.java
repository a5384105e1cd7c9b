/*
 * Robolectric tests that drive MainActivity's Client plugin through the same bridge channel the
 * web page uses, then check the answers and events it evaluates back into the WebView. The helper
 * post sends a message and call waits for its answer; listen subscribes to events. awaitScript
 * steps the main looper and gathers every evaluated script so that answers and events can be
 * matched in any order. The static state on VPNService and on ShadowVpnServiceBuilder lives for
 * the whole JVM, so reset clears it before each test.
 */
package network.goodip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import network.goodip.capacitor.client.VPNService;
import network.goodip.stubs.ShadowVpnServiceBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    /**
     * Scripts seen but not yet matched by awaitScript; a script is removed once it has matched, so
     * the same event can't satisfy two waits.
     */
    private final List<String> scripts = new ArrayList<>();
    /**
     * Counter for the next callback id; post pre-increments it, so the first id is "1".
     */
    private int callbackId;
    /**
     * The last script reference read from the WebView, used to tell a new evaluation from the one
     * already collected.
     */
    private String lastSeen;

    /**
     * Tests in one JVM share VPNService's static fields and the shadow's last established builder,
     * so each test starts from these values.
     */
    @Before
    public void reset() {
        VPNService.dongleID = "";
        VPNService.permission = 0;
        ShadowVpnServiceBuilder.established = null;
    }

    private void start() {
        // setup() takes the activity through create, start and resume, so the bridge and its
        // WebView exist before any post.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts a call as the page's JS does, and returns its callback id. */
    private String post(String method, String options) {
        String id = String.valueOf(++callbackId);
        // The message goes to the "androidBridge" JavaScript interface on the WebView shadow, not
        // through the page, and carries the type, callbackId, pluginId, methodName and options
        // fields a JS call would send.
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage("{\"type\":\"message\",\"callbackId\":\""
                + id + "\",\"pluginId\":\"Client\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Posts a call and runs the main looper until its answer comes back. */
    private String call(String method, String options) throws InterruptedException {
        return awaitScript("\"callbackId\":\"" + post(method, options) + "\"");
    }

    private void listen(String eventName) {
        // The answer to addListener is not awaited; it stays in scripts unmatched, but it does
        // consume a callback id.
        post("addListener", "{\"eventName\":\"" + eventName + "\"}");
    }

    /** Runs the main looper until a script that holds the text is evaluated, and takes it from those collected. */
    private String awaitScript(String text) throws InterruptedException {
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The WebView keeps only its last evaluated script, so the loop runs one looper task at a
        // time and collects after each. Otherwise a later script could overwrite one before it is
        // seen. The comparison is by reference, so a fresh string with the same text still counts
        // as new.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            String script = webView.getLastEvaluatedJavascript();
            if (script != lastSeen) {
                scripts.add(lastSeen = script);
            }
            for (String collected : scripts) {
                if (collected.contains(text)) {
                    scripts.remove(collected);
                    return collected;
                }
            }
            // When the looper is idle, the thread sleeps 10 ms so that background threads can post
            // their results, instead of spinning.
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
        }
        throw new AssertionError("no script with " + text + " in " + scripts);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms and fails with "timed out" after 10 s. It does not run the looper, so
        // it suits conditions set by other threads.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    private static String connectOptions(String id) {
        return "{\"ID\":\"" + id + "\",\"s\":\"2\",\"k\":\"key\",\"userID\":\"7\",\"forceServerDNS\":false,\"forceUDP\":true}";
    }

    @Test
    public void startsAndAnswersVersion() throws Exception {
        start();
        String answer = call("version", "{}");
        assertTrue(answer, answer.contains("\"type\":\"android\"") && answer.contains("\"versionCode\":1")
                && answer.contains("\"versionName\":\"1.0\""));
    }

    @Test
    public void demoDongleConnectsWithoutVpn() throws Exception {
        start();
        listen("msgConnection");
        // The connect answer comes before the status event, which is awaited separately.
        assertTrue(call("connect", connectOptions("ffffffffffff")).contains("{\"ret\":0}"));
        awaitScript("{\"st\":\"ok ffffffffffff_0\"}");
        // A null here means the demo id started no service.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertTrue(call("disconnect", "{}").contains("{\"ret\":0}"));
        awaitScript("{\"st\":\"exit\"}");
    }

    @Test
    public void realDongleAsksConsentThenStartsTheVpn() throws Exception {
        start();
        listen("msgConnection");
        assertTrue(call("connect", connectOptions("0123456789ab")).contains("{\"ret\":0}"));
        // Connecting with a real id first starts a consent activity; the test hands its intent
        // straight back as the result.
        Intent consent = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        awaitScript("{\"st\":\"ok 0123456789ab_2\"}");
        assertEquals("0123456789ab", VPNService.dongleID);
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(VPNService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void declinedConsentStartsNoVpn() throws Exception {
        start();
        listen("msgConnection");
        call("connect", connectOptions("0123456789ab"));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        awaitScript("{\"st\":\"exit\"}");
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void vpnServiceDnsFollowsPermissionUntilDisconnect() throws Exception {
        start();
        // Each permission value is paired with the DNS server expected at the same index of
        // dnsServers.
        int[] permissions = {3, 5, 7, 1};
        String[] dnsServers = {"1.1.1.3", "203.0.113.10", "203.0.113.10", "1.1.1.1"};
        for (int i = 0; i < permissions.length; i++) {
            VPNService.permission = permissions[i];
            // Cleared each round so the await below sees only this round's builder.
            ShadowVpnServiceBuilder.established = null;
            VPNService service = Robolectric.buildService(VPNService.class, new Intent(activity, VPNService.class))
                    .create().startCommand(0, 1).get();
            await(() -> ShadowVpnServiceBuilder.established != null);
            ShadowVpnServiceBuilder vpn = ShadowVpnServiceBuilder.established;
            assertEquals(List.of("10.255.0.1/30", "0.0.0.0/0", dnsServers[i]), List.of(vpn.addresses.get(0), vpn.routes.get(0), vpn.dnsServers.get(0)));
            // Gives the service 200 ms in which it could stop early; it must still be running
            // until the disconnect below.
            Thread.sleep(200);
            assertFalse("leafStart returned before disconnect", shadowOf(service).isStoppedBySelf());
            call("disconnect", "{}");
            await(() -> shadowOf(service).isStoppedBySelf());
        }
    }

    @Test
    public void disconnectWithoutConnectionStillExits() throws Exception {
        start();
        listen("msgConnection");
        assertTrue(call("disconnect", "{}").contains("{\"ret\":0}"));
        awaitScript("{\"st\":\"exit\"}");
    }

    @Test
    public void appCommunicationCarriesEachClientsBytes() throws Exception {
        start();
        listen("msgAppCommunication");
        // Both sockets and the second create call use this fixed loopback port.
        int port = 47301;
        assertTrue(call("appCommunicationCreate", "{\"port\":" + port + "}").contains("{\"ret\":0}"));
        try (Socket first = new Socket(InetAddress.getLoopbackAddress(), port);
             Socket second = new Socket(InetAddress.getLoopbackAddress(), port)) {
            first.getOutputStream().write("5%".getBytes());
            second.getOutputStream().write("yo".getBytes());
            // Each client's bytes arrive base64-encoded under its own idx, so two clients on one
            // port stay apart.
            awaitScript("{\"port\":47301,\"idx\":0,\"base64\":true,\"data\":\"NSU=\\n\"}");
            awaitScript("{\"port\":47301,\"idx\":1,\"base64\":true,\"data\":\"eW8=\\n\"}");
            // A second create on a port that is already open must report success false.
            assertTrue(call("appCommunicationCreate", "{\"port\":" + port + "}").contains("\"success\":false"));
            assertTrue(call("appCommunicationWrite", "{\"port\":47301,\"idx\":1,\"data\":\"100% to second\"}").contains("{\"ret\":0}"));
            // Without a timeout, readLine could block forever; with it, a missing reply fails the
            // test after 10 s.
            second.setSoTimeout(10000);
            assertEquals("100% to second", new BufferedReader(new InputStreamReader(second.getInputStream())).readLine());
        }
    }

    @Test
    public void loadReportsARunningVpn() throws Exception {
        // Set before start so that the activity finds a VPN already running when it loads.
        VPNService.dongleID = "0123456789ab";
        start();
        listen("msgConnection");
        call("version", "{}");
        // Moves the looper clock 2 s ahead so that delayed tasks run; the status event then has no
        // "_" suffix, unlike the one after a connect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        awaitScript("{\"st\":\"ok 0123456789ab\"}");
    }
}
