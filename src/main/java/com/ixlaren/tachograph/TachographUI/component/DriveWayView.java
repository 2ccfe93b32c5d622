/*
 * Draws a horizontal row of lane icons from an AMapLaneInfo. updateLanes clears the row, then
 * calls addLane for each lane. addLane picks a frame drawable from the lane's position, chooses an
 * icon from the lane's background and front codes, and adds a perspective-skewed ImageView plus a
 * separator between neighbours. Icons come from resolveIcon for the codes needsCombinedIcon
 * accepts, and from the two lookup tables otherwise. The width getters report sizes derived from
 * the fixed lane dimensions, and setDefaultTopMargin places the view in a RelativeLayout using the
 * AMapNaviView passed to setAMapNaviView.
 */
package com.ixlaren.tachograph.TachographUI.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.R;
import com.amap.api.navi.model.AMapLaneInfo;

public class DriveWayView extends LinearLayout {
	private int driveWayWidth = 0;
	private int driveWayBgHeight = 0;
	private int driveWaySize = 0;
	/**
	 * Indexed by background lane code. It has 24 entries, so codes 0 to 23 work; a larger code
	 * throws, and updateLanes swallows that.
	 */
	private int[] backgroundIcons = new int[]{
			R.drawable.v4_fromto_prefer_checkbox_selector_night,
			R.drawable.v4_navi_start_btn_selector,
			R.drawable.amap_navi_transparent,
			2130838027,
			2130838028,
			2130838029,
			2130838030,
			2130838031,
			2130838032,
			2130838033,
			2130838034,
			2130838035,
			2130838036,
			2130838037,
			2130838038,
			2130838039,
			2130838039,
			2130838040,
			2130838041,
			2130838042,
			2130838043,
			2130838044,
			2130838045,
			2130838045};
	/**
	 * Indexed by front lane code when a lane gets no combined icon. It has the same 24-entry range
	 * as backgroundIcons.
	 */
	private int[] frontIcons = new int[]{
			2130838046,
			2130838047,
			R.drawable.amap_navi_transparent,
			2130838051,
			2130838028,
			2130838055,
			2130838030,
			2130838031,
			2130838063,
			2130838033,
			2130838034,
			2130838035,
			2130838036,
			2130838077,
			2130838038,
			2130838039,
			2130838039,
			2130838040,
			2130838041,
			2130838042,
			2130838043,
			2130838099,
			2130838100,
			2130838100};
	/**
	 * Set through setAMapNaviView; while it is null, setDefaultTopMargin returns without changing
	 * anything.
	 */
	private AMapNaviView naviView = null;
	/**
	 * Read only by getDriveWaysWidth; the separators actually added to the row take their width
	 * from wrap_content.
	 */
	private int laneSpacing = 50;
	LinearLayout.LayoutParams separatorParams;
	LinearLayout.LayoutParams laneParams;

