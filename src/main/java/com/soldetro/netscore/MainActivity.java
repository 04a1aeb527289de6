/*
 * Runs a native test executable on a worker thread, turns its console output into progress updates
 * on a WebView page, and then replaces that page with the HTML report the executable writes. Page
 * scripts call the Bridge, exposed as NSNative, to start a run, share or copy text, or go back to
 * the start page. start launches runTest, which reads the link type, DNS servers and carrier,
 * builds the command line, parses the merged output line by line into progress calls, and finally
 * loads the report. The running flag is shared by the bridge, the worker and Back handling, and
 * all page updates go through js on the UI thread.
 */
package com.soldetro.netscore;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wraps the NetScore measurement engine. The engine runs in "android" mode: it prints
 * its progress to stdout as bracketed stage lines and writes the finished report to an
 * output directory as an HTML file. This activity drives the progress screen from those
 * lines and shows the report inside the same WebView.
 */
public class MainActivity extends Activity {
    /**
     * Shown at launch and again whenever a report is left; calls to nsProgress and nsFailed check
     * that they exist on window first, so a page without them just ignores updates.
     */
    private static final String START = "file:///android_asset/start.html";

    private WebView web;
    /**
     * Volatile because the worker's finally block writes it while the bridge thread and the UI
     * thread read it.
     */
    private volatile boolean running;
    /**
     * Only touched on the UI thread, in onBackPressed, restart and the final report load, so it
     * needs no volatile.
     */
    private boolean showingReport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setTextZoom(100); // ignore the system font scale
        // A plain WebViewClient keeps page navigation inside this WebView instead of handing links
        // to a browser.
        web.setWebViewClient(new WebViewClient());
        // Bridge methods run on a WebView binder thread, not the UI thread, which is why restart
        // posts its work to the UI thread.
        web.addJavascriptInterface(new Bridge(), "NSNative");
        setContentView(web);

