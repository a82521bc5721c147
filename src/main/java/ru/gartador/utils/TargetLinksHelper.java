package ru.gartador.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.stanfy.views.LoadableImageView;

import java.util.ArrayList;

import ru.gartador.Gartador;
import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.data.SocialEventData;
import ru.gartador.data.TargetableData;
import ru.gartador.widget.Fetcher;
import ru.gartador.widget.ModelListAdapter;

/**
 * Targetable Links helper. Helps Adapters to render TargetLinks base on chosen type.
 */
public final class TargetLinksHelper {

    private static final String TAG = "TargetLinksHelper";

    /**
     * Maximum links allowed.
     */
    public static final int MAX_LINKS_SHOWN = 4;

    /** Debug. */
    private static final boolean DEBUG = Constants.DEBUG_GUI;

    /** Text view id for flipper. */
    public static final int TEXT_VIEW_ID = 0;

    /** Links layout id for flipper. */
    public static final int LINKS_VIEW_ID = 1;

    /** Basic class for working with item holders */
    public static class TargetLinksHolder {
        final ViewFlipper flipper;
        final View arrow;

        /**
         * Slots are null when the layout lacks link_N; the loop below stops at the first missing
         * one.
         */
        final View[] linkViews;

        final LoadableImageView[] linkIcoViews;

        final ImageView[] linkTypeIcons;

        private final Animation sInFromLeft;
        private final Animation sOutToLeft;
        private final Animation sInFromRight;
        private final Animation sOutToRight;

        /**
         * @param view target view
         * @param imagesManagerContext image manager context
         */
        public TargetLinksHolder(View view, ImagesManagerContext imagesManagerContext) {

         // Flipper initialisation...
            flipper = (ViewFlipper) view.findViewById(R.id.row_flipper);
            arrow = view.findViewById(R.id.arrow);

            // Links are here...
            final View[] linkViews = new View[] { view.findViewById(R.id.link_1),
                                            view.findViewById(R.id.link_2),
                                            view.findViewById(R.id.link_3),
                                            view.findViewById(R.id.link_4) };
            this.linkViews = linkViews;

            // Both icon arrays are filled only up to the first missing link view, and later
            // entries stay null.
            final LoadableImageView[] linkIcoViews = new LoadableImageView[MAX_LINKS_SHOWN];
                                                
            final ImageView[] linkTypeIcons = new ImageView[MAX_LINKS_SHOWN];
            for (int i = 0; i < MAX_LINKS_SHOWN; i++) {
                if (linkViews[i] == null) {
                    break;
                }

                LoadableImageView image = (LoadableImageView) linkViews[i].findViewById(R.id.link_ico);
                image.setImagesManagerContext(imagesManagerContext);
                linkIcoViews[i] = image;
                linkTypeIcons[i] = (ImageView) linkViews[i].findViewById(R.id.link_type_ico);
            }
            this.linkIcoViews = linkIcoViews;
            this.linkTypeIcons = linkTypeIcons;
            // Animation initialisation
            sInFromLeft = AnimationUtils.loadAnimation(view.getContext(), R.anim.slidein_from_left);
            // Fill-after keeps the links layout in its final slid-in position when the animation
            // ends.
            sInFromLeft.setFillEnabled(true);
            sInFromLeft.setFillAfter(true);
            sOutToLeft = AnimationUtils.loadAnimation(view.getContext(), R.anim.slideout_to_left);
            sInFromRight = AnimationUtils.loadAnimation(view.getContext(), R.anim.slidein_from_right);

            sOutToRight = AnimationUtils.loadAnimation(view.getContext(), R.anim.slideout_to_right);

        }

        /** Hides TEXT_VIEW, shows LINKS_VIEW layout. */
        public void showLinksFlipperFast() {
            // Depends on the flipper children being in order, with text at index 0 and links at
            // index 1.
            final View links = flipper.getChildAt(LINKS_VIEW_ID);
            final View text = flipper.getChildAt(TEXT_VIEW_ID);
            
            // Clearing animation
            links.clearAnimation();
            text.clearAnimation();
            
            links.setVisibility(View.VISIBLE);
            text.setVisibility(View.GONE);
        }

