/*
 * Draws the camera's external texture across the current viewport. It turns the texture
 * coordinates in quarter turns and mirrors them horizontally when the camera id is 1. It also
 * holds the shader sources, coordinate tables and helpers that the overlay classes share. create
 * must run on the GL thread before draw. rotation and cameraId are volatile, so they can be set
 * from another thread and take effect on the next frame. drawQuad builds new direct vertex buffers
 * on every call and always samples through texture unit 0.
 */
package app.overlay;

import android.content.res.Resources;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * 把相机的外部纹理(纹理单元 0 上绑定的 GL_TEXTURE_EXTERNAL_OES)画满当前视口: 按 setRotation 旋转,
 * 相机编号为 1(前置)时左右镜像. 也提供各 overlay 类共用的着色器与四边形绘制.
 */
public class FrameRenderer {

    public static final String VERTEX_SHADER = "attribute vec4 aPosition;\n"
            + "attribute vec2 aCoord;\n"
            + "varying vec2 vCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vCoord = aCoord;\n"
            + "}\n";
    private static final String OES_FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vCoord;\n"
            + "uniform samplerExternalOES uTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(uTexture, vCoord);\n"
            + "}\n";
    public static final String TEXTURE_FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 vCoord;\n"
            + "uniform sampler2D uTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(uTexture, vCoord);\n"
            + "}\n";

    /** 全屏四边形(三角形带): 左上, 左下, 右上, 右下 */
    private static final float[] QUAD = {-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f};
    /** 图像上边在 t=0 的纹理(相机纹理、Bitmap 上传的纹理)对应 QUAD 的坐标 */
    public static final float[] IMAGE_COORDS = {0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f};
    /** 帧缓冲里画出的纹理(上边在 t=1)对应 QUAD 的坐标 */
    public static final float[] FRAMEBUFFER_COORDS = {0f, 1f, 0f, 0f, 1f, 1f, 1f, 0f};

    private final Resources res;
    private int program;
    private volatile int rotation = 0;
    private volatile int cameraId = 0;

    public FrameRenderer(Resources res) {
        this.res = res;
    }

    /** 在 GL 线程上编译着色器 */
    public void create() {
        program = createProgram(VERTEX_SHADER, OES_FRAGMENT_SHADER);
    }

    /** 画面旋转角度: 0, 90, 180, 270 */
    public void setRotation(int degrees) {
        this.rotation = degrees;
    }

    /** 当前相机编号, 1 为前置, 画面镜像 */
    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public void draw() {
        // It clones the table because IMAGE_COORDS is public and shared, and rotating it in place
        // would change every other user's coordinates.
        float[] coords = IMAGE_COORDS.clone();
        // 每转 90 度, 纹理坐标绕中心转一步: (s, t) -> (t, 1 - s)
        for (int r = ((rotation % 360) + 360) % 360; r >= 90; r -= 90) {
            // The angle is normalised first, so -90 runs three steps like 270, and a value that is
            // not a multiple of 90, such as 100, runs one step; one step turns {0,0, 0,1, 1,0,
            // 1,1} into {0,1, 1,1, 0,0, 1,0}.
            for (int i = 0; i < coords.length; i += 2) {
                float s = coords[i];
                coords[i] = coords[i + 1];
                coords[i + 1] = 1f - s;
            }
        }
        if (cameraId == 1) {
            // Mirroring runs after rotation and flips only s, so a vertex at s = 0 samples the
            // right edge and one at s = 1 samples the left edge.
            for (int i = 0; i < coords.length; i += 2) {
                coords[i] = 1f - coords[i];
            }
        }
        // Passing texture id 0 means the external texture that the caller already bound on unit 0
        // is drawn.
        drawQuad(program, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0, coords);
    }

    /**
     * 用 program 把纹理画满当前视口; textureId 为 0 时沿用单元 0 上已绑定的纹理
     */
    public static void drawQuad(int program, int target, int textureId, float[] coords) {
        // A program id of 0, from a failed compile or link or from create not having run, makes
        // this call draw nothing.
        if (program == 0) return;
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int coord = GLES20.glGetAttribLocation(program, "aCoord");
        GLES20.glEnableVertexAttribArray(position);
        // Each vertex has two floats and stride 0 means tightly packed, so the four QUAD points
        // line up one to one with the four coords pairs.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, floatBuffer(QUAD));
        GLES20.glEnableVertexAttribArray(coord);
        GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 0, floatBuffer(coords));
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        if (textureId != 0) {
            GLES20.glBindTexture(target, textureId);
        }
        // The sampler is set to unit 0 to match the glActiveTexture call above; a texture bound on
        // any other unit would not be seen.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Disabling both arrays afterwards keeps later draws from reading these client buffers.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(coord);
    }

    /** 编译并链接着色器程序, 失败时返回 0 */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (vertex == 0 || fragment == 0) return 0;
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        // The link status is checked because a program that fails to link cannot be used by
        // glUseProgram.
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A compile failure returns 0, and createProgram then gives up before it creates a
        // program.
        if (status[0] == 0) {
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // GL reads vertex data from a direct buffer in native byte order, at 4 bytes per float.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // The position is reset to 0 because the put leaves it at the end, and GL reads from the
        // current position.
        buffer.put(values).position(0);
        return buffer;
    }
}
