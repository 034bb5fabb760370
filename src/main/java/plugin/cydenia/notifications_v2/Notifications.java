package plugin.cydenia.notifications_v2;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.ansca.corona.CoronaActivity;
import com.cydenia.utils.lua_utils;
import com.cydenia.utils.shared_preferences;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Every member is static, so the flags, counter and worker are shared by every caller in the
 * process.
 */
public class Notifications {
    
    /**
     * Each suffix is appended to the package name to form a broadcast action, so one app's actions
     * cannot collide with another's; AlarmReceiver receives both the show and the delete
     * broadcasts.
     */
    final static String ACTION_SHOW      = ".show_notification";
    final static String ACTION_DELETE    = ".delete_notification";
    /**
     * Gates print_debug; restore_debug_mode also mirrors it into AlarmReceiver.debug_mode.
     */
    public static boolean debug_mode     = false;

    final static String ACTION_CLICKED   = ".clicked_notification";

    private static final String TAG      = "plugin.notifications_v2";
    /**
     * Prefixed to every debug message so log lines carry the plugin version.
     */
    private static final String TAG_VER  = "plugin.notifications_v2.N 1.07";
    private static final String version  = "1.07";

    /**
     * Holds one entry per scheduled notification, keyed by its id, with the JSON from
     * NotificationData.getString as the value.
     */
    final static String PREFERENCES_CONTAINER = "NOTIFICATIONS";

    /**
     * Kept apart from PREFERENCES_CONTAINER so that clear_notifications, which clears that whole
     * container, leaves the saved debug flag in place.
     */
    private static final String SETTINGS_CONTAINER = "NOTIFICATIONS_SETTINGS";
    private static final String DEBUG_MODE_KEY     = "debug_mode";

    /**
     * Used whenever neither notification_id nor unique_id is given, so each such notification
     * replaces the previous one in the status bar.
     */
    private static final Integer NOTIFICATION_ID = 1001; // for status bar notifications

    /**
     * Lives only in memory, so it starts again at 10001 in each new process; starting above 1001
     * keeps it clear of the fixed id.
     */
    private static int notification_id_counter = 10001; // for status bar notif when unique_id

    /**
     * The channel id is the package name plus this suffix; create_notification_channel and
     * send_notification must build the same string.
     */
    private static final String CHANNEL_ID = ".notifications_channel";

    /**
     * exact_mode picks setExact over set in schedule_notification; prescale_images decides whether
     * the large icon is shrunk by scale_large_icon.
     */
    static         boolean     exact_mode       = false;
    static         boolean     prescale_images  = true;

    /**
     * Caps the number of lines added to an InboxStyle; later messages are dropped.
     */
    final static int    MAX_STACKED_NOTIFICATIONS = 6;
    /**
     * Example: a 5000x3000 source gets an inSampleSize of 4 and decodes to about 1250x750.
     */
    private static final int    MAX_IMAGE_SIZE  = 2048; // downsample notification images above this side length
    private static final int    LARGE_ICON_DP   = 64;   // 64dp target edge length (128px on 2x, 192px on 3x screens)

    /**
     * A no-op unless debug_mode is on, so call sites need no guard of their own.
     */
    private static void print_debug(String msg) {
        if (debug_mode)
            Log.d(TAG, TAG_VER+": " + msg);
    }

    /**
     * Stores the flag as 1 or 0 so a process without a Lua runtime can read it back through
     * restore_debug_mode.
     */
    static void save_debug_mode(Context context, boolean enabled) {
        if (context != null)
            shared_preferences.save_integer(context, DEBUG_MODE_KEY, enabled ? 1 : 0, SETTINGS_CONTAINER);
    }

    // restores the debug mode saved in preferences, for processes without a lua runtime
    static void restore_debug_mode(Context context) {
        // Only ever switches debug mode on, never off, and is skipped when it is already on; only
        // a stored value of exactly 1 enables it.
        if (!debug_mode && context != null) {
            if (shared_preferences.read_integer(context, DEBUG_MODE_KEY, SETTINGS_CONTAINER) == 1) {
                debug_mode              = true;
                AlarmReceiver.debug_mode = true;
                print_debug("debug mode restored from preferences (no lua in this process)");
            }
        }
    }

