package com.soldetro.netscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String START = "file:///android_asset/start.html";

    private MainActivity activity;
    private WebView web;

    @Before
    public void launch() {
        activity = Robolectric.setupActivity(MainActivity.class);
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private void call(String method, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("NSNative");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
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
    public void shareSendsTextThroughChooser() throws Exception {
        call("share", "result 42");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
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
