/*
 * Creates a Night light timer from the timer tab and opens its detail screen by tapping its row.
 * It then expands the sunrise and sunset sections and checks the order of their texts.
 */
package com.branotro.ilightsinv2;

import androidx.recyclerview.widget.RecyclerView;
import com.branotro.ilightsinv2.activity.MainActivity;
import com.branotro.ilightsinv2.activity.TimerDetailActivity;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A timer row opens its details: the start section holds Light 1, the end section Light 2. */
@RunWith(RobolectricTestRunner.class)
public class TimerDetailTest extends SceneScreens {
    @Test
    public void detailsListStartAndEndDevices() throws Exception {
        MainActivity main = homeTab(R.id.mainTabTimer);
        createTimer(main, "Night light");
        homeRow(main, "Night light").performClick();
        TimerDetailActivity detail = open(TimerDetailActivity.class, shadowOf(main).getNextStartedActivity());
        RecyclerView list = detail.findViewById(R.id.timeDetailRecyclerView);
        row(list, detail.getString(R.string.text_sunrise)).performClick();   // sections open on a tap
        row(list, detail.getString(R.string.text_sunset)).performClick();
        // Idling lets the expanded sections bind their rows before the texts are collected.
        idle();
        List<String> texts = texts(list);
        int start = texts.indexOf(detail.getString(R.string.text_sunrise));
        int end = texts.indexOf(detail.getString(R.string.text_sunset));
        int light1 = texts.indexOf("Light 1");
        int light2 = texts.indexOf("Light 2");
        // Light 1 must fall between the sunrise and sunset headers and Light 2 after sunset, e.g.
        // [sunrise, Light 1, sunset, Light 2] gives 0<1<2<3. A missing text gives -1 and fails,
        // and the message prints all the texts.
        assertTrue(texts.toString(), start >= 0 && start < light1 && light1 < end && end < light2);
    }
}