        web.loadUrl(START);
    }

    @Override
    public void onBackPressed() {
        // From a finished report, Back returns to a fresh "start a test" screen.
        if (showingReport && !running) {
            showingReport = false;
            web.loadUrl(START);
            return;
        }
        // While a test runs, Back is not intercepted, so the default handling applies.
        super.onBackPressed();
    }

    private final class Bridge {
        @JavascriptInterface
        public void start() {
            // Repeated start calls are ignored while a run exists; the flag is cleared only in the
            // worker's finally, so a new start is accepted after both success and failure.
            if (running) return;
            running = true;
            // The run blocks on stream reads and waitFor for its whole length, so it cannot run on
            // the calling thread.
            new Thread(() -> {
                try {
                    runTest();
                } catch (Throwable e) {
                    // Every throwable, including runTest's own exceptions that carry a user-facing
                    // message, reaches the page as a fixed prefix plus the message, quoted into a
                    // JavaScript string literal.
                    js("if(window.nsFailed)nsFailed(" + quote("\u05d4\u05d1\u05d3\u05d9\u05e7\u05d4 \u05e0\u05db\u05e9\u05dc\u05d4: " + e.getMessage()) + ")");
                } finally {
                    running = false;
                    // Undoes the keep-screen-on flag that runTest sets, whatever the outcome;
                    // window flags are changed on the UI thread.
                    runOnUiThread(() -> getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
                }
            }).start();
        }

        @JavascriptInterface
        public void share(String text) {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(send, "\u05e9\u05d9\u05ea\u05d5\u05e3 \u05d4\u05ea\u05d5\u05e6\u05d0\u05d4"));
        }

        @JavascriptInterface
        public void copy(String text) {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Replaces the current primary clip with the given text.
            cm.setPrimaryClip(ClipData.newPlainText("BSD NetScore", text));
        }

        @JavascriptInterface
        public void restart() {
            runOnUiThread(() -> {
                showingReport = false;
                web.loadUrl(START);
            });
        }
    }

    /** Evaluate a JavaScript snippet on the UI thread (safe to call from the worker). */
    private void js(final String code) {
        // evaluateJavascript has to run on the UI thread; the result callback is null because no
        // reply is used.
        runOnUiThread(() -> web.evaluateJavascript(code, null));
    }

    private static String quote(String s) {
        // Backslashes are doubled first so the backslashes added before quotes are not doubled
        // again, and newlines become spaces because a single-quoted literal cannot span lines; for
        // example a'b\c becomes 'a\'b\\c'.
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ") + "'";
    }

    /** Push a progress update into the page (percent is 0-100). */
    private void progress(String message, int percent) {
        js("if(window.nsProgress)nsProgress(" + quote(message) + "," + percent + ")");
    }

    // Matches "[1/5] ..." and captures the stage number.
    private static final Pattern STAGE = Pattern.compile("^\\[(\\d)/5\\]");
    // Matches "done/total" progress at the end of a stage-1 line.
    private static final Pattern TCP_PROGRESS = Pattern.compile("(\\d+)/(\\d+)\\s*$");
    // Matches a finished result row (speed, blocked or failed) during stage 5.
    private static final Pattern DNS_RESULT = Pattern.compile("^\\s+\\S+\\s+(\\d+(\\.\\d+)? Mbps|blocked|failed)");

    private void runTest() throws Exception {
        // Keeps the screen on for the whole run; start's finally block clears it again.
        runOnUiThread(() -> getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        progress("\u05de\u05d6\u05d4\u05d4 \u05d0\u05ea \u05d4\u05d7\u05d9\u05d1\u05d5\u05e8\u2026", 1);

        // Resolve the current network: link kind, usable DNS, carrier (cellular).
        String linkType = "";
        String dns = "";
        String carrier = "";

        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        Network anet = cm.getActiveNetwork();
        // With no active network the run stops here, before any process is started, and the
        // message is shown through nsFailed.
        if (anet == null) throw new Exception("\u05d0\u05d9\u05df \u05d7\u05d9\u05d1\u05d5\u05e8 \u05dc\u05d0\u05d9\u05e0\u05d8\u05e8\u05e0\u05d8");
        NetworkCapabilities caps = cm.getNetworkCapabilities(anet);
        if (caps != null) {
            // Cellular is checked first, so a network that reports several transports is labelled
            // cellular; if none match, linkType stays empty and -link is not passed.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) linkType = "cellular";
            else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) linkType = "wifi";
            else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) linkType = "ethernet";
        }
        LinkProperties lp = cm.getLinkProperties(anet);
        if (lp != null) {
            StringBuilder sb = new StringBuilder();
            for (InetAddress a : lp.getDnsServers()) {
                String addr = a.getHostAddress();
                if (addr == null) continue;
                // For example fe80::1%wlan0 becomes fe80::1.
                int pct = addr.indexOf('%');          // drop IPv6 zone id
                if (pct >= 0) addr = addr.substring(0, pct);
                if (sb.length() > 0) sb.append(',');
                sb.append(addr);
            }
            dns = sb.toString();
        }
        // Two public resolvers are used when LinkProperties is null or lists no servers, so -dns
        // always gets a value.
        if (dns.isEmpty()) dns = "8.8.8.8,1.1.1.1";
        if ("cellular".equals(linkType)) {
            try {
                // Any failure while reading the operator name is swallowed, which leaves carrier
                // empty and drops -carrier.
                TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                String op = tm.getNetworkOperatorName();
                carrier = (op == null) ? "" : op.trim();
            } catch (Exception ignored) {}
        }

        // Run the engine.
        File outDir = new File(getFilesDir(), "reports");
        //noinspection ResultOfMethodCallIgnored
        outDir.mkdirs();
        // Clearing the directory first means any .html file found after the run was written by
        // this run.
        File[] stale = outDir.listFiles();
        if (stale != null) for (File f : stale) //noinspection ResultOfMethodCallIgnored
            f.delete();

        List<String> cmd = new ArrayList<>();
        // The executable is run directly from the app's native library directory.
        cmd.add(new File(getApplicationInfo().nativeLibraryDir, "libnetscore.so").getAbsolutePath());
        cmd.add("-noopen");
        cmd.add("-mode");
        cmd.add("android");
        cmd.add("-out");
        cmd.add(outDir.getAbsolutePath());
        cmd.add("-dns");
        cmd.add(dns);
        if (!linkType.isEmpty()) {
            cmd.add("-link");
            cmd.add(linkType);
        }
        if (!carrier.isEmpty()) {
            cmd.add("-carrier");
            cmd.add(carrier);
        }
        // Null when the export fails or the store is empty, in which case no -cafile is passed.
        File ca = exportTrustedCerts();
        if (ca != null) {
            cmd.add("-cafile");
            cmd.add(ca.getAbsolutePath());
        }

        ProcessBuilder pb = new ProcessBuilder(cmd);
        // Merging stderr into stdout lets error text show up in the same stream and become the
        // failure message.
        pb.redirectErrorStream(true);
        pb.directory(getFilesDir());
        // HOME and TMPDIR point the child process at the app's private files and cache
        // directories.
        pb.environment().put("HOME", getFilesDir().getAbsolutePath());
        pb.environment().put("TMPDIR", getCacheDir().getAbsolutePath());
        Process p = pb.start();

        // Holds recent output only so the last line can be reported if no report appears.
        StringBuilder all = new StringBuilder();
        try (Reader in = new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)) {
            StringBuilder line = new StringBuilder();
            int c;
            int stage = 0;
            int dnsOk = 0;
            // Reads one UTF-8 decoded char at a time; both \n and \r end a line, so a CRLF ending
            // leaves an empty line that the blank check skips.
            while ((c = in.read()) >= 0) {
                if (c == '\n' || c == '\r') {
                    String ln = line.toString();
                    line.setLength(0);
                    if (ln.trim().isEmpty()) continue;
                    all.append(ln).append('\n');
                    // Keeps memory bounded: at 4010 characters the first 2010 are deleted, leaving
                    // the last 2000.
                    if (all.length() > 4000) all.delete(0, all.length() - 2000);

                    Matcher ms = STAGE.matcher(ln);
                    // A stage header sets the current stage and moves the bar to a fixed floor of
                    // 3, 30, 37, 46 or 55 percent; the header line itself is not parsed any
                    // further.
                    if (ms.find()) {
                        stage = Integer.parseInt(ms.group(1));
                        if (stage == 1) progress("\u05d1\u05d5\u05d3\u05e7 \u05d0\u05ea\u05e8\u05d9\u05dd \u05d0\u05de\u05d9\u05ea\u05d9\u05d9\u05dd \u05d1\u05d0\u05e8\u05e5 \u05d5\u05d1\u05d7\u05d5\"\u05dc\u2026", 3);
                        else if (stage == 2) progress("\u05de\u05d5\u05d3\u05d3 \u05d6\u05de\u05df \u05ea\u05d2\u05d5\u05d1\u05d4 \u05d5\u05d9\u05e6\u05d9\u05d1\u05d5\u05ea\u2026", 30);
                        else if (stage == 3) progress("\u05de\u05d5\u05d3\u05d3 \u05de\u05d4\u05d9\u05e8\u05d5\u05ea \u05d4\u05d5\u05e8\u05d3\u05d4 \u05d2\u05d5\u05dc\u05de\u05d9\u05ea\u2026", 37);
                        else if (stage == 4) progress("\u05de\u05d5\u05d3\u05d3 \u05de\u05d4\u05d9\u05e8\u05d5\u05ea \u05d4\u05e2\u05dc\u05d0\u05d4\u2026", 46);
                        else if (stage == 5) progress("\u05de\u05d5\u05e8\u05d9\u05d3 \u05e7\u05d1\u05e6\u05d9\u05dd \u05d0\u05de\u05d9\u05ea\u05d9\u05d9\u05dd\u2026", 55);
                        continue;
                    }
                    if (stage == 1) {
                        Matcher mp = TCP_PROGRESS.matcher(ln);
                        if (mp.find()) {
                            int done = Integer.parseInt(mp.group(1));
                            int total = Integer.parseInt(mp.group(2));
                            // Stage 1 fills 3 to 29 percent: 5/20 gives 3 + 130/20 = 9 with
                            // integer division. A total of zero is skipped to avoid dividing by
                            // zero.
                            if (total > 0) progress("\u05d1\u05d5\u05d3\u05e7 \u05d0\u05ea\u05e8\u05d9\u05dd \u05d0\u05de\u05d9\u05ea\u05d9\u05d9\u05dd (" + done + "/" + total + ")\u2026",
                                    3 + done * 26 / total);
                        }
                    } else if (stage == 5) {
                        Matcher mr = DNS_RESULT.matcher(ln);
                        if (mr.find()) {
                            // Each result row adds 4 points above 55, capped at 98 so that 100
                            // comes only once the report is ready: 10 rows give 95, 11 rows give
                            // 98.
                            dnsOk++;
                            progress("\u05de\u05d5\u05e8\u05d9\u05d3 \u05e7\u05d1\u05e6\u05d9\u05dd \u05d0\u05de\u05d9\u05ea\u05d9\u05d9\u05dd (" + dnsOk + ")\u2026",
                                    Math.min(98, 55 + dnsOk * 4));
                        }
                    }
                } else {
                    line.append((char) c);
                }
            }
            // A last line with no newline after it still counts for the failure message.
            all.append(line);
        }
        // Success is decided by whether a report file exists, not by the exit status.
        p.waitFor();

        File report = null;
        File[] files = outDir.listFiles();
        // If there are several .html files, the last one in listing order wins.
        if (files != null) for (File f : files) if (f.getName().endsWith(".html")) report = f;
        if (report == null) {
            String tail = all.toString().trim();
            int nl = tail.lastIndexOf('\n');
            // The message is the last output line: for "a\nb", nl is 1 and "b" is thrown; with no
            // newline, nl is -1 and the whole tail is used. A fixed message covers a run that
            // printed nothing.
            throw new Exception(tail.isEmpty() ? "\u05dc\u05d0 \u05d4\u05ea\u05e7\u05d1\u05dc \u05d3\u05d5\u05d7" : tail.substring(nl + 1));
        }

        String html = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        progress("\u05e1\u05d9\u05d5\u05dd", 100);
        runOnUiThread(() -> {
            showingReport = true;
            // The report is loaded as data under a fixed https base URL, so relative references
            // resolve against that URL rather than a file path.
            web.loadDataWithBaseURL("https://vendor.example/netscore-app/", html, "text/html", "utf-8", null);
        });
    }

    /**
     * Passes the device's trusted CA certificates (user-installed included) to the engine as
     * a PEM bundle via -cafile, so HTTPS tests trust the same certificates as the device.
     */
    private File exportTrustedCerts() {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidCAStore");
            // AndroidCAStore needs no input stream or password, so it is loaded with null.
            ks.load(null);
            StringBuilder pem = new StringBuilder();
            for (Enumeration<String> e = ks.aliases(); e.hasMoreElements(); ) {
                Certificate c = ks.getCertificate(e.nextElement());
                if (c == null) continue;
                // Base64.DEFAULT wraps lines and ends with a newline, so the END marker starts on
                // its own line.
                pem.append("-----BEGIN CERTIFICATE-----\n")
                        .append(Base64.encodeToString(c.getEncoded(), Base64.DEFAULT))
                        .append("-----END CERTIFICATE-----\n");
            }
            if (pem.length() == 0) return null;
            File out = new File(getCacheDir(), "ca.pem");
            // Overwrites the ca.pem left in the cache by any earlier run.
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(pem.toString().getBytes(StandardCharsets.US_ASCII));
            }
            return out;
        } catch (Exception e) {
            // Any failure just drops the bundle; the run goes on without -cafile.
            return null;
        }
    }
}
