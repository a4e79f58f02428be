package com.branotro.ilightsinv2.viewholder;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.branotro.ilightsinv2.view.TimeLineView;

/**
 * Uses the same ids as TimeLineDetailHolder, but the first two are bound to titleView and timeView
 * here instead of dateView and titleView.
 */
public class TimeLineRowHolder extends RecyclerView.ViewHolder {
    public TextView timeView;
    public TextView titleView;
    public RelativeLayout layout;

    public TimeLineRowHolder(View itemView) {
        super(itemView);
        titleView = (TextView) itemView.findViewById(2131297103);
        timeView = (TextView) itemView.findViewById(2131297109);
        TimeLineView timeLineView = (TimeLineView) itemView.findViewById(2131297052);
        TextView dateView = (TextView) itemView.findViewById(2131297111);
        TextView typeView = (TextView) itemView.findViewById(2131297112);
        layout = (RelativeLayout) itemView.findViewById(2131297012);
        TextView view = (TextView) itemView.findViewById(2131297110);
    }
}
