package com.branotro.ilightsinv2;

import com.branotro.ilightsinv2.message.GatewayDeletedEvent;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.branotro.ilightsinv2.activity.GatewayEditActivity;
import com.branotro.ilightsinv2.activity.GatewayListActivity;
import com.branotro.ilightsinv2.activity.LoginActivity;
import com.branotro.ilightsinv2.activity.MainActivity;
import com.branotro.ilightsinv2.viewholder.DeviceHolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J15: a stored gateway that is not connected is forgotten: its row goes, and GatewayDeletedEvent is posted. */
@RunWith(RobolectricTestRunner.class)
public class GatewayForgetTest extends GatewayScreens {
    public static class DeletedEvents {
        public volatile int count;

        @Subscribe
        public void onDeleted(GatewayDeletedEvent event) {
            count++;
        }
    }

    @Test
    public void gatewayThatIsNotConnectedIsForgotten() throws Exception {
        search();
        MainActivity main = open(MainActivity.class, new Intent());
        GatewayListActivity list = openGatewayList(main);
        DeviceHolder row = (DeviceHolder) gatewayRows(list).findViewHolderForAdapterPosition(0);
        assertEquals(list.getString(R.string.all_off), row.valueText.getText().toString());
        row.itemView.performClick();
        GatewayEditActivity edit = open(GatewayEditActivity.class, shadowOf(list).getNextStartedActivity());
        DeletedEvents events = new DeletedEvents();
        EventBus.getDefault().register(events);
        try {
            edit.findViewById(R.id.gatewayEditDelete).performClick();
            confirmDialog();
        } finally {
            EventBus.getDefault().unregister(events);
        }
        assertEquals(0, database().getAllGateways().size());
        assertEquals(1, events.count);
        assertTrue(edit.isFinishing());
    }
}
