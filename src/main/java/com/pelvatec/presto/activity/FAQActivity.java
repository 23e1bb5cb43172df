package com.pelvatec.presto.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.pelvatec.presto.PrestoApplication;
import com.pelvatec.presto.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class FAQActivity extends Activity {
	final String mimetype = "text/html";
	final String encoding = "UTF-8";
	String htmldata = "<html><body>Could not load FAQ!</body></html>";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		((PrestoApplication) getApplication()).trackPageView("/" + this.getClass().getName());

		final WebView webview = new WebView(this);
		setContentView(webview);

		// The FAQ is read on its own thread, since the online copy comes over the network, and
		// shown on the UI thread once it is in.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String data = "";
				try {
					InputStream in = null;

					// Prefer the online FAQ, fall back to the bundled copy
					try {
						URL url = new URL(getResources().getString(R.string.faq_url));
						URLConnection urlc = url.openConnection();
						urlc.setConnectTimeout(10000);
						urlc.setReadTimeout(10000);
						in = urlc.getInputStream();
					} catch (MalformedURLException e) {
						in = FAQActivity.this.getResources().openRawResource(R.raw.faq);
					} catch (IOException e) {
						in = FAQActivity.this.getResources().openRawResource(R.raw.faq);
					}

					byte[] buffer = new byte[4096]; // Adjust if you want
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					int n;
					// A read failure after the online stream has opened does not fall back to the bundled
					// copy; the stream is closed and it lands in the outer catch instead.
					try {
						while ((n = in.read(buffer)) != -1) {
							bytes.write(buffer, 0, n);
						}
					} finally {
						in.close();
					}
					bytes.close();
					// Every occurrence of the placeholder in the page is replaced with the online FAQ
					// address.
					data = bytes.toString().replace("%%internet_faq%%", getResources().getString(R.string.faq_url));
				} catch (IOException e) {
					// Keep the default error page
				}

				// An empty result, from a failed read or an empty page, keeps the built-in error page.
				if (!data.equals(""))
					htmldata = data;

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webview.loadData(htmldata, mimetype, encoding);
					}
				});
			}
		}).start();
	}
}
