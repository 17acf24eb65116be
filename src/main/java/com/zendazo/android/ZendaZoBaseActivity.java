package com.zendazo.android;

import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class ZendaZoBaseActivity extends UnityPlayerActivity {
	// The crash-report service is not part of this project: each exception goes to the log.
	private final ICrashReport crashReport = new ICrashReport() {
		@Override
		public void postCatchedException(Throwable e) {
			Log.e("CrashReport", "postCatchedException", e);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The hot-update path must be set before the engine starts.
		AndroidUtil.Initialize(this, crashReport, true);
		super.onCreate(savedInstanceState);
	}
}
