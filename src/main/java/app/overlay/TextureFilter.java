/*
 * Composes one recording frame off-screen. The input 2D texture is drawn into a private
 * framebuffer texture, then each added DashboardOverlay is drawn on top in the order it was added,
 * and the result stays in getOutputTexture. Overlays must be added before create, because create
 * builds their programs. setSize must follow create, because it remakes the framebuffer, the
 * output texture and every overlay's bitmap. draw does nothing until a positive size has been set.
 */
package app.overlay;

import android.content.res.Resources;
import android.opengl.GLES20;

import com.ixlaren.tachograph.ToolUtils.EasyGlUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 录像用的滤镜链: 把输入纹理画进自己的离屏纹理, 再把加入的叠加层依次画在上面; 录像器取 getOutputTexture.
 * 所有方法都在 GL 线程调用.
 */
public class TextureFilter {

    private final Resources res;
    private final List<DashboardOverlay> filters = new ArrayList<>();
    private final int[] frameBuffer = new int[1];
    private final int[] outputTexture = new int[1];
    private int program;
    private int textureId;
    private int width;
    private int height;

    public TextureFilter(Resources res) {
        this.res = res;
    }

    public void addFilter(DashboardOverlay filter) {
        filters.add(filter);
    }

    public void create() {
        program = FrameRenderer.createProgram(FrameRenderer.VERTEX_SHADER, FrameRenderer.TEXTURE_FRAGMENT_SHADER);
        for (DashboardOverlay filter : filters) {
            filter.create();
        }
    }

    /** 输出纹理的大小(录像画面大小), 重新分配离屏纹理 */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        // Old objects are deleted before new ones are made so that a resize does not leak them; on
        // the first call the ids are 0, which GL ignores.
        GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
        GLES20.glDeleteTextures(1, outputTexture, 0);
        GLES20.glGenFramebuffers(1, frameBuffer, 0);
        EasyGlUtils.genTexturesWithParameter(1, outputTexture, 0, GLES20.GL_RGBA, width, height);
        for (DashboardOverlay filter : filters) {
            filter.setSize(width, height);
        }
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public void draw() {
        if (width <= 0 || height <= 0) return;
        EasyGlUtils.bindFrameTexture(frameBuffer[0], outputTexture[0]);
        GLES20.glViewport(0, 0, width, height);
        // The input is sampled with the coordinate table for textures whose top row is at t = 1.
        FrameRenderer.drawQuad(program, GLES20.GL_TEXTURE_2D, textureId, FrameRenderer.FRAMEBUFFER_COORDS);
        // Overlays draw into the same framebuffer while it is still bound, each setting its own
        // viewport, so they must come after the base image.
        for (DashboardOverlay filter : filters) {
            filter.draw();
        }
        EasyGlUtils.unBindFrameBuffer();
    }

    public int getOutputTexture() {
        return outputTexture[0];
    }
}
