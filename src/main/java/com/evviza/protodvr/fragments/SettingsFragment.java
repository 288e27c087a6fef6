/*
 * Builds the settings screen from an XML preference resource and keeps dependent preferences in
 * step. The time-lapse speed list follows the time-lapse switch, and time-lapse requires
 * background recording. Camera choice requires background recording with legacy mode off. The
 * storage choice lists the app's external files directories and offers to move recorded media to
 * the new DCIM path through a background task with a progress dialog. Camera selection and legacy
 * mode are hidden below Lollipop. Every listener returns true, so each change is saved; some
 * dialogs then flip the switch back themselves.
 */
package com.evviza.protodvr.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.evviza.protodvr.DVRApplication;
import com.evviza.protodvr.R;
import com.evviza.protodvr.settings.DvrSettings;
import com.evviza.protodvr.utils.Camera2Helper;
import com.evviza.protodvr.utils.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;

public class SettingsFragment extends PreferenceFragmentCompat {


	public SettingsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.preferences_main);
		final ListPreference timeLapseSpeed = findPreference("pref_timelapse_speed");
		// Current saved settings, read once when the screen is built.
		final DvrSettings dvrSettings = ((DVRApplication) getActivity().getApplication()).getDvrSettings();
		if (timeLapseSpeed != null) {
			// The speed list starts greyed out unless time-lapse is already on.
			timeLapseSpeed.setEnabled(dvrSettings.recordTimeLapse());
		}
		final SwitchPreference timeLapsePreference = findPreference("pref_timelapse");
		if (timeLapsePreference != null) {
			timeLapsePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean newVal = (Boolean) newValue;
					if (newVal) {
						// Without background recording, the alert's OK button unchecks time-lapse
						// and disables the speed list, undoing the change this listener accepts by
						// returning true.
						if (!dvrSettings.getBackgroundRec()) {
							AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
							bld.setMessage(R.string.timelapse_alert_message);
							bld.setPositiveButton(R.string.shared_string_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									timeLapsePreference.setChecked(false);
									if (timeLapseSpeed != null) {
										timeLapseSpeed.setEnabled(false);
									}
								}
							});
							bld.create().show();
						}
					}
					// Runs before the alert is answered, so the speed list stays enabled until OK
					// is pressed.
					if (timeLapseSpeed != null) {
						timeLapseSpeed.setEnabled(newVal);
					}
					return true;
				}
			});
		}

		final ListPreference cameraPreference = findPreference("pref_camera_id");
		// Camera2 device listing needs Lollipop; older devices lose the camera choice entirely.
		if (cameraPreference != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Map<String,String> idNameMap = Camera2Helper.getCameraList(getContext());
			// Names and ids come from values() and keySet() of the same map, which iterate in the
			// same order, so name i pairs with id i.
			cameraPreference.setEntries(idNameMap.values().toArray(new String[0]));
			cameraPreference.setEntryValues(idNameMap.keySet().toArray(new String[0]));
		} else if (cameraPreference != null) {
			cameraPreference.setEnabled(false);
			cameraPreference.setVisible(false);
		}
		final SwitchPreference safeModePreference = findPreference("pref_legacy_mode");
		// Below Lollipop the legacy switch is forced off and hidden.
		if (safeModePreference != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			safeModePreference.setChecked(false);
			safeModePreference.setVisible(false);
		} else if (safeModePreference != null) {
			safeModePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean newVal = (Boolean) newValue;
					// Legacy mode on disables the camera choice, but only when that choice is
					// shown at all.
					if (cameraPreference != null && cameraPreference.isVisible()) {
						cameraPreference.setEnabled(!newVal);
					}
					return true;
				}
			});
		}

		final SwitchPreference backgroundPreference = findPreference("pref_background");
		if (backgroundPreference != null) {
			// Initial state: legacy mode is usable only with background recording, and camera
			// choice only with background on and legacy off; e.g. background on and legacy on
			// leaves the camera disabled.
			if (safeModePreference != null && safeModePreference.isVisible() && cameraPreference != null && cameraPreference.isVisible()) {
				safeModePreference.setEnabled(backgroundPreference.isChecked());
				cameraPreference.setEnabled(backgroundPreference.isChecked() && !safeModePreference.isChecked());
			}
			backgroundPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean newVal = (Boolean) newValue;
					if (newVal && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						// On Marshmallow and newer, background recording needs the
						// draw-over-other-apps permission.
						if (!Settings.canDrawOverlays(getContext())) {
							AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
							bld.setTitle(R.string.background_alert_label).setMessage(R.string.background_alert_message);
							bld.setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
									// Opens the system overlay permission screen for this app's
									// package.
									intent.setData(Uri.parse("package:" + getActivity().getApplication().getPackageName()));
									startActivityForResult(intent, 101);
								}
							});
							bld.setNegativeButton(R.string.shared_string_cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									// Cancel unchecks the switch, reverting the change the
									// listener already accepted.
									backgroundPreference.setChecked(false);
								}
							});
							bld.create().show();
						}
					}
					// Turning background recording off also turns time-lapse off and disables its
					// speed list, since time-lapse depends on it.
					if (!newVal && timeLapsePreference != null && timeLapsePreference.isChecked()) {
						timeLapsePreference.setChecked(newVal);
						if (timeLapseSpeed != null) {
							timeLapseSpeed.setEnabled(newVal);
						}
					}
					// Same rule as the initial state, but driven by newVal because the switch
					// still holds its old value while the listener runs.
					if (safeModePreference != null && safeModePreference.isVisible() && cameraPreference != null && cameraPreference.isVisible()) {
						safeModePreference.setEnabled(newVal);
						cameraPreference.setEnabled(!safeModePreference.isChecked() && newVal);
					}
					return true;
				}
			});
		}

		final ListPreference storagePreference = findPreference("pref_storage_dir");
		if (storagePreference != null) {
			// One entry per app-specific files directory: index 0 is labelled internal storage and
			// every other index external.
			File[] fileDirArray = ContextCompat.getExternalFilesDirs(getContext(), null);
			CharSequence[] namedEntries = new CharSequence[fileDirArray.length];
			CharSequence[] namedValues = new CharSequence[fileDirArray.length];
			for (int i = 0; i < fileDirArray.length; i++) {
				namedEntries[i] = (i == 0) ? getString(R.string.int_storage) : getString(R.string.ext_storage);
				// Each stored value is the directory index as text, which getDCIMPath takes back
				// as an int.
				namedValues[i] = String.valueOf(i);
			}
			storagePreference.setEntries(namedEntries);
			storagePreference.setEntryValues(namedValues);
			int prefVal = Integer.valueOf(storagePreference.getValue());
			// The summary shows only when the saved index still exists; e.g. saved 1 with a single
			// directory left leaves it unchanged.
			if (fileDirArray.length > prefVal) {
				storagePreference.setSummary(FileUtils.getDCIMPath(getContext(), prefVal));
			}
			storagePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					int newVal = Integer.valueOf((String) newValue);
					// The old index comes from DvrSettings because the preference has not stored
					// the new value yet.
					int oldVal = dvrSettings.getStorageDir();
					String newLocation = FileUtils.getDCIMPath(getContext(), newVal);
					String oldLocation = FileUtils.getDCIMPath(getContext(), oldVal);
					// Reselecting the current directory needs no move.
					if (newVal == oldVal) {
						return true;
					}
					// The summary and the new value are kept whether or not the user agrees to
					// move files.
					storagePreference.setSummary(newLocation);
					AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
					bld.setMessage(R.string.copy_files_alert);
					bld.setPositiveButton(R.string.shared_string_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Files move only on OK; Cancel leaves them in the old place while the
							// new directory is saved.
							new MoveFilesAsyncTask(oldLocation, newLocation, getContext()).execute();
						}
					});
					bld.setNegativeButton(R.string.shared_string_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
						}
					});
					bld.create().show();
					return true;
				}
			});
		}
	}

	/**
	 * Moves the media directory from the old DCIM path to the new one on a background thread while
	 * a progress dialog is shown.
	 */
	private static class MoveFilesAsyncTask extends AsyncTask<Void, Void, Void> {

		private String oldDir;
		private String newDir;
		/**
		 * Held weakly so a closed screen's context can be released while the move runs.
		 */
		private WeakReference<Context> contextWeakReference;
		private ProgressDialog progressDialog;

		MoveFilesAsyncTask(String oldDir, String newDir, Context c) {
			this.oldDir = oldDir;
			this.newDir = newDir;
			this.contextWeakReference = new WeakReference<>(c);
		}

		@Override
		protected void onPreExecute() {
			Context context = contextWeakReference.get();
			if (context != null) {
				// The dialog is shown only when the context is still alive; otherwise the move
				// runs without one.
				progressDialog = new ProgressDialog(context);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setMessage(context.getString(R.string.copying_files_dialog_message));
				progressDialog.show();
			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			if (oldDir != null && newDir != null) {
				// moveDir reports whether the move succeeded, and that result gates the deletion
				// below.
				boolean moved = FileUtils.moveDir(new File(oldDir), new File(newDir));
				Context context = contextWeakReference.get();
				if (moved && context != null) {
					// Old videos and photos folders are deleted only when everything was copied
					// and a context is still available after the move.
					FileUtils.deleteFolder(new File(oldDir, "videos"), context);
					FileUtils.deleteFolder(new File(oldDir, "photos"), context);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// Dismissed only if it was created and is still showing.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}

}
