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

		String data = "";
		try {
			InputStream in = null;

			// Prefer the online FAQ, fall back to the bundled copy
			try {
				URL url = new URL(getResources().getString(R.string.faq_url));
				URLConnection urlc = url.openConnection();
				in = urlc.getInputStream();
			} catch (MalformedURLException e) {
				in = this.getResources().openRawResource(R.raw.faq);
			} catch (IOException e) {
				in = this.getResources().openRawResource(R.raw.faq);
			}

			byte[] buffer = new byte[4096]; // Adjust if you want
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int n;
			// A read failure after the online stream has opened does not fall back to the bundled
			// copy; it lands in the outer catch instead.
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			in.close();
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

		WebView webview = new WebView(this);
		setContentView(webview);
		webview.loadData(htmldata, mimetype, encoding);
	}
}
