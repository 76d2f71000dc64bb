package com.mivabex.z80hardwaretest.admin;

import static com.mivabex.z80hardwaretest.admin.AdminTestHost.click;
import static com.mivabex.z80hardwaretest.admin.AdminTestHost.row;
import static com.mivabex.z80hardwaretest.admin.AdminTestHost.settle;
import static com.mivabex.z80hardwaretest.admin.AdminTestHost.text;
import static com.mivabex.z80hardwaretest.admin.AdminTestHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;

import com.mivabex.z80hardwaretest.AppLanguageManager;
import com.mivabex.z80hardwaretest.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class StallAdminJobsTest {
    private AdminTestHost host;

    @Before
    public void setUp() throws Exception {
        host = new AdminTestHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Returns the backend's stall object itself, fetched under the lock; callers read it only
     * after settling.
     */
    private JSONObject stall() {
        synchronized (host.backend.state.lock) {
            return host.backend.state.stall;
        }
    }

    /**
     * Assumes the newest dialog is an AlertDialog; any other kind fails the cast.
     */
    private static AlertDialog alert() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Waits on the admin dialog's busy overlay, not the alert's.
     */
    private static void positive(Dialog admin, AlertDialog alert) {
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(admin);
    }

    @Test
    public void openCloseStallAndSetPreparationTime() throws Exception {
        Dialog admin = host.openSignedIn(StallAdminController.StartDestination.MENU);
        // The first press opens the stall directly; the second closes it only after the
        // confirmation's positive button.
        click(admin, R.id.adminOpenButton);
        assertTrue(stall().getBoolean("open"));
        assertEquals(host.activity.getString(R.string.admin_open), text(admin, R.id.adminOpenButton));
        click(admin, R.id.adminOpenButton);
        positive(admin, alert());
        assertFalse(stall().getBoolean("open"));

        click(admin, R.id.adminPrepButton);
        // List item 1 is expected to store 20 preparation minutes, and item 5 opens the custom
        // minutes editor.
        shadowOf(alert()).clickOnItem(1);
        settle(admin);
        assertEquals(20, stall().getInt("preparationMinutes"));
        click(admin, R.id.adminPrepButton);
        shadowOf(alert()).clickOnItem(5);
        settle(admin);
        AlertDialog custom = alert();
        EditText minutes = editText(custom.getWindow().getDecorView());
        // 300 is refused and the editor stays showing; 45 is then accepted, stored and shown on
        // the button.
        minutes.setText("300");
        positive(admin, custom);
        assertTrue(custom.isShowing());
        minutes.setText("45");
        positive(admin, custom);
        assertEquals(45, stall().getInt("preparationMinutes"));
        assertEquals(host.activity.getString(R.string.admin_preparation_value, 45),
                text(admin, R.id.adminPrepButton));
    }

    @Test
    public void addAndEditMenuItemWithModifiersThenSoldOutAndBack() throws Exception {
        Dialog admin = host.openSignedIn(StallAdminController.StartDestination.MENU);
        click(admin, R.id.adminAddMenuItemButton);
        type(admin, R.id.adminItemNameInput, "Mee Goreng");
        // The price is typed with a comma as decimal separator and must reach the backend as 6.5.
        type(admin, R.id.adminItemPriceInput, "6,50");
        click(admin, R.id.adminAddModifierGroupButton);
        type(admin, R.id.adminModifierGroupNameInput, "Spice");
        // Each option goes through its own alert editor at 0.50, and positive settles the admin
        // screen after each.
        for (String option : new String[] {"Mild", "Extra hot"}) {
            click(admin, R.id.adminAddModifierOptionButton);
            AlertDialog editor = alert();
            ((EditText) editor.findViewById(R.id.adminModifierOptionNameInput)).setText(option);
            ((EditText) editor.findViewById(R.id.adminModifierPriceInput)).setText("0.50");
            positive(admin, editor);
        }
        // The group is saved before the item. The backend's second option is "Extra hot", so the
        // entry order is kept.
        click(admin, R.id.adminModifierGroupSaveButton);
        click(admin, R.id.adminItemEditorSaveButton);
        JSONObject item = serverItem("Mee Goreng");
        assertEquals(6.5, item.getDouble("price"), 0);
        JSONObject group = item.getJSONArray("modifierGroups").getJSONObject(0);
        assertEquals("Spice", group.getString("name"));
        assertEquals("Extra hot", group.getJSONArray("options").getJSONObject(1).getString("name"));

        // Edit is opened from the item's own row, and only the price is changed, to 7.
        row(menuItems(admin), R.id.adminMenuItemName, "Mee Goreng")
                .findViewById(R.id.adminMenuItemEdit).performClick();
        type(admin, R.id.adminItemPriceInput, "7");
        click(admin, R.id.adminItemEditorSaveButton);
        assertEquals(7, serverItem("Mee Goreng").getDouble("price"), 0);
        // The edit keeps the modifier group: exactly one remains.
        assertEquals(1, serverItem("Mee Goreng").getJSONArray("modifierGroups").length());

        // The first press marks the item sold out and the second makes it available again. Each
        // time, both the backend flag and the row label are checked.
        for (boolean available : new boolean[] {false, true}) {
            row(menuItems(admin), R.id.adminMenuItemName, "Mee Goreng")
                    .findViewById(R.id.adminMenuItemAvailability).performClick();
            settle(admin);
            assertEquals(available, serverItem("Mee Goreng").getBoolean("available"));
            // The row is looked up afresh for the label check rather than reusing the one clicked.
            assertEquals(host.activity.getString(available ? R.string.admin_available : R.string.admin_sold_out),
                    text(row(menuItems(admin), R.id.adminMenuItemName, "Mee Goreng"),
                            R.id.adminMenuItemAvailability));
        }
    }

    @Test
    public void toggleIngredientAndTheDashboardStatusFollows() {
        Dialog admin = host.openSignedIn(StallAdminController.StartDestination.INGREDIENTS);
        ViewGroup list = admin.findViewById(R.id.adminIngredientItems);
        // disabled is the expected number of disabled ingredients after each press: 1 after the
        // first, 0 after the second.
        for (int disabled : new int[] {1, 0}) {
            row(list, R.id.adminIngredientName, "Noodles")
                    .findViewById(R.id.adminIngredientAvailability).performClick();
            settle(admin);
            // The dashboard's status dot follows through its content description: the disabled
            // plural with count 1, or the all-enabled text.
            assertEquals(disabled == 1
                            ? host.activity.getResources().getQuantityString(R.plurals.ingredient_status_disabled, 1, 1)
                            : host.activity.getString(R.string.ingredient_status_all_enabled),
                    host.activity.findViewById(R.id.ingredientStatusDot).getContentDescription());
            assertEquals(host.activity.getString(disabled == 1 ? R.string.admin_sold_out : R.string.admin_available),
                    text(row(list, R.id.adminIngredientName, "Noodles"), R.id.adminIngredientAvailability));
        }
    }

    @Test
    public void settingsAreSavedAndSeenAfterReopening() throws Exception {
        Dialog admin = host.openSignedIn(StallAdminController.StartDestination.MENU);
        click(admin, R.id.adminSettingsButton);
        // Radio buttons are clicked through the helper, which settles; switches are set directly
        // with setChecked.
        click(admin, R.id.adminLanguageMalay);
        click(admin, R.id.adminVolumeLoud);
        ((Switch) admin.findViewById(R.id.adminAutoAcceptSwitch)).setChecked(false);
        ((Switch) admin.findViewById(R.id.adminAdvancedOrdersSwitch)).setChecked(true);
        type(admin, R.id.adminAdvancedHoursInput, "48");
        ((Switch) admin.findViewById(R.id.adminPrintReceiptSwitch)).setChecked(true);
        ((Switch) admin.findViewById(R.id.adminExternalPrinterSwitch)).setChecked(true);
        type(admin, R.id.adminExternalPrinterIpInput, "192.168.1.50");
        type(admin, R.id.adminNewRejectReasonInput, "Sold out early");
        // Adds the typed reason to the list before saving; the reopened screen expects it last.
        click(admin, R.id.adminAddRejectReasonButton);
        click(admin, R.id.adminSettingsSaveButton);
        // The language must be stored as "ms" both on the backend's stall settings and locally by
        // AppLanguageManager.
        assertEquals("ms", stall().getJSONObject("settings").getString("language"));
        assertEquals("ms", AppLanguageManager.getStoredLanguage(host.activity));
        admin.dismiss();

        // Reopened without signing in again; settle waits for its load before settings are opened.
        Dialog reopened = host.openAdmin(StallAdminController.StartDestination.MENU);
        settle(reopened);
        click(reopened, R.id.adminSettingsButton);
        assertTrue(((RadioButton) reopened.findViewById(R.id.adminLanguageMalay)).isChecked());
        assertTrue(((RadioButton) reopened.findViewById(R.id.adminVolumeLoud)).isChecked());
        assertFalse(((Switch) reopened.findViewById(R.id.adminAutoAcceptSwitch)).isChecked());
        assertTrue(((Switch) reopened.findViewById(R.id.adminAdvancedOrdersSwitch)).isChecked());
        assertEquals("48", text(reopened, R.id.adminAdvancedHoursInput));
        assertTrue(((Switch) reopened.findViewById(R.id.adminPrintReceiptSwitch)).isChecked());
        assertEquals("192.168.1.50", text(reopened, R.id.adminExternalPrinterIpInput));
        ViewGroup reasons = reopened.findViewById(R.id.adminRejectReasonsContainer);
        // Three reasons come back, with the added one last at index 2. Its text is the first child
        // of its row.
        assertEquals(3, reasons.getChildCount());
        assertEquals("Sold out early", ((android.widget.TextView) ((ViewGroup) reasons.getChildAt(2))
                .getChildAt(0)).getText().toString());
    }

    private static ViewGroup menuItems(Dialog admin) {
        return admin.findViewById(R.id.adminMenuItems);
    }

    /**
     * Linear search of the backend's menu items by name, under the lock. The first match is
     * returned; none fails with the name.
     */
    private JSONObject serverItem(String name) {
        synchronized (host.backend.state.lock) {
            for (JSONObject item : host.backend.state.menuItems) {
                if (name.equals(item.optString("name"))) return item;
            }
        }
        throw new AssertionError("no item " + name);
    }

    /**
     * Depth-first search that returns the first EditText under view, or null when there is none.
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
