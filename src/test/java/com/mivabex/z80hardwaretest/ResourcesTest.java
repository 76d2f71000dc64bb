/*
 * Checks that ids, layouts, strings, plurals and colours generated into R resolve at runtime. It
 * inflates the dashboard and stall-admin settings layouts under the app theme and checks view ids
 * and widget classes. It selects a radio button through its group and compares formatted string,
 * plural and colour lookups with expected values.
 */
package com.mivabex.z80hardwaretest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void layoutsAndStringsResolveThroughR() {
        // Wrapping the application in AppTheme lets theme attributes used by the layouts resolve
        // while they are inflated.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);

        // A null parent with attachToRoot false returns the layout's own root view, so its id can
        // be compared with dashboardRoot directly.
        View main = inflater.inflate(R.layout.activity_main, null, false);
        assertEquals(R.id.dashboardRoot, main.getId());
        assertTrue(main.findViewById(R.id.acceptOrderButton) instanceof Button);
        assertTrue(main.findViewById(R.id.quotePriceInput) instanceof EditText);
        assertTrue(main.findViewById(R.id.operationsScroll) instanceof ScrollView);

        View settings = inflater.inflate(R.layout.view_stall_admin_settings, null, false);
        RadioGroup language = settings.findViewById(R.id.adminLanguageGroup);
        // Checking the Malay button through the group and reading it back shows that the button id
        // belongs to adminLanguageGroup.
        language.check(R.id.adminLanguageMalay);
        assertEquals(R.id.adminLanguageMalay, language.getCheckedRadioButtonId());

        // The format takes a number and a text; 3.5 is expected to print as 3.50 in front of the
        // item name.
        assertEquals("S$3.50 · Noodles", context.getString(R.string.admin_item_details, 3.5, "Noodles"));
        // The 2 is passed twice: once to choose the plural form and once as the value substituted
        // into the text.
        assertEquals("2 orders waiting", context.getResources()
                .getQuantityString(R.plurals.pending_order_queue_count, 2, 2));
        // The Context and Resources routes to the same colour must give the same value; null means
        // no theme for the Resources call.
        assertEquals(context.getColor(R.color.dashboard_background),
                context.getResources().getColor(R.color.dashboard_background, null));
    }
}
