/*
 * Shows a license text: onCreate picks a raw resource, reads all of it into memory and puts it in
 * the license_text view. The resource is the EULA unless the launching intent carries another
 * resource id.
 */
package com.pelvatec.presto.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.pelvatec.presto.PrestoApplication;
import com.pelvatec.presto.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LicenseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.license);
		((PrestoApplication) getApplication()).trackPageView("/" + this.getClass().getName());

		int licenseResource = R.raw.eula;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The key is the R.string.LICENSE string, and getInt still returns the EULA id when
			// that key is absent.
			licenseResource = extras.getInt(getString(R.string.LICENSE), R.raw.eula);
		}

		String data = "";
		try {
			InputStream in = this.getResources().openRawResource(licenseResource);
			byte[] buffer = new byte[4096]; // Adjust if you want
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			bytes.close();
			// Decodes the bytes with the platform default charset.
			data = bytes.toString();
		} catch (IOException e) {
			// Show an empty text on failure
		}
		TextView tv = (TextView) findViewById(R.id.license_text);
		tv.setText(data);
	}
}
