/*
 * Grid cell view that inflates R.layout.grid_item into itself and keeps a checked flag alongside a
 * selection overlay image. Callers set the picture through setImg, or reach the inner ImageView
 * directly, and call setChecked to show or hide the overlay.
 */
package com.qz828.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.qz828.police.R;

public class PicSelectModel extends RelativeLayout {
    private Context mContext;
    private ImageView mImgView = null;
    private ImageView mSecletView = null;
    private boolean mChecked;

    public PicSelectModel(Context context) {
        this(context, null);
    }

    public PicSelectModel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The one- and two-argument constructors chain here with null attributes and style 0, so
     * inflation and view lookup happen exactly once for every creation path.
     */
    public PicSelectModel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        LayoutInflater.from(mContext).inflate(R.layout.grid_item, this);
        mImgView = (ImageView) findViewById(R.id.img_view);
        mSecletView = (ImageView) findViewById(R.id.select);
    }

    public void setChecked(boolean checked) {
        this.mChecked = checked;
        // GONE rather than INVISIBLE, so the overlay takes no space while unchecked.
        mSecletView.setVisibility(checked ? VISIBLE : GONE);
        // Raised above the picture so the overlay is drawn on top of the image inside the
        // RelativeLayout.
        mSecletView.bringToFront();
    }

    public boolean isChecked() {
        return this.mChecked;
    }

    public ImageView getmImgView() {
        return mImgView;
    }

    public void setImg(Bitmap bitmap) {
        if (mImgView != null) {
            mImgView.setImageBitmap(bitmap);
        }
    }

    /**
     * Unlike the Bitmap overload, this has no null check on the image view.
     */
    public void setImg(int resId) {
        mImgView.setImageResource(resId);
    }
}
