/*
 * Drives a fixed list of 15 rows for the horoscope screen. The rows are a profile header with the
 * sign image, a horizontal strip of people, a numerology heading with six numerology cells, and a
 * personality heading with five expandable rows. Row text is read at bind time from the static
 * ZodiacFeedTask.currentFeed and selectedSign, so nothing is bound until a feed has been loaded.
 * The last created adapter, the header's ImageView and the profile icon path are static, so the
 * static helpers refresh, setSunsignImage and saveProfileIcon can update the header without a
 * reference. create must run before binding, and release clears the shared state.
 */
package app.seltera.horoscope;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.seltera.com.R;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.seltera.db.AppDatabase;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;
import app.utils.PreCachingLayoutManager;

import com.github.aakira.expandablelayout.ExpandableLayout;
import com.github.aakira.expandablelayout.ExpandableLayoutListenerAdapter;
import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.github.aakira.expandablelayout.Utils;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

public class HoroscopeAdapter extends RecyclerView.Adapter<HoroscopeAdapter.HoroscopeViewHolder>{


    /**
     * Replaced on each create call. refresh and saveProfileIcon reach the current adapter through
     * this field.
     */
    private static HoroscopeAdapter instance=null;
    /**
     * Path of the profile icon file, shared by the static helpers. loadIconPath copies it from the
     * selected sign, and saveProfileIcon builds it when it is missing. It becomes null when
     * storage is unavailable or on release.
     */
    private static String iconPath=null;
    /**
     * Open or closed flag for each expandable row, keyed by position minus 10 (0 to 4). create
     * seeds all five keys as false.
     */
    private SparseBooleanArray expandedStates=new SparseBooleanArray();
    private TimeInterpolator interpolator;
    /**
     * Captured when a header holder (view type 0) is built. Each new header holder overwrites it.
     */
    private static ImageView sunsignImage=null;
    /**
     * Holds only the most recently inflated row view. release hands it to releaseViews.
     */
    private View currentView=null;
    /**
     * Scratch value for the expandable row being bound, equal to position minus 10.
     */
    private int expandIndex=0;
    /**
     * Set by refresh and cleared by the bind of position 1. That bind refreshes the people strip
     * once, but only when predictions exist.
     */
    private static boolean refreshPending=false;
    private WeakReference<LockScreenActivity> activityRef=null;
    private LockScreenActivity activity=null;
    /**
     * Output of loadItemText, which bindItem reads straight after calling it.
     */
    private String itemTitle;
    private String itemSubtitle;

    /**
     * Builds a new adapter, makes it the shared instance and returns it. The activity is kept both
     * as a weak reference and as a direct field; if the reference yields nothing, the direct field
     * falls back to the argument.
     */
    public static HoroscopeAdapter create(LockScreenActivity activity){

        instance=new HoroscopeAdapter();

        instance.activityRef=new WeakReference<LockScreenActivity>(activity);

        if(instance.activityRef!=null){
            instance.activity= instance.activityRef.get();
        }

        if(instance.activity==null){
            instance.activity=activity;
        }

        // One interpolator is shared by the open and close animations of every expandable row.
        instance.interpolator = Utils.createInterpolator(7);
        // One entry for each expandable row at positions 10 to 14, so the first bind of a row
        // finds it closed.
        for(int i=0;i<5;i++){
            instance.expandedStates.append(i,false);
        }

        // Resolves the icon path now, so the first header bind can show the saved icon.
        instance.loadIconPath();

        return instance;
    }

    /**
     * Marks the people strip for a refresh and reloads the icon path. It does not notify the list
     * itself; HoroscopeFragment.refreshAll calls notifyDataSetChanged after it.
     */
    public static void refresh(){

        refreshPending=true;
        if(instance!=null){
            instance.loadIconPath();
        }
    }

    /**
     * Shows the image at the URI in the header with the circular background. It does nothing if no
     * header has been built yet or the URI is null, and any error is ignored.
     */
    public static void setSunsignImage(Uri profileUri){

        try{

            if(sunsignImage!=null && profileUri!=null){
                sunsignImage.setImageURI(profileUri);
                sunsignImage.setBackgroundResource(R.drawable.profile_image_circle);

            }
        }catch(Exception e){

        }
    }

