/*
 * Keeps the card, title and icon views of one card row, looked up once in the constructor so that
 * binding needs no further search.
 */
package com.branotro.ilightsinv2.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.branotro.ilightsinv2.R;

public class CardHolder extends RecyclerView.ViewHolder {
    public CardView cardView;
    public ImageView iconView;
    public TextView titleView;

    /**
     * Any id missing from the inflated layout leaves its field null, because findViewById returns
     * null for it.
     */
    public CardHolder(View itemView) {
        super(itemView);
        cardView = (CardView) itemView.findViewById(R.id.cardHolderCardView);
        titleView = (TextView) itemView.findViewById(R.id.cardHolderTitleView);
        iconView = (ImageView) itemView.findViewById(R.id.cardHolderIconView);
        RelativeLayout layout = (RelativeLayout) itemView.findViewById(R.id.cardHolderLayout);
    }
}
