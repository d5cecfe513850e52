package com.cymenex.androidwear.UI.utils;

import com.cymenex.coffee.AWLog;
import com.cymenex.coffee.models.WatchType;

public class AWGridAdapterUtil {

    /**
     * Return the minimum possible dimension length of a square that fits in a grid with (rows x cols)
     * elements in a watch device
     *
     * @return width/height of each element
     */
    public static int getSquareDim(WatchType watchType, int screenWidthInPixels, int screenHeightInPixels, int rows, int cols) {
         int squareDim = 0;
        if (watchType == WatchType.Rect) {
            // Integer division rounds each cell down. rows and cols must be non-zero, or this
            // throws ArithmeticException.
            squareDim = Math.min(screenWidthInPixels / cols, screenHeightInPixels / rows);
        }
        else if (watchType == WatchType.Round) {
            // On a round screen only the square inscribed in the circle is used. For 320x320 with
            // a 2x2 grid, 226 / 2 gives 113.
            int visibleWidth = getVisibleSquareInCircle(screenWidthInPixels);
            int visibleHeight = getVisibleSquareInCircle(screenHeightInPixels);
            squareDim = Math.min(visibleWidth / cols, visibleHeight / rows);
        }
        else {
            // Unknown types return 0.
            AWLog.e("Unknown Watch type - unable to get dimension");
        }

        return squareDim;
    }

    // Side length of the square inscribed in a circle of the given diameter
    public static int getVisibleSquareInCircle(int diameter){
        // Truncates toward zero. For a 320 px diameter, sqrt(320*320/2) = 226.27, so the result is
        // 226.
        return (int)Math.sqrt((diameter*diameter/2.0));

    }
}
