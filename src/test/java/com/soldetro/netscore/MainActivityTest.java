/*
 * Robolectric tests of MainActivity that drive its JavaScript bridge "NSNative" by reflection and
 * check what the app does in response: the scripts it evaluates in the WebView, the report it
 * loads with a base URL, the files it leaves, the intents it starts and the clipboard. Each test
 * sets the active network's shape with network() first, then calls start, then pumps the main
 * looper with finishRun() until the keep-screen-on flag has been set and then cleared. The scripts
 * list collects evaluated JavaScript across every run in one test, so after a second run its last
 * entry belongs to that run.
 */
package com.soldetro.netscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import castore.AndroidCAStoreProvider;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String START = "file:///android_asset/start.html";
    /**
     * Text that the failure script in noNetworkFailsWithoutStartingEngine must contain.
     */
    private static final String NO_INTERNET = "\u05d0\u05d9\u05df \u05d7\u05d9\u05d1\u05d5\u05e8 \u05dc\u05d0\u05d9\u05e0\u05d8\u05e8\u05e0\u05d8";

    private MainActivity activity;
    private WebView web;
    /** Every script the app sent to the page, in order. */
    private final List<String> scripts = new ArrayList<>();

    @Before
    public void launch() {
        // The installer's part (the engine in nativeLibraryDir) and the platform's (the CA store).
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        // addProvider runs before every test but returns -1 and changes nothing once a provider of
        // this name is installed, and it runs before setupActivity so the activity can already
        // find the key store.
        Security.addProvider(new AndroidCAStoreProvider());
        activity = Robolectric.setupActivity(MainActivity.class);
        // The WebView must be the first child of the content frame, or this cast throws before any
        // test runs.
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Invokes every declared method with this name, so overloads would all run with the same
     * arguments; an unknown name does nothing, and a wrong argument count throws from invoke. The
     * call runs on the test thread, not on a JavaScript thread.
     */
    private void call(String method, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("NSNative");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
    }

    /** Runs the main looper's tasks until the run has released the screen it kept on. */
    private void finishRun() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        ShadowWebView page = shadowOf(web);
        boolean keptOn = false;
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            if (looper.isIdle()) {
                // Idle means nothing is queued yet; sleeping gives background threads time to post
                // their next task.
                Thread.sleep(5);
                continue;
            }
            looper.runOneTask();
            String js = page.getLastEvaluatedJavascript();
            // Each evaluation stores a new string, so the same object means no new script.
            if (js != null && (scripts.isEmpty() || scripts.get(scripts.size() - 1) != js)) scripts.add(js);
            boolean on = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
            keptOn |= on;
            // Returns at the first change from on to off; a run that sets and clears the flag
            // inside one task is never seen as on and ends in the timeout below.
            if (keptOn && !on) return;
        }
        fail("the run did not end; scripts: " + scripts);
    }

    private void network(int transport) throws Exception {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        LinkProperties lp = new LinkProperties();
        // Two DNS servers, one IPv4 and one scoped IPv6; runReportsProgressThenLoadsReport expects
        // the second written as fe80:0:0:0:0:0:0:1, without its scope.
        lp.addDnsServer(InetAddress.getByName("127.0.0.1"));
        lp.addDnsServer(InetAddress.getByName("fe80::1%1"));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
    }

    private String report() {
        // Null when nothing was loaded this way, so reading data.baseUrl then throws
        // NullPointerException.
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals("https://vendor.example/netscore-app/", data.baseUrl);
        return data.data;
    }

    @Test
    public void launchLoadsStartPageWithBridge() throws Exception {
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(START, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getJavascriptInterface("NSNative") != null);
        try (InputStream in = activity.getAssets().open("start.html")) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page.contains("NSNative.start()"));
            assertTrue(page.contains("window.nsProgress") && page.contains("window.nsFailed"));
        }
    }

    @Test
    public void runReportsProgressThenLoadsReport() throws Exception {
        network(NetworkCapabilities.TRANSPORT_WIFI);
        call("start");
        call("start"); // ignored while the first run goes on
        finishRun();
        String all = String.join("\n", scripts);
        // Only presence is checked, not order, so these fragments may appear in any sequence.
        for (String step : new String[] {",1)", ",3)", "(1/2)", ",16)", "(2/2)", ",29)", ",30)", ",37)", ",46)", ",55)", "(1)", ",59)", "(2)", ",63)"}) {
            assertTrue(step + " in " + all, all.contains(step));
        }
        // split with limit -1 keeps trailing empty pieces, so pieces minus one counts occurrences
        // even at the end: "a,1)b,1)" gives three pieces, two occurrences; ",100)" does not match
        // because "0" follows ",1".
        assertEquals(1, all.split(",1\\)", -1).length - 1);
        assertTrue(scripts.get(scripts.size() - 1).endsWith(",100)"));

        String html = report();
        assertTrue(html.contains("link: wifi\n"));
        assertTrue(html, html.contains("DNS: 127.0.0.1,fe80:0:0:0:0:0:0:1\n"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        // The count of the JVM's trusted issuers, the same set the test provider loads, so it
        // should equal the count the report shows.
        int trusted = ((X509TrustManager) tmf.getTrustManagers()[0]).getAcceptedIssuers().length;
        assertTrue(trusted > 0);
        // The "<" after the number keeps 12 from matching inside 120.
        assertTrue(html.contains("trusted certificates: " + trusted + "<"));
    }

    @Test
    public void cellularRunReportsCarrier() throws Exception {
        network(NetworkCapabilities.TRANSPORT_CELLULAR);
        // Padded with spaces; the report is expected to show the name trimmed.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkOperatorName(" Test Carrier ");
        call("start");
        finishRun();
        String html = report();
        assertTrue(html.contains("link: cellular\ncarrier: Test Carrier\n"));
    }

    @Test
    public void noNetworkFailsWithoutStartingEngine() throws Exception {
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
        call("start");
        finishRun();
        String last = scripts.get(scripts.size() - 1);
        assertTrue(last, last.startsWith("if(window.nsFailed)nsFailed(") && last.contains(NO_INTERNET));
        // No reports file means nothing was written for a report before the failure.
        assertFalse(new File(activity.getFilesDir(), "reports").exists());
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());
    }

    @Test
    public void engineWithoutReportFailsWithItsLastLine() throws Exception {
        network(NetworkCapabilities.TRANSPORT_ETHERNET);
        File reports = new File(activity.getFilesDir(), "reports");
        // A plain file at the reports path, so no report can be written there and the run must
        // fail with the engine's last output line.
        assertTrue(reports.createNewFile());
        call("start");
        finishRun();
        String last = scripts.get(scripts.size() - 1);
        assertTrue(last, last.contains("nsFailed(")
                && last.endsWith(": libnetscore stand-in: cannot write report to " + reports.getAbsolutePath() + "')"));
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());

        // An engine whose last line is UTF-8 text with no newline after it.
        File engine = new File(activity.getCacheDir(), "engine/libnetscore.so");
        assertTrue(engine.getParentFile().mkdirs());
        // A shell script whose second output line has no trailing newline; the failure must quote
        // that line, not "first".
        Files.write(engine.toPath(), "#!/bin/sh\nprintf 'first\\n\u05d0\u05d9\u05df \u05d3\u05d5\u05d7'\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(engine.setExecutable(true));
        // Points the app at the cache folder so the next start runs this script instead.
        activity.getApplicationInfo().nativeLibraryDir = engine.getParent();
        call("start");
        finishRun();
        last = scripts.get(scripts.size() - 1);
        assertTrue(last, last.endsWith(": \u05d0\u05d9\u05df \u05d3\u05d5\u05d7')"));
    }

    @Test
    public void restartAndBackReturnToStart() throws Exception {
        network(NetworkCapabilities.TRANSPORT_WIFI);
        call("start");
        finishRun();
        // A report load leaves the last loaded URL alone; this marks the report as the page shown.
        web.loadUrl("about:blank");
        call("restart");
        // Runs every queued main-looper task so the restart's page load has happened before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(START, shadowOf(web).getLastLoadedUrl());

        call("start");
        finishRun();
        call("start"); // from the report page
        // Back during a run is not handled by the app, so the default handling finishes the
        // activity.
        activity.onBackPressed(); // during that run: left to the default handling
        assertTrue(activity.isFinishing());
        // The run still has to be pumped to its end so its keep-screen-on flag is cleared.
        finishRun();
        web.loadUrl("about:blank");
        // With the report marked as shown and no run going on, back loads the start page instead
        // of finishing.
        activity.onBackPressed();
        assertEquals(START, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void shareSendsTextThroughChooser() throws Exception {
        call("share", "result 42");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("result 42", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void copyPutsTextOnClipboard() throws Exception {
        call("copy", "result 42");
        ClipboardManager cm = activity.getSystemService(ClipboardManager.class);
        assertEquals("result 42", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
