/*
 * Drives the dashboard's environment badge. Seven taps open the technician PIN prompt, and six do
 * not. The test first rejects a wrong PIN against the built-in one. It then writes a PIN hash into
 * shared preferences and checks that the matching PIN reaches the live-environment confirmation.
 * Finally five wrong entries lock the prompt, after which taps only bring back the locked toast
 * and the environment stays LOCAL. Each test gets a fresh host in setUp and closes it in tearDown.
 */
package com.mivabex.z80hardwaretest.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.mivabex.z80hardwaretest.HawkerEnvironmentStore;
import com.mivabex.z80hardwaretest.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class EnvironmentBadgeTest {
    private AdminTestHost host;

    @Before
    public void setUp() throws Exception {
        host = new AdminTestHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void sevenBadgeTapsAskForTheTechnicianPinAProvisionedOneReplacesTheBuiltInAndFiveWrongOnesLockIt() {
        View badge = host.activity.findViewById(R.id.environmentBadge);
        // Six taps is one short of what askForPin uses, so no alert dialog may exist yet.
        for (int tap = 0; tap < 6; tap++) badge.performClick();
        assertNull(ShadowAlertDialog.getLatestDialog());
        // Nothing provisioned: the built-in PIN is asked for, and 5193 is not it.
        AlertDialog prompt = askForPin(badge);
        EditText pin = editText(prompt.getWindow().getDecorView());
        pin.setText("5193");
        // The rejection is checked through the field's error text, and the prompt is then
        // cancelled with its negative button.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(host.activity.getString(R.string.admin_technician_pin_incorrect),
                pin.getError().toString());
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // The device is provisioned with the SHA-256 of its own technician PIN, 5193.
        host.activity.getSharedPreferences("z80_technician_verification", Context.MODE_PRIVATE)
                .edit().putString("pin_hash",
                        "a580f210e5e622d2df90102c9ec7e074c81a323f28c2ce0256aab2edbde69b54").commit();
        prompt = askForPin(badge);
        editText(prompt.getWindow().getDecorView()).setText("5193");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs pending main-thread work so the confirmation dialog exists before the latest dialog
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The confirmation title is formatted with the live environment's name, which shows the
        // accepted PIN leads to the switch-to-live question.
        assertEquals(host.activity.getString(R.string.admin_environment_confirmation_title,
                host.activity.getString(R.string.admin_environment_live)),
                shadowOf(confirm).getTitle().toString());
        // Declining the confirmation is what keeps the environment LOCAL for the final assertion.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        prompt = askForPin(badge);
        pin = editText(prompt.getWindow().getDecorView());
        // After attempts 1 to 4 the prompt is still showing; the fifth wrong entry closes it.
        for (int attempt = 1; attempt <= 5; attempt++) {
            pin.setText("12");
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(attempt < 5, prompt.isShowing());
        }
        // The locked text is formatted with 15L and must equal the toast raised when the fifth
        // attempt fails.
        String locked = host.activity.getString(R.string.admin_technician_pin_locked, 15L);
        assertEquals(locked, ShadowToast.getTextOfLatestToast());
        // After the reset, the later toast assertion can only pass if the taps below raise the
        // locked toast again.
        ShadowToast.reset();
        for (int tap = 0; tap < 7; tap++) badge.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // While locked, seven taps open no new dialog: the latest one is still the closed prompt.
        assertSame(prompt, ShadowAlertDialog.getLatestDialog());
        assertEquals(locked, ShadowToast.getTextOfLatestToast());
        assertEquals(HawkerEnvironmentStore.Environment.LOCAL,
                new HawkerEnvironmentStore(host.activity).getEnvironment());
    }

    /**
     * Taps seven times and idles the looper. It returns whatever dialog is newest, so callers rely
     * on the prompt having opened.
     */
    private static AlertDialog askForPin(View badge) {
        for (int tap = 0; tap < 7; tap++) badge.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Depth-first search that returns the first EditText in view's subtree, or null when there is
     * none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                EditText found = editText(((ViewGroup) view).getChildAt(index));
                if (found != null) return found;
            }
        }
        return null;
    }
}
