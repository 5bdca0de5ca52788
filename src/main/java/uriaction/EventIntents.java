package uriaction;

import android.content.Intent;
import android.provider.CalendarContract;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds calendar intents from the server's event JSON:
 * {"title", "description", "location", "start", "end", "allDay"}, dates as "yyyy-MM-dd'T'HH:mm"
 * in the device's time zone.
 */
public final class EventIntents {

    private EventIntents() {
    }

    /**
     * Returns an intent that opens the calendar's editor for a new event. "title", "start" and
     * "end" are required; "description", "location" and "allDay" are optional.
     */
    public static Intent createInsertEventIntent(JSONObject json) throws ParseException, JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
        Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.Events.TITLE, json.getString("title"));
        intent.putExtra(CalendarContract.Events.DESCRIPTION, json.optString("description"));
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, json.optString("location"));
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, format.parse(json.getString("start")).getTime());
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, format.parse(json.getString("end")).getTime());
        intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, json.optBoolean("allDay"));
        return intent;
    }
}
