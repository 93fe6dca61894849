/*
 * A single Robolectric test creates an IotSwitchWidget through the shadow AppWidgetManager, clicks
 * the button in its iot_widget layout, and checks that the latest broadcast carries the widget's
 * action and is addressed explicitly to the IotSwitchWidget provider class.
 */
package com.pelrelio.activity.iot;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.pelrelio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IotSwitchWidgetTest {

    @Test
    public void widgetButtonBroadcastsToTheProvider() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget inflates the layout and returns the new widget id that getViewFor needs.
        int id = widgets.createWidget(IotSwitchWidget.class, R.layout.iot_widget);
        widgets.getViewFor(id).findViewById(R.id.vWidgetButton).performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast is taken because earlier broadcasts may already be in the list.
        Intent tap = sent.get(sent.size() - 1);
        assertEquals("ACTION_00", tap.getAction());
        assertEquals(IotSwitchWidget.class.getName(), tap.getComponent().getClassName());
    }
}
