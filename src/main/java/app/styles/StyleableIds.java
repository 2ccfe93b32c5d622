package app.styles;

import com.ixlaren.tachograph.R;

/**
 * 自定义控件的属性数组(按属性 id 升序, obtainStyledAttributes 要求如此)
 */
public final class StyleableIds {

    /** FocusImageView: 0 对焦失败图, 1 正在对焦图, 2 对焦成功图 */
    public static final int[] focusImageViewAttrs = R.styleable.FocusImageView;

    private StyleableIds() {
    }
}
