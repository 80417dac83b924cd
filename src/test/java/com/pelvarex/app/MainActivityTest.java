/*
 * Drives MainActivity under Robolectric and checks what the page and the user see: the launch
 * cover and its timers, shared text handed to the page, map links opened in MapPickerActivity with
 * the picked place returned, and ID photos read to text. Two host pieces are filled in so the
 * Bridge can start: a shadowed service-worker controller and a registered WebView package set
 * before each test. Tests move the main looper's clock with idle and idleUntil and observe the
 * page only through the last script evaluated in the bridge's WebView. Native calls go through the
 * SenkeNative JavaScript interface the way page code reaches them.
 */
package com.pelvarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import android.graphics.drawable.ColorDrawable;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Every test runs with the service-worker shadow below, so every MainActivity built here can
 * create its Bridge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {

    /** The host fill Capacitor's Bridge needs: a device has a service-worker controller, Robolectric has none. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // The returned controller has no settings object and ignores any client it is given,
            // which is enough for setup to finish.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
            };
        }
    }

    @Before
    public void installWebViewPackage() {
        // The other host fill: the Bridge reads the installed WebView's version.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task that falls due by then.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper until ms after the clock read start (the activity's setup moves the clock on). */
    private static void idleUntil(long start, long ms) {
        // Setup itself advances the clock, so only the remainder is idled; for example, a start of
        // 100 and a clock already at 160 give idle(4940) for ms 5000, which ends at 5100, exactly
        // 5000 after launch.
        idle(start + ms - SystemClock.uptimeMillis());
    }

    private static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    private static String lastScript(MainActivity activity) {
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    /**
     * Returns the top child of the content view only while it is the cover, a FrameLayout whose
     * first child is an ImageView; null means the cover has been removed.
     */
    private static View cover(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View top = content.getChildAt(content.getChildCount() - 1);
        return top instanceof FrameLayout && ((FrameLayout) top).getChildAt(0) instanceof ImageView ? top : null;
    }

    /** Calls the SenkeNative interface that MainActivity registers, as the page does. */
    private static void callNative(MainActivity activity, String method, Object... args) throws Exception {
        Object senkeNative = shadowOf(webView(activity)).getJavascriptInterface("SenkeNative");
        // Every public method with that name is invoked, so overloads sharing a name would all be
        // called with the same arguments.
        for (Method m : senkeNative.getClass().getMethods()) {
            if (m.getName().equals(method)) m.invoke(senkeNative, args);
        }
        // Runs the tasks the native method posted to the main looper, so their effects are visible
        // as soon as this returns.
        idle(0);
    }

    @Test
    public void launchCoverShowsSlowTextAndLeavesAtFirstCommit() {
        long launched = SystemClock.uptimeMillis();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FrameLayout cover = (FrameLayout) cover(activity);
        assertEquals(0xFF1D3F2D, ((ColorDrawable) cover.getBackground()).getColor());
        ImageView splash = (ImageView) cover.getChildAt(0);
        assertEquals(R.drawable.splash, shadowOf(splash.getDrawable()).getCreatedFromResId());
        assertEquals(ImageView.ScaleType.CENTER_CROP, splash.getScaleType());
        TextView slow = (TextView) cover.getChildAt(1);
        assertEquals("Slow connection\u2026 still loading", slow.getText().toString());
        idleUntil(launched, 4999);
        assertEquals(View.INVISIBLE, slow.getVisibility());
        idleUntil(launched, 5000);
        assertEquals(View.VISIBLE, slow.getVisibility());

        WebViewClient client = shadowOf(webView(activity)).getWebViewClient();
        client.onPageCommitVisible(webView(activity), "https://localhost/");
        idle(200);
        assertNull(cover(activity));
        assertNull(cover.getParent());
        client.onPageCommitVisible(webView(activity), "https://localhost/next"); // a second hide does nothing
        idle(200);
    }

    @Test
    public void coverLeavesAt45SecondsAndNotOnRecreation() {
        long launched = SystemClock.uptimeMillis();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(launched, 44_999);
        assertNotNull(cover(controller.get()));
        idleUntil(launched, 45_200);
        assertNull(cover(controller.get()));

        controller.recreate();
        assertNull(cover(controller.get()));
    }

    @Test
    public void launchingShareReachesPageAfter2500ms() {
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Bole \"road\" 12");
        long launched = SystemClock.uptimeMillis();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, send).setup().get();
        // The launching intent's action has already been rewritten to MAIN.
        assertEquals(Intent.ACTION_MAIN, activity.getIntent().getAction());
        idleUntil(launched, 2499);
        assertFalse(lastScript(activity).contains("__sharedText"));
        idleUntil(launched, 2500);
        assertEquals("window.__sharedText=\"Bole \\\"road\\\" 12\";window.dispatchEvent(new Event('sharedtext'));",
            lastScript(activity));
    }

    @Test
    public void runningShareArrivesAfter100msAndEmptyOrOtherActionsSendNothing() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(3000);
        long arrived = SystemClock.uptimeMillis();
        controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Piassa"));
        idleUntil(arrived, 99);
        assertFalse(lastScript(controller.get()).contains("__sharedText"));
        idleUntil(arrived, 100);
        assertTrue(lastScript(controller.get()).startsWith("window.__sharedText=\"Piassa\";"));

        // An empty text and a non-SEND action must leave the earlier script as the last one; the
        // empty intent's action is still rewritten to MAIN.
        Intent empty = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "");
        controller.newIntent(empty);
        controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra(Intent.EXTRA_TEXT, "Merkato"));
        idle(3000);
        assertEquals(Intent.ACTION_MAIN, empty.getAction());
        assertTrue(lastScript(controller.get()).startsWith("window.__sharedText=\"Piassa\";"));
    }

    @Test
    public void pickedPlaceReachesPageAndCloseSendsNothing() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        callNative(activity, "openMaps", "https://example.com/maps");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        String place = "https://www.google.com/maps/place/Tomoca+Coffee/@9.03,38.74,17z";
        callNative(activity, "openMaps", "https://www.google.com/maps/search/coffee");
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MapPickerActivity.class.getName(), started.getComponent().getClassName());
        MapPickerActivity picker = MapPickerActivityTest.open(started);
        assertEquals("https://www.google.com/maps/search/coffee", shadowOf(MapPickerActivityTest.web(picker)).getLastLoadedUrl());
        MapPickerActivityTest.web(picker).loadUrl(place);
        MapPickerActivityTest.button(picker, "Use this place").performClick();
        shadowOf(activity).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle(0);
        // The picked URL is passed through JSONObject.quote into a guarded call to
        // window.__mapPicked.
        assertEquals("window.__mapPicked&&window.__mapPicked(" + JSONObject.quote(place) + ");", lastScript(activity));

        callNative(activity, "openMaps", "https://www.google.com/maps");
        started = shadowOf(activity).getNextStartedActivityForResult().intent;
        picker = MapPickerActivityTest.open(started);
        MapPickerActivityTest.button(picker, "Close").performClick();
        // A marker script is evaluated before the cancelled result is delivered, so it staying
        // last proves Close sends nothing to the page.
        webView(activity).evaluateJavascript("/* before close */", null);
        shadowOf(activity).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle(0);
        assertEquals("/* before close */", lastScript(activity));
    }

    @Test
    public void viewMapsOpensPickerWithoutUseButton() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        callNative(activity, "viewMaps", "https://www.google.com/maps/place/Tomoca+Coffee");
        MapPickerActivity picker = MapPickerActivityTest.open(shadowOf(activity).getNextStartedActivityForResult().intent);
        assertNull(MapPickerActivityTest.button(picker, "Use this place"));
        Button close = MapPickerActivityTest.button(picker, "Close");
        assertEquals(1, ((ViewGroup) close.getParent()).getChildCount());
        assertEquals(0, ((ViewGroup.MarginLayoutParams) close.getLayoutParams()).rightMargin);
        assertEquals("Tap a place to see its number, then call.",
            ((TextView) MapPickerActivityTest.find(picker.getWindow().getDecorView(), TextView.class, null)).getText().toString());
    }

    @Test
    public void viewMapsAtGivesThePageThatPosition() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        callNative(activity, "viewMapsAt", "https://www.google.com/maps/place/Tomoca+Coffee", 9.03, 38.74);
        MapPickerActivity picker = MapPickerActivityTest.open(shadowOf(activity).getNextStartedActivityForResult().intent);
        WebView web = MapPickerActivityTest.web(picker);
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://www.google.com/maps/place/Tomoca+Coffee", null);
        String script = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("coords:{latitude:9.03,longitude:38.74,"));
        assertTrue(script.contains("if(window.__senkePos)return;"));
    }

    /**
     * Draws the words in 72-point bold black on a 900 by 200 white image and returns the PNG as
     * bare base64, with no data: prefix.
     */
    private static String base64Png(String words) throws Exception {
        BufferedImage image = new BufferedImage(900, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 900, 200);
        g.setColor(java.awt.Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 72));
        g.drawString(words, 30, 130);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    /** Runs the main looper until the page has been handed an __idText result. */
    private static String idTextCall(MainActivity activity) throws Exception {
        // Recognition finishes on a background thread and posts its listeners to the main looper,
        // so this polls up to 300 times, 100 ms apart, giving about 30 seconds of real time before
        // returning whatever script came last.
        for (int i = 0; i < 300; i++) {
            idle(0);
            String script = lastScript(activity);
            if (script.startsWith("window.__idText")) return script;
            Thread.sleep(100);
        }
        return lastScript(activity);
    }

    @Test
    public void readIdTextHandsRecognisedTextToPage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        callNative(activity, "readIdText", base64Png("ALMAZ TESFAYE"));
        assertEquals("window.__idText&&window.__idText(\"ALMAZ TESFAYE\");", idTextCall(activity));
    }

    @Test
    public void readIdTextAnswersEmptyForBadInput() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cases are text that is not base64, a data: URL prefix in front of valid base64, and
        // valid base64 of bytes that are not an image.
        for (String bad : new String[] {"not base64!", "data:image/png;base64," + base64Png("ID"),
                Base64.getEncoder().encodeToString("plain text, no image".getBytes())}) {
            // The marker replaces the previous case's answer as the last script; without it,
            // idTextCall would return that stale empty answer at once.
            webView(activity).evaluateJavascript("/* " + bad + " */", null);
            callNative(activity, "readIdText", bad);
            assertEquals(bad, "window.__idText&&window.__idText(\"\");", idTextCall(activity));
        }
    }
}
