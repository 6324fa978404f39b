/*
 * Explains that the app needs the draw-over-other-apps permission and sends the user to a settings
 * screen to grant it. needsOverlayPermission is the static check callers run before launching. The
 * positive button opens the most specific settings screen that resolves, shows a toast and
 * finishes with RESULT_OK; quitting finishes with RESULT_CANCELED. RESULT_OK means only that
 * settings were opened, not that the permission was granted.
 */
package com.lanraria.quickstart;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanraria.android.full.R;
import com.lanraria.ui.LanraRiaToast;

import roboguice.activity.RoboActivity;

public class DrawSystemOverlaysActivity extends RoboActivity {
	Dialog overlayDialog;

	@TargetApi(Build.VERSION_CODES.M)
	private static Intent buildOverlayPermissionIntent(Context context) {
		PackageManager packageManager = context.getPackageManager();

		// Try the most specific settings screen first, then fall back to more general ones
		Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
				Uri.fromParts("package", context.getPackageName(), null));
		// A null from resolveActivity means no activity handles the intent, so the next, more
		// general screen is tried. The last one, general settings, is returned without a check.
		if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
			return intent;
		}
		intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
		if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
			return intent;
		}
		
		intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
		if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
			return intent;
		}

		return new Intent(Settings.ACTION_SETTINGS);
	}

	public static boolean needsOverlayPermission(Context context) {

		// canDrawOverlays exists only from API 23, and && keeps it from being called on older
		// versions, which need no prompt.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !Settings.canDrawOverlays(context);
	}

	@Override
	protected void onPause() {
		super.onPause();

		overlayDialog.hide();
	}

	@Override
	protected void onResume() {
		super.onResume();
		overlayDialog.show();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// LinkMovementMethod makes the links in the faq_link text clickable inside the dialog.
		View view = getLayoutInflater().inflate(R.layout.settings_permissions_required_dialog, null);
		((TextView) view.findViewById(R.id.faq_link)).setMovementMethod(LinkMovementMethod.getInstance());

		overlayDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.draw_system_overlays_dialog_title)
				.setMessage(R.string.draw_system_overlays_dialog_message)
				.setCancelable(false)
				.setView(view)
				.setPositiveButton(R.string.draw_system_overlays_dialog_settings,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The message is read before finish(), and the toast uses the
								// application context so it outlives this activity.
								String msg = getString(R.string.draw_system_overlays_settings);
								startActivity(buildOverlayPermissionIntent(DrawSystemOverlaysActivity.this));
								LanraRiaToast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
								setResult(RESULT_OK);
								finish();
							}
						})
				.setNegativeButton(R.string.draw_system_overlays_quit,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								setResult(RESULT_CANCELED);
								finish();
							}
						}).create();

		overlayDialog.show();
	}

	@Override
	protected void onStop() {
		super.onStop();

		overlayDialog.dismiss();
		overlayDialog = null;
	}
}
