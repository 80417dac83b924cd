/*
 * Shows Google Maps' web page in its own WebView above a bottom bar, and returns the page's
 * current URL in a "url" extra when the user confirms. Intent extras drive it: "url" is loaded,
 * "view" removes the confirm button and changes the hint, and "lat"/"lng" make the page's
 * geolocation report a fixed position. The WebViewClient injects that position at page start and
 * finish, dismisses the app prompt, and blocks non-web schemes.
 */
package com.pelvarex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** Native Google Maps picker. The user picks a place in Google Maps' web
    UI and the page's google.com/maps URL is handed back as the result.
    Launched via SenkeNative.openMaps, viewMaps or viewMapsAt. */
public class MapPickerActivity extends Activity {
  private WebView web;
  /**
   * Set in onCreate and cleared in onDestroy only while it still points at this instance. An older
   * instance's destroy therefore never clears a newer one.
   */
  static MapPickerActivity current;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    current = this;
    float density = getResources().getDisplayMetrics().density;
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.parseColor("#1D3F2D"));

    web = new WebView(this);
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // Geolocation is granted only to www.google.com pages.
    settings.setGeolocationEnabled(true);
    web.setWebChromeClient(new WebChromeClient() {
      @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
        cb.invoke(origin, origin != null && (origin.equals("https://www.google.com")
            || origin.startsWith("https://www.google.com/")), false);
      }
    });
    web.setWebViewClient(new WebViewClient() {
      @Override public void onPageStarted(WebView v, String url, Bitmap fav) {
        super.onPageStarted(v, url, fav);
        givePosition(v);   // before the page's scripts run
      }
      // The script polls every 250 ms and matches only leaf elements whose whole text is the
      // phrase, ignoring case. It stops after the first click or once n reaches 41, about 10 s.
      @Override public void onPageFinished(WebView v, String url) {
        // Inject again in case the page replaced it; the script runs once per page
        givePosition(v);
        // Maps may ask whether to open the Google Maps app. Tap
        // "Stay on web" whenever that prompt shows.
        v.evaluateJavascript(
          "(function(){var n=0,t=setInterval(function(){"                 // bounded: gives up after 40 tries
          + "var els=document.querySelectorAll('button,a,div,span');"
          + "for(var i=0;i<els.length;i++){var e=els[i];"
          + "if(e.children.length===0&&/^\\s*Stay on web\\s*$/i.test(e.textContent||'')){"
          + "e.click();clearInterval(t);return;}}"
          + "if(++n>40)clearInterval(t);},250);})();", null);
      }
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        String scheme = r.getUrl().getScheme();   // keep every normal web URL in the picker, block other schemes
        // Returning true cancels the load. For example, intent: or geo: links go nowhere, while
        // every http and https page stays in this WebView.
        return !"http".equals(scheme) && !"https".equals(scheme);
      }
    });
    // Height 0 with weight 1 lets the WebView take all the space the bar leaves.
    root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

    LinearLayout bar = new LinearLayout(this);
    bar.setOrientation(LinearLayout.VERTICAL);
    bar.setBackgroundColor(Color.parseColor("#1D3F2D"));
    int pad = (int)(12 * density);
    bar.setPadding(pad, pad, pad, pad);
    TextView hint = new TextView(this);
    boolean viewOnly = getIntent().getBooleanExtra("view", false);
    hint.setText(viewOnly
      ? "Tap a place to see its number, then call."
      : "Tap the place on the map, then tap Use this place");
    hint.setTextColor(Color.parseColor("#E9E4D4"));
    hint.setTextSize(15);
    hint.setGravity(Gravity.CENTER);
    bar.addView(hint, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    Button close = new Button(this);
    close.setText("Close");
    close.setOnClickListener(v -> finish());
    Button use = new Button(this);
    use.setText("Use this place");
    use.setBackgroundColor(Color.parseColor("#DC9A6A"));
    use.setTextColor(Color.parseColor("#1D3F2D"));
    use.setOnClickListener(v -> {
      // getUrl gives the current address after in-page navigation, which is where a chosen place
      // shows up.
      String url = web.getUrl();
      // Any of three shapes is accepted, e.g. ".../@9.03,38.74,15z" passes the regex on
      // "9.03,38.74"; anything else gets the toast and the picker stays open.
      if (url == null || !(url.contains("/maps/place/") || url.contains("!3d")
          || url.matches(".*@-?\\d+\\.\\d+,-?\\d+\\.\\d+.*"))) {
        Toast.makeText(this, "Tap the place on the map first", Toast.LENGTH_SHORT).show();
        return;
      }
      setResult(RESULT_OK, new Intent().putExtra("url", url));
      finish();
    });
    LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    // Weights 1 and 3 give Close a quarter of the row and Use three quarters.
    LinearLayout.LayoutParams useParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3);
    // The same 8 dp value serves as Close's right margin and as the row's top margin below.
    int gap = closeParams.rightMargin = (int)(density * 8);
    row.addView(close, closeParams);
    // With no Use button beside it, the margin is removed so Close fills the row.
    if (viewOnly) { closeParams.rightMargin = 0; }    // view mode shows only Close
    else row.addView(use, useParams);
    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    rowParams.topMargin = gap;
    bar.addView(row, rowParams);
    root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    // Keep the content clear of the system bars.
    root.setOnApplyWindowInsetsListener((v, insets) -> {
      // Padding the root by the system insets keeps both the WebView and the bar clear of the
      // bars; returning the insets unconsumed leaves them available to the system.
      v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets;
    });
    setContentView(root);
    web.loadUrl(getIntent().getStringExtra("url"));
  }

  /** When a lat/lng was passed, replaces navigator.geolocation's
      getCurrentPosition, watchPosition and clearWatch so the page sees
      that position; done once per page. */
  private void givePosition(WebView v) {
    // NaN is the "not given" marker; if either coordinate is missing, nothing is injected.
    double lat = getIntent().getDoubleExtra("lat", Double.NaN);
    double lng = getIntent().getDoubleExtra("lng", Double.NaN);
    if (Double.isNaN(lat) || Double.isNaN(lng)) return;
    // The window.__senkePos flag stops a second injection on the same page; a new page has a fresh
    // window and gets injected again. The doubles are concatenated with Java's toString, e.g. 9.03
    // becomes 9.03. The callbacks run through setTimeout 0, so they stay asynchronous.
    v.evaluateJavascript("(function(){if(window.__senkePos)return;window.__senkePos=1;"
      + "var c={coords:{latitude:"+lat+",longitude:"+lng
      + ",accuracy:20,altitude:null,altitudeAccuracy:null,"
      + "heading:null,speed:null},timestamp:Date.now()};"
      + "var g=navigator.geolocation;"
      + "g.getCurrentPosition=function(ok){setTimeout(function(){ok(c)},0)};g.watchPosition=function(ok){setTimeout(function(){ok(c)},0);return 1};g.clearWatch=function(){};})();", null);
  }

  /**
   * Back steps through the WebView's history first and finishes only when there is none; finishing
   * this way sets no result.
   */
  @Override public void onBackPressed() { if (web.canGoBack()) web.goBack(); else finish(); }
  @Override protected void onDestroy() {
    if (current == this) current = null;
    if (web != null) { web.destroy(); web = null; }   // free the page; don't let it hang off a dead view
    super.onDestroy();
  }
}
