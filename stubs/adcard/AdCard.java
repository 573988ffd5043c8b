// Stand-in for the maker's cross-promotion ad card: once initialised it shows a plain placeholder card in a dialog.
package adcard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdCard {
    private static final Map<String, Object> eventParams = new LinkedHashMap<>();
    private static volatile String appId;
    private static volatile String channel;
    private static volatile boolean debug;

    public static void init(Context context, String appId, String channel) {
        AdCard.appId = appId;
        AdCard.channel = channel;
    }

    public static void setDebug(boolean debug) {
        AdCard.debug = debug;
    }

    public static boolean hasAdCard(Activity activity) {
        return appId != null && !activity.isFinishing();
    }

    /** Attached to the events of the next card shown. */
    public static void putEventParam(String key, Object value) {
        eventParams.put(key, value);
    }

    public static void show(Activity activity) {
        if (!hasAdCard(activity)) return;
        if (debug) Log.d("AdCard", "show app=" + appId + " channel=" + channel + " params=" + eventParams);
        eventParams.clear();
        Dialog dialog = new Dialog(activity);
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setBackgroundColor(Color.rgb(0x43, 0xa0, 0x47));
        card.setPadding(48, 48, 48, 48);
        TextView title = new TextView(activity);
        title.setText("More apps");
        title.setTextColor(Color.WHITE);
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> dialog.dismiss());
        card.addView(title);
        card.addView(close);
        dialog.setContentView(card);
        dialog.show();
    }
}
