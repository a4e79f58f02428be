/*
 * Keeps the date and title text, the TimeLineView and the content layout of a timeline detail row.
 */
package com.branotro.ilightsinv2.viewholder;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.branotro.ilightsinv2.R;
import com.branotro.ilightsinv2.view.TimeLineView;

public class TimeLineDetailHolder extends RecyclerView.ViewHolder {
    public TextView dateView;
    public TimeLineView timeLineView;
    public TextView titleView;
    public RelativeLayout layout;

    public TimeLineDetailHolder(View itemView) {
        super(itemView);
        // Here timeLineText1 serves as the date and timeLineText2 as the title, while
        // TimeLineRowHolder reads the same two ids as title and time.
        dateView = (TextView) itemView.findViewById(R.id.timeLineText1);
        titleView = (TextView) itemView.findViewById(R.id.timeLineText2);
        timeLineView = (TimeLineView) itemView.findViewById(R.id.timeLineRowLine);
        TextView timeView = (TextView) itemView.findViewById(R.id.timeLineTime);
        TextView typeView = (TextView) itemView.findViewById(R.id.timeLineType);
        layout = (RelativeLayout) itemView.findViewById(R.id.timeLineContentLayout);
        TextView view = (TextView) itemView.findViewById(R.id.timeLineValue);
    }
}