        /** Hides TEXT_VIEW, shows LINKS_VIEW layout. */
        public void showLinksFlipperSlow() {

            // Links enter from the right while text leaves to the left; hideLinksFlipperSlow
            // mirrors this.
            flipper.setInAnimation(sInFromRight);
            flipper.setOutAnimation(sOutToLeft);

            flipper.setDisplayedChild(LINKS_VIEW_ID);
        }

        /** Hides LINKS_VIEW, shows TEXT_VIEW. */
        public void hideLinksFlipperFast() {
            final View links = flipper.getChildAt(LINKS_VIEW_ID);
            final View text = flipper.getChildAt(TEXT_VIEW_ID);
            
            // Clearing animation
            links.clearAnimation();
            text.clearAnimation();
            
            links.setVisibility(View.GONE);
            text.setVisibility(View.VISIBLE);
        }

        /** Hides LINKS_VIEW, shows TEXT_VIEW. */
        public void hideLinksFlipperSlow() {

            flipper.setInAnimation(sInFromLeft);
            flipper.setOutAnimation(sOutToRight);

            flipper.setDisplayedChild(TEXT_VIEW_ID);

        }

    }

    /** Interface for typing Adapters */
    public static interface TargetLinksAdapter {

        /** Constant for resetting last click position */
        public static final int RESET = -1;

        /**
         * Sets position last targetable linked item clicked.
         * 
         * @param position to be set
         */
        public void setLastClickedPosition(int position);

        /**
         * Returns position of last clicked item.
         * 
         * @return position
         */
        public int getLastClickedPosition();

        /**
         * Returns Item Link list.
         * @param position of item
         * @return ArrayList of TargetableData
         */
        public ArrayList<TargetableData> getItemLinks(int position);

        /**
         * Returns item id.
         * @param position item position
         * @return item id
         */
        public long getItemId(int position);

        /**
         * Informs Adapter data has changed.
         */
        public void notifyDataSetChanged();

        /** Sets previous position click value */
        public void setPreviousPosition(int position);

        /** Gets previous position click value */
        public int getPreviousPosition();

        /**
         * Sets flag 'need animation' used by renderView.
         * @param animationNeed sign
         */
        public void setShowAnimationNeed(boolean animationNeed);
        /** Returns sign if need a slow animation appearing */
        public boolean isShowAnimationNeed();

        /** Sets need animation flag used by renderView */
        public void setHideAnimationNeed(boolean hideAnimationNeed);

        /** Returns sign if need a slow animation hiding */
        public boolean isHideAnimationNeed();

    }

    /** Adapter implementation used as substitute */
    public static class TargetLinksAdapterSupport implements TargetLinksAdapter {

        private boolean hideAnimationNeed;
        private boolean showAnimationNeed;
        /**
         * -1 equals TargetLinksAdapter.RESET, so initially no row is expanded.
         */
        private int lastClickedPosition = -1;
        private int previousPosition = -1;

        @Override
        public void setLastClickedPosition(int position) {
            this.lastClickedPosition = position;
        }

        @Override
        public int getLastClickedPosition() {
            return lastClickedPosition;
        }

        /**
         * This support object holds flags only, and data calls must be served by the owning
         * adapter.
         */
        @Override
        public ArrayList<TargetableData> getItemLinks(int position) {
            throw new UnsupportedOperationException();
        }

        @Override
        public long getItemId(int position) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void notifyDataSetChanged() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setPreviousPosition(int position) {
            this.previousPosition = position;

        }

        @Override
        public int getPreviousPosition() {
            return previousPosition;
        }

        @Override
        public void setShowAnimationNeed(boolean animationNeed) {
            this.showAnimationNeed = animationNeed;

        }

        @Override
        public boolean isShowAnimationNeed() {
            return this.showAnimationNeed;
        }

        @Override
        public void setHideAnimationNeed(boolean hideAnimationNeed) {
            this.hideAnimationNeed = hideAnimationNeed;

        }

        @Override
        public boolean isHideAnimationNeed() {
            return this.hideAnimationNeed;
        }
    }

