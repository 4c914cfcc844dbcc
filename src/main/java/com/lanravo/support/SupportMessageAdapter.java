/*
 * Binds support tickets into cards showing a short creation date, the subject and an unread
 * marker. Each holder keeps its ticket so a tap can open that ticket's details.
 */
package com.lanravo.support;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.model.SupportTicket;
import com.lanravo.util.Timber;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SupportMessageAdapter extends RecyclerView.Adapter<SupportMessageHolder> {


  List<SupportTicket> items;

  public SupportMessageAdapter(List<SupportTicket> messages) {
    this.items = messages;
  }


  @Override
  public SupportMessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.support_message_card,
        parent, false);
    return new SupportMessageHolder(v);
  }

  @Override
  public void onBindViewHolder(SupportMessageHolder holder, int position) {

    // The adapter reads the list it was given, not a copy, so the item count and rows follow
    // changes made to that list.
    SupportTicket message = items.get(position);
    holder.mDate.setText(formatDate(message.getCreated_at()));
    holder.mSubject.setText(message.getSubject());
    holder.supportTicket = message;
    holder.mUnreadIndicator.setVisibility(message.getHas_unread_comments() ? View.VISIBLE : View.GONE);
  }

  /**
   * Parses only the first ten characters as year-month-day and rewrites them as
   * month/day/two-digit-year without leading zeros. A ParseException is logged and yields an empty
   * string. Input shorter than ten characters throws from substring, and null throws, because
   * neither is caught.
   */
  public static String formatDate(String date) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    String s = "";
    try {
      Date resultDate = format.parse(date.substring(0, 10));
      SimpleDateFormat resultFormat = new SimpleDateFormat("M/d/yy", Locale.ENGLISH);
      s = resultFormat.format(resultDate);
    } catch (ParseException e) {
      Timber.e(e, "Could not parse date");
    }

    return s;
  }

  @Override
  public int getItemCount() {
    return items.size();
  }
}
