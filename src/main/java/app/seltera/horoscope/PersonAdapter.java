/*
 * Shows the entries of ZodiacFeedTask.predictionList as cards in a RecyclerView, each with a name,
 * a sign line and a photo. The adapter keeps no list of its own: getItemCount and bindItem read
 * the shared static list on every call, so refresh must be called after that list changes. Tapping
 * a card passes the string stored in the card's tag to the listener set through
 * setOnPersonSelectedListener.
 */
package app.seltera.horoscope;

import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.seltera.com.R;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;

/**
 * The type Person adapter.
 */
public class PersonAdapter extends RecyclerView.Adapter {

    /**
     * These fields are overwritten on every inflate or bind, so they hold only the latest row, not
     * per-row state.
     */
    private View currentView = null;
    private ProfileData currentPerson = null;
    private Uri imageUri = null;
    private LockScreenActivity activity = null;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        bindItem((PersonViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return inflateViewHolder(parent, viewType);
    }

    /**
     * Instantiates a new Person adapter.
     *
     * @param activity the activity
     */
    public PersonAdapter(LockScreenActivity activity) {
        this.activity = activity;
    }

    /**
     * Refresh.
     */
    public void refresh() {

        try {
            notifyDataSetChanged();
        } catch(Exception e) {
        }
    }

    /**
     * Inflate view holder person view holder.
     *
     * @param parent   the parent
     * @param viewType the view type
     * @return the person view holder
     */
    public PersonViewHolder inflateViewHolder(ViewGroup parent, int viewType) {

        try {
            // Whatever view has focus in the activity loses it before a new row is inflated.
            View focusedView = this.activity.getCurrentFocus();
            if (focusedView != null) focusedView.clearFocus();
        } catch(Exception error) {
        }

        this.currentView = null;
        this.currentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.famouspersonality_horizontaladapter2, parent, false);

        return new PersonViewHolder(this.currentView);
    }

    /**
     * Bind item.
     *
     * @param holder       the holder
     * @param itemPosition the item position
     */
    public void bindItem(PersonViewHolder holder, int itemPosition) {

        try {

            // With no shared list nothing is bound, and getItemCount reports 0 in that case.
            if (ZodiacFeedTask.predictionList == null) return;

            this.currentPerson = null;
            this.imageUri = null;
            // The position indexes straight into the shared list. If the list shrank without a
            // refresh, get throws and the catch leaves the row as it was.
            this.currentPerson = (ZodiacFeedTask.predictionList != null) ? ZodiacFeedTask.predictionList.get(itemPosition) : null;

            if (this.currentPerson != null) {
                holder.itemView.setVisibility(View.VISIBLE);
                holder.nameView.setText(this.currentPerson.getName());
                holder.dobView.setText(this.currentPerson.getSign());

                // The photo source is chosen in this order. First, a local file path from
                // getBirthTime, used when storage is ready, the path is longer than 5 characters
                // and the file exists. Next, getBirthDate parsed as a URI when it is longer than 5
                // characters. Otherwise, the bundled male_icon drawable.
                if (AnalyticsLogger.getInstance().isStorageReady() && this.currentPerson.getBirthTime() != null &&
                        this.currentPerson.getBirthTime().length() > 5 && (new File(this.currentPerson.getBirthTime()).exists())) {
                    this.imageUri = Uri.fromFile(new File(this.currentPerson.getBirthTime()));
                    if (holder.photoView != null && this.imageUri != null)
                        holder.photoView.setImageURI(this.imageUri);
                } else if (this.currentPerson.getBirthDate() != null && this.currentPerson.getBirthDate().length() > 5) {
                    this.imageUri = Uri.parse(this.currentPerson.getBirthDate());
                    if (holder.photoView != null && this.imageUri != null)
                        holder.photoView.setImageURI(this.imageUri);
                } else {
                    // Builds a res-scheme URI whose path is the drawable's numeric id.
                    this.imageUri = new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.male_icon)).build();
                    if (holder.photoView != null && this.imageUri != null)
                        holder.photoView.setImageURI(this.imageUri);
                }
                // The tag carries getBirthPlace to the click handler, which passes it to the
                // listener as the link.
                holder.cardView.setTag(this.currentPerson.getBirthPlace());
            } else {
                // A null entry keeps its slot in the list but is hidden.
                holder.itemView.setVisibility(View.INVISIBLE);
            }
        } catch(Exception error) {
        }
    }

    @Override
    public int getItemCount() {

        return (ZodiacFeedTask.predictionList != null) ? ZodiacFeedTask.predictionList.size() : 0;
    }

    /**
     * Sets on person selected listener.
     *
     * @param onPersonSelectedListener the on person selected listener
     */
    public void setOnPersonSelectedListener(OnPersonSelectedListener onPersonSelectedListener) {
        this.listener = onPersonSelectedListener;
    }

    /**
     * Must be set before any card is tapped, because onClick calls it without a null check.
     */
    private OnPersonSelectedListener listener;
    /**
     * The interface On person selected listener.
     */
    public interface OnPersonSelectedListener {
        /**
         * On person selected.
         *
         * @param link the link
         */
        void onPersonSelected(String link);
    }

    /**
     * The type Person view holder.
     */
    public final class PersonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private CardView cardView;
        private TextView nameView;
        private TextView dobView;
        private SimpleDraweeView photoView;

        /**
         * Instantiates a new Person view holder.
         *
         * @param view the view
         */
        public PersonViewHolder(View view) {
            super(view);

            try {

                this.cardView = (CardView) view.findViewById(R.id.cardlist_items);
                this.nameView = (TextView) view.findViewById(R.id.listitem_name);
                this.dobView = (TextView) view.findViewById(R.id.listitem_dob);
                this.photoView = (SimpleDraweeView) view.findViewById(R.id.img);
                this.photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                this.photoView.setAdjustViewBounds(true);
                // Sizes scale with screenWidth. For example, if screenWidth is 1000, the photo
                // is 180 by 180 and the card is 270 wide.
                this.photoView.setMaxHeight(AppConfig.screenWidth * 18 / 100);
                // Width and height are fixed to the same value, so the photo is square.
                this.photoView.getLayoutParams().width = (AppConfig.screenWidth * 18 / 100);
                this.photoView.getLayoutParams().height = (AppConfig.screenWidth * 18 / 100);
                this.cardView.getLayoutParams().width = (AppConfig.screenWidth * 27 / 100);
                AnalyticsLogger.getInstance().applyRobotoFont(this.nameView);
                AnalyticsLogger.getInstance().applyRobotoFont(this.dobView);

                // Only the card registers this holder as its click listener.
                this.cardView.setOnClickListener(this);
            } catch(Exception error) {
            }
        }

        @Override
        public void onClick(View v) {

            // The tag is cast to String, so bindItem must have stored a string or null.
            if(v.getId() == R.id.cardlist_items)
                listener.onPersonSelected((String)v.getTag());
        }
    }
}
