/*
 * Feeds BalanceItem rows to a list, binding each one to a reused or newly inflated
 * BalanceItemView.
 */
package com.lanravo.userBalance;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class BalanceItemAdapter extends ArrayAdapter<BalanceItem> {

    public BalanceItemAdapter(Context c, List<BalanceItem> items) {
        // Resource id 0 is passed because getView builds its own views instead of using
        // ArrayAdapter's default inflation.
        super(c, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BalanceItemView balanceItemView = (BalanceItemView) convertView;
        if (balanceItemView == null) {
            balanceItemView = BalanceItemView.inflate(parent);
        }
        balanceItemView.setBalanceItem(getItem(position));

        // Only zero versus non-zero matters: any non-zero color gives light gray. Both branches
        // set a background, so a recycled view never keeps the previous row's color.
        if (getItem(position).color != 0) {
            balanceItemView.setBackgroundColor(Color.LTGRAY);
        } else {
            balanceItemView.setBackgroundColor(Color.WHITE);
        }

        return balanceItemView;
    }
}
