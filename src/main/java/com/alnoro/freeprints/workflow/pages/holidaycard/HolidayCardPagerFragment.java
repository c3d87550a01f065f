/*
 * Shows a promo banner above an endlessly wrapping gallery of holiday card templates, with a
 * purchase button and a link that either exits the flow or offers to save for later. onCreateView
 * wires the views and starts loading the banner, and initPageView runs from the banner's
 * load-completed callback to build the template ID list, attach the adapter and size the pages.
 * The pageWidth field is shared by initPageView, onResume, the layout listener and every page
 * holder. It starts as an estimate from the screen width and is lowered to the gallery's measured
 * height, so each card is drawn in a pageWidth by pageWidth square. The adapter caches one page
 * view per template until clearMemory unbinds and drops them.
 */
package com.alnoro.freeprints.workflow.pages.holidaycard;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.helper.ResourceHelper;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.tools.PromoOverlayDialog;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.workflow.pages.holidaycard.api.PriceTable;
import com.alnoro.freeprints.workflow.pages.holidaycard.cardview.CardView;
import com.alnoro.freeprints.workflow.pages.holidaycard.cardview.CardViewFactory;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.HolidayCardCart;
import com.alnoro.freeprints.workflow.pages.holidaycard.template.CardTemplate;
import com.alnoro.freeprints.workflow.pages.holidaycard.template.HolidayCardTemplateManager;
import com.planetart.fpes.R;

import java.util.ArrayList;
import java.util.List;

public class HolidayCardPagerFragment extends CardEditFragment {
    static private final String TAG = "b";

    /**
     * Index into templateIds of the selected template, always a real position as returned by
     * getItemId, never the gallery's huge virtual position.
     */
    protected int currentItem = 0;
    protected TemplatePagerAdapter adapter;

    /**
     * Filled by initDatas and handed to the adapter by reference, so the adapter and
     * getCurrentTemplateID read the same list; it is never cleared here, and repeated initDatas
     * calls only append IDs not yet present.
     */
    protected List<String> templateIds = new ArrayList<String>();
    protected Gallery gallery;
    protected ImageView navigationImage;
    private TextView priceText;
    private TextView noThanksText;
    private Button purchaseButton;

    private ImageButton leftButton;
    private ImageButton rightButton;
    protected RelativeLayout pagerContainer;

