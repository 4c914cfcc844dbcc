/*
 * Binds a match row in a stream list. The constructor looks up the row's views and caches the
 * signed-in user from user preferences. bind() then sets the row background, the avatar and the
 * item used for toggling. Subclasses reuse the player lookups, the title shortening and the
 * two-part subtitle formatting, and may inflate an expandable details layout through the ViewStub.
 * When a subclass implements ToggleListener.Callback, clicks on the row root and the close view
 * flip the item's toggled flag and call back into that subclass.
 */
package com.lanravo.stream;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.LanravoActivity;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.fragment.ProfileFragment;
import com.lanravo.model.Player;
import com.lanravo.model.User;
import com.lanravo.util.FontManager;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.Timber;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.AdapterItem;
import com.lanravo.widget.AvatarImageView;
import com.lanravo.widget.StreamAdapter;

import java.text.DecimalFormat;

public class MatchStreamItemViewHolder extends StreamAdapter.ViewHolder {
    View root;
    View item;
    View close;
    View expandable;
    AvatarImageView avatar;
    TextView title;
    TextView subtitle;
    ViewStub stub;
    protected Context mContext;
    protected LanravoUserPreferences mPref;
    /**
     * Read once when the holder is built. While it is null, every lookup here that compares
     * players with the current user returns nothing or skips its work.
     */
    User mUser;
    ToggleListener mToggleListener;

    public MatchStreamItemViewHolder(View aView) {
        super(aView);
        mContext = aView.getContext();
        mPref = LanravoUserPreferences.instance(aView.getContext());
        mUser = mPref.getUser();
        root = ViewUtils.byId(aView, R.id.root);
        item = ViewUtils.byId(aView, R.id.item);
        close = ViewUtils.byId(aView, R.id.close);
        expandable = ViewUtils.byId(aView, R.id.expanded_group);
        avatar = ViewUtils.byId(aView, R.id.avatar);
        title = ViewUtils.byId(aView, R.id.title);
        subtitle = ViewUtils.byId(aView, R.id.subtitle);
        stub = ViewUtils.byId(aView, R.id.expanded);
        // Must run after root and close are looked up, because it attaches click listeners to
        // them. The instanceof check inside sees the subclass type even though this runs in the
        // base constructor.
        initializeToggleListener();
    }

    /**
     * Only takes effect before inflateDetails(), because a ViewStub replaces itself once it is
     * inflated.
     */
    public void setDetailsView(int layout) {
        if (stub != null) {
            stub.setLayoutResource(layout);
        }
    }

    /**
     * A ViewStub can be inflated only once, so callers should keep the returned view. Returns null
     * when the layout has no stub.
     */
    public View inflateDetails() {
        return stub != null ? stub.inflate() : null;
    }

    @Override
    public void bind(int pos, AdapterItem item) {
        MatchStreamItem matchitem = (MatchStreamItem) item;
        setBackground(matchitem.isLast);
        setAvatar(matchitem);
        // The listener gets the item on every bind, so a click before the first bind finds a null
        // item and does nothing.
        if (mToggleListener != null) {
            mToggleListener.update(matchitem);
        }
    }

    /**
     * For ordinary matches the avatar shows the last player, in list order, whose user id differs
     * from the current user. For live events it shows the highest scorer. The winner starts as the
     * first player and only a strictly higher score replaces it, so scores 10, 30, 30 pick the
     * second player. Nothing is set when there is no current user or no players.
     */
    public void setAvatar(MatchStreamItem matchitem) {
        if (mUser != null && matchitem.match.getPlayers().size() > 0) {
            Player winner = matchitem.match.getPlayers().get(0);
            Player opponent;
            for (Player p : matchitem.match.getPlayers()) {
                if (!p.getUserId().equals(mUser.getId()) && !matchitem.match.isLiveEvent()) {
                    opponent = p;
                    avatar.setPlayerIdAndAvatar(opponent.getUserId(), opponent.getAvailableThumbnailUrl());
                }
                if (p.getScore() > winner.getScore()) {
                    winner = p;
                }
            }
            if (matchitem.match.isLiveEvent()) {
                avatar.setPlayerIdAndAvatar(winner.getUserId(), winner.getAvatarUrl());
            }
        }

    }

    /**
     * Opens the profile only when the context is a LanravoActivity; otherwise the request is
     * logged and dropped.
     */
    private void showProfile(Context aContext, String aUserId) {
        if (aContext instanceof LanravoActivity) {
            ProfileFragment profile = ProfileFragment.newInstance(aUserId);
            ((LanravoActivity)aContext).navigateTo(profile);
        } else {
            Timber.e("Cannot access HomeActivity so cannot show Profile for User ID: %s", aUserId);
        }
    }

