/*
 * Adds three things on top of the Capacitor bridge activity: a native cover over the WebView,
 * delivery of shared text, and a JavaScript interface. The cover field is shared by showCover and
 * hideCover. The first hide clears it, so any later hide call does nothing. Every result bound for
 * the page (picked map URL, OCR text, shared text) goes back through evaluateJavascript into an
 * optional window hook. Interface methods run on the WebView's own background thread, so they post
 * onto the main-looper handler before touching the launcher or the WebView.
 */
package com.pelvarex.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import org.json.JSONObject;

/** Senke Ride Android shell — opens to a native cover screen (#1D3F2D +
    the splash image) instead of a black window, then fades it out once
    the WebView's content is first committed to screen
    (onPageCommitVisible). Shared text is handed to the page after a
    fixed delay, and the page can call native helpers through the
    SenkeNative interface (map picker, ID text recognition). */
public class MainActivity extends BridgeActivity {
    /**
     * Both delays count from the moment showCover posts them: the hint appears 5 s after the cover
     * does, and the cover is forced away at 45 s.
     */
    private static final long SLOW_MS = 5000L, MAX_MS = 45000L; // when the slow-connection text shows; when the cover is hidden at the latest
    /**
     * Posts on this handler are never cancelled, so a pending share still fires after the cover is
     * gone.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Handler coverTimers = new Handler(Looper.getMainLooper()); // only the cover's own timers, so hiding it leaves other posts alone
    /**
     * Non-null only between showCover and the first hideCover; the null check in hideCover relies
     * on this.
     */
    private FrameLayout cover;
    /**
     * One callback serves all three interface methods. Close and back finish the picker without a
     * result, so those paths end with pickedUrl left null.
     */
    private ActivityResultLauncher<Intent> mapLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The 2500 ms wait gives a cold-started page time to attach its listener;
        // window.__sharedText stays readable even if it attaches later. Taken before
        // super.onCreate, whose bridge start hands the launch intent to onNewIntent.
        takeShare(getIntent(), 2500L);                        // delayed delivery of a share that launched the app
        // The lines below dereference bridge without a null check, so they rely on it existing
        // once super.onCreate returns.
        super.onCreate(savedInstanceState);
        // A recreated activity, for example after rotation, gets a non-null bundle and skips the
        // cover.
        if (savedInstanceState == null) showCover();          // fresh launches only
        // The native map picker. The launcher is registered here, before
        // onStart, as the Activity Result API requires.
        mapLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                String pickedUrl = null;
                // Any result other than RESULT_OK with data leaves pickedUrl null and sends
                // nothing to the page.
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    pickedUrl = result.getData().getStringExtra("url");
                }
                // An empty URL is dropped too, and the bridge checks stop a late result from
                // reaching a torn-down WebView.
                if (pickedUrl != null && !pickedUrl.isEmpty() && bridge != null && bridge.getWebView() != null) {
                    // JSONObject.quote turns the URL into an escaped JS string literal, so quotes
                    // in it cannot end the call. The leading && makes the call a no-op when the
                    // page defines no __mapPicked.
                    bridge.getWebView().evaluateJavascript(
                        "window.__mapPicked&&window.__mapPicked(" + JSONObject.quote(pickedUrl) + ");", null);
                }
            });
        // Page → native bridge: SenkeNative.openMaps("https://www.google.com/
        // maps/...") opens the picker; the chosen url comes back via
        // window.__mapPicked.
        bridge.getWebView().addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void openMaps(String url) {
                if (url == null || !url.startsWith("https://www.google.com/maps")) return;
                // This method runs off the main thread, so the launch is posted to the main
                // looper.
                ui.post(() -> mapLauncher.launch(new Intent(MainActivity.this, MapPickerActivity.class)
                    .putExtra("url", url)));
            }
            // Open a google url in the picker in "view" mode — no
            // use-button, just see the place (its number) and call.
            @JavascriptInterface
            public void viewMaps(String url) {
                if (url == null || !url.startsWith("https://www.google.com/maps")) return;
                // The "view" flag makes the picker hide its Use button and show the view-mode
                // hint.
                ui.post(() -> mapLauncher.launch(new Intent(MainActivity.this, MapPickerActivity.class)
                    .putExtra("url", url).putExtra("view", true)));
            }
            // Same view mode, with a position the picker reports to the
            // page as the device's location.
            @JavascriptInterface
            public void viewMapsAt(String url, double lat, double lng) {
                if (url == null || !url.startsWith("https://www.google.com/maps")) return;
                // Both coordinates must be present; the picker reads a missing one as NaN and then
                // skips the position override.
                ui.post(() -> mapLauncher.launch(new Intent(MainActivity.this, MapPickerActivity.class)
                    .putExtra("url", url).putExtra("view", true)
                    .putExtra("lat", lat).putExtra("lng", lng)));
            }
            // OCR for an ID scan: base64 image (no data: prefix) → ML Kit
            // latin recognizer → the read text lands on window.__idText(text).
            @JavascriptInterface
            public void readIdText(String b64) {
                try {
                    // A null string or text with a data: prefix is not valid base64. Either one
                    // throws here and ends in the catch below.
                    byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
                    // Returns null when the bytes are not a decodable image.
                    Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bmp == null) { idBack(""); return; }
                    // Rotation 0 means the bitmap is read upright as given.
                    TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
                    // Recognition is asynchronous, so success and failure each end in one idBack
                    // call; the page always gets an answer. The client is closed once it is done.
                    recognizer.process(InputImage.fromBitmap(bmp, 0))
                        .addOnSuccessListener(visionText -> idBack(visionText.getText()))
                        .addOnFailureListener(err -> idBack(""))
                        .addOnCompleteListener(done -> recognizer.close());
                } catch (Exception e) {
                    idBack("");
                }
            }
        }, "SenkeNative");
        // Hide the cover the instant the WebView commits its first paint.
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                // Calling super first keeps the bridge client's own handling before the cover is
                // dropped.
                super.onPageCommitVisible(view, url);
                // This fires on every later navigation too; after the first call hideCover returns
                // at once.
                hideCover();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {   // a share arriving while the app is already running
        super.onNewIntent(intent);
        // A 100 ms delay is enough here because the page is normally already loaded.
        takeShare(intent, 100L);
    }

    /** Native → page: hands the OCR result to window.__idText as a quoted
        JS string; '' when nothing was read. */
    private void idBack(String text) {
        // idBack is reached from the interface thread and from recognition listeners; posting
        // moves every evaluateJavascript call onto the main thread.
        ui.post(() -> {
            if (bridge != null && bridge.getWebView() != null)
                bridge.getWebView().evaluateJavascript(
                    "window.__idText&&window.__idText(" + JSONObject.quote(text == null ? "" : text) + ");", null);
        });
    }

    /** Shared text (ACTION_SEND) is stored on window.__sharedText after a
        delay and announced with a 'sharedtext' event. */
    private void takeShare(Intent intent, long delayMs) {
        // Only ACTION_SEND intents are handled; a null intent or any other action is ignored.
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return;
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        // The action is reset before the empty check, so an empty share is also marked handled. On
        // recreation, onCreate passes getIntent() again, and it is now skipped.
        intent.setAction(Intent.ACTION_MAIN);        // mark it handled so the same share is not delivered again
        if (sharedText == null || sharedText.isEmpty()) return;
        // If the WebView is gone by the time the delay ends, the share is dropped.
        ui.postDelayed(() -> {
            if (bridge == null || bridge.getWebView() == null) return;
            // The variable is set before the event is dispatched, so a listener can read
            // window.__sharedText when it runs.
            bridge.getWebView().evaluateJavascript(
                "window.__sharedText=" + JSONObject.quote(sharedText) + ";" +
                "window.dispatchEvent(new Event('sharedtext'));", null);
        }, delayMs);
    }

    private void showCover() {
        cover = new FrameLayout(this);
        cover.setBackgroundColor(Color.parseColor("#1D3F2D"));
        cover.setClickable(true); // swallow touches while the app below loads
        ImageView splash = new ImageView(this);
        // R.drawable.splash resolves to this app's R, not androidx.viewpager.R.
        splash.setImageResource(R.drawable.splash);
        splash.setScaleType(ImageView.ScaleType.CENTER_CROP); // fill the screen, cropping the edges
        cover.addView(splash, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView slowMsg = new TextView(this);
        slowMsg.setText("Slow connection\u2026 still loading");
        slowMsg.setTextColor(Color.parseColor("#E9E4D4"));
        slowMsg.setTextSize(15);
        slowMsg.setGravity(Gravity.CENTER);
        slowMsg.setVisibility(View.INVISIBLE); // shown only once loading is slow
        FrameLayout.LayoutParams msgParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        // Converts 96 dp to pixels; at density 2.0 the margin is 192 px.
        msgParams.bottomMargin = (int)(96 * getResources().getDisplayMetrics().density);
        cover.addView(slowMsg, msgParams);
        // Added after the bridge content, so the cover sits on top of the WebView.
        addContentView(cover, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // slowMsg is captured directly, so this timer still works while cover is null; the removal
        // in hideCover is what cancels it.
        coverTimers.postDelayed(() -> slowMsg.setVisibility(View.VISIBLE), SLOW_MS);
        coverTimers.postDelayed(this::hideCover, MAX_MS); // the cover never stays up longer than MAX_MS
    }

    private void hideCover() {
        if (cover == null) return;
        View toHide = cover;
        // Nulled before the fade starts, so a second hide during the 180 ms animation returns at
        // once.
        cover = null;
        // Cancels both the slow-text timer and the MAX_MS fallback.
        coverTimers.removeCallbacksAndMessages(null);
        // The cover stays clickable while it fades, so touches are still swallowed until it is
        // removed from its parent.
        toHide.animate().alpha(0f).setDuration(180).withEndAction(() -> ((ViewGroup) toHide.getParent()).removeView(toHide)).start();
    }
}
