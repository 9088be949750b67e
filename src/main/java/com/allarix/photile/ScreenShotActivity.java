/*
 * Renders the default settings, or a named theme's settings, into a portrait bitmap and previews
 * it. The user can save the image as a JPEG under the app's external storage folder or share it
 * through a chooser. Save and share stay disabled unless rendering completes. The
 * SHARE_SS_THEME_NAME extra picks the preferences file and also sets the share subject's theme.
 * Returning from the share chooser finishes the activity once the written file exists.
 */
package com.allarix.photile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScreenShotActivity extends Activity implements View.OnClickListener
{
	Button saveButton = null;
	Button shareButton = null;
	Bitmap mSSBitmap = null;
	Bitmap mQRBitmap = null;
	CheckBox qrCB = null;
	ImageView ivqr = null;
	/**
	 * Persisted in this activity's private preferences under "showQR".
	 */
	boolean mShowQR = false;
	
	private File mSharedFile = null;
	String mPrefName = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.screenshot_layout);

		saveButton = (Button) this.findViewById(R.id.screenshot_button_save);
		saveButton.setOnClickListener(this);
		saveButton.setEnabled(false);
		shareButton = (Button) this.findViewById(R.id.screenshot_button_share);
		shareButton.setOnClickListener(this);
		shareButton.setEnabled(false);
		
		
		
		qrCB = (CheckBox) this.findViewById(R.id.screenshot_checkbox_qr);
		qrCB.setOnClickListener(this);
		qrCB.setEnabled(false);
		qrCB.setVisibility(View.GONE);
		
		mShowQR = getPreferences(Activity.MODE_PRIVATE).getBoolean("showQR", false);
		qrCB.setChecked(mShowQR);
		
		mPrefName = "";
		
		try
		{
			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();
			// Swaps so width is the shorter side, so 800x480 renders as 480x800.
			if (width > height)
			{
				int temp = width;
				width = height;
				height = temp;
			}
			
			SharedPreferences prefs = null;
			try
			{
				Bundle extras = getIntent().getExtras();
				if (extras != null)
				{
					String prefFileName = extras.getString(ShareManager.SHARE_SS_THEME_NAME);
					// A missing or empty name falls back to the default preferences, and mPrefName
					// stays "".
					if (prefFileName != null && !prefFileName.equals(""))
					{
						prefs = this.getSharedPreferences(prefFileName, Activity.MODE_PRIVATE);
						mPrefName = prefFileName;  // used for the share subject
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			if (prefs == null)
			{
				prefs = PreferenceManager.getDefaultSharedPreferences(this);
			}
			
			// If rendering throws, the two enable calls below are skipped and both buttons stay
			// disabled.
			mSSBitmap = new PhotileRenderer(this, null).renderTo(prefs, width, height, null, false);

			ImageView iv = (ImageView)this.findViewById(R.id.screenshot_preview_image);
			iv.setAdjustViewBounds(true);
			iv.setImageBitmap(mSSBitmap);

			saveButton.setEnabled(true);
			shareButton.setEnabled(true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void onClick(View v)
	{
		boolean success = false;
		
		if (v == qrCB)
		{
			mShowQR = qrCB.isChecked();
			ivqr.setVisibility(mShowQR ? View.VISIBLE : View.GONE);
			this.getPreferences(Activity.MODE_PRIVATE).edit().putBoolean("showQR", mShowQR).commit();
		}
		
		// Both buttons are disabled first, so a second tap cannot write another file.
		if (mSSBitmap != null && (v == saveButton || v == shareButton))
		{
			saveButton.setEnabled(false);
			shareButton.setEnabled(false);
			
			// The QR overlay is drawn into the bottom-right corner of the screenshot bitmap
			// itself, so it stays in every later save.
			if (mQRBitmap != null && mShowQR)
			{
				Canvas c = new Canvas(mSSBitmap);
				c.drawBitmap(mQRBitmap, mSSBitmap.getWidth() - mQRBitmap.getWidth(), mSSBitmap.getHeight() - mQRBitmap.getHeight(), null);
			}
			long currentTime = System.currentTimeMillis();
			// The name is "LG_" plus the current time in milliseconds, which keeps repeated saves
			// apart.
			String fileName = "LG_" + currentTime + ".jpg";
			Uri fileUri = null;
			
			if (v == saveButton)
			{
				try
				{
					File path = Environment.getExternalStorageDirectory();
					   File dir = new File (path, PhotileApp.STORAGE_DIR);
					   dir.mkdirs();
					   File file = new File(dir, fileName);
					fileUri = Uri.fromFile(file);					
				   FileOutputStream out = new FileOutputStream(file);
				   // JPEG at quality 90.
				   mSSBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				   out.close();
				   
				   // Scanning makes the new file visible to gallery apps; the callback only logs.
				   MediaScannerConnection.scanFile(this,
					new String[] { file.toString() }, null,
					new MediaScannerConnection.OnScanCompletedListener() 
					{
						public void onScanCompleted(String path, Uri uri) 
						{
						    Log.i(PhotileApp.TAG, "Scanned " + path + ":");
						    Log.i(PhotileApp.TAG, "-> uri=" + uri);
						}
					});

				   success = true;
				}
				catch (IOException e) {
					Log.w(PhotileApp.TAG, "Error writing " + fileName, e);
				}
				
				String title = "Screenshot Saved";
				String message = "Saved screenshot to the 'PhotilePics' directory on your storage.  You can Share it from your picture Gallery.";
				String buttonText = "OK";
				
				// On failure the texts change, but the positive button finishes the activity in
				// both cases.
				if (!success)
				{
					title = "Save failed";
					message = "There was an error writing to your storage.";
					buttonText = "Nevermind!";
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setCancelable(true);
				builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						finish();
					}
				});
				
				// The gallery button is offered only on success; u is a final copy so the listener
				// can read it.
				if (success)
				{
					final Uri u = fileUri;
					builder.setNeutralButton("Show in Gallery", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							showInGallery(u);
						}
					});
				}
				
				AlertDialog alert = builder.create();
				alert.show();
			}
			else if (v == shareButton)
			{
				mSharedFile = null;
				
				try
				{
					File path = Environment.getExternalStorageDirectory();
					   File dir = new File (path, PhotileApp.STORAGE_DIR);
					   dir.mkdirs();
					   File file = new File(dir, fileName);
					fileUri = Uri.fromFile(file);					
				   FileOutputStream out = new FileOutputStream(file);
				   mSSBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				   out.close();
				   
				   MediaScannerConnection.scanFile(this,
					new String[] { file.toString() }, null,
					new MediaScannerConnection.OnScanCompletedListener() 
					{
						public void onScanCompleted(String path, Uri uri) 
						{
						    Log.i(PhotileApp.TAG, "Scanned " + path + ":");
						    Log.i(PhotileApp.TAG, "-> uri=" + uri);
						}
					});

				   // Set only after a complete write; onActivityResult uses it to decide whether
				   // to finish.
				   mSharedFile = file;
				   success = true;
				}
				catch (IOException e) {
					Log.w(PhotileApp.TAG, "Error writing " + fileName, e);
				}
 
				// On failure nothing is shown, and both buttons stay disabled.
				if (success)
				{
					startShareMediaActivity(fileUri);
				}

			}
		}
	}
	

	private void startShareMediaActivity(Uri image)
	{
		// With mPrefName "" the subject comes from the profile looked up for an empty name.
		String subject = ShareManager.getShareThemeSubject(ThemeManager.getThemeProfile(this, mPrefName));
		
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		intent.putExtra(Intent.EXTRA_STREAM, image);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		
		try
		{
			// Request code 0 is the one onActivityResult checks.
			startActivityForResult(Intent.createChooser(intent, "Share Screenshot"), 0);
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(this, "Failed to share screenshot", Toast.LENGTH_SHORT).show();
		}
	}
	

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 0)
		{
			// Finishes only when a written share file exists; otherwise the activity stays open.
			if (mSharedFile != null && mSharedFile.exists())
			{
				finish();
			}
		}
	}
	
	private void showInGallery(Uri fileUri)
	{
		try
		{
			Intent i = new Intent();
			i.setAction(android.content.Intent.ACTION_VIEW);
			i.setDataAndType(fileUri,"image/*");
			startActivity(i);
			
			Toast.makeText(this, "Press 'Menu' to Share.", Toast.LENGTH_LONG).show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Toast.makeText(this, "Failed to open gallery.", Toast.LENGTH_SHORT).show();
		}
		// Runs whether or not the viewer started.
		finish();
	}
	
}
