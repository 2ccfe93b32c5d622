/*
 * Renders a texture through one filter from a fixed cycle into an offscreen framebuffer texture,
 * and animates a horizontal wipe between neighbouring filters. Three live filters, previous,
 * current and next, sit around index, which wraps at both ends of FILTER_ORDER. drawFrame picks a
 * path from scrollDirection: 0 with no offset draws the current filter alone, 1 wipes from the
 * previous filter and -1 wipes to the next, with the boundary at scrollOffset taken from the
 * Scroller. When the scroll ends with swapPending set, the ring shifts by one, a new neighbour
 * filter is created and the listener gets the new type code. setupBuffers must run before
 * drawFrame so that the size and the framebuffer texture exist.
 */
package gl.transition;

import android.opengl.GLES20;
import android.widget.Scroller;

import com.ixlaren.tachograph.ToolUtils.EasyGlUtils;
import com.ixlaren.tachograph.ToolUtils.MyApplication;

import filterfactory.GlFilterFactory;
import glfilter.GlFilter;

public class TransitionFilter {
    /**
     * Maps cycle positions to factory type codes. index and the index helpers refer to positions
     * in this array, not to type codes.
     */
    private static final int[] FILTER_ORDER = new int[]{0, 1, 2, 8, 4, 9, 5, 6, 7, 10, 3};

    private int width,height;

    /**
     * This class only reads these flags and clears them at the end of a scroll.
     */
    int scrollDirection;
    int scrollOffset;
    boolean scrolling;
    boolean swapPending;

    private GlFilter previousFilter, currentFilter, nextFilter;

    private int[] frameBuffer=new int[1];
    private int[] frameTexture=new int[1];

    private int index = 0;
    private Scroller scroller;

    private TransitionFilter.FilterChangeListener listener;

    public interface FilterChangeListener {
        void onFilterChanged(int type);
    }

    public TransitionFilter(){
        initFilters();
        scroller = new Scroller(MyApplication.getContext());
    }

    /**
     * Wraps around, so at index 0 the previous position is the last one, 10.
     */
    private int previousIndex() {
        int i = index - 1;
        return (i < 0) ? FILTER_ORDER.length - 1 : i;
    }

    private int currentIndex() {
        return index;
    }

    private int nextIndex() {
        int i = index + 1;
        return (i >= FILTER_ORDER.length) ? 0 : i;
    }

    private void advanceIndex() {
        if (++index >= FILTER_ORDER.length) {
            index = 0;
        }
    }

    private void stepBackIndex() {
        if (--index < 0) {
            index = FILTER_ORDER.length - 1;
        }
    }

    /**
     * Takes a position in the cycle and looks up its type code before asking the factory.
     */
    private GlFilter createFilter(int index) {
        GlFilter filter = GlFilterFactory.createFilter(FILTER_ORDER[index]);
        if (filter == null)
            // Unknown filter type: fall back to a plain filter.
            filter = new GlFilter();
        return filter;
    }

    private void initFilters() {
        currentFilter = createFilter(currentIndex());
        previousFilter = createFilter(previousIndex());
        nextFilter = createFilter(nextIndex());
    }

    /**
     * Applies the size to all three filters. Filters created later by a shift get the size in the
     * shift methods instead.
     */
    private void updateSize(int width, int height) {
        currentFilter.setSize(width, height);
        previousFilter.setSize(width, height);
        nextFilter.setSize(width, height);
        currentFilter.onSizeChanged(width, height);
        previousFilter.onSizeChanged(width, height);
        nextFilter.onSizeChanged(width, height);
    }

    private void drawForward(int textureId) {
        // computeScrollOffset returns true while the animation is still running and updates
        // getCurrX, so the wipe boundary follows the animation. Once it returns false, one last
        // frame is drawn and then the scroll state is cleared.
        if (scrolling && scroller.computeScrollOffset()) {
            scrollOffset = scroller.getCurrX();
            drawStatic(textureId);
        } else {
            drawStatic(textureId);
            if (scrolling) {
                // A forward scroll reveals the previous filter, so finishing it makes the previous
                // filter current.
                if (swapPending) {
                    shiftBackward();
                    if (listener != null) {
                        listener.onFilterChanged(FILTER_ORDER[currentIndex()]);
                    }
                }
                // Clearing both values sends drawFrame back to the single-filter path on the next
                // frame.
                scrollOffset = 0;
                scrollDirection = 0;
                scrolling = false;
            }
        }
    }

