/*
 * Shows the title string, the version from PhotileApp.getVersionCode and the description in the
 * about_message view, separated by line breaks.
 */
package com.allarix.photile;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class AboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_content);

		TextView message = (TextView) findViewById(R.id.about_message);
		message.setText(getString(R.string.title) + "\nVersion " + PhotileApp.getVersionCode(this)
				+ "\n\n" + getString(R.string.descriptionText));
	}
}
