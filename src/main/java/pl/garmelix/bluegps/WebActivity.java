/*
 * Shows a web page in a WebView and exposes a track's points to its script through a bridge named
 * Android. onCreate takes the url, track path and name from saved state or the launching intent.
 * It then parses the zipped KML track into parallel latitude, longitude and timestamp lists before
 * loading the page. The bridge reads those lists by index, bounded by pointCount. Navigation is
 * limited to URLs under the page's directory, console messages are routed to Logger by level, and
 * alerts are logged and confirmed at once.
 */
package pl.garmelix.bluegps;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import pl.garmelix.bluegps.android.Logger;

public class WebActivity extends Activity {

    private WebView webView;
    private String trackPath;
    private String trackName;
    private String pageUrl;
    private String distanceText;
    /**
     * Set to zero when loadTrack starts and to latitudes.size() at its end. The bridge getters
     * treat it as the upper bound.
     */
    int pointCount;
    /**
     * These three lists grow together, one entry per parsed gx:coord line, so index i in each
     * describes the same point.
     */
    ArrayList<Double> latitudes;
    ArrayList<Double> longitudes;
    ArrayList<String> whens;

    private class NavigationClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only pages beside the track page load here, as the bridge hands them the track.
            if (url.startsWith(pageUrl.substring(0, pageUrl.lastIndexOf('/') + 1)))
                view.loadUrl(url);
            // Returning true always stops the WebView from loading the URL by itself, so any URL
            // outside the prefix is dropped. With an empty pageUrl the prefix is empty and every
            // URL loads.
            return true;
        }
    }

    public class JsBridge {
        JsBridge(final Context c) {
        }

        @JavascriptInterface
        public String getLocale() {
            Locale locale = getResources().getConfiguration().locale;
            // Below API 26 this returns an empty string. Otherwise it returns language and country
            // joined by a hyphen, for example en-US.
            return Build.VERSION.SDK_INT < 26
                    ? ""
                    : locale.getLanguage() + "-" + locale.getCountry();
        }

        @JavascriptInterface
        public double getPointsLat(final int idx) {
            // An index at or above pointCount gives 0 here and in getPointsLng, and an empty
            // string in getWhens.
            if (idx < pointCount) {
                return latitudes.get(idx);
            }
            return 0;
        }

        @JavascriptInterface
        public double getPointsLng(final int idx) {
            if (idx < pointCount) {
                return longitudes.get(idx);
            }
            return 0;
        }

        @JavascriptInterface
        public int getSize() {
            return pointCount;
        }

        @JavascriptInterface
        public String getWhens(final int idx) {
            if (idx < pointCount) {
                return whens.get(idx);
            }
            return "";
        }
    }

    private void loadTrack() {
        // Cleared first so the bridge sees no points if the method returns early.
        pointCount = 0;
        if (trackPath == null) {
            return;
        }
        String kml = KmlFiles.readZipText(new File(trackPath));
        int index = kml.indexOf("<!-- Distance:");
        // The marker is 14 characters long, so index moves past it. The next 20 characters are cut
        // at the first space, so "<!-- Distance:12.5 km" gives "12.5", which is then formatted
        // with R.string.distance. A marker at position 0 is not matched.
        if (index > 0) {
            index += 14;
            try {
                String distanceField = kml.substring(index, index + 20);
                distanceText = distanceField.substring(0, distanceField.indexOf(" "));
                float distance = Float.valueOf(distanceText);
                distanceText = String.format(
                        getString(R.string.distance), distance);
            } catch (Exception e) {
                // On failure the exception is only logged. distanceText keeps whatever was
                // assigned before the throw, which may be null.
                Logger.logException(e);
            }
        } else {
            distanceText = "";
        }
        try {
            int indexEnd = kml.indexOf("</gx:Track>");
            // Without a closing tag, or with empty text, this returns before pointCount is set, so
            // pointCount stays 0.
            if (indexEnd < 0 || kml.length() == 0)
                return;
            if (indexEnd < 0) {
                indexEnd = kml.length();
            }
            // Keeps only the text between the 10-character opening tag and the closing tag.
            kml = kml.substring(kml.indexOf("<gx:Track>") + 10, indexEnd);
            if (kml.length() > 0) {
                ArrayList<String> lines = splitLines(kml, '\n');
                String lastWhen = "";
                String firstWhen = "";
                for (String line : lines) {
                    if (line.contains("<when>")) {
                        if (firstWhen.length() == 0) {
                            firstWhen = line.trim()
                                    .replace("<when>", "")
                                    .replace("</when>", "");
                        }
                        // Stored untrimmed; its tags are stripped when it is attached to the
                        // following points.
                        lastWhen = line;
                    } else if (line.contains("<gx:coord>")) {
                        String coords = line.trim()
                                .replace("<gx:coord>", "")
                                .replace("</gx:coord>", "");
                        try {
                            // gx:coord lists longitude first, then latitude, separated by spaces.
                            // So "21.01 52.23 110" gives latitude 52.23 and longitude 21.01.
                            ArrayList<String> latLon = splitLines(coords, ' ');
                            latitudes.add(Double.parseDouble(latLon.get(1)));
                            longitudes.add(Double.parseDouble(latLon.get(0)));
                            whens.add(lastWhen.trim()
                                    .replace("<when>", "")
                                    .replace("</when>", ""));
                        } catch (Exception e) {
                            // A malformed coord line is logged and parsing goes on with the next
                            // line.
                            Logger.logException(e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        pointCount = latitudes.size();
    }

    /**
     * Collects every piece the splitter yields, in order; loadTrack uses it for both lines and
     * coordinate fields.
     */
    public static ArrayList<String> splitLines(String txt, char separator) {
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(separator);
        splitter.setString(txt);
        ArrayList<String> result = new ArrayList<>();
        for (String s : splitter) {
            result.add(s);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.webview);

        // These must exist before loadTrack appends to them.
        latitudes = new ArrayList<>();
        longitudes = new ArrayList<>();
        whens = new ArrayList<>();

        // Each value prefers saved state and falls back to the intent extras. url and name default
        // to an empty string, while track defaults to null, which makes loadTrack skip parsing.
        pageUrl = saved != null ? saved.getString("url") : null;
        if (pageUrl == null) {
            Bundle extras = getIntent().getExtras();
            pageUrl = extras != null ? extras.getString("url") : "";
        }

        trackPath = saved != null ? saved.getString("track") : null;
        if (trackPath == null) {
            Bundle extras = getIntent().getExtras();
            trackPath = extras != null ? extras.getString("track") : null;
        }

        trackName = saved != null ? saved.getString("name") : null;
        if (trackName == null) {
            Bundle extras = getIntent().getExtras();
            trackName = extras != null ? extras.getString("name") : "";
        }

        webView = findViewById(R.id.widok_web);
        webView.setWebViewClient(new NavigationClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);
        // Page script reaches the bridge as the global object Android.
        webView.addJavascriptInterface(new JsBridge(this), "Android");

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Each console level goes to the matching Logger method with message, source and
                // line. Returning true marks the message handled; any other level returns false.
                switch (cm.messageLevel()) {
                    case LOG:
                        Logger.info(String.format("%s (%s:%d)",
                                cm.message(), cm.sourceId(), cm.lineNumber()));
                        return true;
                    case TIP:
                        Logger.verbose(String.format("%s (%s:%d)",
                                cm.message(), cm.sourceId(), cm.lineNumber()));
                        return true;
                    case DEBUG:
                        Logger.debug(String.format("%s (%s:%d)",
                                cm.message(), cm.sourceId(), cm.lineNumber()));
                        return true;
                    case WARNING:
                        Logger.warning(String.format("%s (%s:%d)",
                                cm.message(), cm.sourceId(), cm.lineNumber()));
                        return true;
                    case ERROR:
                        Logger.error(String.format("%s (%s:%d)",
                                cm.message(), cm.sourceId(), cm.lineNumber()));
                        return true;
                }
                return false;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Logger.info(message);
                // Confirming at once resumes the script without showing a dialog.
                result.confirm();
                return true;
            }
        });

        // Runs before loadUrl so the point lists are filled before any page script can query the
        // bridge.
        loadTrack();
        webView.loadUrl(pageUrl);

        TextView textView = findViewById(R.id.textView);
        // distanceText is null only when the marker was found but reading it threw before
        // assignment. An empty value still adds a newline.
        textView.setText(trackName + (distanceText != null ? "\n" + distanceText : ""));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the three strings are saved; the points are parsed again from the track when the
        // activity is recreated.
        outState.putString("url", pageUrl);
        outState.putString("track", trackPath);
        outState.putString("name", trackName);
    }
}
