package com.branotro.ilightsinv2.viewholder;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.branotro.ilightsinv2.view.TimeLineView;

/**
 * Holds the views of one timeline detail row. Only the fields are kept, and the views in locals
 * are looked up but never stored.
 */
public class TimeLineDetailHolder extends RecyclerView.ViewHolder {
    public TextView dateView;
    public TimeLineView timeLineView;
    public TextView titleView;
    public RelativeLayout layout;

    public TimeLineDetailHolder(View itemView) {
        super(itemView);
        // This id is also used for nameView in TimeLineHolder and for titleView in
        // TimeLineRowHolder.
        dateView = (TextView) itemView.findViewById(2131297103);
        titleView = (TextView) itemView.findViewById(2131297109);
        timeLineView = (TimeLineView) itemView.findViewById(2131297052);
        TextView timeView = (TextView) itemView.findViewById(2131297111);
        TextView typeView = (TextView) itemView.findViewById(2131297112);
        layout = (RelativeLayout) itemView.findViewById(2131297012);
        TextView view = (TextView) itemView.findViewById(2131297110);
    }
}
