/*
 * Bridges Lua calls from a Corona app to a Google Play Games Services client. When the library is
 * loaded, invoke registers the named Lua functions and fetches the shared GpgsClient. Lua must
 * then call init, which stores the activity, checks whether Play Services is available and
 * initializes the client. Most action functions hand a fixed action string to request, which
 * checks that state, reads the Lua params table and an optional listener, then runs the matching
 * client call on the UI thread. Failures are reported as GpgsEvent dispatches rather than return
 * values, and SetDebugMode shares one logging flag with the client, GpgsEvent and lua_utils.
 */
package plugin.cydenia.gpgs;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.cydenia.utils.lua_utils;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.Hashtable;

/**
 * Implements the Lua interface for the plugin.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
    private static final String PLUGIN_VERSION = "plugin.cydenia.gpgs 1.04";
    private static final String TAG = "plugin.gpgs 1.04";
    /**
     * Gates print_debug output; only SetDebugMode changes it, and that function also copies the
     * value into the client, GpgsEvent and lua_utils.
     */
    private boolean debug_mode = false;
    /**
     * Set by init from the Play Services availability check; while false, request rejects every
     * action with gpgs_not_available and is_connected reports false.
     */
    private boolean gpgs_available = false;
    /**
     * Becomes true in init once both activity and client exist, even when Play Services then
     * proves unavailable, so request reports gpgs_not_available rather than gpgs_not_initialized
     * in that case.
     */
    private boolean initialized = false;
    /**
     * Stored by init and used by request to post client work onto the UI thread.
     */
    private CoronaActivity coronaActivity;
    private int fListener = -1;
    /**
     * Fetched in invoke when the library is registered, so init finds it null if registration has
     * not run first.
     */
    private GpgsClient gpgsClient;

    public LuaLoader() {
        /* Register this plugin into Corona's global list of runtime event listeners,
         * so that the onLoaded(), onStarted(), onSuspended(), onResumed()
         * and onExiting() functions below get called.
         */
        CoronaEnvironment.addRuntimeListener(this);
    }

    /* some utils */

    private void print_debug(String msg) {
        // Writes to standard output, prefixed with TAG, only while debug_mode is on.
        if (debug_mode)
            System.out.println(TAG + ": " + msg);
    }

    /**
     * Checks the plugin state and runs the given request action on the UI thread.
     *
     * @param L Lua state holding the params table
     * @param action action
     */
    private void request(LuaState L, String action) {
        // The checks below run in a fixed order and stop at the first failure, so each call yields
        // at most one "request" error event. Each failing check returns before the params table is
        // read and before any listener reference is created.
        print_debug("request");
        if (!initialized) {
            GpgsEvent.dispatch("request", "error", action, "gpgs_not_initialized");
            return;
        }
        if (!gpgs_available) {
            GpgsEvent.dispatch("request", "error", action, "gpgs_not_available");
            return;
        }

        if (coronaActivity == null) {
            print_debug("no activity");
            GpgsEvent.dispatch("request", "error", action, "no_activity");
            return;
        }
        if (gpgsClient == null) {
            print_debug("no client");
            GpgsEvent.dispatch("request", "error", action, "no_client");
            return;
        }
        // The null action check comes last, so a null action on an uninitialized plugin is
        // reported as gpgs_not_initialized, not no_action.
        if (action == null) {
            print_debug("no action");
            GpgsEvent.dispatch("request", "error", null, "no_action");
            return;
        }

        // Wraps the table at stack index 1 while the Lua call is still active; its getters are
        // called later, inside the Runnable.
        final lua_utils.lua_params params = new lua_utils.lua_params(L, 1);
        if (debug_mode)
            params.print_params();
        // A listener object is built only when the table holds a function under "listener";
        // otherwise client methods receive null.
        Integer ref = params.get_function_ref("listener");
        final lua_utils.lua_listener listener = (ref != null) ? new lua_utils.lua_listener(ref, "gpgs_event") : null;
        // The switch runs later on the UI thread and the Lua function has already returned no
        // values, so results reach Lua only through the listener or GpgsEvent.
        coronaActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The labels must match the strings passed by the wrapper classes below.
                switch (action) {
                    /* core */
                    case "sign_in": {
                        // One action covers both paths: for example {silent=true} ends in the same
                        // client call as the silent_sign_in action.
                        boolean silent = params.get_boolean("silent");
                        print_debug("is silent sign in: " + silent);
                        if (silent)
                            gpgsClient.silent_sign_in();
                        else
                            gpgsClient.sign_in();
                    }
                    break;
                    case "silent_sign_in":
                        gpgsClient.silent_sign_in();
                        break;
                    case "sign_out": {
                        // The full_signout flag from the table is handed to the client unchanged.
                        boolean full_signout = params.get_boolean("full_signout");
                        print_debug("is full sign out: " + full_signout);
                        gpgsClient.sign_out(full_signout);
                    }
                    break;
                    /* leaderboards */
                    case "leaderboards_show": {
                        // Passes the leaderboard_id string as read, which lets the client choose
                        // what to show.
                        String lb_id = params.get_string("leaderboard_id");
                        gpgsClient.show_leaderboards(lb_id);
                    }
                    break;
                    case "leaderboards_submit": {
                        String lb_id = params.get_string("leaderboard_id");
                        // The score is read as a Long to cover the full leaderboard score range
                        // and is passed as read, together with the listener.
                        Long score = params.get_long("score");
                        gpgsClient.submit_leaderboard_score(lb_id, score, listener);
                    }
                    break;
                    /* achievements */
                    case "achievements_show":
                        gpgsClient.show_achievements();
                        break;
                    case "achievements_increment": {
                        String achievement_id = params.get_string("achievement_id");
                        // steps and immediate are read from the table and forwarded with the
                        // listener; immediate chooses between the client's two increment modes.
                        Integer steps = params.get_integer("steps");
                        boolean immediate = params.get_boolean("immediate");
                        gpgsClient.increment_achievement(achievement_id, steps, immediate, listener);
                    }
                    break;
                    case "achievements_unlock": {
                        String achievement_id = params.get_string("achievement_id");
                        boolean immediate = params.get_boolean("immediate");
                        gpgsClient.unlock_achievement(achievement_id, immediate, listener);
                    }
                    break;
                    case "achievements_load": {
                        // The Lua key "reload" supplies the client's force_reload flag.
                        boolean force_reload = params.get_boolean("reload");
                        gpgsClient.load_achievements(force_reload, listener);
                    }
                    break;
                    /* snapshots */
                    case "snapshots_show": {
                        // Lua key names differ from the client's parameter names: allow_add,
                        // allow_delete and limit map to the add button, delete button and maximum
                        // snapshot count.
                        String title = params.get_string("title");
                        boolean allow_add_button = params.get_boolean("allow_add");
                        boolean allow_delete_button = params.get_boolean("allow_delete");
                        Integer max_snapshots = params.get_integer("limit");
                        gpgsClient.show_snapshots_ui(title, allow_add_button, allow_delete_button, max_snapshots);
                    }
                    break;
                    case "snapshots_open": {
                        String file_name = params.get_string("filename");
                        boolean create_if_not_found = params.get_boolean("create");
                        // conflict_policy is forwarded as the Integer read from the table, without
                        // mapping.
                        Integer conflict_policy = params.get_integer("conflict_policy");
                        gpgsClient.open_snapshot(file_name, create_if_not_found, conflict_policy, listener);
                    }
                    break;
                    case "snapshots_save": {
                        String file_name = params.get_string("filename");
                        boolean create_if_not_found = params.get_boolean("create");
                        Integer conflict_policy = params.get_integer("conflict_policy");
                        // The Lua key "contents" carries the snapshot body as a string; note that
                        // the client's argument order differs from the read order here.
                        String content = params.get_string("contents");
                        String description = params.get_string("description");
                        gpgsClient.save_snapshot(file_name, create_if_not_found, content, description, conflict_policy, listener);
                    }
                    break;
                    // An unknown action is only logged; no error event is dispatched and any
                    // listener goes unused.
                    default:
                        print_debug("bad request action: " + action);
                        break;
                }

            }
        });
    }

    /* lua functions */

    @Override
    public int invoke(LuaState L) {
        // Entry point for loading the library: builds the Lua function table, 16 entries, each
        // exposed under its getName string.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
                new init(),
                new sign_in(),
                new silent_sign_in(),
                new sign_out(),
                new is_connected(),
                new leaderboards_show(),
                new leaderboards_submit(),
                new achievements_show(),
                new achievements_increment(),
                new achievements_unlock(),
                new achievements_load(),
                new snapshots_show(),
                new snapshots_open(),
                new snapshots_save(),
                new SetDebugMode(),
                new parse_params()
        };
        // The module name comes from argument 1. register leaves the new module table on the
        // stack, which is why this returns 1.
        String libName = L.toString( 1 );
        L.register( libName, luaFunctions );

        // getInstance supplies the shared client; init and every request depend on it being set
        // here.
        gpgsClient = GpgsClient.getInstance();
        return 1;
    }

    private class init implements NamedJavaFunction {
        @Override
        public String getName() {
            return "init";
        }

        @Override
        public int invoke(LuaState L) {
            // Returns one boolean to Lua: true only when the activity, the client and Play
            // Services are all present; every false case also dispatches a "plugin" fatal_error
            // event.
            print_debug("init");
            // The activity is fetched again on each init call, so a repeated call picks up the
            // current activity.
            coronaActivity = CoronaEnvironment.getCoronaActivity();
            if (coronaActivity == null) {
                print_debug("no activity");
                L.pushBoolean(false);
                GpgsEvent.dispatch("plugin", "fatal_error", "init", "no_activity");
            } else if (gpgsClient == null) {
                print_debug("no gpgsClient");
                L.pushBoolean(false);
                GpgsEvent.dispatch("plugin", "fatal_error", "init", "no_client");
            } else {
                // initialized is set before the availability check, so later requests get
                // gpgs_not_available rather than gpgs_not_initialized if the check fails.
                initialized = true;
                lua_utils.lua_params params = new lua_utils.lua_params(L, 1);
                // show_unavailable_dialog from the params table lets the availability check show
                // its own dialog to the user.
                boolean show_unavailable_dialog = params.get_boolean("show_unavailable_dialog");
                gpgs_available = gpgsClient.isGooglePlayServicesAvailable(coronaActivity, show_unavailable_dialog);
                if (gpgs_available) {
                    print_debug("GPGS available");
                    // The client is initialized only on the available path; an unavailable device
                    // never reaches gpgsClient.init.
                    gpgsClient.init(coronaActivity);
                    L.pushBoolean(true);
                } else {
                    print_debug("GPGS not available");
                    GpgsEvent.dispatch("plugin", "fatal_error", "init", "gpgs_not_available");
                    L.pushBoolean(false);
                }
            }

            return 1;
        }
    }

    private class is_connected implements NamedJavaFunction {
        @Override
        public String getName() {
            return "is_connected";
        }

        @Override
        public int invoke(LuaState L) {
            // Always pushes a boolean and never dispatches an event: false when the client is
            // missing or Play Services is unavailable, otherwise whatever the client reports as
            // the sign-in state.
            boolean is_connected;
            if (gpgsClient == null) {
                print_debug("no gpgsClient");
                is_connected = false;
            } else if (gpgs_available) {
                is_connected = gpgsClient.is_signed_in();
            } else {
                is_connected = false;
            }
            print_debug("is_connected: " + is_connected);
            L.pushBoolean(is_connected);
            return 1;

        }
    }

    /* core */

    private class sign_in implements NamedJavaFunction {
        @Override
        public String getName() {
            return "sign_in";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("sign_in");
            // Each wrapper below follows this pattern: log, call request with a fixed action
            // string, return no Lua values. The string must match a switch label in request.
            request(L, "sign_in");
            return 0;
        }
    }

    private class silent_sign_in implements NamedJavaFunction {
        @Override
        public String getName() {
            return "silent_sign_in";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("silent_sign_in");
            // Always takes the silent path, whatever a silent key in the table says.
            request(L, "silent_sign_in");
            return 0;
        }
    }

    private class sign_out implements NamedJavaFunction {
        @Override
        public String getName() {
            return "sign_out";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("sign_out");
            // request reads full_signout from the table to choose the kind of sign-out.
            request(L, "sign_out");
            return 0;
        }
    }

    /* leaderboards */

    private class leaderboards_show implements NamedJavaFunction {
        @Override
        public String getName() {
            return "leaderboards_show";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("leaderboards_show");
            // Expects leaderboard_id in the table.
            request(L, "leaderboards_show");
            return 0;
        }
    }

    private class leaderboards_submit implements NamedJavaFunction {
        @Override
        public String getName() {
            return "leaderboards_submit";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("leaderboards_submit");
            // Expects leaderboard_id, score and an optional listener in the table.
            request(L, "leaderboards_submit");
            return 0;
        }
    }

    /* achievements */

    private class achievements_show implements NamedJavaFunction {
        @Override
        public String getName() {
            return "achievements_show";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("achievements_show");
            // Needs no table keys; it still goes through every check in request.
            request(L, "achievements_show");
            return 0;
        }
    }

    private class achievements_increment implements NamedJavaFunction {
        @Override
        public String getName() {
            return "achievements_increment";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("achievements_increment");
            // Expects achievement_id, steps, immediate and an optional listener.
            request(L, "achievements_increment");
            return 0;
        }
    }

    private class achievements_unlock implements NamedJavaFunction {
        @Override
        public String getName() {
            return "achievements_unlock";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("achievements_unlock");
            // Expects achievement_id, immediate and an optional listener.
            request(L, "achievements_unlock");
            return 0;
        }
    }

    private class achievements_load implements NamedJavaFunction {
        @Override
        public String getName() {
            return "achievements_load";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("achievements_load");
            // Expects reload and an optional listener.
            request(L, "achievements_load");
            return 0;
        }
    }

    /* snapshots */

    private class snapshots_show implements NamedJavaFunction {
        @Override
        public String getName() {
            return "snapshots_show";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("snapshots_show");
            // Expects title, allow_add, allow_delete and limit.
            request(L, "snapshots_show");
            return 0;
        }
    }

    private class snapshots_open implements NamedJavaFunction {
        @Override
        public String getName() {
            return "snapshots_open";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("snapshots_open");
            // Expects filename, create, conflict_policy and an optional listener.
            request(L, "snapshots_open");
            return 0;
        }
    }

    private class snapshots_save implements NamedJavaFunction {
        @Override
        public String getName() {
            return "snapshots_save";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("snapshots_save");
            // Expects filename, create, conflict_policy, contents, description and an optional
            // listener.
            request(L, "snapshots_save");
            return 0;
        }
    }

    /* general */

    private class SetDebugMode implements NamedJavaFunction {
        @Override
        public String getName() {
            return "SetDebugMode";
        }

        @Override
        public int invoke(LuaState L) {
            // Reads argument 1 with checkBoolean, so a non-boolean argument raises a Lua error
            // before any flag changes.
            debug_mode = L.checkBoolean(1);
            // The null guard covers a call made before invoke has set gpgsClient; the static flags
            // are still updated.
            if (gpgsClient != null)
                gpgsClient.debug_mode = debug_mode;
            GpgsEvent.debug_mode = debug_mode;
            lua_utils.debug_mode = debug_mode;
            return 0;
        }
    }

    private class parse_params implements NamedJavaFunction {
        @Override
        public String getName() {
            return "parse_params";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("parse_params");
            // Prints the params table. If "function_param" holds a function, it sends that
            // function a callback event with fixed fields (action "test", bool true, num 44).
            lua_utils.lua_params params = new lua_utils.lua_params(L, 1);
            params.print_params();
            Integer f_listener = params.get_function_ref("function_param");
            if (f_listener != null) {
                Hashtable<Object, Object> tEvent = new Hashtable<Object, Object>();
                tEvent.put("name", "callback");
                tEvent.put("action", "test");
                tEvent.put("bool", true);
                tEvent.put("num", 44);
                lua_utils.dispatchEvent(f_listener, tEvent);
            }

            // Each of six keys is read through the boolean, string, integer and double getters,
            // showing how lua_params converts a value of one Lua type into each Java type; the
            // output appears only in debug mode.
            print_debug("boolean test:");
            print_debug("f_silent: " + params.get_boolean("f_silent"));
            print_debug("t_silent: " + params.get_boolean("t_silent"));
            print_debug("f_silent_string: " + params.get_boolean("f_silent_string"));
            print_debug("t_silent_string: " + params.get_boolean("t_silent_string"));
            print_debug("f_silent_int: " + params.get_boolean("f_silent_int"));
            print_debug("t_silent_int: " + params.get_boolean("t_silent_int"));
            print_debug("string test:");
            print_debug("f_silent: " + params.get_string("f_silent"));
            print_debug("t_silent: " + params.get_string("t_silent"));
            print_debug("f_silent_string: " + params.get_string("f_silent_string"));
            print_debug("t_silent_string: " + params.get_string("t_silent_string"));
            print_debug("f_silent_int: " + params.get_string("f_silent_int"));
            print_debug("t_silent_int: " + params.get_string("t_silent_int"));
            print_debug("integer test:");
            print_debug("f_silent: " + params.get_integer("f_silent"));
            print_debug("t_silent: " + params.get_integer("t_silent"));
            print_debug("f_silent_string: " + params.get_integer("f_silent_string"));
            print_debug("t_silent_string: " + params.get_integer("t_silent_string"));
            print_debug("f_silent_int: " + params.get_integer("f_silent_int"));
            print_debug("t_silent_int: " + params.get_integer("t_silent_int"));
            print_debug("double test:");
            print_debug("f_silent: " + params.get_double("f_silent"));
            print_debug("t_silent: " + params.get_double("t_silent"));
            print_debug("f_silent_string: " + params.get_double("f_silent_string"));
            print_debug("t_silent_string: " + params.get_double("t_silent_string"));
            print_debug("f_silent_int: " + params.get_double("f_silent_int"));
            print_debug("t_silent_int: " + params.get_double("t_silent_int"));
            return 0;
        }
    }

    /**
     * Called when this plugin is being loaded into the Corona Runtime.
     *
     * @param runtime The Corona runtime being started.
     */
    @Override
    public void onLoaded(CoronaRuntime runtime) {
        // The lifecycle callbacks only log, except onExiting.
        print_debug("onLoaded");
    }

    /**
     * Called when the Corona runtime has started up.
     *
     * @param runtime The Corona runtime that has started.
     */
    @Override
    public void onStarted(CoronaRuntime runtime) {
        print_debug("onStarted");
    }

    /**
     * Called when the Corona runtime has been suspended.
     *
     * @param runtime The Corona runtime that has been suspended.
     */
    @Override
    public void onSuspended(CoronaRuntime runtime) {
        print_debug("onSuspended");
    }

    /**
     * Called when the Corona runtime has been resumed.
     *
     * @param runtime The Corona runtime that has been resumed.
     */
    @Override
    public void onResumed(CoronaRuntime runtime) {
        print_debug("onResumed");
    }

    /**
     * Called just before the Corona runtime terminates.
     *
     * @param runtime The Corona runtime that is being terminated.
     */
    @Override
    public void onExiting(CoronaRuntime runtime) {
        print_debug("onExiting");
        // Deletes the Lua registry reference held in fListener, then restores the -1 value it
        // starts with.
        CoronaLua.deleteRef(runtime.getLuaState(), fListener);
        fListener = -1;
    }
}
