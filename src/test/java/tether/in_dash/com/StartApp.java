package tether.in_dash.com;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start, kept out of the test run: mvn -q test -Dtest=StartApp. Starts MainActivity in
 * Robolectric as a launcher would, tells the app's WebViewClient that the page has finished
 * loading (the part Robolectric's WebView leaves out) and prints every URL and javascript: call
 * that the app passed to the WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.RecordingWebView.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = TestHost.launch();
        WebView webView = activity.findViewById(R.id.webview);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, TestHost.RecordingWebView.calls.get(0));
        for (String call : TestHost.RecordingWebView.calls) {
            System.out.println(call);
        }
    }
}
