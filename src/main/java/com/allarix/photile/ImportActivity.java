/*
 * Parses the field's text into LGImportData and shows its summary in a dialog. The field is filled
 * from an opened link's data when there is one. Only a successful parse gets a preview and an
 * Apply button. The preview is drawn from a private prefs file that holds only the imported
 * values, so the live settings stay as they are until Apply. Apply clears them and writes the same
 * values plus the tile image read when Import was pressed.
 */
package com.allarix.photile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.allarix.photile.PhotileApp.LGPref;

/**
 * Reads a shared theme link, pasted in or opened from a tapped link, previews it and applies it
 * the way the Theme Manager applies a whole theme.
 */
public class ImportActivity extends Activity implements View.OnClickListener {
	/**
	 * Scratch prefs file for the preview, cleared before each import so values from an earlier
	 * link never show in it.
	 */
	private static final String PREVIEW_PREFS_NAME = "ImportPreview";
	private static final int PREVIEW_WIDTH = 240;
	private static final int PREVIEW_HEIGHT = 400;

	private SharedPreferences mPrefs;
	private EditText mEditText;
	private LGImportData mImportData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.import_layout);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mEditText = (EditText) findViewById(R.id.import_edit_text);
		if (getIntent().getData() != null) {
			mEditText.setText(getIntent().getData().toString());
		}
		findViewById(R.id.import_button_import).setOnClickListener(this);
	}

	public void onClick(View v) {
		// LGImportData is told whether this install is Pro, whether the icon package is installed,
		// and the share version before it judges the link.
		mImportData = new LGImportData(mEditText.getText().toString(), PhotileApp.isPro(this),
				PhotileApp.isIconPackageInstalled(this), ShareManager.SHARE_VERSION);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Import Theme");
		builder.setMessage(mImportData.getDisplayString());
		builder.setNegativeButton("Cancel", null);

		if (mImportData.success) {
			// The current tile image is read here, before Apply clears the settings, so applying a
			// theme never drops the user's picture.
			final String imagePath = mPrefs.getString(LGPref.SHARED_PREFS_TILE_IMAGE.name(), LGPref.SHARED_PREFS_TILE_IMAGE.defString);
			SharedPreferences previewPrefs = getSharedPreferences(PREVIEW_PREFS_NAME, MODE_PRIVATE);
			Editor ped = previewPrefs.edit().clear();
			putImportedPrefs(ped, imagePath);
			ped.commit();
			Bitmap preview = new PhotileRenderer(this, null).renderTo(previewPrefs, PREVIEW_WIDTH, PREVIEW_HEIGHT, null, true);
			((ImageView) findViewById(R.id.import_preview_image)).setImageBitmap(preview);

			builder.setPositiveButton("Apply", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					applyImport(imagePath);
				}
			});
		}
		builder.show();
	}

	/**
	 * Each imported value by its pref's type, and the tile image that was chosen before.
	 */
	private void putImportedPrefs(Editor ed, String imagePath) {
		for (LGPrefObj p : mImportData.prefList) {
			if (p.source.type == PhotileApp.PREF_TYPE_INT) {
				ed.putInt(p.source.name(), p.valInt);
			} else if (p.source.type == PhotileApp.PREF_TYPE_BOOL) {
				ed.putBoolean(p.source.name(), p.valBool);
			} else {
				ed.putString(p.source.name(), p.valString);
			}
		}
		// Written after the loop, so in this editor it overrides any tile image value the imported
		// list carried.
		ed.putString(LGPref.SHARED_PREFS_TILE_IMAGE.name(), imagePath);
	}

	/**
	 * As ThemeManager's full apply: settings cleared and lockdown set, the values put, then
	 * lockdown cleared in a commit of its own.
	 */
	private void applyImport(String imagePath) {
		// This takes three commits. The clear and lockdown true land first, the imported values
		// second and lockdown false last, so lockdown is set in storage for as long as the values
		// are changing.
		final Editor medit = mPrefs.edit();
		medit.clear();
		medit.putBoolean("lockdown", true);
		medit.commit();

		putImportedPrefs(medit, imagePath);
		medit.commit();
		medit.putBoolean("lockdown", false);
		medit.commit();

		setResult(RESULT_OK);
		finish();
	}
}