    private void drawBackward(int textureId) {
        if (scrolling && scroller.computeScrollOffset()) {
            scrollOffset = scroller.getCurrX();
            drawSplit(textureId);
        } else {
            drawSplit(textureId);
            if (scrolling) {
                // A backward scroll reveals the next filter, so finishing it makes the next filter
                // current.
                if (swapPending) {
                    shiftForward();
                    if (listener != null) {
                        listener.onFilterChanged(FILTER_ORDER[currentIndex()]);
                    }
                }
                scrollOffset = 0;
                scrollDirection = 0;
                scrolling = false;
            }
        }
    }

    /**
     * Draws the previous filter left of scrollOffset and the current filter to its right. Example:
     * with width 1080 and offset 300, the previous filter covers x 0 to 299 and the current filter
     * covers x 300 to 1079.
     */
    private void drawStatic(int textureId) {
        GLES20.glViewport(0, 0, width, height);
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        // Beware the origin of the scissor is the lower left corner.
        GLES20.glScissor(0, 0, scrollOffset, height);
        previousFilter.draw(textureId);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);

        GLES20.glViewport(0, 0, width, height);
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        // Beware the origin of the scissor is the lower left corner.
        GLES20.glScissor(scrollOffset, 0, width - scrollOffset, height);
        currentFilter.draw(textureId);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }

    /**
     * Draws the current filter on the left and the next filter on the rightmost scrollOffset
     * pixels. Example: with width 1080 and offset 300, the current filter covers x 0 to 779 and
     * the next filter covers x 780 to 1079.
     */
    private void drawSplit(int textureId) {
        GLES20.glViewport(0, 0, width, height);
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        // Beware the origin of the scissor is the lower left corner.
        GLES20.glScissor(0, 0, width - scrollOffset, height);
        currentFilter.draw(textureId);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);

        GLES20.glViewport(0, 0, width, height);
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        // Beware the origin of the scissor is the lower left corner.
        GLES20.glScissor(width - scrollOffset, 0, scrollOffset, height);
        nextFilter.draw(textureId);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }

    /**
     * Rotates the ring one step: the old previous filter is destroyed, two filters keep their
     * state, and only the new next filter is built and sized. Clearing swapPending makes the swap
     * happen once per scroll.
     */
    private void shiftForward() {
        advanceIndex();
        previousFilter.destroy();
        previousFilter = currentFilter;
        currentFilter = nextFilter;
        nextFilter = createFilter(nextIndex());
        nextFilter.create();
        nextFilter.onSizeChanged(width, height);
        nextFilter.setSize(width, height);
        swapPending = false;
    }

    private void shiftBackward() {
        stepBackIndex();
        nextFilter.destroy();
        nextFilter = currentFilter;
        currentFilter = previousFilter;
        previousFilter = createFilter(previousIndex());
        previousFilter.create();
        previousFilter.onSizeChanged(width, height);
        previousFilter.setSize(width, height);
        swapPending = false;
    }

    /**
     * Returns the texture that drawFrame renders into. frameTexture[0] starts at 0.
     */
    public int getOutputTexture(){
        return frameTexture[0];
    }

    /**
     * Destroys all three filters and deletes the framebuffer and texture. It uses GLES calls, so
     * the GL context must be current.
     */
    public void release() {
        currentFilter.destroy();
        previousFilter.destroy();
        nextFilter.destroy();
        GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
        GLES20.glDeleteTextures(1, frameTexture, 0);
    }

    public void drawFrame(int textureId) {
        EasyGlUtils.bindFrameTexture(frameBuffer[0],frameTexture[0]);
        if(scrollDirection==0 && scrollOffset==0){
            currentFilter.draw(textureId);
        }else if(scrollDirection==1){
            drawForward(textureId);
        }else if(scrollDirection==-1){
            drawBackward(textureId);
        }
        EasyGlUtils.unBindFrameBuffer();
    }

    /**
     * Stores the size that the scissor splits use, then creates the framebuffer and a width x
     * height RGBA target texture.
     */
    public void setupBuffers(int width,int height) {
        this.width = width;
        this.height = height;
        GLES20.glGenFramebuffers(1, frameBuffer, 0);
        //使用不显示的窗口去渲染
        EasyGlUtils.genTexturesWithParameter(1, frameTexture, 0, GLES20.GL_RGBA, width, height);
        updateSize(width, height);
    }

    public void setOnFilterChangeListener(FilterChangeListener listener) {
        this.listener = listener;
    }
}
