package com.mivabex.z80hardwaretest;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/**
 * The terminal runs as a kiosk: every window hides the status and navigation bars, which come
 * back only for a swipe, and the dashboard keeps the task locked where device policy allows it.
 */
public final class AppDisplayMode {
    private static final boolean IMMERSIVE_KIOSK = true;

    private AppDisplayMode() {}

    public static boolean isImmersiveKioskEnabled() {
        return IMMERSIVE_KIOSK;
    }

    /** Safe with a null window (a dialog that has none yet). */
    @SuppressWarnings("deprecation")
    public static void apply(Window window) {
        if (window == null || !IMMERSIVE_KIOSK) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Through the decor view, which the window creates if it has none yet (before
            // setContentView its insets controller is not there).
            WindowInsetsController controller = window.getDecorView().getWindowInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
            return;
        }
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }
}