    // single low priority background worker for notification tasks
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(
        new ThreadFactory() {
            // The priority is set inside run because Process.setThreadPriority applies to the
            // calling thread, which here is the new worker thread. Being a single-thread executor,
            // it runs tasks one at a time in submission order.
            public Thread newThread(Runnable r) {
                return new Thread(new Runnable() {
                    public void run() {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        r.run();
                    }
                }, "cydenia_notifications");
            }
        }
    );

    /**
     * A null task is ignored. Any Throwable from the task is caught and logged so it does not
     * escape the worker's loop. If the executor refuses the task, the task runs on the caller's
     * thread instead.
     */
    static void run_async(final Runnable r) {
        if (r == null) return;
        try {
            worker.execute(new Runnable() {
                public void run() {
                    try {
                        r.run();
                    } catch (Throwable t) {
                        print_debug("Exception in background task: " + t);
                        t.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            // worker unavailable - fallback to inline execution
            print_debug("background worker unavailable, running inline");
            // This fallback blocks the caller until the task finishes.
            try { r.run(); } catch (Throwable t) { t.printStackTrace(); }
        }
    }

    /**
     * Synchronized because the post-increment is a read and a write; without the lock, two threads
     * could get the same id. Example: with the counter at 10001 this returns 10001 and leaves
     * 10002.
     */
    private static synchronized int get_notification_id(boolean unique_id) {
        return unique_id ? notification_id_counter++ : NOTIFICATION_ID;
    }

    /**
     * One notification's settings. It is built either from Lua parameters or from stored JSON, and
     * getString writes the same keys back, so a stored entry round-trips through the JSON
     * constructor.
     */
    static class NotificationData {

        /**
         * Each key is optional: a missing key or a JSON null leaves the field's default. A null
         * string leaves every field at its default, including is_notification = false.
         */
        public NotificationData(String value) {
            if (value != null) {
                try {
                    JsonObject json = JsonParser.parseString(value).getAsJsonObject();
                    JsonElement val = null;
                    
                    val = json.get("is_notification");
                    if (val != null && !val.isJsonNull()) is_notification = val.getAsBoolean();
                    // Entries without a true is_notification stop here with defaults, and
                    // get_notifications_data then skips them.
                    if (!is_notification) {print_debug("not a notification"); return;}

                    val = json.get("title");
                    if (val != null && !val.isJsonNull()) title = val.getAsString();

                    val = json.get("text");
                    if (val != null && !val.isJsonNull()) text = val.getAsString();
                    
                    val = json.get("delay");
                    if (val != null && !val.isJsonNull()) delay = val.getAsInt();

                    val = json.get("index");
                    // The JSON key "index" maps to the field id, which is also the preferences key
                    // and the alarm's URI part.
                    if (val != null && !val.isJsonNull()) id = val.getAsString();
                    
                    val = json.get("dispatch_time");
                    // An absolute time in epoch milliseconds, not a delay.
                    if (val != null && !val.isJsonNull()) dispatch_time = val.getAsLong();

                    val = json.get("group");
                    if (val != null && !val.isJsonNull()) group = val.getAsString();

                    val = json.get("tag");
                    if (val != null && !val.isJsonNull()) tag = val.getAsString();

                    val = json.get("image");
                    if (val != null && !val.isJsonNull()) image = val.getAsString();

                    val = json.get("url_params");
                    if (val != null && !val.isJsonNull()) url_params = val.getAsString();

                    val = json.get("payload");
                    if (val != null && !val.isJsonNull()) payload = val.getAsString();

                    val = json.get("style");
                    if (val != null && !val.isJsonNull()) style = val.getAsString();

                    val = json.get("unique_id");
                    if (val != null && !val.isJsonNull()) unique_id = val.getAsBoolean();

                    val = json.get("notification_id");
                    if (val != null && !val.isJsonNull()) notification_id = val.getAsInt();

                } catch (Exception e) {
                    // Malformed JSON or a type mismatch, such as getAsInt on a non-number, lands
                    // here; fields parsed before the failure keep their values.
                    print_debug("JSON parse exception: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
        }

        /**
         * Marks the object as a notification whenever params is non-null. dispatch_time is not
         * read here and stays 0L, so schedule_notification computes it from delay.
         */
        public NotificationData(lua_utils.lua_params params) {
            if (params != null) {
                is_notification = true;
                title           = params.get_string("title");
                text            = params.get_string("text");
                delay           = params.get_integer("delay");
                group           = params.get_string("group");
                tag             = params.get_string("tag");
                id              = params.get_string("index");
                image           = params.get_string("image");
                url_params      = params.get_string("url_params");
                payload         = params.get_string("payload");
                style           = params.get_string("style");
                unique_id       = params.get_boolean("unique_id");
                notification_id = params.get_integer("notification_id");
            }
        }

        /**
         * Writes every field, including nulls, which Gson stores as JSON null; the JSON
         * constructor treats those as absent, so nulls round-trip. inbox_messages is not written.
         */
        String getString() {
            JsonObject json = new JsonObject();

            json.addProperty("is_notification", is_notification);
            json.addProperty("title", title);
            json.addProperty("text", text);
            json.addProperty("delay", delay);
            json.addProperty("dispatch_time", dispatch_time);
            json.addProperty("group", group);
            json.addProperty("tag", tag);
            json.addProperty("index", id);
            json.addProperty("image", image);
            json.addProperty("url_params", url_params);
            json.addProperty("payload", payload);
            json.addProperty("style", style);
            json.addProperty("unique_id", unique_id);
            json.addProperty("notification_id", notification_id);

            return json.toString();
        }
        
        boolean is_notification = false;
        String  title           = null;
        String  text            = null;
        /**
         * In seconds: schedule_notification adds it with Calendar.SECOND.
         */
        Integer delay           = 0;
        /**
         * 0 or less means not yet computed; schedule_notification then derives it from the current
         * time plus delay.
         */
        Long    dispatch_time   = 0L;
        String  group           = null;
        String  tag             = null;
        String  id              = null;
        String  image           = null;
        String  url_params      = null;
        String  payload         = null;
        /**
         * Only the value "image", together with a non-null image, selects the big-picture layout;
         * any other value gets an inbox layout.
         */
        String  style           = "default";
        /**
         * When true and notification_id is null, each post takes a fresh id from the counter
         * instead of the fixed 1001.
         */
        boolean unique_id       = false;
        /**
         * When set, used as the posting id ahead of both unique_id and the fixed id.
         */
        Integer notification_id = null;

        /**
         * Never filled by either constructor nor stored. When null, send_notification shows the
         * single text as the only inbox line.
         */
        ArrayList<String> inbox_messages = null;

        /**
         * Logs nothing unless debug_mode is on.
         */
        void print() {
            if (debug_mode) {
                print_debug("is_notification: " + is_notification);
                print_debug("id: " + id);
                print_debug("title: " + title);
                print_debug("text: " + text);
                print_debug("group: " + group);
                print_debug("tag: " + tag);
                print_debug("delay: " + delay);
                print_debug("dispatch_time: " + dispatch_time);
                print_debug("image: " + image);
                print_debug("url_params: " + url_params);
                print_debug("payload: " + payload);
                print_debug("style: " + style);
                print_debug("unique_id: " + unique_id);
                print_debug("notification_id: " + notification_id);
                
                if (dispatch_time != null) {
                    // Calendar renders the stored epoch time in the device's default time zone.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(dispatch_time);
                    Date date = calendar.getTime();

                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ENGLISH);
                    String dispatch_string = format.format(date);
                    print_debug("dispatch_string: " + dispatch_string);
                }
            }
        }
    }

    /**
     * Newest dispatch_time first. dispatch_time is non-null for objects from both constructors,
     * since neither assigns null.
     */
    static class sort_desc implements Comparator<NotificationData> {
        @Override
        public int compare(NotificationData hi1, NotificationData hi2) {
            return(hi2.dispatch_time.compareTo(hi1.dispatch_time));
        }
    }

    /**
     * Oldest dispatch_time first.
     */
    static class sort_asc implements Comparator<NotificationData> {
        @Override
        public int compare(NotificationData hi1, NotificationData hi2) {
            return(hi1.dispatch_time.compareTo(hi2.dispatch_time));
        }
    }

    /**
     * Parses every stored entry and keeps only real notifications. "desc" sorts newest first, any
     * other non-null order sorts ascending, and null leaves the map's iteration order. Returns
     * null for a missing context, a null map or any exception.
     */
    static ArrayList<NotificationData> get_notifications_data(Context context, String sort_order) {

        if (context != null) {
            
            ArrayList<NotificationData> data_list = new ArrayList<>();
        
            try {
    
                Map<String, ?> all_notifications = shared_preferences.get_all(context, PREFERENCES_CONTAINER);
    
                if (all_notifications != null) {
    
                    for (Map.Entry<String,?> entry : all_notifications.entrySet()) {
    
                        // Entries written by save_string are strings already; any other stored
                        // type turns into its string form, which then fails to parse or lacks
                        // is_notification and is dropped.
                        String val = entry.getValue().toString();
    
                        NotificationData data = new NotificationData(val);
                        
                        if (data.is_notification) {
                            data_list.add(data);
                        }
                    }
                    
                    // sort items
                    if (sort_order != null) {
                        // The comparison is case-sensitive, so "DESC" sorts ascending.
                        if (sort_order.equals("desc")) Collections.sort(data_list, new sort_desc());
                        else Collections.sort(data_list, new sort_asc());
                    }
    
                    return data_list;
                }
    
            } catch (Exception e) {
                print_debug("get_notifications_data exception: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
    
            return null;
        
        } else print_debug("get_notifications_data no context");
        return null;
    }
    
    /**
     * Removes stored entries whose dispatch time has passed; it does not touch alarms or the
     * status bar.
     */
    static void clear_expired_data(Context context) {

        if (context != null) {
            
            ArrayList<NotificationData> data_notifs = get_notifications_data(context, "desc");
    
            if (data_notifs != null) {
    
                Long current_time = System.currentTimeMillis();
    
                for (NotificationData data : data_notifs) {
    
                    if (data.is_notification) {
                        
                        // Example: dispatch_time 1000 with the current time at 1500 is removed; a
                        // time exactly equal to now also counts as expired.
                        if (data.dispatch_time <= current_time) { // expired
                            
                            // An entry without an id has no key to remove it by, so it stays.
                            if (data.id != null)
                                shared_preferences.remove_key(context, data.id, PREFERENCES_CONTAINER);
                        }
                    }
                }
            }
        
        } else print_debug("clear_expired_data no context");
    }

    /**
     * Cancels every notification this app has posted, whatever id it used.
     */
    static void clear_status_bar(Context context) {

        if (context != null) {
        
            NotificationManagerCompat notification_manager = NotificationManagerCompat.from(context);
            notification_manager.cancelAll();
            
        } else print_debug("clear_status_bar no context");
    }
    
    /**
     * Safe to call repeatedly: registering a channel id that already exists does not create a
     * second channel. The channel id must match the one the builder uses in send_notification.
     */
    private static void create_notification_channel(Context context) {
        if (context != null) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    String package_name = context.getPackageName();
                    String channel_id   = package_name + CHANNEL_ID;
                    String channel_name = "Notifications";
                    int importance      = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel channel = new NotificationChannel(channel_id, channel_name, importance);
                    channel.setDescription("Local notifications");
                    // Register the channel with the system; you can't change the importance
                    // or other notification behaviors after this
                    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                    if (notificationManager != null)
                        notificationManager.createNotificationChannel(channel);

                    print_debug("Creating notifications channel " + "with id: " + channel_id + " with name: " + channel_name);
                } catch (Exception e) {
                    print_debug("Exception create_notification_channel");
                    e.printStackTrace();
                }
            } else {
                print_debug("No need to create channel - API less than 26 (" + Build.VERSION.SDK_INT + ")");
            }
        } else print_debug("no context");
    }
    
    /**
     * Returns without posting when context, data or text is null, when no icon resource exists, or
     * when the notification permission is denied. Id choice: notification_id, else a fresh counter
     * value when unique_id is set, else 1001.
     */
    static void send_notification(Context context, NotificationData data) {
        print_debug("send_notification");

        if (context != null) {
            if (data != null) {
                if (data.text != null) {

                    String package_name = context.getPackageName();
                    // Example: notification_id null and unique_id true gives 10001 on the first
                    // call in the process, then 10002; unique_id false gives 1001 every time.
                    int notification_id = data.notification_id != null ? data.notification_id : Notifications.get_notification_id(data.unique_id);

                    String title = data.title;
                    if (title == null) {
                        // try to get a title defined in the app resources, if any
                        int resource_id = context.getResources().getIdentifier("notification_title", "string", package_name);

                        if (resource_id != 0) {
                            title = context.getResources().getString(resource_id);
                        }

                        if (title == null) {
                            // Last-resort title, so the builder always gets a non-null title.
                            title = "Hi";
                        }
                    }

                    // in case we just have a single notification we will "pretend" it has inbox data as well
                    ArrayList<String> inbox_messages = data.inbox_messages != null ? data.inbox_messages : new ArrayList<>();
                    // Only the locally built list is added to, so a caller-supplied inbox_messages
                    // list is never changed here.
                    if (data.inbox_messages == null) {
                        inbox_messages.add(data.text);
                    }

                    // status bar icon - prefer the dedicated one;
                    // if it's missing we fall back to the app icon
                    int resource_id_statusbar = context.getResources().getIdentifier("corona_statusbar_icon_default", "drawable", package_name);
                    if (resource_id_statusbar == 0) {
                        print_debug("WARNING: corona_statusbar_icon_default not found, falling back to app icon");
                        ApplicationInfo app_info = context.getApplicationInfo();
                        if (app_info != null) resource_id_statusbar = app_info.icon;
                    }
                    // A notification needs a small icon, so without one nothing is posted.
                    if (resource_id_statusbar == 0) { // no icon found at all
                        print_debug("ERROR: no usable notification icon found, skipping notification");
                        return;
                    }

                    // channel id
                    create_notification_channel(context); // once should be enough, but just in case
                    // Must match the id registered in create_notification_channel, or the
                    // notification targets a channel that does not exist.
                    String channel_id = package_name + CHANNEL_ID;

                    // intent
                    Intent notification_intent = new Intent(context, CoronaActivity.class);
                    // CLEAR_TOP with SINGLE_TOP reuses a running CoronaActivity at the top,
                    // delivering the intent to it instead of stacking a new instance.
                    notification_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    
                    String uri_str = "notification://";
                    if (data.url_params != null) {
                        String params = data.url_params;
                        int index = params.indexOf("//");
                        if (index != -1 && index+2 < params.length()) {
                            params = params.substring(index+2);
                        }
                        
                        if (!params.contains("?")) {
                            params = "data?" + params;
                        }
                        uri_str += params;
                    }
    
                    Uri uri = Uri.parse(uri_str);
                    notification_intent.setData(uri);
    
                    notification_intent.putExtra("is_notification", true);
                    notification_intent.putExtra("notification_title", title);
                    notification_intent.putExtra("notification_text", data.text);
                    notification_intent.putExtra("notification_texts", inbox_messages);
                    notification_intent.putExtra("payload", data.payload);
    
                    // Android 12 (API 31, above R) requires each PendingIntent to declare
                    // mutability; UPDATE_CURRENT replaces the extras of a matching existing
                    // intent.
                    int pending_flags = PendingIntent.FLAG_UPDATE_CURRENT;
                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.R) // android 12+
                        pending_flags |= PendingIntent.FLAG_IMMUTABLE;
    
                    // The request code is the notification id, so notifications with different ids
                    // keep separate tap intents, while a repost with the same id overwrites the
                    // old extras.
                    PendingIntent notification_pending_intent = PendingIntent.getActivity(
                        context, notification_id, notification_intent, pending_flags);
    
                    // builder
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel_id)
                    .setSmallIcon(resource_id_statusbar)                                    // required field = an icon
                    .setContentTitle(title)                                                 // required field = title
                    .setContentText(data.text)                                              // required field = text
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(notification_pending_intent)
                        .setAutoCancel(true)
                        .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);

                    // inbox information
                    boolean big_picture_used = false;
                    // data.image is a drawable resource name looked up in this package; if it is
                    // missing or fails to decode, the inbox style below is used.
                    if (Objects.equals(data.style, "image") && data.image != null) {
                        final int resource_id_image = context.getResources().getIdentifier(data.image, "drawable", package_name);

                        if (resource_id_image != 0) {
                            // decode the image, downsampling oversized source images
                            Bitmap picture = decode_notification_image(context, resource_id_image);

                            if (picture != null) {
                                // optionally shrink the large icon
                                // (the full-size bitmap still goes to the BigPictureStyle below)
                                Bitmap large_icon = prescale_images ? scale_large_icon(context, picture) : picture;
                                builder.setLargeIcon(large_icon);

                                NotificationCompat.BigPictureStyle big_picture_style = new NotificationCompat.BigPictureStyle();

                                big_picture_style.bigPicture(picture);
                                // A null big large icon hides the large icon when the notification
                                // is expanded, so the picture is not shown twice.
                                big_picture_style.bigLargeIcon((Bitmap) null);

                                builder.setStyle(big_picture_style);
                                big_picture_used = true;
                            }
                        } else print_debug("WARNING: notification image not found: " + data.image);
                    }

                    // use InboxStyle if big picture is not used
                    if (!big_picture_used) {

                        NotificationCompat.InboxStyle inbox_style = new NotificationCompat.InboxStyle();

                        inbox_style.setBigContentTitle(title);

                        // Example: with 8 messages only the first 6 become lines; the loop still
                        // visits all 8 without adding more.
                        int iterator = 0;
                        for (String message : inbox_messages) {
                            if (iterator < MAX_STACKED_NOTIFICATIONS) {
                                iterator++;

                                inbox_style.addLine(message);
                            }
                        }
    
                        builder.setStyle(inbox_style);
                    }
    
                    // delete notification intent
                    Intent resultIntent = new Intent(context, AlarmReceiver.class);
                    // The delete broadcast fires when the user dismisses the notification; it
                    // shares the request code with the tap intent, but a broadcast and an activity
                    // PendingIntent do not match each other.
                    resultIntent.setAction(package_name + ACTION_DELETE);
    
                    PendingIntent delete_pending_intent = PendingIntent.getBroadcast(context, notification_id, resultIntent, pending_flags);
                    builder.setDeleteIntent(delete_pending_intent);
    
                    // show notification
                    try {
                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
    
                        // the permission exists from API 33 on; older versions post without it
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                            print_debug("WARNING: POST_NOTIFICATIONS permission not granted !!!");
                            return;
                        }
    
                        // Posting with an id already in the status bar replaces that notification.
                        notificationManager.notify(notification_id, builder.build());
                    } catch (Exception e) {
                        print_debug("Exception posting notification: " + e);
                        e.printStackTrace();
                    }

                } else print_debug("no message");
            } else print_debug("null notification data");
        } else print_debug("no context");
    }

    // decodes a drawable for a notification (big picture / large icon)
    // the image dimensions are read first, so oversized images get downsampled
    // at decode time - we just don't keep unnecessary pixels in memory
    private static Bitmap decode_notification_image(Context context, int resource_id) {

        // Two passes: bounds first, then a real decode with a power-of-two sample size. Returns
        // null if decoding fails, throws or runs out of memory.
        try {

            // 1) read dimensions only
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(context.getResources(), resource_id, bounds);

            // If the bounds read fails, the dimensions stay negative, so max_side is negative and
            // scale stays 1.
            int max_side  = Math.max(bounds.outWidth, bounds.outHeight);
            int scale     = 1;

            while (max_side/scale > MAX_IMAGE_SIZE) scale *= 2; // decodeResource needs a power of 2

            if (scale > 1)
                print_debug("notification image is " + bounds.outWidth + "x" + bounds.outHeight + ", downsampling by " + scale);

            // 2) decode (scaled only when needed)
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = scale;

            return BitmapFactory.decodeResource(context.getResources(), resource_id, options);

        } catch (Exception | OutOfMemoryError e) {
            print_debug("ERROR: could not decode notification image");
            e.printStackTrace();
        }

        return null;
    }

    // downsizes the bitmap used as large icon to 64dp (128px on 2x, 192px on 3x displays)
    // the full size bitmap is still used for the BigPictureStyle, so quality is preserved
    private static Bitmap scale_large_icon(Context context, Bitmap source) {

        // A null source passes through as null.
        if (source == null) return null;

        try {

            // Target edge in pixels, for example 128 at density 2 and 192 at density 3; a
            // non-positive result falls back to 256.
            int target = Math.round(LARGE_ICON_DP * context.getResources().getDisplayMetrics().density);
            if (target <= 0) target = 256;

            int width  = source.getWidth();
            int height = source.getHeight();
            int max    = Math.max(width, height);

            // Images already small enough are returned as the same object, unscaled.
            if (max <= target) return source;

            // keep proportions
            float factor = (float) target / (float) max;
            // Example: 1250x750 at target 128 gives factor 0.1024, so 128x77; Math.max keeps a
            // very thin image at least 1 pixel wide.
            int   w      = Math.max(1, Math.round(width  * factor));
            int   h      = Math.max(1, Math.round(height * factor));

            print_debug("prescale large icon: " + width + "x" + height + " -> " + w + "x" + h);

            return Bitmap.createScaledBitmap(source, w, h, true);

        } catch (Exception | OutOfMemoryError e) {
            // keep the full size
            print_debug("could not prescale large icon, passing the full size bitmap");
            e.printStackTrace();
            // On any failure the full-size bitmap is used as the large icon.
            return source;
        }
    }

    /**
     * Needs a positive delay. It assigns a random UUID id when data has none (changing the passed
     * object), fills dispatch_time if unset, stores the JSON and sets the alarm. Returns the id,
     * or null on any rejected input or exception.
     */
    static String schedule_notification(Context context, NotificationData data) {

        print_debug("schedule_notification");
    
        try {
            
            if (context != null) {
            
                if (data != null) {
                    
                    if (data.delay != null && data.delay > 0) {
                        
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                
                        if (alarmManager != null) {
                
                            if (data.id == null)
                                data.id = UUID.randomUUID().toString();
    
                            // A dispatch_time already set is kept. Otherwise, example: delay 60
                            // gives the current time plus 60000 ms.
                            if (data.dispatch_time == null || data.dispatch_time <= 0) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTimeInMillis(System.currentTimeMillis());
                                calendar.add(Calendar.SECOND, data.delay);
    
                                data.dispatch_time = calendar.getTimeInMillis();
                            }
    
                            String msgData = data.getString();
                            
                            // Saved before the alarm is set so AlarmReceiver can load it through
                            // preferences_key. If a later step throws, the entry stays stored and
                            // null is returned.
                            shared_preferences.save_string(context, data.id, msgData, PREFERENCES_CONTAINER);
                            
                            print_debug("save msg_data (" + data.id + "): " + msgData);
    
                            String package_name = context.getPackageName();
                
                            Intent alarmIntent = new Intent(context, AlarmReceiver.class);
                            alarmIntent.putExtra("title", data.title);
                            alarmIntent.putExtra("text" , data.text);
                            alarmIntent.putExtra("preferences_key", data.id);
                            // Extras do not take part in PendingIntent matching and the request
                            // code is always 0, so this id-based URI is what keeps each alarm
                            // distinct. Scheduling the same id again replaces the earlier alarm.
                            alarmIntent.setData(Uri.parse("custom://" + data.id));
                            alarmIntent.setAction(package_name + ACTION_SHOW);
    
                            int pending_flags = PendingIntent.FLAG_UPDATE_CURRENT;
                            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.R) // android 12+
                                pending_flags |= PendingIntent.FLAG_IMMUTABLE;
    
                            // Request code 0, this action and this URI must be rebuilt exactly by
                            // the cancel methods, or AlarmManager.cancel will not find the alarm.
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, pending_flags);

                           if (exact_mode) {
                               // Before Android 12 exact alarms need no permission. From then on,
                               // without the user's leave this falls back to an inexact alarm
                               // rather than failing.
                               if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.R || alarmManager.canScheduleExactAlarms()) {
                                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, data.dispatch_time, pendingIntent);
                               } else {
                                    print_debug("WARNING: missing SCHEDULE_EXACT_ALARM permission, setting in default mode");
                                    alarmManager.set(AlarmManager.RTC_WAKEUP, data.dispatch_time, pendingIntent);
                                }
                            } else alarmManager.set(AlarmManager.RTC_WAKEUP, data.dispatch_time, pendingIntent);
    
                            return data.id;
                        }
                        else print_debug("no alarm manager");
                    }
                    else print_debug("invalid delay: " + data.delay);
                }
                else print_debug("null notification data");
            }
            else print_debug("no context");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    
        return null;
    }

    /**
     * Clears the status bar, cancels the alarm for every stored key, then empties the container.
     * The container is emptied even when there is no alarm manager, unless an exception is thrown
     * first.
     */
    static void clear_notifications(Context context) {

        print_debug("clear_notifications");

        try {

            if (context != null) {
            
                String package_name = context.getPackageName();
                
                clear_status_bar(context);
                
                AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                
                if (alarmManager != null) {
    
                    Map<String, ?> all_notifications = shared_preferences.get_all(context, PREFERENCES_CONTAINER);

                    if (all_notifications != null) {
                        for(String key : all_notifications.keySet()){

                            if (key != null) {
                                print_debug("cancel scheduled notification: " + key);
                                
                                Intent alarmIntent = new Intent(context, AlarmReceiver.class);
                                // Mirrors the intent from schedule_notification in component, data
                                // and action; the missing extras do not matter for matching.
                                alarmIntent.setData(Uri.parse("custom://" + key));
                                alarmIntent.setAction(package_name + ACTION_SHOW);
                
                                int pending_flags = PendingIntent.FLAG_UPDATE_CURRENT;
                                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.R) // android 12+
                                    pending_flags |= PendingIntent.FLAG_IMMUTABLE;
                                PendingIntent intent = PendingIntent.getBroadcast(context, 0, alarmIntent, pending_flags);
                                alarmManager.cancel(intent);
                            }
                        }
                    }
                }
                else print_debug("no alarm manager");

                // Runs after the cancel loop, which needs the stored keys to rebuild each alarm's
                // intent.
                shared_preferences.clear_all(context, PREFERENCES_CONTAINER);
            }
            else print_debug("no context");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // clear notifications by tag, group or index
    static void clear_notifications_by_key(Context context, String key, String value) {
        
        // Matches stored entries by "tag", "group" or "index" (the id); any other key matches
        // nothing. Example: key "group", value "daily" cancels and forgets every entry in group
        // "daily". The status bar is left alone.
        print_debug("clear_notifications_by_key: " + key + " = " + value);

        if (key == null) {
            print_debug("no key provided");
            return;
        }

        if (value == null) {
            print_debug("no value provided");
            return;
        }

        if (context != null) {

            try {

                String package_name = context.getPackageName();
            
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            
                if (alarmManager != null) {

                    // A null order skips sorting, since every match is handled anyway.
                    ArrayList<NotificationData> data_list = get_notifications_data(context, null);
                    if (data_list != null) {
                        
                        for (NotificationData data : data_list) {
                            
                            if (data.is_notification) {

                                String check = null;

                                // Arrow cases do not fall through; an unsupported key leaves check
                                // null, so the entry is skipped.
                                switch (key) {
                                    case "tag" -> check = data.tag;
                                    case "group" -> check = data.group;
                                    case "index" -> check = data.id;
                                    default -> print_debug("unsupported key: " + key);
                                }
                                
                                // A case-sensitive, exact comparison; entries whose field is null
                                // never match.
                                if (check != null && check.equals(value)) {
                                    
                                    String id = data.id;
                                    if (id != null) {
                                        print_debug("cancel scheduled notification by key: " + id);
    
                                        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
                                        alarmIntent.setData(Uri.parse("custom://" + id));
                                        alarmIntent.setAction(package_name + ACTION_SHOW);
    
                                        int pending_flags = PendingIntent.FLAG_UPDATE_CURRENT;
                                        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.R) // android 12+
                                            pending_flags |= PendingIntent.FLAG_IMMUTABLE;
                                        PendingIntent intent = PendingIntent.getBroadcast(context, 0, alarmIntent, pending_flags);
                                        alarmManager.cancel(intent);
    
                                        // The stored entry is removed only after its alarm is
                                        // cancelled; with no alarm manager nothing is removed at
                                        // all.
                                        shared_preferences.remove_key(context, id, PREFERENCES_CONTAINER);
                                    }
                                }
                            }
                        }
                    }
                }
                else print_debug("no alarm manager");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else print_debug("no context");
    }
}
