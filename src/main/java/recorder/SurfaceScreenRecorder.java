/*
 * Wraps the video encoder's input Surface in an EGL window surface whose context shares objects
 * with the preview context. The constructor makes that context current on the calling thread and
 * builds the drawing program. drawFrame then renders the texture set by setTextureId, stamps the
 * time from setPresentationTime, and swaps to hand the frame to the encoder. release unbinds and
 * destroys the EGL objects and resets the fields.
 */
package recorder;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import app.overlay.FrameRenderer;

/**
 * 编码器输入 Surface 上的 EGL 窗口: 与预览的 GL 上下文共享纹理, drawFrame 把录像纹理画上去并交给编码器.
 * 只在创建它的线程上使用.
 */
public class SurfaceScreenRecorder {

    /**
     * Starting at the EGL "no object" values lets release tell whether setup ever happened.
     */
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;
    private int program;
    private int textureId;
    private long presentationTimeNs;

    public SurfaceScreenRecorder(EGLContext sharedContext, Surface inputSurface) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // eglInitialize writes the major version into slot 0 and the minor version into slot 1.
        EGL14.eglInitialize(display, version, 0, version, 1);
        // RGBA 8888 for OpenGL ES 2. EGL_RECORDABLE_ANDROID asks for a config whose output a video
        // encoder can take.
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for one config and uses the first match.
        EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0);
        // Sharing the preview context makes its textures usable here. A null context means no
        // sharing.
        context = EGL14.eglCreateContext(display, configs[0],
                sharedContext == null ? EGL14.EGL_NO_CONTEXT : sharedContext,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        surface = EGL14.eglCreateWindowSurface(display, configs[0], inputSurface, new int[]{EGL14.EGL_NONE}, 0);
        // Must be current before the program is created, so the program belongs to this context.
        EGL14.eglMakeCurrent(display, surface, surface, context);
        program = FrameRenderer.createProgram(FrameRenderer.VERTEX_SHADER, FrameRenderer.TEXTURE_FRAGMENT_SHADER);
    }

    /** 要录的纹理(预览上下文中滤镜链的输出) */
    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    /** 下一帧的时间戳(纳秒), 与 SurfaceTexture 的时间戳同一时钟 */
    public void setPresentationTime(long nsecs) {
        this.presentationTimeNs = nsecs;
    }

    public void drawFrame() {
        // Made current again on every frame so drawing always targets the encoder surface.
        EGL14.eglMakeCurrent(display, surface, surface, context);
        int[] size = new int[2];
        // The viewport follows the encoder surface's own size, e.g. 1920 × 1080, not the preview
        // size.
        EGL14.eglQuerySurface(display, surface, EGL14.EGL_WIDTH, size, 0);
        EGL14.eglQuerySurface(display, surface, EGL14.EGL_HEIGHT, size, 1);
        GLES20.glViewport(0, 0, size[0], size[1]);
        FrameRenderer.drawQuad(program, GLES20.GL_TEXTURE_2D, textureId, FrameRenderer.FRAMEBUFFER_COORDS);
        // Must be set before the swap. The encoder uses it as this frame's presentation time.
        EGLExt.eglPresentationTimeANDROID(display, surface, presentationTimeNs);
        // The swap submits the drawn frame to the encoder's input.
        EGL14.eglSwapBuffers(display, surface);
    }

    public void release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            // Unbinds the context from this thread before destroying it.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
        }
        // After the reset, a second release makes no EGL calls.
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        surface = EGL14.EGL_NO_SURFACE;
    }
}
