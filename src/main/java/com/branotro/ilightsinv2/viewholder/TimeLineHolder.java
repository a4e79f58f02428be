/*
 * Keeps the name text and the TimeLineView of one timeline row; this holder reads the
 * timeLineDateLine id rather than the timeLineRowLine id that the other timeline holders use.
 */
package com.branotro.ilightsinv2.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.branotro.ilightsinv2.R;
import com.branotro.ilightsinv2.view.TimeLineView;

public class TimeLineHolder extends RecyclerView.ViewHolder {
    public TimeLineView timeLine;
    public TextView nameView;

    public TimeLineHolder(View itemView) {
        super(itemView);
        nameView = (TextView) itemView.findViewById(R.id.timeLineText1);
        timeLine = (TimeLineView) itemView.findViewById(R.id.timeLineDateLine);
    }
}
