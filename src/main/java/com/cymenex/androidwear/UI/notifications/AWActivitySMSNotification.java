/*
 * Shows a received SMS as a custom watch card and estimates how tall that card's text will be.
 * AWNotificationsFactory calls getContentHeight while building an SMS notification. It also
 * launches this activity through the card's display intent, passing the heading, the body and a
 * JSON string of analytics properties as extras. onCreate fills the two text views from those
 * extras and reports a view event carrying the same properties.
 */
package com.cymenex.androidwear.UI.notifications;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.cymenex.androidwear.R;
import com.cymenex.androidwear.Services.AWMessageListenerService;
import com.cymenex.androidwear.UI.utils.AWGridAdapterUtil;
import com.cymenex.coffee.AWException;
import com.cymenex.coffee.models.AWSettingsCommon;
import com.cymenex.coffee.models.WatchType;

import org.json.JSONObject;

public class AWActivitySMSNotification extends Activity {

    public static final String INTENT_HEADING = "com.cymenex.coffee.heading";
    public static final String INTENT_BODY = "com.cymenex.coffee.body";

    public static final String INTENT_ANALYTICS_PROPERTIES = "com.cymenex.coffee.analytics_properties";

    /**
     * Measures a throwaway TextView at 20sp. Its width is capped at the screen width, or, for any
     * form factor other than Rect, at the value from AWGridAdapterUtil.getVisibleSquareInCircle.
     * The UNSPECIFIED height spec lets the text wrap onto as many lines as it needs, so longer
     * text gives a larger result.
     */
    public static int getHeightOfTextView(Context ctx, String text, WatchType watchType) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        TextView textView = new TextView(ctx);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
        int maxWidth = metrics.widthPixels;
        if(!watchType.equals(WatchType.Rect)) {
            maxWidth = AWGridAdapterUtil.getVisibleSquareInCircle(maxWidth);
        }
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        textView.measure(widthMeasureSpec, heightMeasureSpec);
        return textView.getMeasuredHeight();
    }

    /**
     * Reads the form factor from settings once and sums the header and body heights for it. The
     * factory passes the total as the card's custom content height.
     */
    public static int getContentHeight(Context ctx, String header, String body) {
        WatchType watchType = AWSettingsCommon.getWatchFormFactor(ctx);
        return getHeightOfTextView(ctx, header, watchType) + getHeightOfTextView(ctx, body, watchType);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_send_sms_notification);
            String header = getIntent().getStringExtra(INTENT_HEADING);
            String body = getIntent().getStringExtra(INTENT_BODY);
            TextView tv_header = (TextView) findViewById(R.id.heading);
            tv_header.setText(header);
            TextView tv_body = (TextView) findViewById(R.id.body);
            tv_body.setText(body);

            // The views are filled before this extra is parsed. If it is not valid JSON, the catch
            // below logs the error, the card still shows the message, and no view event is sent.
            String analyticsPropertiesString = getIntent().getStringExtra(INTENT_ANALYTICS_PROPERTIES);
            JSONObject analyticsProperties = new JSONObject(analyticsPropertiesString);

            AWMessageListenerService.trackEvent("SMS Notification Viewed", analyticsProperties, this);
        }catch (Exception e){
            AWException.log(e);
        }
    }
}
