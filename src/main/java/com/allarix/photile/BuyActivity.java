/*
 * Shows the Pro offer. The save button asks the system to view the Pro package's page through a
 * market: link.
 */
package com.allarix.photile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

/**
 * Lists what Photile Pro adds and opens its store page.
 */
public class BuyActivity extends Activity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_layout);
		findViewById(R.id.buy_save_button).setOnClickListener(this);
	}

	public void onClick(View v) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PhotileApp.PACKAGE_PHOTILE_PRO)));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "No app can open the store page.", Toast.LENGTH_LONG).show();
		}
	}
}
