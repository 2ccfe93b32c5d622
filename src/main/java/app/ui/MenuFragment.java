/*
 * Main-screen menu panel whose buttons switch the camera, toggle recording, toggle sound
 * recording, open settings pages and exit. onCreate caches the host AppMainActivity, and
 * onViewCreated finds the buttons and draws the sound and record icons. onResume binds the click
 * listeners and redraws both icons, and onPause unbinds them. On API 23 and later the record
 * button first checks the storage write permission, and the public toggleRecording does the actual
 * start or stop. hideMenu makes the fragment's view invisible rather than hiding or removing the
 * fragment.
 */
package app.ui;

import android.Manifest;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.camera.SettingsManager;
import com.ixlaren.tachograph.R;
import com.ixlaren.tachograph.TachographUI.AppMainActivity;
import com.ixlaren.tachograph.TachographUI.component.CameraView;

/**
 * 主界面菜单
 */
public class MenuFragment extends Fragment {
	private AppMainActivity activity = null;
	private FragmentManager fragmentManager = null;
	private androidx.fragment.app.FragmentManager supportFragmentManager = null;

	private ImageButton cameraButton = null;
	private ImageButton videoButton = null;
	private ImageButton soundButton = null;
	private ImageButton settingsButton = null;
	private ImageButton closeButton = null;
	/**
	 * Public. toggleRecording and updateRecordIcon write its image, so it must be looked up before
	 * either runs.
	 */
	public ImageButton recordButton = null;
	public ImageButton exitButton = null;

	/**
	 * Description 批量注册点击事件
	 */
	private final void bindListeners() {
		if (cameraButton != null)
			cameraButton.setOnClickListener(cameraListener);

		if (videoButton != null)
			videoButton.setOnClickListener(videoListener);

		if (soundButton != null)
			soundButton.setOnClickListener(soundListener);

		if (settingsButton != null)
			settingsButton.setOnClickListener(settingsListener);

		if (closeButton != null)
			closeButton.setOnClickListener(closeListener);

		// The record button goes through the permission check, not straight to toggleRecording.
		if (recordButton != null)
			recordButton.setOnClickListener(storagePermissionListener);

		if (exitButton != null)
			exitButton.setOnClickListener(exitListener);
	}


	////////////////// 处理按钮事件开始 /////////////////////
	private View.OnClickListener cameraListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final CameraView cameraView = activity.cameraView;
			cameraView.switchCamera();

			if (cameraView.getCameraId() == 1)
				cameraView.applyFilter(0);
			else
				cameraView.applyFilter(0);

