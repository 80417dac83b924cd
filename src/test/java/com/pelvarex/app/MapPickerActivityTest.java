/*
 * Exercises MapPickerActivity on its own: which URLs count as a chosen place, which links stay in
 * the WebView, which origins get geolocation, the scripts injected while a page loads, back
 * navigation, insets and the Close result. Package-visible helpers open the activity from an
 * intent and find its WebView and buttons; MainActivityTest reuses them. Each test reads outcomes
 * from the activity's finishing state, result code and intent, toasts, and the WebView's shadow.
 */
package com.pelvarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapPickerActivityTest {

    /**
     * Builds and fully sets up the activity from the given intent, which carries the URL under the
     * "url" extra and may add "lat".
     */
    static MapPickerActivity open(Intent intent) {
        return Robolectric.buildActivity(MapPickerActivity.class, intent).setup().get();
    }

    private static MapPickerActivity open(String url) {
        return open(new Intent().putExtra("url", url));
    }

    static WebView web(Activity picker) {
        return (WebView) find(picker.getWindow().getDecorView(), WebView.class, null);
    }

    /** The first view of that class (and, if given, that button text) under root. */
    static View find(View root, Class<?> type, String text) {
        // Searches depth-first, parent before children; a non-null text casts the match to Button,
        // so text is only meaningful with Button or its subclasses.
        if (type.isInstance(root) && (text == null || text.contentEquals(((Button) root).getText()))) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static Button button(Activity picker, String text) {
        return (Button) find(picker.getWindow().getDecorView(), Button.class, text);
    }

    private static boolean refused(WebViewClient client, String url) {
        // Every method of the proxied request answers with the parsed Uri, so the client under
        // test may only read getUrl; the view passed is null. A true return means the client
        // refused to load the URL in the WebView.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
            WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
            (proxy, method, args) -> Uri.parse(url));
        return client.shouldOverrideUrlLoading(null, request);
    }

    @Test
    public void useAcceptsOnlyPlaceUrls() {
        // A search page is not a place: Use shows a toast and the picker stays open.
        MapPickerActivity picker = open("https://www.google.com/maps/search/pharmacy");
        button(picker, "Use this place").performClick();
        assertEquals("Tap the place on the map first", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());

        // Three accepted forms: a /place/ path, a data segment with !3d and !4d coordinates, and
        // an @lat,lng view with a negative latitude; each finishes with RESULT_OK and returns the
        // URL unchanged.
        for (String place : new String[] {
            "https://www.google.com/maps/place/Tomoca+Coffee",
            "https://www.google.com/maps/data=!3d9.0301!4d38.7469",
            "https://www.google.com/maps/@-9.03,38.74,15z"}) {
            picker = open("https://www.google.com/maps");
            web(picker).loadUrl(place);
            button(picker, "Use this place").performClick();
            assertTrue(picker.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
            assertEquals(place, shadowOf(picker).getResultIntent().getStringExtra("url"));
        }
    }

    @Test
    public void keepsWebLinksAndRefusesOtherSchemes() {
        // http and https links stay in the WebView, while intent: and geo: links are refused.
        WebViewClient client = shadowOf(web(open("https://www.google.com/maps"))).getWebViewClient();
        assertFalse(refused(client, "https://www.google.com/maps/place/x"));
        assertFalse(refused(client, "http://maps.google.com/"));
        assertTrue(refused(client, "intent://maps#Intent;package=com.google.android.apps.maps;end"));
        assertTrue(refused(client, "geo:9.03,38.74"));
    }

    @Test
    public void grantsGeolocationToGoogleOnly() {
        WebView web = web(open("https://www.google.com/maps"));
        boolean[] granted = new boolean[1];
        // The callback keeps only the latest answer; the refusing cases run after the granting
        // ones, so each must actively set it back to false.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> granted[0] = allow;
        for (String origin : new String[] {"https://www.google.com", "https://www.google.com/maps"}) {
            shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, callback);
            assertTrue(origin, granted[0]);
        }
        // Plain http, a host that merely starts with the allowed one, and a null origin are each
        // refused.
        for (String origin : new String[] {"http://www.google.com", "https://www.google.com.example.net", null}) {
            shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, callback);
            assertFalse(String.valueOf(origin), granted[0]);
        }
    }

    @Test
    public void pageFinishTapsStayOnWebAndGivesNoPositionWithoutOne() {
        // With lat given but no other coordinate, no position script runs when the page starts,
        // and the script run when it finishes contains a "Stay on web" string.
        WebView web = web(open(new Intent().putExtra("url", "https://www.google.com/maps").putExtra("lat", 9.03)));
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://www.google.com/maps", null);
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://www.google.com/maps");
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("Stay on web"));
    }

    @Test
    public void backWalksHistoryBeforeClosing() {
        MapPickerActivity picker = open("https://www.google.com/maps");
        // Two history entries let back go back once; with no earlier page left, the next back
        // finishes the activity.
        shadowOf(web(picker)).pushEntryToHistory("https://www.google.com/maps");
        shadowOf(web(picker)).pushEntryToHistory("https://www.google.com/maps/place/Tomoca+Coffee");
        picker.onBackPressed();
        assertFalse(picker.isFinishing());
        assertEquals(1, shadowOf(web(picker)).getGoBackInvocations());
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
    }

    @Test
    public void closeReturnsNothingAndRootTakesSystemInsets() {
        MapPickerActivity picker = open("https://www.google.com/maps/place/Tomoca+Coffee");
        View root = (View) web(picker).getParent();
        // Insets of 1, 24, 3 and 48 must become the WebView parent's padding, side for side.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setSystemWindowInsets(Insets.of(1, 24, 3, 48)).build());
        assertEquals(1, root.getPaddingLeft());
        assertEquals(24, root.getPaddingTop());
        assertEquals(3, root.getPaddingRight());
        assertEquals(48, root.getPaddingBottom());

        // Close finishes with RESULT_CANCELED and no result intent, which MainActivity treats as
        // nothing picked.
        button(picker, "Close").performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertNull(shadowOf(picker).getResultIntent());
    }
}
