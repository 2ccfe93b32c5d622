/*
 * Plays one recorded video through the platform MediaPlayer onto a TextureView that fills the
 * frame, with an ImageView cover stacked above it until the first video frame is drawn. Callers
 * chain setters: init creates a fresh player, setQualitySources and setQuality pick one of six
 * URLs, prepare loads it asynchronously and start asks for playback. The prepared flag gates every
 * direct player call, while playWhenReady and resumePosition carry intent across asynchronous
 * preparation and host pause and resume. The Surface comes from the TextureView callbacks and is
 * attached by whichever of init or surface availability happens last.
 */
package com.ixlaren.tachograph.RecordPlayer.media;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;

/**
 * 录像播放视图: 用系统的 MediaPlayer 在 TextureView 上播放, 开始出画面前显示封面
 */
public class IjkPlayerView extends FrameLayout implements TextureView.SurfaceTextureListener {

    /** 封面 */
    public ImageView coverView;

    private final TextureView textureView;
    private MediaPlayer mediaPlayer;
    private Surface surface;
    /**
     * Filled by setQualitySources; index 0 to 5 follows the parameter order, and quality selects
     * one entry.
     */
    private final String[] qualitySources = new String[6];
    private int quality;
    private String videoId;
    private String description;
    /**
     * Set only in the prepared callback and cleared by release; start, pause and
     * getCurrentPosition are called only while it is true.
     */
    private boolean prepared;
    /**
     * Whether playback should begin as soon as preparation finishes; set by start, cleared by
     * reset.
     */
    private boolean playWhenReady;
    /**
     * Position in milliseconds saved by onPause and sought to when a newly created player finishes
     * preparing; reset puts it back to 0 so the next video starts from the beginning.
     */
    private int resumePosition;

    public IjkPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        coverView = new ImageView(context);
        coverView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(coverView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // A tap toggles play and pause only after preparation and leaves playWhenReady unchanged,
        // so a video paused by tap is still restarted by onResume if start was called earlier.
        setOnClickListener(v -> {
            if (mediaPlayer == null || !prepared) return;
            if (mediaPlayer.isPlaying()) mediaPlayer.pause();
            else mediaPlayer.start();
        });
    }

    public IjkPlayerView init() {
        // Any earlier player is released first, so calling init again never leaves a second native
        // player behind.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            // Seeking before start lets a re-prepared video continue from the saved position
            // instead of restarting.
            if (resumePosition > 0) mp.seekTo(resumePosition);
            if (playWhenReady) mp.start();
        });
        mediaPlayer.setOnInfoListener((mp, what, extra) -> {
            // The cover stays until the first frame is rendered, and the completion listener shows
            // it again when the video ends.
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) coverView.setVisibility(View.GONE);
            return false;
        });
        mediaPlayer.setOnCompletionListener(mp -> coverView.setVisibility(View.VISIBLE));
        // If the surface already exists it is attached now; otherwise onSurfaceTextureAvailable
        // attaches it later.
        if (surface != null) mediaPlayer.setSurface(surface);
        return this;
    }

    public IjkPlayerView setVideoId(String videoId) {
        this.videoId = videoId;
        return this;
    }

    public IjkPlayerView setDescription(String description) {
        this.description = description;
        return this;
    }

    /** 六档清晰度的地址: 差、中、好、高清、2K、4K */
    public IjkPlayerView setQualitySources(String bad, String middle, String good, String highDefinition, String k2, String k4) {
        String[] sources = {bad, middle, good, highDefinition, k2, k4};
        System.arraycopy(sources, 0, qualitySources, 0, sources.length);
        return this;
    }

    public IjkPlayerView setQuality(int quality) {
        this.quality = quality;
        return this;
    }

    public IjkPlayerView prepare() {
        // An out-of-range quality or an empty slot yields null and prepare does nothing; for
        // example quality 3 picks the highDefinition URL.
        String source = quality >= 0 && quality < qualitySources.length ? qualitySources[quality] : null;
        if (mediaPlayer == null || source == null) return this;
        try {
            mediaPlayer.setDataSource(source);
            // prepareAsync returns at once and the prepared listener from init finishes the work.
            // A failure here is only logged, so the player stays unprepared and taps and start
            // have no effect.
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return this;
    }

    public void start() {
        // The intent is recorded first so a start made before preparation takes effect in the
        // prepared listener.
        playWhenReady = true;
        if (mediaPlayer != null && prepared) mediaPlayer.start();
    }

    public void configurationChanged(Configuration newConfig) {
        requestLayout();
    }

    public void onPause() {
        if (mediaPlayer != null && prepared) {
            // The saved position is used only when init creates a new player and it finishes
            // preparing; onResume on the same player just continues from where pause left it.
            resumePosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.pause();
        }
    }

    public void onResume() {
        if (mediaPlayer != null && prepared && playWhenReady) mediaPlayer.start();
    }

    public void onDestroy() {
        release();
    }

    /** 回到未加载状态, 显示封面 */
    public void reset() {
        release();
        resumePosition = 0;
        playWhenReady = false;
        coverView.setVisibility(View.VISIBLE);
    }

    private void release() {
        // prepared is cleared before the release so no guarded call reaches a released player.
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // Wraps the new texture and attaches it if a player already exists; otherwise init
        // attaches it later.
        surface = new Surface(texture);
        if (mediaPlayer != null) mediaPlayer.setSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (mediaPlayer != null) mediaPlayer.setSurface(null);
        surface.release();
        surface = null;
        // Returning true lets the TextureView release the SurfaceTexture itself; the Surface
        // wrapper is detached from the player and released here.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
