package com.branotro.ilightsinv2;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.branotro.ilightsinv2.activity.MainActivity;
import com.branotro.ilightsinv2.activity.SceneDetailActivity;
import java.util.Collections;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.GatewayStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A scene row's arrow opens its details, read from the tables: its light under its area (sections and areas open on a tap).
 * A second gateway (lights renamed Light 3 and 4) also has a "Living room": a scene with a light of each lists both under one row.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneDetailTest extends SceneScreens {
    private static GatewayStandIn second;

    @BeforeClass
    public static void startSecond() throws Exception {
        second = new GatewayStandIn(58906, 58888);
        second.device(1, 1).name = "Light 3";
        second.device(2, 1).name = "Light 4";
        second.start();
    }

    @AfterClass
    public static void stopSecond() {
        second.stop();
    }

    /** The search stops once it counts both stand-ins. */
    @Override
    protected void search() throws InterruptedException {
        searchBoth();
    }

    /** Opens the scene's details and their devices section. */
    private RecyclerView details(MainActivity main, String scene) {
        homeRow(main, scene).findViewById(R.id.sceneItemDetail).performClick();
        SceneDetailActivity detail = open(SceneDetailActivity.class, shadowOf(main).getNextStartedActivity());
        RecyclerView list = detail.findViewById(R.id.sceneDetailRecyclerView);
        row(list, detail.getString(R.string.set_scene_hint)).performClick();
        return list;
    }

    @Test
    public void detailsListTheSceneLight() throws Exception {
        MainActivity main = homeTab(R.id.mainTabScene);
        createScene(main, "Morning", "Light 1");
        RecyclerView list = details(main, "Morning");
        View area = row(list, "Living room");
        assertNotNull(area);
        area.performClick();
        assertNotNull(row(list, "Light 1"));
        assertFalse("not in the scene", texts(list).contains("Light 2"));

        createScene(main, "Evening", "Light 1", "Light 3");
        RecyclerView both = details(main, "Evening");
        idle();
        assertEquals(1, Collections.frequency(texts(both), "Living room"));
        row(both, "Living room").performClick();
        assertNotNull(row(both, "Light 1"));
        assertNotNull(row(both, "Light 3"));
    }
}
