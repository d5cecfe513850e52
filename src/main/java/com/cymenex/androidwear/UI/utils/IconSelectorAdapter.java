/*
 * Fills a GridView with square icon tiles sized to the watch screen, loading each tile's bitmap
 * from an asset path that a subclass supplies per position. The constructor decides tile size and
 * grid padding once, from the watch shape, screen size and item count. It stores one LayoutParams
 * that getView attaches to every new ImageView. Grids of more than four items let tiles wrap their
 * content inside fixed padding; four or fewer get a 2x2 layout of computed squares.
 */
package com.cymenex.androidwear.UI.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.cymenex.androidwear.R;
import com.cymenex.coffee.AWException;
import com.cymenex.coffee.AWLog;
import com.cymenex.coffee.AssetRepository;
import com.cymenex.coffee.models.WatchType;

public abstract class IconSelectorAdapter extends BaseAdapter {
    private Context mContext;
    private Point screenSize;
   //LayoutParams shared by all grid elements
    private AbsListView.LayoutParams layoutParams;
    private GridView gridView;

    private WatchType watchType = WatchType.Mystery;
    private int numItems= 0;

    public IconSelectorAdapter(Context c, WatchType type, Point size, GridView gridView, int items){
        this.mContext = c;
        this.watchType = type;
        screenSize = size;
        this.gridView = gridView;
        numItems = items;
        // With more than four items the early return skips the square sizing below, so each tile
        // takes its bitmap's own size.
        if (numItems > 4){//More than 4 tiles - elements wrap their content
            if (watchType == WatchType.Round){
                gridView.setPadding(70, 40, 70, 40);//visualize and attempt to guess screen - todo make into non-static..
            }
            else if(watchType == WatchType.Rect){
                gridView.setPadding(20, 30, 20, 30);//visualize and attempt to guess screen - todo make into non-static
            }
            layoutParams = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            return;
        }
        // Example on a round 320x320 screen: the inscribed square is 226 px, so dim is 226/2 = 113
        // and each padding is (320 - 226)/2 = 47, which centres the 2x2 block in the visible
        // square.
        int rows = 2;
        int cols = 2;
        int dim = AWGridAdapterUtil.getSquareDim(watchType, screenSize.x, screenSize.y, rows, cols);
        int horizontalPadding = 0;
        int verticalPadding = 0;
        if (watchType == WatchType.Round) {
            horizontalPadding = (screenSize.x - (dim * cols)) / 2;
            verticalPadding = (screenSize.y - (dim * rows)) / 2;
            gridView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        }
        else if (watchType == WatchType.Rect) {
            // Rect screens use no padding
            gridView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        }
        else {
            AWLog.e("Unknown watch type");
        }


        layoutParams = new AbsListView.LayoutParams(dim, dim);
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    // create a new ImageView for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // A recycled view keeps the layout params and background it was given when created, so
        // only its image is replaced.
        if (convertView == null) {
            // if it's not recycled, initialize some attributes
            imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setLayoutParams(layoutParams);
            imageView.setBackgroundColor(mContext.getResources().getColor(R.color.black));
        }
        else {
            imageView = (ImageView) convertView;
        }

        // A load failure is only logged; the view is still returned, so the grid keeps its cell.
        try {

            String iconAsset = getIconUri(position);
            Bitmap icon = AssetRepository.loadBitmap(mContext, iconAsset);
            imageView.setImageBitmap(icon);

        } catch (Exception e) {
           AWException.log(e);
        }


        return imageView;
    }

    protected abstract String getIconUri(int position);
}
