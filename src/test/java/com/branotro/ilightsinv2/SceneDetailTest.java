/*
 * Creates a scene holding only Light 1 and opens its details from the row's arrow. It then walks
 * the detail list in order: first the section row titled by set_scene_hint, then the area, then
 * the light. Light 2 was never added, so no text under the list may name it.
 */
package com.branotro.ilightsinv2;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.branotro.ilightsinv2.activity.MainActivity;
import com.branotro.ilightsinv2.activity.SceneDetailActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** A scene row's arrow opens its details, read from the tables: its light under its area (sections and areas open on a tap). */
@RunWith(RobolectricTestRunner.class)
public class SceneDetailTest extends SceneScreens {
    @Test
    public void detailsListTheSceneLight() throws Exception {
        MainActivity main = homeTab(R.id.mainTabScene);
        createScene(main, "Morning", "Light 1");
        homeRow(main, "Morning").findViewById(R.id.sceneItemDetail).performClick();
        // The arrow's start of the detail screen is only recorded, so the test builds that screen
        // itself from the recorded intent.
        SceneDetailActivity detail = open(SceneDetailActivity.class, shadowOf(main).getNextStartedActivity());
        RecyclerView list = detail.findViewById(R.id.sceneDetailRecyclerView);
        row(list, detail.getString(R.string.set_scene_hint)).performClick();   // the devices section opens
        View area = row(list, "Living room");
        assertNotNull(area);
        area.performClick();
        assertNotNull(row(list, "Light 1"));
        assertFalse("not in the scene", texts(list).contains("Light 2"));
    }
}
