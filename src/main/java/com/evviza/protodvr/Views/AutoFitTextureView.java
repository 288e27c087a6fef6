/*
 * A TextureView that can be given a width-to-height ratio. It then measures itself to the largest
 * size of that ratio that fits in the space its parent offers. setAspectRatio stores the ratio and
 * requests a new layout so that onMeasure applies it. With no ratio set, the view takes the
 * offered size unchanged.
 */
package com.evviza.protodvr.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

public class AutoFitTextureView extends TextureView {
    private int mRatioHeight;
    private int mRatioWidth;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mRatioWidth = 0;
        this.mRatioHeight = 0;
    }

    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        this.mRatioWidth = width;
        this.mRatioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // A zero in either part means no ratio is set, and this check also keeps the divisions
        // below from dividing by zero.
        if (this.mRatioWidth == 0 || this.mRatioHeight == 0) {
            setMeasuredDimension(width, height);
            return;
        }
        // Example: ratio 4:3 with 1080x1920 offered. Since 1080 < 1920*4/3 = 2560, the width stays
        // 1080 and the height becomes 3*1080/4 = 810.
        if (width < (height * this.mRatioWidth) / this.mRatioHeight) {
            setMeasuredDimension(width, (this.mRatioHeight * width) / this.mRatioWidth);
        } else {
            setMeasuredDimension((this.mRatioWidth * height) / this.mRatioHeight, height);
        }
    }
}
