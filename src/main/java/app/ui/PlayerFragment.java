/*
 * Plays one recorded video in an IjkPlayerView. It reads static fields that callers set before the
 * view is created: path, quality, id and cover. onViewCreated loads the cover, maps the quality
 * string to a source slot and starts playback, then cancels and reinitializes the activity's
 * timer. onPause, onResume and onConfigurationChanged forward to the player. onDestroy releases
 * the player and restores the orientation chosen in settings. onCreateView detaches any cached
 * view from its old parent before inflating a new one.
 */
package app.ui;

import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import app.camera.SettingsManager;
import com.bumptech.glide.Glide;
import com.ixlaren.tachograph.R;
import com.ixlaren.tachograph.RecordPlayer.media.IjkPlayerView;
import com.ixlaren.tachograph.TachographUI.AppMainActivity;

import java.lang.reflect.Field;

public class PlayerFragment extends Fragment {

	private IjkPlayerView playerView; //ijkplayer封装视图
	private AppMainActivity activity = null;
	public static String videoPath; //视频地址
	public static String quality; //清晰度
	public static String videoId; //视频id
	public static String coverPath; //封面图地址

	/**
	 * This fragment's own view; on a later onCreateView it may still be inside its old parent.
	 */
	private View cachedView = null;

	// 回复原来的横竖屏设置
	private void restoreOrientation() {
		// A null or unrecognized orientation setting leaves the current requested orientation
		// unchanged.
		if (activity == null)
			return;
		// 根据设置选项重置屏幕方向
		String recordRotation = SettingsManager.getInstance().getOrientation();
		//横屏
		if ("landscape".equalsIgnoreCase(recordRotation)) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		//竖屏
		else if ("portrait".equalsIgnoreCase(recordRotation)) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		//自动旋转
		else if ("auto".equalsIgnoreCase(recordRotation)) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}
	}

	/**
	 * Description 屏幕方向变化时通知播放器
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        // Needs onViewCreated to have run, since playerView is assigned there.
        playerView.configurationChanged(newConfig);
	}

	/**
	 * Description 创建fragment
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = (AppMainActivity) this.getActivity();
	}

	/**
	 * Description
	 * 初始化onCreateView：先将缓存视图从原父容器中移除，再重新加载布局并缓存
	 */
	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater, final @Nullable ViewGroup container, final @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The old view is removed from its former parent before a new one is inflated. If
		// inflation throws InflateException, the old, already detached view is returned instead.
		if (cachedView != null){
			ViewGroup parent = (ViewGroup) cachedView.getParent();
			if (parent != null) {
				parent.removeView(cachedView);
			}
		}
		try {
			cachedView = inflater.inflate(R.layout.fragment_player, container, false);
		} catch (InflateException e) {

		}
		return cachedView;
	}

	/**
	 * Description 摧毁fragment事件
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The player is released before the orientation is restored from settings.
		playerView.onDestroy();
		restoreOrientation();
	}

	//通过反射清空mChildFragmentManager
	@Override
	public void onDetach() {
		super.onDetach();
		try {
			// Uses reflection to set the platform Fragment's private child manager field to null
			// after detach. A missing or inaccessible field is ignored.
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (NoSuchFieldException e) {
		} catch (IllegalAccessException e) {
		}
	}

	/**
	 * Description 休眠fragment事件
	 */
	@Override
	public void onPause() {
		super.onPause();
		playerView.onPause();
	}

	/**
	 * Description 唤醒fragment事件
	 */
	@Override
	public void onResume() {
		super.onResume();
		playerView.onResume();
	}

	// 视图创建回调
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		playerView = (IjkPlayerView) view.findViewById(R.id.player_view);

		// 加载封面
		try {
			// An IllegalStateException from the cover load is swallowed, so playback still starts
			// without a cover.
			Glide.with(this).load(coverPath).into(playerView.coverView);
		}
		catch (IllegalStateException e){
		}
		// A null quality becomes "bad", which is slot 0. This writes the static field, so it
		// persists for the next use. An unrecognized string keeps index 2 while no slot gets
		// videoPath. For example, "HighDefinition" gives index 3.
		if (quality == null){
			quality = "bad";
		}
		int qualityIndex = 2;
		if ("bad".equalsIgnoreCase(quality)) {
			qualityIndex = 0;
		}
		else if ("middle".equalsIgnoreCase(quality)) {
			qualityIndex = 1;
		}
		else if ("good".equalsIgnoreCase(quality)) {
			qualityIndex = 2;
		}
		else if ("highdefinition".equalsIgnoreCase(quality)) {
			qualityIndex = 3;
		}
		else if ("2k".equalsIgnoreCase(quality)) {
			qualityIndex = 4;
		}
		else if ("4k".equalsIgnoreCase(quality)) {
			qualityIndex = 5;
		}
		playerView.reset();
		// Only the slot matching quality receives videoPath, and setQuality selects that slot.
		// For example, "2K" fills slot 4 and sets index 4.
		playerView.init()
				.setVideoId(videoId)
				.setDescription("")
				.setQualitySources(quality.equalsIgnoreCase("bad") ? videoPath : null, quality.equalsIgnoreCase("middle") ? videoPath : null, quality.equalsIgnoreCase("good") ? videoPath : null,
						quality.equalsIgnoreCase("highdefinition") ? videoPath : null, quality.equalsIgnoreCase("2k") ? videoPath : null, quality.equalsIgnoreCase("4k") ? videoPath : null)
				.setQuality(qualityIndex).prepare().start();

		// After playback starts, the screen-off timer is cancelled and initTimer is called.
		activity.cancelScreenOffTimer();
		activity.initTimer();
	}
}
