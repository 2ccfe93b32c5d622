/*
 * Shows a menu panel over the host activity. Its image buttons switch the camera, start or stop
 * recording, toggle sound recording, open settings pages, exit, or stop navigation. onCreate
 * caches the host AppMainActivity and its support fragment manager, and onViewCreated finds the
 * buttons in the inflated layout. onResume attaches the click listeners and redraws the sound
 * icon, and onPause detaches them, so taps reach handlers only between those two calls. Every
 * handler except exit closes the menu with a hide transaction. Recording and sound state live in
 * AppMainActivity and the SettingsManager singleton, and the icons are drawn from them.
 */
package app.ui;

import android.app.FragmentManager;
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

public class AutoMenuFragment extends Fragment {
	/**
	 * Set in onCreate; every click handler dereferences it, so handlers depend on onCreate having
	 * run first.
	 */
	private AppMainActivity activity = null;
	private FragmentManager fragmentManager = null;
	/**
	 * The manager that hideMenu uses to hide this fragment.
	 */
	private androidx.fragment.app.FragmentManager supportFragmentManager = null;

	/**
	 * Each button stays null until onViewCreated looks it up. findViewById returns null when the
	 * layout has no view with that id, and the null checks in bindListeners and unbindListeners
	 * allow for that.
	 */
	private ImageButton cameraButton = null;
	private ImageButton videoButton = null;
	private ImageButton soundButton = null;
	private ImageButton settingsButton = null;
	private ImageButton closeButton = null;
	private ImageButton recordButton = null;
	public ImageButton exitButton = null;
	private ImageButton weixinButton = null;
	private ImageButton exitNaviButton = null;

	/**
	 * Description 批量注册点击事件
	 */
	private final void bindListeners() {
		// Called from onResume. Each guard skips a button whose lookup found nothing.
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

		if (recordButton != null)
			recordButton.setOnClickListener(recordListener);

		if (exitButton != null)
			exitButton.setOnClickListener(exitListener);

		if (weixinButton != null)
			weixinButton.setOnClickListener(weixinListener);

		if (exitNaviButton != null)
			exitNaviButton.setOnClickListener(exitNaviListener);
	}

	/**
	 * Description 批量注销点击事件
	 */
	private final void unbindListeners() {
		// Called from onPause, so a tap while paused reaches no handler.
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

		if (weixinButton != null)
			weixinButton.setOnClickListener(null);

		if (exitNaviButton != null)
			exitNaviButton.setOnClickListener(null);
	}

	////////////////// 处理按钮事件开始 /////////////////////
	private View.OnClickListener cameraListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// getCameraId is read after switchCamera, so the check sees the camera just switched
			// to.
			final CameraView cameraView = activity.cameraView;
			cameraView.switchCamera();

			if (cameraView.getCameraId() == 1)
				cameraView.applyFilter(0);
			else
				cameraView.applyFilter(0);

			hideMenu();
		}
	};
	private View.OnClickListener recordListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The recording flag is a static on AppMainActivity, shared with the rest of the app
			// rather than held by this fragment.
			boolean isRecording = AppMainActivity.isRecording;

			// When idle, recording is started through the activity's permission check, and the
			// stop icon is drawn as soon as that call returns.
			if (!isRecording){
				activity.checkRecordPermission();
				recordButton.setImageResource(R.drawable.icon_menu_stop);
			}
			else {
				// When recording and not capturing, recording stops and the record icon returns.
				// When capturing, only the capture state is cleared and the icon stays on stop.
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

			hideMenu();
		}
	};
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

			// The setting is a string. Anything other than "true", including null, counts as off,
			// so a tap in that state turns sound on.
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
			// This handler does not hide the menu first; it hands straight off to the activity.
			activity.stopRecordingAndExit();
		}
	};
	private View.OnClickListener weixinListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideMenu();
			activity.showSettingsFragment(7);
		}
	};
	private View.OnClickListener exitNaviListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideMenu();
			// hideMenu has already run, so the menu closes even when there is no map fragment to
			// stop.
			if (activity == null)
				return;
			if (activity.mapFragment == null)
				return;
			activity.mapFragment.stopNavigation();
		}
	};
	////////////////// 处理按钮事件结束/////////////////////

	private void hideMenu() {
		// commit schedules the hide on the fragment manager rather than applying it immediately.
		supportFragmentManager.beginTransaction().hide(this).commit();
	}

	/**
	 * Uses the same rule as soundListener: "true" draws the sound icon and anything else draws
	 * mute. It needs soundButton to be found already.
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
	 * Description 创建fragment事件
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast means this fragment works only when hosted by AppMainActivity; any other host
		// throws ClassCastException here.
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
		// Inflates with the activity's inflater. attachToRoot false leaves adding the view to the
		// fragment manager.
		View view = LayoutInflater.from(activity).inflate(R.layout.fragment_menu_auto, container, false);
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
		// Listeners are detached before the superclass pause runs.
		unbindListeners();
		super.onPause();
	}

	/**
	 * Description 唤醒fragment事件
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Listeners are attached after the superclass resume. The icon is redrawn because the
		// sound setting may have changed while the menu was paused.
		bindListeners();
		updateSoundIcon();
	}

	/**
	 * Description 保存实例
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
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

		// Draws the sound icon as soon as the view exists, before onResume draws it again.
		String isRecordSound = SettingsManager.getInstance().getRecordSound();
		if ("true".equals(isRecordSound)) {
			soundButton.setImageResource(R.drawable.icon_menu_sound);
		} else {
			soundButton.setImageResource(R.drawable.icon_menu_mute);
		}

		// Looked up after the icon update. Nothing reads these three buttons before onResume binds
		// them.
		exitButton = (ImageButton) view.findViewById(R.id.exitButton);
		weixinButton = (ImageButton) view.findViewById(R.id.weixinButton);
		exitNaviButton = (ImageButton) view.findViewById(R.id.exitNaviButton);
	}
}