    /**
     * Substitutes Links show/hide link specially adapted for EventFetcher
     */
    public static class EventsFetcher extends Fetcher<SocialEventData> implements
            TargetLinksAdapter {
        private final int nothingState;
        private final TargetLinksAdapterSupport support = new TargetLinksAdapterSupport();

        /**
         * Creates Fetcher with Target Links feature.
         * @param context the context
         * @param renderer desired renderer
         * @param token fetcher token
         * @param nothingState nothing found state
         */
        public EventsFetcher(Context context, ModelListAdapter.ElementRenderer<SocialEventData> renderer,
                int token, int nothingState) {
            super(context, renderer, token);
            this.nothingState = nothingState;
        }

        @Override
        protected int getNothingFoundState() {
            return this.nothingState;
        }

        @Override
        public void setLastClickedPosition(int position) {
            support.setLastClickedPosition(position);
        }

        @Override
        public int getLastClickedPosition() {
            return support.getLastClickedPosition();
        }

        @Override
        public ArrayList<TargetableData> getItemLinks(int position) {
            // Cast assumes every item at a valid position is a SocialEventData.
            SocialEventData event = (SocialEventData) getItem(position);
            return event.getLinks();
        }

        @Override
        public void setPreviousPosition(int position) {
            support.setPreviousPosition(position);

        }

        @Override
        public int getPreviousPosition() {
            return support.getPreviousPosition();
        }

        @Override
        public void setShowAnimationNeed(boolean animationNeed) {
            support.setShowAnimationNeed(animationNeed);
        }

        @Override
        public boolean isShowAnimationNeed() {
            return support.isShowAnimationNeed();
        }

        @Override
        public void setHideAnimationNeed(boolean hideAnimationNeed) {
            support.setHideAnimationNeed(hideAnimationNeed);
        }

        @Override
        public boolean isHideAnimationNeed() {
            return support.isHideAnimationNeed();
        }

        /**
         * Copies non-fiction elements, excluding the hidden ones.
         * @return list of visible elements
         */
        public ArrayList<SocialEventData> excludeNonGeoElements() {
            ArrayList<SocialEventData> result = new ArrayList<SocialEventData>();
            ArrayList<SocialEventData> tempArray = super.copyNonFictionElements();
            for (SocialEventData e : tempArray) {
                if (!e.isHidden()) {
                    result.add(e);
                }
            }
            return result;
        }

    }

    // ------------------------------ HELPER METHODS ---------------------------------------------