	public DriveWayView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DriveWayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The params must exist before initLayout runs, because initLayout sets their gravity.
		separatorParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 56);
		laneParams = new LinearLayout.LayoutParams(36, 56);
		initLayout(context);
	}

	private void addLane(int backLane, int frontLane, int laneIdx, int laneSize) {
		// The frame depends on position: a lone lane, the first lane, the last lane and middle
		// lanes each get their own. With 3 lanes, index 0 gets the first-lane frame, index 1 the
		// default and index 2 the last-lane frame.
		int backgroundRes  = 2130838196;
		if(laneSize == 1){
			backgroundRes  = 2130838198;
		}else if(laneSize > 1 && laneIdx == 0){
			backgroundRes  = 2130838197;
		}else if(laneSize > 1 && laneIdx == (laneSize - 1)){
			backgroundRes  = 2130838199;
		}
		int icon = 0;
		// Codes with paired images go through resolveIcon; otherwise any front code other than 255
		// wins over the background code.
		if (needsCombinedIcon(backLane)) {
			icon = resolveIcon(backLane, frontLane);
		} else icon = isValidLane(frontLane) ? frontIcons[frontLane] : backgroundIcons[backLane];
		addView(createLaneView(icon, backgroundRes), laneParams);
		// A separator follows every lane except the last, so n lanes get n - 1 separators.
		if (laneSize > 1 && laneIdx < laneSize - 1) {
			addView(createSeparatorView(), separatorParams);
		}

	}

	/**
	 * Returns a dedicated image for known (backLane, frontLane) pairs, such as back 7 with front
	 * 3. Any unmatched pair falls back to backgroundIcons[backLane]. That includes code 20, which
	 * needsCombinedIcon accepts but no branch here handles, and a front code of 255.
	 */
	private int resolveIcon(int backLane, int frontLane) {
		int icon = 0;
		if (backLane == 10) {
			if (frontLane == 0) {
				icon = 2130838067;
			} else if (frontLane == 8) {
				icon = 2130838068;
			}
		}else if (backLane == 9) {
			if (frontLane == 0) {
				icon = 2130838064;
			} else if (frontLane == 5) {
				icon = 2130838065;
			}
		} else if (backLane == 2) {
			if (frontLane == 0) {
				icon = 2130838048;
			} else if (frontLane == 1) {
				icon = 2130838049;
			}
		} else if (backLane == 4) {
			if (frontLane == 0) {
				icon = 2130838052;
			} else if (frontLane == 3) {
				icon = 2130838053;
			}
		} else if (backLane == 6) {
			if (frontLane == 1) {
				icon = 2130838056;
			} else if (frontLane == 3) {
				icon = 2130838057;
			}
		} else if (backLane == 7) {
			if (frontLane == 0) {
				icon = 2130838059;
			} else if (frontLane == 1) {
				icon = 2130838060;
			} else if (frontLane == 3) {
				icon = 2130838061;
			}
		} else if (backLane == 11 || backLane == 14) {
			if (frontLane == 5) {
				icon = 2130838071;
			} else if (frontLane == 1) {
				icon = 2130838070;
			}
		} else if (backLane == 12) {
			if (frontLane == 8) {
				icon = 2130838074;
			} else if (frontLane == 3) {
				icon = 2130838073;
			}
		} else if (backLane == 16) {
			if (frontLane == 0) {
				icon = 2130838081;
			} else if (frontLane == 1) {
				icon = 2130838082;
			} else if (frontLane == 5) {
				icon = 2130838083;
			}
		} else if (backLane == 17) {
			if (frontLane == 5) {
				icon = 2130838086;
			} else if (frontLane == 3) {
				icon = 2130838085;
			}
		} else if (backLane == 18) {
			if (frontLane == 1) {
				icon = 2130838088;
			} else if (frontLane == 5) {
				icon = 2130838090;
			}else if (frontLane == 3) {
				icon = 2130838089;
			}
		} else if (backLane == 19) {
			if(frontLane == 0){
				icon = 2130838092;
			}else if(frontLane == 3){
				icon = 2130838093;
			}else if(frontLane == 5){
				icon = 2130838094;
			}
		} else if (backLane == 21) {
			icon = 2130838099;
		} else if (backLane == 23) {
			icon = 2130838100;
		}
		return icon == 0 ? backgroundIcons[backLane] : icon;
	}

	private View createLaneView(int icon, int backgroundRes) {
		ImageView lane = new ImageView(getContext());
		lane.setScaleType(ImageView.ScaleType.MATRIX);
		// The image matrix maps the bitmap's top edge 30 px wider on each side and leaves the
		// bottom edge in place, which gives a trapezoid. For a 36-px-wide bitmap, the top spans
		// -30 to 66 and the bottom stays at 0 to 36.
		Bitmap source = BitmapFactory.decodeResource(getContext().getResources(), icon);
		float[] src = new float[]{
				0, 0,                           // top-left
				source.getWidth(), 0,                     // top-right
				source.getWidth(), source.getHeight(),                     // bottom-right
				0, source.getHeight(),                     // bottom-left
		};
		float[] dst = new float[]{
				-30, 0,                           // top-left
				source.getWidth() + 30, 0,                     // top-right
				source.getWidth(), source.getHeight(),                     // bottom-right
				0, source.getHeight(),                     // bottom-left
		};
		Matrix matrix = lane.getMatrix();
		// With four point pairs, setPolyToPoly overwrites the whole matrix with the perspective
		// mapping, so the values from getMatrix do not carry over.
		matrix.setPolyToPoly(src, 0, dst, 0, 4);
		lane.setImageMatrix(matrix);
		lane.setImageBitmap(source);
		lane.setBackgroundResource(backgroundRes);

		return lane;
	}

	/**
	 * Background codes that may have a combined image for the current front code.
	 */
	private boolean needsCombinedIcon(int backLane) {
		return backLane == 14 || backLane == 2 || backLane == 4 || backLane == 9 || backLane == 10 ||
				backLane == 11 || backLane == 12 || backLane == 6 || backLane == 7 || backLane == 16 ||
				backLane == 17 || backLane == 18 || backLane == 19 || backLane == 20;
	}

	/**
	 * A front code of 255 makes addLane fall back to the background icon.
	 */
	private boolean isValidLane(int frontLane) {
		return frontLane != 255;
	}

	private View createSeparatorView() {

		ImageView separator = new ImageView(getContext());
		Bitmap source = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.amap_navi_view_zoomout_light);
		separator.setImageBitmap(source);
		separator.setBackgroundColor(Color.TRANSPARENT);
		return separator;
	}

	/**
	 * Records a lane size of 36 by 56, which matches the laneParams set in the constructor.
	 */
	private void initLayout(Context context) {
			separatorParams.gravity = Gravity.CENTER_VERTICAL;
			laneParams.gravity = Gravity.CENTER;
			driveWayWidth = 36;
			driveWayBgHeight = 56;
		setGravity(Gravity.CENTER_HORIZONTAL);
	}

	public int getDriveWayBgHeight() {
		return driveWayBgHeight;
	}

	public int getDriveWaySize() {
		return driveWaySize;
	}

	public int getDriveWayWidth() {
		return driveWayWidth;
	}

	public int getDriveWaysWidth() {
		// Three lanes give 36*3 + 2*50 = 208; with no lanes the formula yields -50.
		return driveWayWidth * driveWaySize + (driveWaySize - 1) * laneSpacing;
	}

	public void updateLanes(AMapLaneInfo lanes) {
		try {
			// Clearing first lets each call replace the previous row, and a laneCount of 0 leaves
			// the row empty. The lane arrays must hold at least laneCount entries. Any exception
			// is swallowed, which keeps the lanes added so far; a null argument, for example,
			// fails after the row has already been cleared.
			removeAllViews();
			driveWaySize = lanes.laneCount;
			if (driveWaySize == 0) {
				return;
			}
			for (int i = 0; i < driveWaySize; ++i) {
				addLane(lanes.backgroundLane[i], lanes.frontLane[i], i, driveWaySize);
			}
		} catch (Throwable ignored) {
		}

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public void setAMapNaviView(AMapNaviView naviView) {
		this.naviView = naviView;
	}

	//根据横竖屏及路口放大图状态调整顶部边距
	public void setDefaultTopMargin(int width) {
		try{
		if(naviView == null){
			return;
		}
		int topMargin = width;
		// In landscape, or with no enlarged image, the margin is width + 10, so 800 gives 810.
		// Otherwise it is three eighths of width, minus half the 56-px background height, plus 10,
		// so 800 gives 300 - 28 + 10 = 282.
		if(naviView.isOrientationLandscape() == true || naviView.isShowRoadEnlarge() == false){
			topMargin = (width);
		}else{
			topMargin = width * 3 / 8;
			topMargin -= (driveWayBgHeight >> 1);
		}
		topMargin += 10;
		// The cast needs a RelativeLayout parent; with any other parent the exception is swallowed
		// and the margin stays as it was.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
		params.setMargins(0,topMargin,0,0);
		setLayoutParams(params);
		}catch(Throwable e){
		}
	}
}
