/*
 * Off-screen rendering helpers for OpenGL ES 2.0. genTexturesWithParameter makes empty textures to
 * draw into, and bindFrameTexture points a framebuffer at one so that drawing lands there.
 * unBindFrameBuffer returns drawing to the screen. They keep no state of their own and rely on
 * GL's current bindings, so the order is allocate, bind, draw, unbind.
 */
package com.ixlaren.tachograph.ToolUtils;

import android.opengl.GLES20;

/**
 * 离屏渲染用的帧缓冲与纹理工具, 须在有当前 GL 上下文的线程调用
 */
public class EasyGlUtils {

    /**
     * The private constructor stops instances; all methods are static.
     */
    private EasyGlUtils() {
    }

    /**
     * 生成 size 个 2D 纹理, 放在 textures[start..], 线性过滤、边缘截取, 并按 gl_format 分配 width x height 的存储
     */
    public static void genTexturesWithParameter(int size, int[] textures, int start, int gl_format, int width, int height) {
        // Names are written into textures starting at index start, so the array needs at least
        // start + size slots.
        GLES20.glGenTextures(size, textures, start);
        for (int i = 0; i < size; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[start + i]);
            // A null pixel pointer only reserves width x height storage with undefined contents.
            // The same format is passed as internal and external format, as ES 2.0 requires them
            // to match.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, gl_format, width, height, 0, gl_format, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        // Unbinding leaves GL_TEXTURE_2D empty, so later texture calls cannot change the last
        // generated texture by accident.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /** 绑定帧缓冲并把纹理挂为它的颜色附件, 之后的绘制进入该纹理 */
    public static void bindFrameTexture(int frameBufferId, int textureId) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        // The framebuffer stays bound after this call. The texture needs storage first, as from
        // genTexturesWithParameter, for the attachment to be complete.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);
    }

    /** 回到默认帧缓冲(屏幕) */
    public static void unBindFrameBuffer() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }
}
