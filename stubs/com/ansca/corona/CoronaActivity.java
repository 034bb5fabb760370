/*
 * Stand-in for the Corona host's CoronaActivity (the Corona runtime is an engine: not rebuilt).
 * onCreate lays an overlay FrameLayout over the content, creates the runtime, tells the runtime
 * listeners onLoaded, runs the Lua file named by the launching Intent's data (file path) as the
 * app's main.lua, then tells them onStarted. Activity results are handed to the handler that was
 * registered under their request code.
 */
package com.ansca.corona;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class CoronaActivity extends Activity {
    public interface OnActivityResultHandler {
        void onHandleActivityResult(CoronaActivity activity, int requestCode, int resultCode, Intent data);
    }

    private final Map<Integer, OnActivityResultHandler> result_handlers = new HashMap<>();
    private int next_request_code = 1;
    private FrameLayout overlay_view;
    private CoronaRuntime runtime;
    private CoronaRuntimeTaskDispatcher dispatcher;
    private boolean suspended = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        content.addView(new View(this));
        overlay_view = new FrameLayout(this);
        content.addView(overlay_view);
        setContentView(content);

        CoronaEnvironment.activity = this;
        runtime = new CoronaRuntime();
        dispatcher = new CoronaRuntimeTaskDispatcher(runtime);
        for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
            listener.onLoaded(runtime);
        }
        // Corona's own activity runs the main.lua packaged with the app. This stub instead reads
        // the script from the file path in the launching Intent's data. Without data it runs no
        // script, but it still tells the listeners onStarted.
        Uri main_lua = getIntent().getData();
        if (main_lua != null) {
            try {
                String chunk = new String(Files.readAllBytes(Paths.get(main_lua.getPath())), StandardCharsets.UTF_8);
                runtime.runScript(chunk, "@" + main_lua.getLastPathSegment());
            } catch (IOException e) {
                System.out.println("cannot read " + main_lua.getPath() + ": " + e);
            }
        }
        for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
            listener.onStarted(runtime);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        suspended = true;
        for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
            listener.onSuspended(runtime);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (suspended) {
            suspended = false;
            for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
                listener.onResumed(runtime);
            }
        }
    }

    @Override
    protected void onDestroy() {
        for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
            listener.onExiting(runtime);
        }
        if (CoronaEnvironment.activity == this) {
            CoronaEnvironment.activity = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        OnActivityResultHandler handler = result_handlers.get(requestCode);
        if (handler != null) {
            handler.onHandleActivityResult(this, requestCode, resultCode, data);
        }
    }

    public FrameLayout getOverlayView() {
        return overlay_view;
    }

    public CoronaRuntimeTaskDispatcher getRuntimeTaskDispatcher() {
        return dispatcher;
    }

    /** Returns a fresh request code, under which results reach the handler. */
    public int registerActivityResultHandler(OnActivityResultHandler handler) {
        int code = next_request_code++;
        result_handlers.put(code, handler);
        return code;
    }

    public void unregisterActivityResultHandler(OnActivityResultHandler handler) {
        result_handlers.values().removeIf(h -> h == handler);
    }
}