    /**
     * Shows the new profile picture in the header, then writes the image view's bitmap as a PNG at
     * quality 100 to iconPath. It then reloads the header from that file and stores the path on
     * the profile. Every step needs an existing header image, and any exception aborts the rest
     * silently.
     */
    public static void saveProfileIcon(Bitmap photo,Uri imageUri){

        try{

            // When no path is stored, one is derived from the selected sign: for sign id 3 it is
            // AppConfig.astrologyPath followed by "3_icon.png".
            if(HoroscopeAdapter.iconPath==null && ZodiacFeedTask.selectedSign!=null)
                HoroscopeAdapter.iconPath=AppConfig.astrologyPath + ZodiacFeedTask.selectedSign.getId() + "_icon.png";

            if(AnalyticsLogger.getInstance().isStorageAvailable() && HoroscopeAdapter.iconPath!=null){

                if(sunsignImage!=null && HoroscopeAdapter.iconPath!=null && HoroscopeAdapter.iconPath.length()>4) {
                    File spath = new File(HoroscopeAdapter.iconPath);
                    // The old icon file is deleted before the new one is written to the same path.
                    if (spath!=null && spath.exists())
                        spath.delete();
                }

                if (sunsignImage != null) {

                    // A bitmap wins over a URI. If both are null, the image view keeps its current
                    // drawable, and that drawable is what gets saved.
                    if (photo != null) {

                        sunsignImage.setImageBitmap(photo);
                        sunsignImage.setBackgroundResource(R.drawable.profile_image_circle);

                    } else if (imageUri != null) {
                        sunsignImage.setImageURI(imageUri);
                        sunsignImage.setBackgroundResource(R.drawable.profile_image_circle);
                    }

                    sunsignImage.setDrawingCacheEnabled(true);
                    // The save reads back whatever the image view now displays. A drawable that is
                    // not a BitmapDrawable throws, the outer catch takes it, and no file is
                    // written.
                    Bitmap thumbBitmap = ((BitmapDrawable) sunsignImage.getDrawable()).getBitmap();
                    if (thumbBitmap != null && HoroscopeAdapter.iconPath != null) {
                        FileOutputStream out = null;
                        try {
                            out = new FileOutputStream(HoroscopeAdapter.iconPath);
                            thumbBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        } catch (FileNotFoundException e) {
                        } finally {
                            // Called in finally, so it runs whether or not the file could be
                            // opened.
                            AnalyticsLogger.getInstance().onImageSaveFinished();
                            if (out != null) {
                                out.flush();
                                out.close();
                            }
                        }
                    }
                    sunsignImage.setDrawingCacheEnabled(false);

                    // The header is reloaded from the saved file, and the profile is updated only
                    // if that file exists.
                    if(HoroscopeAdapter.iconPath!=null && new File(HoroscopeAdapter.iconPath).exists()){
                        Uri iconUri=Uri.fromFile(new File(HoroscopeAdapter.iconPath));

                        if(iconUri!=null){
                            sunsignImage.setImageURI(iconUri);
                            sunsignImage.setBackgroundResource(R.drawable.profile_image_circle);
                        }
                        if(instance!=null)
                            instance.saveIconToProfile();
                    }
                }
            }
        }catch(Exception e){

        }
    }