			hideMenu();
		}
	};

	private View.OnClickListener storagePermissionListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Runtime permissions exist only from API 23 (M); below that, recording toggles
			// directly. When the permission is missing, the request is sent with the activity's
			// request code and this tap does not toggle, and the menu stays visible.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					//申请WRITE_EXTERNAL_STORAGE权限
					activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							AppMainActivity.REQUEST_STORAGE_PERMISSION);
				} else {
					toggleRecording();
				}
			} else {
				toggleRecording();
			}
		}
	};

	// 录制开关过程
	public void toggleRecording() {
		// Reads the static recording flag on AppMainActivity, which is shared app-wide.
		boolean isRecording = AppMainActivity.isRecording;

		// When idle, recording starts through the activity's permission check, and the stop icon
		// is drawn as soon as that call returns.
		if (!isRecording){
			activity.checkRecordPermission();
			recordButton.setImageResource(R.drawable.icon_menu_stop);
		}
		else {
			// When recording and not capturing, recording stops and the record icon returns. When
			// capturing, only the capture state is cleared and the icon stays on stop.
			if (!activity.capturing)
			{
				activity.setRecording(false);
				recordButton.setImageResource(R.drawable.icon_menu_record);
			}
			else
			{
				activity.cameraView.updateRecordState(false);
				activity.capturing = false;
			}
		}

		// Every branch, including a start, ends by hiding the menu.
		hideMenu();
	}
	private View.OnClickListener videoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideMenu();
			activity.showSettingsFragment(1);
		}
	};
	private View.OnClickListener soundListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideMenu();

			// Any value but "true", including null, counts as off, so a tap then turns sound on.
			String isRecordSound = SettingsManager.getInstance().getRecordSound();
			if ("true".equals(isRecordSound)) {
				SettingsManager.getInstance().setRecordSound("false");
				soundButton.setImageResource(R.drawable.icon_menu_mute);
			} else {
				SettingsManager.getInstance().setRecordSound("true");
				soundButton.setImageResource(R.drawable.icon_menu_sound);
			}
		}
	};
	private View.OnClickListener settingsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideMenu();
			activity.showSettingsFragment(0);
		}
	};
	private View.OnClickListener closeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideMenu();
		}
	};
	private View.OnClickListener exitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The menu is hidden before control passes to the activity's exit.
			hideMenu();
			activity.stopRecordingAndExit();
		}
	};
	////////////////// 处理按钮事件结束 /////////////////////

	public void hideMenu() {
		// isVisible is true only when the fragment is added, not hidden, and its view is attached
		// and visible. So a repeat call, or a call before the view exists, does nothing. INVISIBLE
		// keeps the view's layout space.
		if (isVisible()) {
			getView().setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Description 批量注销点击事件
	 */
	private final void unbindListeners() {
		if (cameraButton != null)
			cameraButton.setOnClickListener(null);

		if (videoButton != null)
			videoButton.setOnClickListener(null);

		if (soundButton != null)
			soundButton.setOnClickListener(null);

		if (settingsButton != null)
			settingsButton.setOnClickListener(null);

		if (closeButton != null)
			closeButton.setOnClickListener(null);

		if (recordButton != null)
			recordButton.setOnClickListener(null);

		if (exitButton != null)
			exitButton.setOnClickListener(null);
	}

	/**
	 * Needs soundButton; "true" draws the sound icon and anything else draws mute.
	 */
	private void updateSoundIcon(){
		String isRecordSound = SettingsManager.getInstance().getRecordSound();
		if ("true".equals(isRecordSound)) {
			soundButton.setImageResource(R.drawable.icon_menu_sound);
		} else {
			soundButton.setImageResource(R.drawable.icon_menu_mute);
		}
	}

	/**
	 * Derives the icon from the static flag alone. It is called from onViewCreated, onStart and
	 * onResume, so the icon is redrawn from the flag each time the menu returns.
	 */
	private void updateRecordIcon(){
		if (AppMainActivity.isRecording) {
			recordButton.setImageResource(R.drawable.icon_menu_stop);
		} else {
			recordButton.setImageResource(R.drawable.icon_menu_record);
		}
	}

	/**
	 * Description 创建fragment事件
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast means only AppMainActivity can host this fragment; any other host throws
		// ClassCastException.
		activity = (AppMainActivity) super.getActivity();
		fragmentManager = activity.getFragmentManager();
		supportFragmentManager = activity.getSupportFragmentManager();
	}

	/**
	 * Description 创建菜单视图
	 */
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflates with the activity's inflater. attachToRoot false leaves attaching the view to
		// the fragment manager.
		View view = LayoutInflater.from(activity).inflate(R.layout.fragment_menu, container, false);

		return view;
	}

	/**
	 * Description 摧毁fragment事件
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Description 休眠fragment事件
	 */
	@Override
	public void onPause() {
		// Listeners are detached before the superclass pause.
		unbindListeners();
		super.onPause();
	}

	/**
	 * Description 唤醒fragment事件
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Listeners are attached only after the superclass resume has run.
		bindListeners();
		updateRecordIcon();
		updateSoundIcon();
	}

	/**
	 * Description 保存实例
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		updateRecordIcon();
	}

	/**
	 * Description 视图创建事件
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		cameraButton = (ImageButton) view.findViewById(R.id.camerButton);
		videoButton = (ImageButton) view.findViewById(R.id.videoButton);
		soundButton = (ImageButton) view.findViewById(R.id.soundButton);
		settingsButton = (ImageButton) view.findViewById(R.id.settingsButton);
		closeButton = (ImageButton) view.findViewById(R.id.closeButton);
		recordButton = (ImageButton) view.findViewById(R.id.playButton);

		// Both updates use buttons found above, so they must follow the lookups.
		updateSoundIcon();
		updateRecordIcon();

		exitButton = (ImageButton) view.findViewById(R.id.exitButton);

	}

}