    // Click event listener
    /**
     * 
     * @param listAdapter specified adapter
     * @param view to be animated
     * @param position of item
     * @param notifyChanges true/false
     */
    public static void onItemClick(TargetLinksAdapter listAdapter, View view, int position,
            boolean notifyChanges) {
        if (DEBUG) {
            Log.d(TAG, "Position: " + position);
        }
        if (view instanceof ViewFlipper) {
            // Saves the old expanded row so the next render can collapse it; this happens even
            // when there are no links.
            int lastPosition = listAdapter.getLastClickedPosition();
            listAdapter.setPreviousPosition(lastPosition);

            // Both flags are set so the next render animates; onScroll clears them so rows redrawn
            // while scrolling switch at once.
            listAdapter.setShowAnimationNeed(true);
            listAdapter.setHideAnimationNeed(true);

            ArrayList<TargetableData> links = listAdapter.getItemLinks(position);

            if (links == null || links.isEmpty()) {
                return;
            }

            if (DEBUG) {
                Log.d(TAG, "Links: " + links.size());
            }

            // A single link is opened directly and nothing expands; renderLinks builds no link
            // views in that case.
            if (links.size() == 1) {

                listAdapter.setLastClickedPosition(TargetLinksAdapter.RESET);

                targetAction(view.getContext(), links.get(0));
            } else {
                // A second click on the same row collapses it, and a click on another row expands
                // that one.
                if (lastPosition != position) {
                    listAdapter.setLastClickedPosition(position);
                } else {
                    listAdapter.setLastClickedPosition(TargetLinksAdapter.RESET);
                }
            }

            if (notifyChanges) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 
     * @param adapter Adapter to be notified
     */
    public static void onScroll(TargetLinksAdapter adapter) {
        if (adapter != null) {
            adapter.setShowAnimationNeed(false);
            adapter.setHideAnimationNeed(false);
        }
    }
    
    /**
     * @param context the context
     * @param t targetable data
     * @return intent to start or null
     */
    public static Intent getTargetIntent(Context context, TargetableData t) {
        Intent intentForStart = null;
        if (t != null) {
            // Unknown types fall through to null, so the click does nothing.
            switch (t.getObjectType()) {
                case 1: // user
                    long userId = t.getObjectId();
                    // Ids of 0 or less give no intent.
                    if (userId > 0) {
                        intentForStart = Gartador.profileTabIntent(context, userId);
                    }
                    break;
                case 2: // place
                    long placeId = t.getObjectId();
                    if (placeId > 0) {
                        intentForStart = Gartador.placeProfileTabIntent(context, placeId);
                    }

                    break;

                // Types 3, 6 and 7 share the web view branch through fall-through.
                case 3:
                    // goes to webview
                case 6:
                case 7:
                    String url = t.getObjectUrl();
                    if (url != null) {
                        if (DEBUG) {
                            Log.d(TAG, "Open url " + url);
                        }

                        intentForStart = Gartador.webViewIntent(context, Uri.parse(url),
                                WebViewController.GeneralActivityWebViewController.INSTANCE);
                    }
                    break;

                case 4: // task
                    final String taskUrl = t.getObjectUrl();
                    if (taskUrl != null) {
                        intentForStart = Gartador.taskIntent(context, Uri.parse(taskUrl));
                    }
                    break;

                case 5: // coupon
                    final String couponUrl = t.getObjectUrl();
                    if (couponUrl != null) {
                        intentForStart = Gartador.couponIntent(context, Uri.parse(couponUrl));
                    }
                    break;
                
                case 8: // dashboard
                    intentForStart = Gartador.dashboardIntent(context);
                    break;
                case 9: // tasks list
                    intentForStart = Gartador.tasksTabIntent(context);
                    break;
                case 10: // coupons list
                    intentForStart = Gartador.couponsTabIntent(context);
                    break;
                case 11: // link resolved by url
                    String photoUrl = t.getObjectUrl();
                    intentForStart = GartadorLinksHelper.resolveIntent(context, photoUrl);
                    break;
                default:
                    break;
            }

        }
        return intentForStart;
    }

    /**
     * @param context the context
     * @param t targetable data
     */
    private static void targetAction(Context context, TargetableData t) {
        Intent intent = getTargetIntent(context, t);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Cleans rows in specified list to 'unclicked' state.
     * @param listAdapter UI list adapter.
     */
    public static void clean(TargetLinksAdapter listAdapter) {

        listAdapter.setLastClickedPosition(TargetLinksAdapter.RESET);
        listAdapter.notifyDataSetChanged();
    }

    // Holder initialisation for getView(...) specially adapted for usage here
    /**
     * @param view the view
     * @return target links view holder
     */
    private static TargetLinksHolder extractView(View view) {
        // The holder is either the aux holder of a RowHolder tag or the tag itself; any other tag
        // throws ClassCastException.
        TargetLinksHolder result = null;
        if (view.getTag() instanceof ModelListAdapter.RowHolder) {
            ModelListAdapter.RowHolder holder = (ModelListAdapter.RowHolder) view.getTag();
            result = (TargetLinksHolder) holder.getAuxHolder();
        } else {
            result = (TargetLinksHolder) view.getTag();
        }
        return result;
    }

    /**
     * Just a segment of getView() method.
     * @param links arrayList must not be null
     * @param holder TargetLiksHolder must not be null
     * @param context context must not be null
     */
    private static void renderLinks(ArrayList<TargetableData> links, TargetLinksHolder holder,
            Context context) {
        // The arrow is the only cue that a row has links, so it is hidden when there are none.
        if (links == null || links.isEmpty()) {
            holder.arrow.setVisibility(View.GONE);
            return;
        } else {
            holder.arrow.setVisibility(View.VISIBLE);
        }

        int count = links.size();

        // a single link is opened directly on click
        if (count == 1) {
            return;
        }
        
        final View[] linkViews = holder.linkViews;

        int i = 0;
        // Shows at most MAX_LINKS_SHOWN links and stops at the first null link; i then marks where
        // hiding begins. For example, 6 links show 4, and 2 links show 2 and hide 2.
        for (; i < count && i < MAX_LINKS_SHOWN; i++) {
            TargetableData link = links.get(i);
            if (link == null) {
                break;
            }
            View linkView = linkViews[i];

            linkView.setVisibility(View.VISIBLE);
            linkView.setOnClickListener(new TargetClicker(link));

            holder.linkIcoViews[i].setImageURI(Uri.parse(link.getAvatarUrl()));

            // Rendering icons
            switch (link.getObjectType()) {
                case 2: // place
                    // Drawable levels select the icon variant, with place at level 0 and user at
                    // level 1.
                    holder.linkTypeIcons[i].getDrawable().setLevel(0);
                    holder.linkTypeIcons[i].setVisibility(View.VISIBLE);
                    break;

                case 1: // user
                    holder.linkTypeIcons[i].getDrawable().setLevel(1);
                    holder.linkTypeIcons[i].setVisibility(View.VISIBLE);
                    break;

                default:
                    holder.linkTypeIcons[i].setVisibility(View.GONE);
                    break;
            }
        }

        // Hides slots left over from a recycled row that had more links.
        for (; i < MAX_LINKS_SHOWN; i++) {
            linkViews[i].setVisibility(View.GONE);
        }
    }

    /**
     * 
     * @param rowView Flipper or crap
     * @param itemPosition itemPosition in listAdapter
     * @param listAdapter specified listAdapter
     * @return rowView itself
     */
    public static View renderView(View rowView, int itemPosition, TargetLinksAdapter listAdapter) {
        // Check if need to animate targetable links,
        // and to which row
        if (rowView instanceof ViewFlipper) {
                
            TargetLinksHolder holder = extractView(rowView);

            // Render links.
            renderLinks(listAdapter.getItemLinks(itemPosition), holder, rowView.getContext());

            int lastClickedPosition = listAdapter.getLastClickedPosition();
            int prevPosition = listAdapter.getPreviousPosition();

            // Hide takes precedence, so clicking the expanded row again (previous == last)
            // collapses it.
            final boolean needHide = prevPosition == itemPosition;
            final boolean needShow = lastClickedPosition == itemPosition;
            
            // RESET as a row position should not occur and is only logged, leaving the flipper as
            // it is.
            if (itemPosition == TargetLinksAdapter.RESET) {
                Log.w(TAG, "Huston we've hot a problem here...");
                Log.w(TAG, "Pos:" + itemPosition + "; LastPosition:" + lastClickedPosition
                        + "; needShow:" + needShow);
            } else {
                if (needHide) {
                    if (listAdapter.isHideAnimationNeed()) {
                        holder.hideLinksFlipperSlow();
                        // Cleared after one use so only the clicked row animates and later rebinds
                        // switch instantly.
                        listAdapter.setHideAnimationNeed(false);
                    } else {
                        holder.hideLinksFlipperFast();
                    }
                } else if (needShow) {
                    if (listAdapter.isShowAnimationNeed()) {
                        holder.showLinksFlipperSlow();
                        listAdapter.setShowAnimationNeed(false);
                    } else {
                        holder.showLinksFlipperFast();
                    }
                } else {
                    // Rows that are neither shown nor hidden are reset so a recycled, expanded
                    // view does not stay open.
                    holder.hideLinksFlipperFast();
                }
                
            }
        }
        
        return rowView;
    }

    /** Special click listener */
    public static class TargetClicker implements View.OnClickListener {
        private final TargetableData target;

        /**
         * Creates target clicker.
         * @param target edit target
         */
        public TargetClicker(TargetableData target) {
            this.target = target;
        }

        @Override
        public void onClick(View v) {
            targetAction(v.getContext(), target);
        }
    }

    /**
     * Suppress default constructor for noninstantiability.
     */
    private TargetLinksHelper() {
        // Suppress default constructor for noninstantiability
    }

}