    /**
     * Matches the current user by display name, not id. When several players share that name, the
     * higher score is kept and the other entry is deleted from the local database. On a tie the
     * earlier one stays and the later one is deleted, so scores 5 then 8 delete the 5 entry and
     * return the 8 one. Returns null when there is no current user or no match.
     */
    public Player getUser(MatchStreamItem matchitem) {
        Player result = null;
        LanravoDBHelper mData = LanravoDBHelper.getInstance(mContext);
        if (mUser != null) {
            for (Player p : matchitem.match.getPlayers()) {
                if (p.getName().equals(mUser.getUsername())) {
                    if (result != null) {
                        if (result.getScore() < p.getScore()) {
                            mData.deletePlayer(result.getId());
                            result = p;
                        } else {
                            mData.deletePlayer(p.getId());
                        }
                    } else {
                        result = p;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the first player, in list order, whose user id differs from the current user's.
     * Returns null if there is no such player or no user is known.
     */
    public Player getOpponent(MatchStreamItem matchitem) {
            if (mUser != null) {
                for (Player player : matchitem.match.getPlayers()) {
                    if (!player.getUserId().equals(mUser.getId())) {
                        return player;
                    }
                }
            }
            return null;
    }

    /**
     * The last row gets the footer background and every other row gets a divider.
     */
    public void setBackground(boolean isLast) {
        if (isLast) {
            root.setBackgroundResource(R.drawable.stream_bg_footer);
        } else {
            root.setBackgroundResource(R.drawable.stream_bg_divider);
        }
    }

    /**
     * The cutoff depends on the stored orientation preference. In portrait, strings over 16
     * characters become the first 15 plus "...". In landscape, strings over 26 become the first 25
     * plus "...". For example, a 20-character title in portrait ends up 18 characters long.
     */
    protected String abbreviateTitle(String s) {
        LanravoPreferences lanravoPreferences = LanravoPreferences.instance(mContext);
        if (lanravoPreferences.isPortraitOrientation()) {
            if (s.length() > 16) {
                s = s.substring(0, 15) + "...";
            }
        } else {
            if (s.length() > 26) {
                s = s.substring(0, 25) + "...";
            }
        }
        return s;
    }

    /**
     * The pattern "#,##0.##" groups thousands and keeps up to two decimals, so 1234.5 shows as
     * 1,234.5 and 0 shows as 0.
     */
    public void setSubtitle(int textId, double score) {
        DecimalFormat formatter = new DecimalFormat("#,##0.##");
        setSubtitle(textId, formatter.format(score));
    }

    /**
     * Builds the label and value as one spannable: the label from textId in the black condensed
     * font and sub_color, a plain space, then the value in the light font.
     */
    public void setSubtitle(int textId, String sub) {
        Context ctx = subtitle.getContext();
        FontManager fnt = FontManager.instance(ctx);
        SpannableStringBuilder builder = new SpannableStringBuilder();

        CharSequence span = fnt.span(ctx.getString(textId), ctx.getString(R.string.skz_neue_black_cond));
        span = FontManager.colorSpan(span, ctx.getResources().getColor(R.color.sub_color));
        builder.append(span);
        builder.append(" ");
        span = fnt.span(sub, ctx.getString(R.string.skz_neue_light));
        builder.append(span);
        subtitle.setText(builder);
    }

    protected void initializeToggleListener() {
        if (this instanceof ToggleListener.Callback) {
            mToggleListener = new ToggleListener((ToggleListener.Callback)this);
            root.setOnClickListener(mToggleListener);
            close.setOnClickListener(mToggleListener);
        }
    }

    /**
     * Holds the item last passed to update(). The toggled state lives on that item, so it follows
     * the data rather than the recycled view.
     */
    protected static class ToggleListener implements View.OnClickListener {
        public static interface Callback {
            public void onToggle(boolean toggled, MatchStreamItem item);
        }

        public MatchStreamItem item;
        public Callback holder;

        public ToggleListener(Callback callback) {
            holder = callback;
        }

        public void update(MatchStreamItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View aClick) {
            // Does nothing until update() has supplied an item. Otherwise it flips the flag and
            // reports the new value to the holder.
            if (holder != null && item != null) {
                item.toggled = !item.toggled;
                holder.onToggle(item.toggled, item);
            }
        }
    }
}