    /**
     * Clears focus from the activity's focused view, then inflates the layout for the view type.
     * Types 0 to 3 each have their own layout, and any other type uses the list-row layout with
     * the expandable section.
     */
    public HoroscopeViewHolder inflateViewHolder(ViewGroup parent,int viewType){

        try{

            View vv = activity.getCurrentFocus();
            if(vv!=null) vv.clearFocus();

        }catch(Exception e){

        }

        if(viewType==0){
            this.currentView= LayoutInflater.from(parent.getContext()).inflate(R.layout.sunsign_headingview, parent, false);
        } else if(viewType==1){
            this.currentView= LayoutInflater.from(parent.getContext()).inflate(R.layout.horizontal_zodiacviewadapter, parent, false);
        }else if(viewType==2){
            this.currentView= LayoutInflater.from(parent.getContext()).inflate(R.layout.astroheading_text, parent, false);
        }else if(viewType==3) {
            this.currentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.numero_recycler_adapter, parent, false);
        }else{
            this.currentView= LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_list_row, parent, false);
        }


        // currentView ends up as the last inflated view, whatever its type.
        return new HoroscopeViewHolder(currentView,viewType);

    }


    /**
     * Looks up widgets according to the view type. titleText is set for every type and detailText
     * for types 0, 3 and 4. The horizontal strip fields are set only for type 1, and the expand
     * widgets only for types above 3.
     */
    protected class HoroscopeViewHolder extends RecyclerView.ViewHolder{

        public ExpandableLinearLayout expandableLayout;
        public RelativeLayout expandButton;
        private TextView detailText;
        private TextView titleText;
        private RecyclerView horizontalRecycler = null;
        private LinearLayoutManager horizontalLayoutManager = null;
        private PersonAdapter zodiacAdapter;

        public HoroscopeViewHolder(View itemView,int viewType) {
            super(itemView);

            try{

                if(viewType==0){

                    this.titleText=(TextView)itemView.findViewById(R.id.tv_title);
                    this.detailText=(TextView)itemView.findViewById(R.id.tv_details);
                    // The header image is stored in the adapter's static field, not in the holder.
                    sunsignImage=(ImageView)itemView.findViewById(R.id.img_sunsign);


                }else if(viewType==1){

                    this.titleText=(TextView)itemView.findViewById(R.id.heading_text);
                    if(this.titleText!=null) {
                        this.titleText.setVisibility(View.VISIBLE);
                        // The title is set here only once ZodiacFeedTask.currentFeed is loaded;
                        // bindItem sets it again later.
                        if(ZodiacFeedTask.currentFeed!=null)
                            this.titleText.setText(String.format(AppConfig.appContext.getString(R.string.famous_fellow),ZodiacFeedTask.currentFeed.getSignName()));

                        AnalyticsLogger.getInstance().styleText(this.titleText);
                    }
                    // The people strip uses a horizontal PreCachingLayoutManager. The layout
                    // manager is also stored as the RecyclerView's tag.
                    this.horizontalRecycler = (RecyclerView) itemView.findViewById(R.id.horizontal_recyclerViewlayout);
                    this.horizontalLayoutManager = new PreCachingLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);

                    horizontalRecycler.setLayoutManager(this.horizontalLayoutManager);
                    zodiacAdapter = new PersonAdapter(activity);
                    horizontalRecycler.setAdapter(zodiacAdapter);
                    horizontalRecycler.setTag(horizontalLayoutManager);

                    horizontalRecycler.setHasFixedSize(true);
                    // Turns off nested scrolling so the inner strip does not take part in the
                    // outer list's scrolling.
                    horizontalRecycler.setNestedScrollingEnabled(false);

                    // Choosing a person opens that person's link in a custom tab tinted with
                    // primary_dark. Failures are ignored.
                    zodiacAdapter.setOnPersonSelectedListener(new PersonAdapter.OnPersonSelectedListener() {
                        @Override
                        public void onPersonSelected(String wikiUrl) {

                            try{
                                AnalyticsLogger.getInstance().openCustomTab(activity, AppConfig.appContext.getResources().getColor(R.color.primary_dark),wikiUrl,null);

                            }catch(Exception e){

                            }
                        }
                    });

                    zodiacAdapter.notifyDataSetChanged();
                    // Types 1, 2 and 3-and-above return here, so only the header (type 0) reaches
                    // the image setup below.
                    return;

                } else if(viewType==2){

                    this.titleText=(TextView)itemView.findViewById(R.id.tv_title);
                    AnalyticsLogger.getInstance().styleHeading(titleText);
                    return;

                }else{
                    this.titleText = (TextView) itemView.findViewById(R.id.listitem_title);
                    this.detailText = (TextView) itemView.findViewById(R.id.listitem_name);

                    AnalyticsLogger.getInstance().styleText(this.titleText);
                    AnalyticsLogger.getInstance().styleText(this.detailText);

                    // Numerology cells (type 3) get text styling only. Expandable rows also get a
                    // heading-styled title and the expand widgets.
                    if(viewType>3) {
                        AnalyticsLogger.getInstance().styleHeading(this.titleText);
                        expandableLayout = (ExpandableLinearLayout) itemView.findViewById(R.id.expandableLayout);
                        expandButton = (RelativeLayout) itemView.findViewById(R.id.button);
                    }
                    return;

                }
            }catch(Exception e){
                // A failed lookup prints the stack trace and skips the header setup.
                e.printStackTrace();
                return;
            }

            // Only the header row (view type 0) gets here
            try{

                AnalyticsLogger.getInstance().styleText(detailText);
                AnalyticsLogger.getInstance().styleHeading(titleText);

                // The header image is sized to a square a quarter of AppConfig.screenWidth; for
                // example, 800 gives 200 by 200.
                sunsignImage.setMaxHeight(AppConfig.screenWidth/4);
                sunsignImage.getLayoutParams().width=AppConfig.screenWidth/4;
                sunsignImage.getLayoutParams().height=AppConfig.screenWidth/4;
                // Tapping the header image resets HoroscopeSignupFragment.initialized. Then, if an
                // activity is held, it passes the activity to CropImage. Errors are ignored.
                sunsignImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try{
                            HoroscopeSignupFragment.initialized=false;
                            if(activity!=null)
                                CropImage.a(activity);

                        }catch(Exception e){

                        }
                    }
                });

            }catch(Exception e){

            }
        }

    }

    @Override
    public HoroscopeViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        return inflateViewHolder(viewGroup, viewType);
    }

    // 0, 1, 2: headers; 3: numerology cells; 4: expandable personality rows
    @Override
    public int getItemViewType(int position) {

        // For example, 0 to 2 map to themselves, 5 maps to 3, and 12 maps to 4. Positions 2 and 9
        // share type 2.
        if(position<3) return position;
        else if (position >2 && position < 9) return 3;
        else if(position==9) return 2;
        else
            return 4;
    }

    @Override
    public void onBindViewHolder(HoroscopeViewHolder holder, int position) {

        bindItem(holder,position);
    }

    @Override
    public int getItemCount() {

        // Fixed count: 3 header rows, 6 numerology cells, 1 heading and 5 expandable rows. It must
        // agree with getItemViewType, loadItemText and the span lookup in HoroscopeFragment.
        return 15;
    }


    /**
     * Fills one row from the current feed. Nothing is bound while currentFeed is null, and any
     * exception is swallowed, so a failing row keeps whatever it showed before.
     */
    public void bindItem(final HoroscopeViewHolder viewHolder,int position){

        try{

            if(ZodiacFeedTask.currentFeed!=null){

                if(position==0){

                    viewHolder.titleText.setText(String.format(AppConfig.appContext.getString(R.string.text_you_are),ZodiacFeedTask.currentFeed.getSignName()));
                    // The header detail reads as the sign title with the birth date in
                    // parentheses, then the birth place on a new line.
                    viewHolder.detailText.setText(ZodiacFeedTask.selectedSign.getTitle()+" ("
                            +ZodiacFeedTask.selectedSign.getBirthDate()+")\n"+
                            ZodiacFeedTask.selectedSign.getBirthPlace());

                    Uri imageUri=null;
                    // A missing path, or one shorter than 5 characters, is resolved again from the
                    // selected sign.
                    if(HoroscopeAdapter.iconPath==null || HoroscopeAdapter.iconPath.length()<5)
                        loadIconPath();

                    if (HoroscopeAdapter.iconPath != null && HoroscopeAdapter.iconPath.length()>5 && new File(HoroscopeAdapter.iconPath).exists()) {
                        imageUri = Uri.fromFile(new File(HoroscopeAdapter.iconPath));
                        HoroscopeAdapter.sunsignImage.setBackgroundResource(R.drawable.profile_image_circle);
                    }


                    // A saved icon file takes precedence. Otherwise, a gender matching string_male
                    // (ignoring case) shows the male icon, and any other gender shows the female
                    // icon.
                    if(imageUri!=null){
                        HoroscopeAdapter.sunsignImage.setImageURI(imageUri);
                    } else if (ZodiacFeedTask.selectedSign.getGender().equalsIgnoreCase(AppConfig.appContext.getString(R.string.string_male)))
                        HoroscopeAdapter.sunsignImage.setImageResource(R.drawable.male_icon);
                    else
                        HoroscopeAdapter.sunsignImage.setImageResource(R.drawable.female_icon);

                } else if(position==1){

                    // A refresh requested before any predictions exist stays pending until a later
                    // bind finds predictions.
                    if(ZodiacFeedTask.predictionList!=null && ZodiacFeedTask.predictionList.size()>0 && refreshPending==true){
                        viewHolder.zodiacAdapter.refresh();
                        refreshPending=false;
                    }

                    viewHolder.titleText.setText(String.format(AppConfig.appContext.getString(R.string.famous_fellow),ZodiacFeedTask.currentFeed.getSignName()));

                }else if(position==2){

                    viewHolder.titleText.setText(AppConfig.appContext.getString(R.string.numero_analysis));

                }else if(position<9){

                    // Positions 3 to 8 take a numerology label and value from loadItemText.
                    loadItemText(position);
                    viewHolder.titleText.setText(itemTitle);
                    viewHolder.detailText.setText(itemSubtitle);


                }else if(position==9){

                    viewHolder.titleText.setText(AppConfig.appContext.getString(R.string.personality_description));

                }else {

                    // For example, position 12 gives index 2.
                    expandIndex=position-10;

                    loadItemText(position);
                    viewHolder.titleText.setText(itemTitle);
                    viewHolder.detailText.setText(itemSubtitle);

                    // The holder is never reused for another position, so its expandable layout
                    // keeps its own open state.
                    viewHolder.setIsRecyclable(false);

                    viewHolder.itemView.setBackgroundColor(Color.parseColor("#FFEB8500"));
                    viewHolder.expandableLayout.setBackgroundColor(Color.parseColor("#FFFFAB3E"));

                    viewHolder.expandableLayout.setInRecyclerView(true);
                    viewHolder.expandableLayout.setInterpolator(interpolator);
                    // The layout is tagged with its index, and its saved open state is restored
                    // just below.
                    viewHolder.expandableLayout.setTag(expandIndex);

                    viewHolder.expandableLayout.setExpanded(expandedStates.get(expandIndex));
                    // Before it opens or closes, the arrow turns between 0 and 180 degrees, and
                    // the new state is recorded under the holder's current position minus 10.
                    viewHolder.expandableLayout.setListener(new ExpandableLayoutListenerAdapter() {
                        @Override
                        public void onPreOpen() {
                            animateRotation(viewHolder.expandButton, 0f, 180f).start();
                            expandedStates.put(viewHolder.getAdapterPosition()-10, true);

                        }

                        @Override
                        public void onPreClose() {
                            animateRotation(viewHolder.expandButton, 180f, 0f).start();
                            expandedStates.put(viewHolder.getAdapterPosition()-10, false);

                        }
                    });
                    // Sets the arrow angle without animation to match the restored state.
                    viewHolder.expandButton.setRotation(expandedStates.get(expandIndex) ? 180f : 0f);
                    viewHolder.expandButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            toggleLayout(viewHolder.expandableLayout);
                        }
                    });

                    // The title toggles the row just as the arrow button does.
                    viewHolder.titleText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            toggleLayout(viewHolder.expandableLayout);
                        }
                    });


                }


            }
        }catch(Exception e){

        }
    }


    private void toggleLayout(ExpandableLayout layout) {

        layout.toggle();
    }

    /**
     * Returns an unstarted 300 ms animator on the view's rotation property. The caller starts it.
     */
    public ObjectAnimator animateRotation(final View target, final float from, final float to) {

        ObjectAnimator animator = ObjectAnimator.ofFloat(target, "rotation", from, to);
        animator.setDuration(300);
        animator.setInterpolator(Utils.createInterpolator(8));
        return animator;
    }

    /**
     * Sets itemTitle and itemSubtitle for numerology positions 3 to 8 and personality positions 10
     * to 14. Any other position, or an exception such as a missing feed, leaves the previous
     * values in place.
     */
    private void loadItemText(int position){

        try {
            switch (position) {

                case 3:
                    itemTitle = AppConfig.appContext.getString(R.string.numero_radicalno);
                    itemSubtitle=ZodiacFeedTask.currentFeed.getRadicalNumber();

                    break;
                case 4:
                    itemTitle = AppConfig.appContext.getString(R.string.numero_friendlyno);
                    itemSubtitle=ZodiacFeedTask.currentFeed.getFriendlyNumbers();

                    break;

                case 5:
                    itemTitle = AppConfig.appContext.getString(R.string.numero_favcolor);
                    itemSubtitle= ZodiacFeedTask.currentFeed.getFavouriteColor();

                    break;
                case 6:


                    itemTitle = AppConfig.appContext.getString(R.string.numero_favday);
                    itemSubtitle=ZodiacFeedTask.currentFeed.getFavouriteDay();

                    break;
                case 7:

                    itemTitle = AppConfig.appContext.getString(R.string.numero_favgod);
                    itemSubtitle=ZodiacFeedTask.currentFeed.getFavouriteGod();


                    break;
                case 8:

                    itemTitle = AppConfig.appContext.getString(R.string.numero_favstone);
                    itemSubtitle = ZodiacFeedTask.currentFeed.getFavouriteStone();


                    break;

                case 10:
                    itemTitle = AppConfig.appContext.getString(R.string.horochar_personality);
                    itemSubtitle=ZodiacFeedTask.currentFeed.getPersonality();

                    break;
                case 11:
                    itemTitle = AppConfig.appContext.getString(R.string.horochar_likes);
                    itemSubtitle=ZodiacFeedTask.currentFeed.getLikes();

                    break;
                case 12:
                    itemTitle = AppConfig.appContext.getString(R.string.horochar_dislikes);
                    itemSubtitle=ZodiacFeedTask.currentFeed.getDislikes();

                    break;
                case 13:
                    itemTitle = AppConfig.appContext.getString(R.string.horochar_loverp);
                    itemSubtitle=ZodiacFeedTask.currentFeed.getLoveLife();

                    break;
                case 14:
                    itemTitle = AppConfig.appContext.getString(R.string.horochar_careerp);
                    itemSubtitle=ZodiacFeedTask.currentFeed.getCareer();

                    break;

            }
        } catch (Exception e) {

        }

    }


    /**
     * If storage is unavailable, the path becomes null. Otherwise it is taken from the selected
     * sign; with no selected sign, the path is left unchanged.
     */
    private void loadIconPath(){

        try{

            if(!AnalyticsLogger.getInstance().isStorageAvailable()) {
                HoroscopeAdapter.iconPath = null;
                return;
            }

            if(ZodiacFeedTask.selectedSign!=null) {
                HoroscopeAdapter.iconPath = ZodiacFeedTask.selectedSign.getIconPath();

            }

        }catch(Exception e){

        }
    }

    /**
     * Stores the path on the in-memory sign and in the database row for that sign's id.
     */
    private void saveIconToProfile(){

        if(ZodiacFeedTask.selectedSign!=null && HoroscopeAdapter.iconPath!=null) {
            ZodiacFeedTask.selectedSign.setIconPath(HoroscopeAdapter.iconPath);
            AppDatabase.getInstance().updateProfilePath(ZodiacFeedTask.selectedSign.getId(),HoroscopeAdapter.iconPath);
        }
    }


    /**
     * Drops the header image, icon path, views, activity references and expand states.
     * expandedStates becomes null, so expandable rows cannot be bound afterwards. The static
     * instance field is not cleared here.
     */
    public void release(){

        try{

            if(this.currentView!=null){
                AnalyticsLogger.getInstance().releaseViews(this.currentView);
            }
            sunsignImage=null;
            HoroscopeAdapter.iconPath=null;
            this.currentView=null;
            this.itemSubtitle=null;
            this.itemTitle=null;
            if(this.activityRef!=null)
                this.activityRef.clear();
            this.activityRef=null;
            this.activity=null;
            if(expandedStates!=null)
                expandedStates.clear();
            expandedStates=null;

        }catch(Exception e){

        }
    }
}
