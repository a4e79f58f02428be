/*
 * Keeps the title text, the time text and the content layout of one timeline row for the adapter
 * to fill.
 */
package com.branotro.ilightsinv2.viewholder;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.branotro.ilightsinv2.R;
import com.branotro.ilightsinv2.view.TimeLineView;

public class TimeLineRowHolder extends RecyclerView.ViewHolder {
    public TextView timeView;
    public TextView titleView;
    public RelativeLayout layout;

    public TimeLineRowHolder(View itemView) {
        super(itemView);
        // Here timeLineText1 holds the title and timeLineText2 the time, while
        // TimeLineDetailHolder treats the same ids as date and title.
        titleView = (TextView) itemView.findViewById(R.id.timeLineText1);
        timeView = (TextView) itemView.findViewById(R.id.timeLineText2);
        TimeLineView timeLineView = (TimeLineView) itemView.findViewById(R.id.timeLineRowLine);
        TextView dateView = (TextView) itemView.findViewById(R.id.timeLineTime);
        TextView typeView = (TextView) itemView.findViewById(R.id.timeLineType);
        layout = (RelativeLayout) itemView.findViewById(R.id.timeLineContentLayout);
        TextView view = (TextView) itemView.findViewById(R.id.timeLineValue);
    }
}
