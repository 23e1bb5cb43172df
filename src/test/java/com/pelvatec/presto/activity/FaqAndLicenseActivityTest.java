/*
 * Tests two screens that show text: the FAQ screen, which loads a page into its WebView once a
 * background read finishes, and the licence screen, which shows a raw resource chosen by an intent
 * extra. The FAQ test first opens the screen before any server is started here, then serves the
 * FAQ address locally and holds the answer until the screen is up, so that the order of screen and
 * page can be checked.
 */
package com.pelvatec.presto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelvatec.presto.Host;
import com.pelvatec.presto.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class FaqAndLicenseActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();

	private static ShadowWebView findWebView(android.app.Activity a) {
		// Assumes the WebView is the first child of the activity's content frame; a screen with
		// another layout would fail this cast.
		return shadowOf((WebView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
	}

	/** The page that the FAQ screen shows once its reading thread is done. */
	private static String faqShown(ShadowWebView webView) throws Exception {
		assertTrue(Host.await(() -> webView.getLastLoadData() != null));
		return webView.getLastLoadData().data;
	}

	@Test
	public void theFaqIsTheOnlineOneWhenServedElseTheBundledOne() throws Exception {
		String url = app.getString(R.string.faq_url);
		String bundled = faqShown(findWebView(Robolectric.buildActivity(FAQActivity.class).setup().get()));
		assertTrue(bundled.contains("Presto FAQ"));
		assertTrue(bundled.contains("href=\"" + url + "\""));
		// The bundled page carries a placeholder that the screen replaces with the online FAQ
		// address, which is why the href check above finds the URL.
		assertFalse(bundled.contains("%%internet_faq%%"));

		URL u = new URL(url);
		// Binds to the host and port of the FAQ address itself, so that the screen's own request
		// reaches this server.
		HttpServer server = HttpServer.create(new InetSocketAddress(u.getHost(), u.getPort()), 0);
		CountDownLatch screenUp = new CountDownLatch(1);
		server.createContext(u.getPath(), exchange -> {
			try {
				// Holding the reply until the latch opens keeps the page from arriving before the
				// null check below; the ten-second limit stops a stuck test.
				screenUp.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			byte[] page = "<html><body>Online FAQ %%internet_faq%%</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			// The screen comes up while the server has yet to answer.
			ShadowWebView webView = findWebView(Robolectric.buildActivity(FAQActivity.class).setup().get());
			assertNull(webView.getLastLoadData());
			screenUp.countDown();
			String online = faqShown(webView);
			// The served page keeps its placeholder and the screen substitutes the URL, the same
			// substitution as for the bundled page.
			assertEquals("<html><body>Online FAQ " + url + "</body></html>", online);
		} finally {
			server.stop(0);
		}
	}

	private String licenseShown(Intent intent) {
		LicenseActivity a = Robolectric.buildActivity(LicenseActivity.class, intent).setup().get();
		return ((TextView) a.findViewById(R.id.license_text)).getText().toString();
	}

	@Test
	public void theLicenseScreenShowsTheChosenTextAndTheEulaByDefault() {
		assertTrue(licenseShown(new Intent(app, LicenseActivity.class)).startsWith("Presto end user licence agreement"));
		Intent xiph = new Intent(app, LicenseActivity.class).putExtra(app.getString(R.string.LICENSE), R.raw.xiph);
		assertTrue(licenseShown(xiph).contains("JOrbis"));
	}
}
