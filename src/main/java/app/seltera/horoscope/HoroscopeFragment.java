/*
 * Shows the horoscope rows from HoroscopeAdapter in a two-column grid: numerology cells take one
 * column and every other row spans both. The adapter is wrapped in an item-animation adapter, and
 * that wrapper is what the RecyclerView displays. The latest fragment is kept in a static
 * instance, so the static helpers refreshAll, updateScrollHint and scrollToTop work without a
 * reference. create sets the activity reference, and onDestroy releases the adapter, the views and
 * the static instance.
 */
package app.seltera.horoscope;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;

import app.seltera.com.R;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;
import app.utils.PreCachingGridLayoutManager;

import java.lang.ref.WeakReference;

public class HoroscopeFragment extends Fragment {

    /**
     * Set by create and cleared by release. The static helpers do nothing while it is null.
     */
    public static HoroscopeFragment instance=null;

    private View rootView;
    private RecyclerView recyclerView;
    private HoroscopeAdapter adapter;
    /**
     * The wrapper is what the RecyclerView shows, so refreshAll notifies both it and the inner
     * adapter.
     */
    private animators.adapters.AnimationAdapter wrappedAdapter;
    private WeakReference<Fragment> fragmentRef=null;
    private WeakReference<LockScreenActivity> activityRef=null;
    private boolean resumed=false;


    public static HoroscopeFragment create(LockScreenActivity activity) {

        instance = new HoroscopeFragment();
        instance.activityRef=new WeakReference<LockScreenActivity>(activity);

        return instance;
    }

    /**
     * Builds the weak reference from getActivity when create was not used. It returns the
     * referenced activity, which can be null once that activity has been collected.
     */
    private LockScreenActivity getHostActivity(){

        activityRef=activityRef==null ? new WeakReference<LockScreenActivity>((LockScreenActivity)getActivity()) : activityRef;
        if(activityRef!=null) return activityRef.get();
        return (LockScreenActivity)getActivity();

    }


    /**
     * Marks the people strip as pending, then notifies both adapters so that visible rows bind
     * again and position 1 can consume the pending flag.
     */
    public static void refreshAll(){

        try {
            HoroscopeAdapter.refresh();

            if (instance != null) {

                if (instance.adapter != null) instance.adapter.notifyDataSetChanged();
                if(instance.wrappedAdapter!=null) instance.wrappedAdapter.notifyDataSetChanged();
            }
        }catch(Exception e){
        }
    }



    /**
     * check and update scroll_up block
     */
    public static void updateScrollHint(){

        try {
            // Acts only while AstroMainFragment.pageIndex is 1.
            if (instance != null && instance.recyclerView != null && AstroMainFragment.pageIndex == 1) {

                int firstVisibleItemPosition = ((LinearLayoutManager) instance.recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                if (((LinearLayoutManager) instance.recyclerView.getLayoutManager()) != null && AstroMainFragment.gotoTopButton != null) {
                    // The go-to-top button shows once the first visible row is past position 0.
                    // For example, with row 3 at the top it is visible; back at row 0 it is gone.
                    if (firstVisibleItemPosition > 0)
                        AstroMainFragment.gotoTopButton.setVisibility(View.VISIBLE);
                    else
                        AstroMainFragment.gotoTopButton.setVisibility(View.GONE);
                }
            }
        }catch(Exception e){
        }
    }


    public static void scrollToTop() {
        //scroll to top, recycler view
        try {
            if (instance != null && instance.recyclerView != null)
                instance.recyclerView.smoothScrollToPosition(0);
        } catch (Exception e) {
        }
    }


    public HoroscopeFragment(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try{

            rootView = inflater.inflate(R.layout.fragment_dailyhoroscope, container, false);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
            recyclerView.setHasFixedSize(true);

            // The grid has 2 spans per row, so a one-span item fills half the width.
            PreCachingGridLayoutManager lmanager = new PreCachingGridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(lmanager);
            // Children of the list cannot take focus.
            recyclerView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            recyclerView.setHasFixedSize(true);

            recyclerView.setNestedScrollingEnabled(false);

            lmanager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {

                    // Positions 3 to 8 take one span, so the six numerology cells form three rows
                    // of two. This must agree with HoroscopeAdapter.getItemViewType.
                    if(position>2 && position<9) return 1;
                    else
                    return 2;
                }
            });

            adapter = HoroscopeAdapter.create(getHostActivity());
            wrappedAdapter = new animators.adapters.ItemAnimationAdapter(adapter);
            wrappedAdapter.setFirstOnly(true);
            // Items animate for 700 ms with an overshoot tension of 0.2.
            wrappedAdapter.setDuration(700);
            wrappedAdapter.setInterpolator(new OvershootInterpolator(.2f));

            recyclerView.setAdapter(wrappedAdapter);

            attachScrollListener();


        }catch(Exception e){

        }

        return rootView;




    }



    private void attachScrollListener(){
        // Set the recycler view scroll listener
        try {
            if (recyclerView != null) {
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView view, int dx, int dy) {


                        try {
                            // Every scroll event rechecks the go-to-top button.
                            updateScrollHint();

                        } catch (Exception e) {
                        }
                    }
                });
            }
        }catch(Exception e){
        }
    }


    /**
     * Hides the soft keyboard using the focused view's window token, or a new unattached view's
     * token if nothing has focus. It also sets the window's soft input state to hidden.
     */
    private void hideKeyboard(){

        try{
            InputMethodManager imm = (InputMethodManager) getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            View v = getActivity().getCurrentFocus();
            if(v==null)
                v = new View(getHostActivity());
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            getHostActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        }catch(Exception e){

        }


    }

    @Override
    public void onResume() {
        super.onResume();
        resumed=true;

        // Turns off AppConfig.notificationsEnabled each time the fragment resumes.
        AppConfig.notificationsEnabled = false;
        AnalyticsLogger.getInstance().collectMemory();



    }

    @Override
    public void onPause(){
        super.onPause();

    }

    @Override
    public void onStop(){

        super.onStop();

        try {

            // Stopping the fragment hides the keyboard and calls collectMemory.
            this.hideKeyboard();

            AnalyticsLogger.getInstance().collectMemory();

        }catch(Exception e){

        }

    }


    @Override

    public void onDestroy(){
        super.onDestroy();
        resumed=false;
        release();

    }



    @Override
    public void onSaveInstanceState(Bundle outState) {



    }

    /**
     * Detaches the adapter from the list before releasing it, then clears the static instance, the
     * views and both weak references. Any error is ignored.
     */
    public void release(){

        try{
            if(rootView!=null){
                AnalyticsLogger.getInstance().releaseViews(rootView);
            }
            if(recyclerView!=null)
                recyclerView.setAdapter(null);

            if(adapter!=null)
                adapter.release();

            instance=null;
            rootView = null;
            adapter=null;
            wrappedAdapter=null;
            recyclerView =null;

            if(activityRef!=null)
                activityRef.clear();

            if(fragmentRef!=null)
                fragmentRef.clear();

            activityRef=null;
            fragmentRef=null;

        }catch(Exception e){

        }

    }

}