    /**
     * Edge in pixels of the square each card is drawn in; 0 means not yet computed, which makes
     * initPageView estimate it from the screen width.
     */
    private int pageWidth = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // Init actionbar
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);

            RegionConfig.isUS();
            // The action bar is hidden even though it was configured above; onResume hides it
            // again each time the fragment returns.
            if (actionBar.isShowing()) {
                actionBar.hide();
            }
        }

        // Inflate the layout for this fragment.
        rootView = inflater.inflate(R.layout.fragment_holidaycard, container, false);

        gallery = (Gallery)rootView.findViewById(R.id.pager);

        navigationImage = (ImageView)rootView.findViewById(R.id.image_navigation);
        String imageUrl = PriceTable.getBannerBUrl();
        // Entry from checkout gets banner A for both the placeholder drawable and the remote
        // image; every other entry gets banner B.
        if (HolidayCardActivity.getComeFrom() == HolidayCardActivity.ComeFrom.CHECKOUT) {
            imageUrl = PriceTable.getBannerAUrl();
            AndroidUtils.setImageResource(PurpleRainApp.getLastInstance(), navigationImage, R.drawable.banner_slot_hc_a);
        } else {
            AndroidUtils.setImageResource(PurpleRainApp.getLastInstance(), navigationImage, R.drawable.banner_slot_hc_b);
        }
        // Gallery setup waits for this callback, so the template pages are only built once the
        // banner has finished loading and taken its final height.
        ResourceHelper.getInstance().loadImage(imageUrl, navigationImage, new ResourceHelper.OnImageLoadedListener(){
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                if (loadedImage != null) {
                    params.width = AndroidUtils.getScreenWidth(getActivity());
                    // Keeps the banner's aspect ratio at full screen width, multiplying before
                    // dividing so integer division does not lose precision: a 720x240 image on a
                    // 1080 px screen gets height 1080*240/720 = 360.
                    params.height = (AndroidUtils.getScreenWidth(getActivity()) * loadedImage.getHeight() / loadedImage.getWidth());
                }
                view.setLayoutParams(params);
                ((ImageView)view).setScaleType(ImageView.ScaleType.FIT_XY);
                initPageView();
            }
        });

        navigationImage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                PromoOverlayDialog dialog = new PromoOverlayDialog(getActivity()){
                    @Override
                    protected String getUrl() {
                        return PriceTable.getPromoOverlayUrl();
                    }
                };
                dialog.setCancelable(true);
                dialog.show();
            }
        });
        rightButton = (ImageButton) rootView.findViewById(R.id.rightButton);
        rightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickRightButton();
            }
        });
        leftButton = (ImageButton) rootView.findViewById(R.id.leftButton);
        leftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickLeftButton();
            }
        });

        pagerContainer = (RelativeLayout)rootView.findViewById(R.id.container_pager);

        priceText = (TextView)rootView.findViewById(R.id.txt_price);
        // The price line is dropped on screens of high density (240 dpi) or lower, presumably to
        // leave room for the gallery.
        if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_HIGH) {
            priceText.setVisibility(View.GONE);
        }
        noThanksText = (TextView)rootView.findViewById(R.id.txt_nothanks);
        noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        noThanksText.getPaint().setAntiAlias(true);
        noThanksText.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The link's current text decides its action; refreshBottomText sets it to the
                // save-for-later string once the user has edited, otherwise to the no-thanks
                // string, which simply exits the flow.
                if (noThanksText.getText().toString().equals(RegionConfig.getString(R.string.TXT_HC_SAVEFORLATER))) {
                    ((HolidayCardActivity)getActivity()).showSaveForLaterConfirmDlg();
                } else {
                    ((HolidayCardActivity)getActivity()).exitFlow();
                }
            }
        });

        purchaseButton = (Button)rootView.findViewById(R.id.button_purchase);
        purchaseButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                ArrayList<CardTemplate> tempalteList = HolidayCardTemplateManager.getInstance().getAllHolidayCardTemplates();
                // Purchase only proceeds when the template manager is ready and templateIds holds
                // at least as many IDs as the manager has templates, meaning initDatas has already
                // merged them in.
                if (HolidayCardTemplateManager.getInstance().isReady()){
                    if (templateIds != null && tempalteList!= null && templateIds.size() >= tempalteList.size()) {
                        ((HolidayCardActivity)getActivity()).jumpToPersonalize(getCurrentTemplateID());
                    }
                }

            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cached page views are only unbound when the app flag reports it is resumed.
        if(PurpleRainApp.isResumed) {
            clearMemory();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            getActivity().onBackPressed();
        }

        // Every menu item is reported as handled; only the home/up item triggers back navigation.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Init actionbar
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar.isShowing()) {
            actionBar.hide();
        }
        refreshBottomText();

        // pageWidth is only ever lowered here: it becomes the measured gallery height when that
        // height is positive and no larger than the current value, e.g. 980 becomes 900 for a 900
        // px gallery, while a 0 height or a taller gallery leaves it unchanged.
        if (pageWidth < gallery.getMeasuredHeight() || gallery.getMeasuredHeight() <= 0) {
            return;
        }
        pageWidth = gallery.getMeasuredHeight();
        Logger2.logDebug("HolidayCard_Size", "onResume, page_width: " + pageWidth);
    }

    /**
     * Calculate the content area of page. It should be a square edge's length whose center align with horizontal page center.
     */
    protected void initPageView() {
        // Resets a selection left past the end of the list, e.g. when the list became shorter.
        if (currentItem >= templateIds.size()) {
            setCurrentItem(0);
        }
        setupGallery();
        updateLeftRightBtnVisibility();
        if (pageWidth <= 0) {
            // First estimate before layout: the screen width less 40 dp and 60 dp converted to
            // pixels; the layout listener below replaces it with the gallery's measured height.
            pageWidth = (int) ((float) displayMetrics.widthPixels - AndroidUtils.dipToPixels(40) - AndroidUtils.dipToPixels(60));
            Logger2.logDebug("HolidayCard_Size", "initPageView, page_width: " + pageWidth);
        }
        ViewTreeObserver vto = gallery.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first so it runs once per registration;
                // removeOnGlobalLayoutListener exists only from Jelly Bean on, so older versions
                // use the deprecated name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    gallery.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    gallery.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                View[] listViews = null;
                // Unlike onResume, this also replaces a non-positive pageWidth; a positive width
                // already fitting the gallery height is kept.
                if (pageWidth <= gallery.getMeasuredHeight() && pageWidth > 0) {
                    return;
                }
                if (gallery.getMeasuredHeight() <= 0) {
                    return;
                }
                // From here every cached page is resized: with an estimate of 900 and a gallery
                // 820 px tall, each cached CardView gets refreshAfterScreenRotate(820, 820).
                pageWidth = gallery.getMeasuredHeight();
                try {
                    listViews = adapter.getListViews();
                    for (int i = 0; i < listViews.length; i++) {
                        if(listViews[i] != null) {
                            ViewGroup containerLayout = (ViewGroup)listViews[i].findViewById(R.id.template_container);
                            // Relies on the card view being child 0 of the template container, as
                            // instantiateItem inserts it with addView(cardView, 0).
                            CardView cardView = (CardView) containerLayout.getChildAt(0);
                            if (cardView != null) {
                                CardTemplate template = cardView.getTemplate();
                                int pageOutWidth = pageWidth;
                                int pageOutHeight = pageWidth;
                                if (template != null && Math.abs(template.getWebW() - template.getWebH()) <= 10) {
                                    // Nothing
                                }

                                cardView.refreshAfterScreenRotate(pageOutWidth, pageOutHeight);
                            }
                            Logger2.logDebug("HolidayCard_Size", "index: " + i + " page_width: " + pageWidth);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected void onClickLeftButton() {
        // Derived class should implement this function
    }

    protected void onClickRightButton() {
        // Derived class should implement this function
    }

    protected void setCurrentItem(int index) {
        try {

            if (index >= templateIds.size()) {
                currentItem = templateIds.size() - 1;
            }
            currentItem = index;
        } catch (Exception e) {
            currentItem = 0;
        }
    }



    protected void updateLeftRightBtnVisibility() {
        // Derived should implement this method
    }


    /**
     * Builds the ordered ID list the gallery pages through: IDs from cart items that the template
     * manager does not know come first, then every manager template not yet listed, with empty or
     * null IDs skipped and duplicates dropped.
     */
    protected List<String> initDatas() {
        List<CardTemplate> templates = HolidayCardTemplateManager.getInstance().getAllHolidayCardTemplates();
        Logger2.logDebug("zzzzz", "initDatas--->templates.size = " + (templates == null?0:templates.size()));
        Logger2.logDebug("zzzzz", "initDatas--->templates = " + templates);
        // Despite its name, this holds every ID the template manager currently has; it is used to
        // keep those IDs out of the cart pass so they appear in manager order in the final pass.
        List<String> removedTemplateIds = new ArrayList<String>();
        if (templates != null && templates.size() > 0) {
            for (int i = 0; i < templates.size(); i++) {
                CardTemplate template = templates.get(i);
                if (template.getTemplateID() != null && template.getTemplateID().length() > 0) {
                    removedTemplateIds.add(template.getTemplateID());
                }
            }
        }
        List<HolidayCardCart.CardItem> cardItems = HolidayCardCart.getInstance().getItems();
        if (cardItems != null && cardItems.size() > 0) {
            for (int i = 0; i < cardItems.size(); i++) {
                HolidayCardCart.CardItem item = cardItems.get(i);
                if (item.getTemplateId() != null && item.getTemplateId().length() > 0) {
                    if (!templateIds.contains(item.getTemplateId())) {
                        if (!removedTemplateIds.contains(item.getTemplateId())) {
                            templateIds.add(item.getTemplateId());
                        }
                    }
                }
            }
        }

        if (templates != null && templates.size() > 0) {
            for (int i = 0; i < templates.size(); i++) {
                CardTemplate template = templates.get(i);
                if (template.getTemplateID() != null && template.getTemplateID().length() > 0) {
                    if (!templateIds.contains(template.getTemplateID())) {
                        templateIds.add(template.getTemplateID());
                    }
                }
            }
        }

        return templateIds;
    }

    private void setupGallery() {
        initDatas();
        // A new adapter is built on every call, so its page cache starts empty and clearMemory
        // only reaches views cached since the last setup.
        adapter = new TemplatePagerAdapter(templateIds);
        gallery.setAdapter(adapter);
        gallery.setBackgroundColor(0xff0000);
        gallery.setBackgroundResource(R.drawable.empty);
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The id from getItemId is the real position, so the comparison and the stored
                // index work modulo the template count.
                if (currentItem != id) {
                    setCurrentItem((int)id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ((HolidayCardActivity)getActivity()).jumpToPersonalize(getCurrentTemplateID());
            }
        });

        if (templateIds.isEmpty()) {
            return;
        }
        // The gallery starts near the middle of its virtual range, aligned to a multiple of the
        // template count so that real position 0 sits there; the user can then scroll both ways
        // for a long time.
        String lastId = HolidayCardCart.getInstance().getLastEditTemplateId();
        if (!TextUtils.isEmpty(lastId)) {
            int index = templateIds.indexOf(lastId);
            int position = Integer.MAX_VALUE / 2;
            position -= (position % templateIds.size());
            // With Integer.MAX_VALUE / 2 = 1073741823 and 4 templates the aligned base is
            // 1073741820; a last-edited ID at index 2 gives 1073741822, which maps back to real
            // position 2. An ID not in the list gives index -1 and lands on the last template.
            position += index;
            gallery.setSelection(position);
        } else {
            gallery.setSelection(Integer.MAX_VALUE / 2 - (Integer.MAX_VALUE / 2) % templateIds.size());
        }
    }

    protected String getCurrentTemplateID(){
        return templateIds.get(currentItem);
    }

    /**
     * Presents the template IDs as an endless ring: the count is huge and every virtual position
     * is reduced modulo the list size, while one page view per real position is cached in
     * listViews.
     */
    protected class TemplatePagerAdapter extends BaseAdapter {
        private View[] listViews;
        private List<String> templateIds;

        TemplatePagerAdapter(List<String> templateIds) {
            this.templateIds = templateIds;
            listViews = new View[this.templateIds.size()];
        }

        @Override
        public int getCount() {
            // An empty or null list reports zero items, so the modulo arithmetic below never runs
            // with a size of 0 through the gallery.
            return (this.templateIds != null && this.templateIds.size() > 0) ? Integer.MAX_VALUE : 0;
        }

        private int toRealPosition(int position) {
            // Positions below the size pass through unchanged; others wrap, e.g. with 4 templates
            // position 1073741822 maps to 2.
            return position >= this.templateIds.size() ? position % this.templateIds.size() : position;
        }

        @Override
        public Object getItem(int position) {
            return this.templateIds.get(toRealPosition(position));
        }

        @Override
        public long getItemId(int position) {
            return toRealPosition(position);
        }

        public View[] getListViews() {
            return listViews;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // The convertView argument is ignored; pages come from the cache or are freshly
            // inflated.
            position = toRealPosition(position);
            if(listViews[position] == null) {
                TemplatePageHolder pageHodler = new TemplatePageHolder(templateIds.get(position));
                listViews[position] = pageHodler.instantiateItem(getLayoutInflater(), parent, position);
            }
            // Also builds the next page, wrapping to 0 after the last one, so the neighbour is
            // usually cached before it scrolls into view.
            int nextPosition = toRealPosition(position + 1);
            if(listViews[nextPosition] == null) {
                TemplatePageHolder pageHodler = new TemplatePageHolder(templateIds.get(nextPosition));
                listViews[nextPosition] = pageHodler.instantiateItem(getLayoutInflater(), parent, nextPosition);
            }
            // A view can have only one parent, so when the cached page is still attached, an
            // uncached copy is returned instead of the cached one.
            if (listViews[position].getParent() != null) {
                // The cached page is already shown at another virtual position.
                return new TemplatePageHolder(templateIds.get(position)).instantiateItem(getLayoutInflater(), parent, position);
            }
            return listViews[position];
        }
    }

    /**
     * Builds one template page: inflates the page layout, creates a CardView of the current
     * pageWidth square for its template and swaps between the loading bar and the card as the
     * card's image loads.
     */
    class TemplatePageHolder {
        String templateId;
        View itemView;
        FrameLayout rootLayout;
        ViewGroup containerLayout;
        ProgressBar loadingBar;

        public TemplatePageHolder(String templateId) {
            super();
            this.templateId = templateId;
        }

        public View instantiateItem(LayoutInflater inflater, ViewGroup container, final int position) {
            if(itemView == null) {
                itemView = inflater.inflate(R.layout.item_holidaycard_template, container, false);
            }
            // The tag carries the real position, so views for the same template share a tag.
            itemView.setTag("holidaycard_template_container" + position);
            rootLayout = (FrameLayout) itemView.findViewById(R.id.template_root);
            // Pages are square; the size is fixed when the page is built, and the layout listener
            // later resizes cached cards if pageWidth shrinks.
            int pageOutWidth = pageWidth;
            int pageOutHeight = pageWidth;
            containerLayout = (ViewGroup) itemView.findViewById(R.id.template_container);
            loadingBar = (ProgressBar) itemView.findViewById(R.id.loading);
            
            try {
                if (templateId != null && templateId.length() > 0) {
                    CardTemplate template = HolidayCardTemplateManager.getInstance().getHolidayCardTemplate(templateId);
                    // A missing template fails here and skips adding the card view
                    Math.abs(template.getWebW() - template.getWebH());
                    Logger2.logDebug("HolidayCard_Size", "instantiateItem, index: " + position + " page_width: " + pageWidth);
                    
                    // The listener hides the card container while its image loads and shows it
                    // again on both failure and success, so a failed load still shows the card
                    // rather than a spinner.
                    CardView cardView = CardViewFactory.getInstance().getView(getActivity(), template, pageOutWidth,
                            pageOutHeight, new CardView.ImageLoadListener() {
                                @Override
                                public void onImageLoadingStarted(CardView cardView) {
                                    if (loadingBar != null) {
                                        loadingBar.setVisibility(View.VISIBLE);
                                    }
                                    if (containerLayout != null) {
                                        containerLayout.setVisibility(View.INVISIBLE);
                                    }
                                }
    
                                @Override
                                public void onImageLoadingFailed(CardView cardView) {
                                    if (loadingBar != null) {
                                        loadingBar.setVisibility(View.GONE);
                                    }
                                    if (containerLayout != null) {
                                        containerLayout.setVisibility(View.VISIBLE);
                                    }
                                }
    
                                @Override
                                public void onImageLoadingComplete(CardView cardView) {
                                    if (loadingBar != null) {
                                        loadingBar.setVisibility(View.GONE);
                                    }
                                    if (containerLayout != null) {
                                        containerLayout.setVisibility(View.VISIBLE);
                                    }
                                    if (cardView != null) {
                                        // Edit info is reset only after a successful load.
                                        cardView.resetEditInfo();
                                    }
                                }
                            });
                    
                    containerLayout.addView(cardView, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return itemView;
        }
    }

    /**
     * Unbinds drawables from every cached page and empties its slot, so the adapter inflates a
     * fresh page the next time that position is requested.
     */
    public void clearMemory() {
        if (adapter ==null) {
            return;
        }
        View[] listViews = adapter.getListViews();
        if (listViews == null) {
            return;
        }

        for (int i=0;i<listViews.length;i++) {
            if (listViews[i] !=null) {
                unbindDrawables(listViews[i]);
                listViews[i] = null;
            }
        }
    }

    public void refreshBottomText() {
        if (noThanksText == null) {
            return;
        }
        // Without an attached activity the text falls back to the no-thanks string, which also
        // switches the link's click action to exiting the flow.
        if (getActivity()!=null && ((HolidayCardActivity)getActivity()).hasEdited()) {
            noThanksText.setText(RegionConfig.getString(R.string.TXT_HC_SAVEFORLATER));
        } else {
            noThanksText.setText(RegionConfig.getString(R.string.TXT_NO_THANKS));
        }
    }
}
