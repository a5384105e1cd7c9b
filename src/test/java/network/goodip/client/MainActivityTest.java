package network.goodip.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private final List<String> scripts = new ArrayList<>();
    private int callbackId;

    private MainActivity start() {
        return activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts a call as the page's JS does and runs the main looper until its answer comes back. */
    private String call(String method, String options) throws InterruptedException {
        String id = String.valueOf(++callbackId);
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage("{\"type\":\"message\",\"callbackId\":\""
                + id + "\",\"pluginId\":\"Client\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return awaitScript("\"callbackId\":\"" + id + "\"");
    }

    /** Runs the main looper until a script that holds the text is evaluated, and returns it. */
    private String awaitScript(String text) throws InterruptedException {
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        String last = webView.getLastEvaluatedJavascript();
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
            String script = webView.getLastEvaluatedJavascript();
            if (script != last) {
                scripts.add(last = script);
                if (script.contains(text)) {
                    return script;
                }
            }
        }
        throw new AssertionError("no script with " + text + " in " + scripts);
    }

    @Test
    public void startsAndAnswersVersion() throws Exception {
        start();
        String answer = call("version", "{}");
        assertTrue(answer, answer.contains("\"type\":\"android\"") && answer.contains("\"versionCode\":1")
                && answer.contains("\"versionName\":\"1.0\""));
    }
}
