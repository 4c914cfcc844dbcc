/*
 * Shows one balance row. inflate builds the view from a layout, and the constructors add the child
 * views and cache them. setBalanceItem then copies a BalanceItem's values into those children. The
 * item's type picks the gradient on the amount and balance labels. isTicketz picks the two logo
 * images, and zVisible decides whether those logos show at all.
 */
package com.lanravo.userBalance;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.widget.FontTextView;
import com.squareup.picasso.Picasso;

public class BalanceItemView extends LinearLayout {

    private ImageView gameAvatarImageView;
    private ImageView zLogoAmountImageView;
    private ImageView zLogoBalanceImageView;
    private TextView eventTextView;
    private TextView dateTextView;
    private FontTextView amountTextView;
    private FontTextView balanceTextView;
    private LinearLayout lLayout;

    /**
     * The cast needs the root of balance_item_view to be this class. Passing false leaves
     * attaching the view to the list.
     */
    public static BalanceItemView inflate(ViewGroup parent) {
        BalanceItemView balanceItemView = (BalanceItemView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.balance_item_view, parent, false);

        return balanceItemView;
    }

    public BalanceItemView(Context c) {
        this(c, null);
    }

    public BalanceItemView(Context c, AttributeSet attrs) {
        this(c, attrs, 0);
    }

    public BalanceItemView(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
        // The children come from a separate layout attached to this view. setupChildren must run
        // after this inflation, or its lookups find nothing.
        LayoutInflater.from(c).inflate(R.layout.balance_item_view_children, this, true);

        setupChildren();
    }

    private void setupChildren() {
        gameAvatarImageView = (ImageView) findViewById(R.id.balanceItemGameAvatar);
        zLogoAmountImageView = (ImageView) findViewById(R.id.z_logo_amount);
        zLogoBalanceImageView = (ImageView) findViewById(R.id.z_logo_balance);
        eventTextView = (TextView) findViewById(R.id.balanceItemEventLabel);
        dateTextView = (TextView) findViewById(R.id.balanceItemDateLabel);
        amountTextView = (FontTextView) findViewById(R.id.balanceItemAmountLabel);
        balanceTextView = (FontTextView) findViewById(R.id.balanceItemBalanceLabel);
        lLayout = (LinearLayout) findViewById(R.id.balanceItemLayout);
    }

    public void setBalanceItem(BalanceItem balanceItem) {
        // Picasso fetches the image from the URL and sets it on the avatar view when it is ready.
        Picasso.with(getContext()).load(balanceItem.gameAvatarURL).into(gameAvatarImageView);
        eventTextView.setText(balanceItem.eventType);
        dateTextView.setText(balanceItem.date);
        amountTextView.setText(balanceItem.amount);
        balanceTextView.setText(balanceItem.balance);
        // A type other than Cash, Z or TicketZ leaves both gradients as they were, which on a
        // recycled view is whatever the earlier row set. A null type throws NullPointerException
        // in the string switch.
        switch (balanceItem.type) {
            case "Cash":
                amountTextView.setGradient(R.array.cash_gradient_colors);
                balanceTextView.setGradient(R.array.cash_gradient_colors);
                break;
            case "Z":
                amountTextView.setGradient(R.array.z_gradient_colors);
                balanceTextView.setGradient(R.array.z_gradient_colors);
                break;
            case "TicketZ":
                amountTextView.setGradient(R.array.ticketz_gradient_colors);
                balanceTextView.setGradient(R.array.ticketz_gradient_colors);
                break;
        }
        if (balanceItem.isTicketz) {
            zLogoAmountImageView.setBackgroundResource(R.drawable.ticketz_plow);
            zLogoBalanceImageView.setBackgroundResource(R.drawable.ticketz_plow);
        } else {
            zLogoAmountImageView.setBackgroundResource(R.drawable.ic_z_med);
            zLogoBalanceImageView.setBackgroundResource(R.drawable.ic_z_med);
        }
        // Visibility is set in both branches because the adapter reuses these views for different
        // rows.
        if(!balanceItem.zVisible) {
            zLogoAmountImageView.setVisibility(GONE);
            zLogoBalanceImageView.setVisibility(GONE);
        } else {
            zLogoAmountImageView.setVisibility(VISIBLE);
            zLogoBalanceImageView.setVisibility(VISIBLE);
        }

    }
}
