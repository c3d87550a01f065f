/*
 * Runs the holiday card personalize screen: a card preview for the current template, a row of
 * diecut swatches, a quantity and price picker and a purchase button, all kept in step with the
 * shared HolidayCardCart singleton. onCreateView looks up the cart item for templateId, fills the
 * diecut row and registers a one-shot layout listener. That listener builds the card view once the
 * container has been measured. When the card images finish loading, the caption, default diecut,
 * price text and button state are set up in that order. Photo, caption and diecut changes are
 * written into the cart and set the host activity's edited flag. Purchase runs text, address,
 * quantity, network and upload checks before opening sign-in, the shopping cart or the upload
 * screen.
 */
package com.alnoro.freeprints.workflow.pages.holidaycard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.api.ServerUrls;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.workflow.pages.account.SigninActivity;
import com.alnoro.freeprints.workflow.pages.holidaycard.addressbook.HolidayCardEditAddressActivity;
import com.alnoro.freeprints.workflow.pages.holidaycard.cardview.CardView;
import com.alnoro.freeprints.workflow.pages.holidaycard.cardview.CardViewFactory;
import com.alnoro.freeprints.workflow.pages.holidaycard.editor.HoliayCardEditorActivity;
import com.alnoro.freeprints.workflow.pages.holidaycard.editor.TextEditActivity;
import com.alnoro.freeprints.workflow.pages.holidaycard.finallize.HolidayCardShoppingCartActivity;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.CardCacheManager;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.HolidayCardCart;
import com.alnoro.freeprints.workflow.pages.holidaycard.api.PriceTable;
import com.alnoro.freeprints.workflow.pages.holidaycard.template.CardTemplate;
import com.alnoro.freeprints.workflow.pages.holidaycard.template.Diecut;
import com.alnoro.freeprints.workflow.pages.holidaycard.template.HolidayCardTemplateManager;
import com.alnoro.freeprints.workflow.pages.holidaycard.upload.UploadController;
import com.alnoro.freeprints.workflow.pages.shippingaddress.Address;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on CardEditFragment, which supplies templateId, rootView, displayMetrics, displayOptions,
 * unbindDrawables, showSelectPhotoPicker and getTextImage used throughout this class; the host
 * activity is always cast to HolidayCardActivity, so it must be one.
 */
public class HolidayCardPersonalizeFragment extends CardEditFragment {
    /**
     * Tag passed to every Logger2 call in this class.
     */
    private static final String	logTag = "c";
    /**
     * Cart entry for templateId, fetched in onCreateView and possibly null; setupCaption replaces
     * it with the item returned by updateText, and most checkout checks are skipped while it is
     * null.
     */
    HolidayCardCart.CardItem cartItem;
    //Views
    protected FrameLayout containerLayout;
    private LinearLayout diecutsLayout;
    private LinearLayout previewLayout;
    private ProgressBar pricetotalProgress;
    private LinearLayout pricetotalLayout;
    private TextView pricetotalText;
    private CardView cardView;
    private TextView saveForLaterText;
    private TextView priceText0;
    private TextView priceText1;
    private TextView priceText2;
    private Spinner pricePicker;
    private Button buttonPurchase;
    
    
    /**
     * Starts empty, meaning no diecut has been chosen yet. setTemplateID resets it,
     * initDefaultDiecut and swatch taps fill it, and every PriceTable.getPriceList call uses it to
     * pick the price list.
     */
    private String selectedDiecutId = "";
    /**
     * Mirrors the purchase button's enabled state so onCreateOptionsMenu can decide whether to add
     * the Next item; only setNavigationEnabled writes it.
     */
    private boolean nextEnabled = false;
    public HolidayCardPersonalizeFragment() {
        super();
    }
    
    // -------////////////////////-------
    // ------- Event handler ...-------
    // -------////////////////////-------
    
    public void clearMemory() {
    	// With no card view there is nothing to release. Otherwise its drawables are unbound and
    	// the reference is dropped, so later code that checks cardView for null treats the card as
    	// gone.
    	if(cardView == null)
    		return ;
    	unbindDrawables(cardView);
    	cardView = null;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// The switch tests resultCode, not requestCode, so any screen that returns 2, 3 or 1
    	// triggers the matching refresh, whichever request started it.
    	switch(resultCode) {	
    	// Result 2 follows a caption edit: the card is marked edited and the caption image is
    	// redrawn from the cart.
    	case 2:
    		if(cardView!=null) {
    			((HolidayCardActivity)getActivity()).setHasEdited(true);
    			cardView.refreshCaption();
    		}
    		break;
    	// Result 3 reloads the photo as replaced but, unlike the other two cases, does not set the
    	// edited flag.
    	case 3:
    		if(cardView!=null) {
    			cardView.refreshPhoto(true, null);
    		}
    		break;
    		
    	// Result 1 needs the returned Intent: with no data, only an error is logged and nothing is
    	// refreshed.
    	case 1:
    		if(cardView != null) {
    			if (data != null) {
    				((HolidayCardActivity)getActivity()).setHasEdited(true);
    				// If the extra is missing, the photo is treated as replaced.
    				boolean is_photo_replaced = data.getBooleanExtra("isPhotoReplaced", true);
    				cardView.refreshPhoto(is_photo_replaced, null);
                    updateWarningMessage();
                }else{
                	Logger2.e(logTag, "onActivityResult--->data==null!");
                }
    		}
    		 break;
    	}
    	
        // 101 is the request code proceedToCheckout uses for the add-address screen. When that
        // screen returns OK, the whole purchase flow runs again from the empty-text check.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            onPurchaseClicked();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The Next item is added only while a photo is on the card. setNavigationEnabled
        // invalidates the menu so that this runs again whenever that state changes.
        if (nextEnabled) {
            NavigationHelper.CommonMenuCreation(menu, R.string.TXT_NEXT, -1);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar();
        rootView = inflater.inflate(R.layout.fragment_holidaycard_personalize,
				container, false);
        // The cart item must be known before populateDiecuts, which highlights the swatch that
        // matches the cart item's saved diecut.
        cartItem = HolidayCardCart.getInstance().getItemByTemplateID(templateId);
        
        //diecuts
        diecutsLayout = (LinearLayout)rootView.findViewById(R.id.layout_diecuts);
        // If the template cannot be found, this only empties the row and returns, leaving it with
        // no swatches.
        populateDiecuts();
        
        //preview
        previewLayout = (LinearLayout)rootView.findViewById(R.id.layout_preview);
        // Tapping the preview opens the full preview screen for the same template; no result is
        // expected back.
        previewLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), HolidayCardPreviewActivity.class);
				intent.putExtra("preview_templateid", templateId);
				startActivity(intent);
			}
		});
        
        //cardview
        containerLayout = (FrameLayout)rootView.findViewById(R.id.layout_container);
        // This only registers a layout listener. cardView stays null until the container has been
        // measured, and updateButtonStatus below therefore starts with the purchase button
        // disabled.
        setupCardView();
        
        //price controls
        FrameLayout priceText = (FrameLayout) rootView.findViewById(R.id.layout_price_textview);
        // The whole price row is the anchor for the quantity popup.
        priceText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showPricePopup(v);
			}
		});
        priceText0 = (TextView)rootView.findViewById(R.id.txt_price_0);
        priceText1 = (TextView)rootView.findViewById(R.id.txt_price_1);
        priceText2 = (TextView)rootView.findViewById(R.id.txt_price_2);
        pricePicker = (Spinner)rootView.findViewById(R.id.spinner_price);
        
        //purchase
        buttonPurchase = (Button)rootView.findViewById(R.id.button_purchase);
        // The button and the action bar's Next item both lead to the same purchase flow.
        buttonPurchase.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onPurchaseClicked();
			}
		});
        
        //total price
        pricetotalLayout = (LinearLayout)rootView.findViewById(R.id.layout_pricetotal);
        pricetotalProgress = (ProgressBar)rootView.findViewById(R.id.wheel_pricetotal);
        pricetotalText = (TextView)rootView.findViewById(R.id.txt_pricetotal);
        
        HolidayCardActivity.getComeFrom();
            //init total price layout
            pricetotalLayout.setVisibility(View.GONE);
            //init purchase button
            buttonPurchase.setText(RegionConfig.getString(R.string.commmon_continue));
        

        //save for later
        saveForLaterText = (TextView)rootView.findViewById(R.id.txt_save);
        // setFlags replaces all paint flags, which clears anti-aliasing; the next line turns it
        // back on.
        saveForLaterText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        saveForLaterText.getPaint().setAntiAlias(true);
        saveForLaterText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HolidayCardActivity)getActivity()).showSaveForLaterConfirmDlg();
            }
        });


        
        //update views
        updateButtonStatus();
        TrackerHelper.sendView(getActivity(), "Holiday Card Personalize");
        
        return rootView;
	}
	
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// The card view's drawables are released only when PurpleRainApp.isResumed is true;
    	// otherwise the view is left as it is.
    	if (PurpleRainApp.isResumed)
    		clearMemory();
    }



    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both Next and home are handled here. Returning true for every item means no item is
        // passed on to other handlers.
        if (item.getItemId() == R.id.navigate_next) {
            onPurchaseClicked();
        } 
        else if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
        }
        return true;
    }
    
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
        // The action bar can be hidden by another screen, so it is shown again each time this
        // fragment resumes.
        ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (!ab.isShowing()) {
            ab.show();
        }
	}
	
	// -------////////////////////-------
    // ------- Functional Methods ...-------
    // -------////////////////////-------
    
	public void setTemplateID(String tID) {
		this.templateId = tID;
		// Clearing the diecut makes initDefaultDiecut choose again from the cart item or the
		// template default, instead of keeping a diecut id that belongs to the previous template.
		this.selectedDiecutId = "";//reset diecut id
	}

    @Override
    protected void updateByPhotoSelected() {
        // Called after a photo is picked: the buttons follow whether a photo is on the card, then
        // the price hook and the low-resolution warning are refreshed.
        updateButtonStatus();
        onPriceUpdated();
        updateWarningMessage();
    }

    private void updateButtonStatus() {
        // With no card view yet, the card counts as having no photo, so purchase and Next stay
        // disabled.
        boolean hasPhoto = true;
        if(cardView==null){
        	Logger2.e(logTag, "updateButtonStatus--->m_cardView==null!");
        	hasPhoto = false;
        }else{
        	hasPhoto = cardView.isPhotoAdded();
        }
        setNavigationEnabled(hasPhoto);
    }
    
    // -------////////////////////-------
    // ------- Utility Methods ...-------
    // -------////////////////////-------
    
    private void setNavigationEnabled(boolean enabled) {
        // Keeps the purchase button, the total-price row, nextEnabled and the options menu in
        // agreement; the total row may be absent, so it is checked for null.
        buttonPurchase.setEnabled(enabled);
        if(pricetotalLayout!=null){
            pricetotalLayout.setEnabled(enabled);
        }
        this.nextEnabled = enabled;
        try {
            // Devices before Honeycomb refresh the menu through the support-library call; newer
            // ones use the platform call.
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB){
                getActivity().supportInvalidateOptionsMenu();
            }else{
                getActivity().invalidateOptionsMenu();
            }
        } catch (Exception e) {
            // the activity may already be detached
        }
    }
    
    private void updateWarningMessage() {
        if (cardView != null) {
            // The card view decides from the cart item whether to warn, for example about the
            // photo's resolution, and shows or hides the warning to match.
            boolean hasWarn = cardView.getWarningMessagePhoto(cartItem);
            cardView.showWarnning(hasWarn);
        }
    }
    
    private void onPriceUpdated() {
    	
    }
    
    private void setDiecutsEnabled(boolean enabled) {
        // Each child is one of the FrameLayout swatches made in populateDiecuts. They are disabled
        // while card images load, so no diecut can be switched during a load.
        for (int i = 0; i < diecutsLayout.getChildCount(); i++) {
            FrameLayout layout = (FrameLayout) diecutsLayout.getChildAt(i);
            if (layout != null) {
                layout.setEnabled(enabled);
            }
        }
    }
    
    private void setupCardView() {

        // The card view is later placed in container, and loadingView covers it while images load.
        final ViewGroup container = (ViewGroup) containerLayout.findViewById(R.id.container_cardview);
        final ProgressBar loadingView = (ProgressBar) containerLayout.findViewById(R.id.loading);
        // The card view needs the container's measured width and height, which are not known until
        // the first layout pass. The listener is removed on its first call, so the card view is
        // built only once.
        containerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        	@SuppressLint("NewApi")
			@Override
        	public void onGlobalLayout() {
        		
        		// removeOnGlobalLayoutListener exists from Jelly Bean on; older versions only have
        		// the deprecated removeGlobalOnLayoutListener.
        		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
        			containerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        		}else{
        			containerLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        		}
                // With no template id no card view is built, and purchase stays disabled.
                if (templateId == null || templateId.length() <= 0) {
                    return;
                }
        		
	        	//init cardview
	        	HolidayCardTemplateManager m = HolidayCardTemplateManager.getInstance();
	        	CardTemplate template = m.getHolidayCardTemplate(templateId);

	            //Create new CardView view to display template
                cardView = CardViewFactory.getInstance()
                        .getView(getActivity(), template, containerLayout.getMeasuredWidth(), containerLayout.getMeasuredHeight(), true, true, new CardView.ImageLoadListener() {
                            // INVISIBLE, rather than GONE, keeps the container's space in the
                            // layout while the spinner shows; diecut taps are blocked until the
                            // load completes.
                            public void onImageLoadingStarted(CardView view) {
                                loadingView.setVisibility(View.VISIBLE);
                                container.setVisibility(View.INVISIBLE);
                                setDiecutsEnabled(false);
                            }

                            // On failure the card is shown again, but the diecuts stay disabled
                            // and none of the caption, diecut or price setup runs.
                            public void onImageLoadingFailed(CardView view) {
                                loadingView.setVisibility(View.GONE);
                                container.setVisibility(View.VISIBLE);
                            }

                            // The order matters here: initDefaultDiecut sets selectedDiecutId, and
                            // initPricePicker reads it to pick the price list. updateButtonStatus
                            // then enables purchase only if a photo has loaded.
                            public void onImageLoadingComplete(CardView view) {
                                loadingView.setVisibility(View.GONE);
                                container.setVisibility(View.VISIBLE);
                                // If the fragment has already been detached, it stops before any
                                // step that needs the activity.
                                if (getActivity() == null) return;
                                // Caption-only templates have no photo slot, so no photo click is
                                // bound.
                                if (!cardView.isPureCaptionTemplate()) {
                                    view.addPhotoClickListenner(new OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // With a photo, the photo editor opens through the
                                            // activity with request code 0. Without one, the photo
                                            // picker runs, and navigation is enabled only when the
                                            // photo finishes loading.
                                            if (cardView.isPhotoAdded()) {
                                                Intent intent = new Intent(getActivity(), HoliayCardEditorActivity.class);
                                                intent.putExtra("templateID", templateId);
                                                getActivity().startActivityForResult(intent, 0);
                                            } else {
                                                showSelectPhotoPicker(cardView, new CardView.PhotoLoadListener() {
                                                    @Override
                                                    public void onPhotoLoadingStarted(CardView cardView) {
                                                        setNavigationEnabled(false);
                                                    }

                                                    @Override
                                                    public void onPhotoLoadingFailed(CardView cardView) {
                                                        setNavigationEnabled(false);
                                                    }

                                                    @Override
                                                    public void onPhotoLoadingComplete(CardView cardView) {
                                                        ((HolidayCardActivity) getActivity()).setHasEdited(true);
                                                        setNavigationEnabled(true);
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                                //update caption view state
                                setupCaption();
                                //select default diecut
                                initDefaultDiecut();
                                //modify price picker
                                initPricePicker();
                                //modify purchase button status
                                updateButtonStatus();
                                //enable diecut controls
                                setDiecutsEnabled(true);
                                //update warning message
                                updateWarningMessage();
                            }
                        });
                // Index 0 puts the card view beneath any other children of the container.
                container.addView(cardView, 0);
			}
        });
    }
    
    private void setupCaption() {

        //bind caption listeners
        if (cardView != null) {
            // Tapping the caption opens the text editor only when there is a photo. Otherwise the
            // user must pick a photo first, using the same enable and disable rules as the photo
            // tap.
            cardView.addCaptionClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (cardView.isPhotoAdded()) {
                        Intent intent = new Intent(getActivity(), TextEditActivity.class);
                        intent.putExtra("templateId", templateId);
                        getActivity().startActivityForResult(intent, 0);
                    } else {
                        //show photo selection dialog
                        showSelectPhotoPicker(cardView, new CardView.PhotoLoadListener() {
                            @Override
                            public void onPhotoLoadingComplete(CardView cardView) {
                                ((HolidayCardActivity) getActivity()).setHasEdited(true);
                                setNavigationEnabled(true);
                            }

                            @Override
                            public void onPhotoLoadingStarted(CardView cardView) {
                                setNavigationEnabled(false);
                            }

                            @Override
                            public void onPhotoLoadingFailed(CardView cardView) {
                                setNavigationEnabled(false);
                            }
                        });
                    }
                }
            });
        }

        // The caption listener above is bound either way. Only the caption image rendering below
        // is skipped when the cart item already has one.
        if (cartItem != null && cartItem.getTextImage() != null) {
			//the cart item already has a caption image
        	return;
		}
		// 337 by 50 dp is the render size used when the card view has no caption view; otherwise
		// the caption view's layout width and height are used.
		int text_view_loc_w = AndroidUtils.dipToPixels(337);
		int text_view_loc_h = AndroidUtils.dipToPixels(50);
		if (cardView != null && cardView.getCaptionView() != null) {
		    text_view_loc_w = cardView.getCaptionView().getLayoutParams().width;
			text_view_loc_h = cardView.getCaptionView().getLayoutParams().height;
		}

		HolidayCardTemplateManager m = HolidayCardTemplateManager.getInstance();
		CardTemplate template = m.getHolidayCardTemplate(templateId);
		String inputs = null;
		int text_size = 0;
		int text_color = 0;
        // Text the user saved in the cart, with its size and color, wins over the template's
        // default caption. Only the template default goes through last-name substitution.
        if (cartItem != null && cartItem.getText() != null) {
            inputs = cartItem.getText();
            text_size = cartItem.getFontSize();
            text_color = cartItem.getFontColor();
        } else if (template.getHolidayCardTemplateCaptionSlot() != null &&
                    template.getHolidayCardTemplateCaptionSlot().text != null) {
			inputs = replaceLastNamePlaceholders(template.getHolidayCardTemplateCaptionSlot().text);
			text_size = template.getHolidayCardTemplateCaptionSlot().fontSize;
			text_color = template.getHolidayCardTemplateCaptionSlot().color;
        }
        // No text from either source means there is nothing to render, so no image is fetched.
        if(inputs == null || inputs.length() == 0){
        	return ;
        }

        // The cache key is the text plus font name, size, color, alignment, leading and
        // kerning. Changing any one of these misses the cache and requests a new image.
        String tempTextImageUrl = CardCacheManager.getCachedTextImage(inputs, template.getHolidayCardTemplateCaptionSlot().font, text_size, text_color,
                template.getHolidayCardTemplateCaptionSlot().align, template.getHolidayCardTemplateCaptionSlot().leading, template.getHolidayCardTemplateCaptionSlot().kerning);
        // On a cache hit the cached image URL goes straight into the cart and the caption is
        // redrawn, with no network request. Nothing is written to the cart when there is no card
        // view.
        if (!TextUtils.isEmpty(tempTextImageUrl)) {
            if(cardView!=null){
                HolidayCardCart.getInstance().updateTextImage(templateId, tempTextImageUrl);
                cardView.refreshCaption();
                cartItem = HolidayCardCart.getInstance().updateText(templateId, inputs, text_size, text_color);
            }
        } else {
            // These values are copied into final locals so the asynchronous callback below can use
            // them.
            final String captionText = inputs;
            final int size = text_size;
            final int color = text_color;
            getTextImage(inputs, text_size, text_color, text_view_loc_w, text_view_loc_h, template,
                    new FreePrintsAPI.APICallBack() {
                        @Override
                        public void onFailed(JSONObject error) {
                            try {
                                CustomToast t;
                                // An error with a message shows that message. An error with an
                                // empty message shows nothing. A null error shows the generic
                                // network error. Any exception while building or showing the toast
                                // is swallowed.
                                if (error != null) {
                                    String msg = error.optString("message");
                                    if (!TextUtils.isEmpty(msg)) {
                                        t = CustomToast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
                                    } else {
                                        return;
                                    }
                                } else {
                                    t = CustomToast.makeText(getActivity(), R.string.DLG_TEXT_PAYPAL_NETWORK_ERROR, Toast.LENGTH_LONG);
                                }
                                t.show();
                            } catch (Throwable th) {
                            }
                        }

                        @Override
                        public void onSuccess(JSONObject result) {
                            try {
                                // getString throws when "png" is missing; the catch below only
                                // prints it, so the caption stays as it was.
                                String png_str = result.getString("png");
                                if (!TextUtils.isEmpty(png_str)) {
                                    if (cardView != null) {
                                        HolidayCardCart.getInstance().updateTextImage(templateId, png_str);
                                        cardView.refreshCaption();
                                        cartItem = HolidayCardCart.getInstance().updateText(templateId, captionText, size, color);
                                    }
                                    // The new image is cached even when the card view is gone, so
                                    // the next request with the same text and style skips the
                                    // server.
                                    CardCacheManager.addCachedTextImage(captionText, template.getHolidayCardTemplateCaptionSlot().font, size, color,
                                            template.getHolidayCardTemplateCaptionSlot().align, template.getHolidayCardTemplateCaptionSlot().leading, template.getHolidayCardTemplateCaptionSlot().kerning, png_str);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
	}
    
	/**
	 * Only the first placeholder form found is replaced, in the order tested below, but
	 * String.replace changes every occurrence of that form. For example, last name Jones and "The
	 * {Last Name}s" become "The Joneses", and Smith with "{LAST NAME}s" becomes "SMITHS".
	 */
	private String replaceLastNamePlaceholders(String inputs) {
		String last_name = Account.getAccountLastName();
		if (last_name == null) {
			// A missing last name becomes empty, so the placeholder is removed. A possessive form
			// then leaves only "s", for example "{LAST NAME}s" becomes "S".
			last_name = "";
		}
		
		String placeholder = "";
		String replacement = "";
        
		if (inputs != null) {
			// Turns literal backslash-n sequences in template text into real line breaks.
			inputs = inputs.replace("\\n", "\n");
			//process LastName's/{LAST NAME}s/{last name}'s cases which need to change to possessive form.
			if (inputs.contains("{LAST NAME}s")) {
				// The possessive forms are tested before the plain ones because "{LAST NAME}" is a
				// prefix of "{LAST NAME}s"; in the other order, a trailing s would be left after
				// the name.
				placeholder = "{LAST NAME}s";
				replacement = toPossessive(last_name);
				replacement = replacement.toUpperCase();
			}else if (inputs.contains("{LAST NAME}S")) {
				placeholder = "{LAST NAME}S";
				replacement = toPossessive(last_name);
				replacement = replacement.toUpperCase();
			}else if (inputs.contains("{Last Name}s")) {
				placeholder = "{Last Name}s";
				replacement = toPossessive(last_name);
				if(replacement.length() > 0){
					String first = replacement.substring(0,1);
					// replaceFirst changes the first occurrence of the first character, which is
					// that character itself, so only the first letter is capitalized.
					replacement = replacement.replaceFirst(first, first.toUpperCase());
				}
			}else if (inputs.contains("{Last Name}S")) {
				placeholder = "{Last Name}S";
				replacement = toPossessive(last_name);
				if(replacement.length() > 0){
					String first = replacement.substring(0,1);
					replacement = replacement.replaceFirst(first, first.toUpperCase());
				}
			}else if (inputs.contains("{last name}s")) {
				placeholder = "{last name}s";
				replacement = toPossessive(last_name);
				replacement = replacement.toLowerCase();
			}else if (inputs.contains("{last name}S")) {
				placeholder = "{last name}S";
				replacement = toPossessive(last_name);
				replacement = replacement.toLowerCase();
			}
			
			//process LastName/{LAST NAME}/{last name} cases.
			else if (inputs.contains("{LAST NAME}")) {
				placeholder = "{LAST NAME}";
				replacement = last_name.toUpperCase();
			}else if (inputs.contains("{Last Name}")) {
				placeholder = "{Last Name}";
				replacement = last_name;
				if(replacement.length() > 0){
					String first = replacement.substring(0,1);
					replacement = replacement.replaceFirst(first, first.toUpperCase());
				}
			}else if (inputs.contains("{last name}")) {
				placeholder = "{last name}";
				replacement = last_name.toLowerCase();
			}else{
				return inputs;
			}
			
			return inputs.replace(placeholder, replacement);
		}
		return inputs;
	}
	
	private void showPricePopup(View anchor) {
        HolidayCardTemplateManager m = HolidayCardTemplateManager.getInstance();
        CardTemplate template = m.getHolidayCardTemplate(templateId);
        // A missing template or an empty price list sends a tracking event with the ids involved
        // and opens no popup.
        if (template == null) {
        	Logger2.e(logTag, "initDefaultDiecut--->template==null");
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Holiday Card Quantity", "template==null"
            		, "templateID = " + templateId + ", " +ServerUrls.getInstallID(), 1L);
            return;
        }
        final PriceTable.QuantityPrice[] entries = PriceTable.getPriceList(template.getOptionID(), selectedDiecutId);
        if(entries == null || entries.length <= 0){
        	Logger2.e(logTag, "initPopWindow--->entries==null!");
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Holiday Card Quantity", "entries==null"
            		, "diecutID = "+selectedDiecutId+", optionID = "+template.getOptionID()+", " +ServerUrls.getInstallID(), 1L);
            return;
        }

		//init price text if it is empty
		boolean empty_pricetext = TextUtils.isEmpty(priceText0.getText()) && TextUtils.isEmpty(priceText1.getText()) && TextUtils.isEmpty(priceText1.getText());
		if(empty_pricetext){
			SpannableString[] prices = formatPriceStrings(entries[0]);
			priceText0.setText(prices[0]);
			priceText1.setText(prices[1]);
			priceText2.setText(prices[2]);
			//default the cart item to the first quantity
			HolidayCardCart.CardItem item = HolidayCardCart.getInstance().getItemByTemplateID(templateId);
			if(item != null)
				item.setQuantity(entries[0].minQty);
			onPriceUpdated();
            setPriceHintVisible(false);
		}
		
		final ArrayList<PriceTable.QuantityPrice> list = new ArrayList<PriceTable.QuantityPrice>();
		Collections.addAll(list, entries);
		
		final LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
		View view = layoutInflater.inflate(R.layout.popupwindow_holidaycard_pricepicker, null);
		final ListView lv = (ListView)view.findViewById(R.id.list);
		// Each popup row shows the same three formatted strings as the price row, at a fixed
		// height of 46 dp.
		ArrayAdapter<PriceTable.QuantityPrice> adapter = new ArrayAdapter<PriceTable.QuantityPrice>(
				getActivity(), R.layout.spinner_holidaycard_item, entries) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
			    View view = convertView;
			    if (view == null) {
			      view = getActivity().getLayoutInflater().inflate(R.layout.spinner_holidaycard_item,
			              parent, false);
			      AbsListView.LayoutParams param = (AbsListView.LayoutParams)view.getLayoutParams();
			      param.height = AndroidUtils.dipToPixels(46);
			      view.setLayoutParams(param);
			    }
			    final PriceTable.QuantityPrice entry = getItem(position);
			    SpannableString[] prices = formatPriceStrings(entry);
				TextView priceText0 = (TextView) view.findViewById(R.id.spinner_item_label_0);
				TextView priceText1 = (TextView) view.findViewById(R.id.spinner_item_label_1);
				TextView priceText2 = (TextView) view.findViewById(R.id.spinner_item_label_2);
				priceText0.setText(prices[0]);
				priceText1.setText(prices[1]);
				priceText2.setText(prices[2]);
			    return view;
			  }
		};
		lv.setAdapter(adapter);
		// The popup is 20 dp wider than the anchor. Its height is 46 dp per row plus 20 dp of
		// padding, capped at 60% of the screen height; for example, 5 entries ask for 250 dp.
		int w = anchor.getWidth() + AndroidUtils.dipToPixels(20);
		int h = AndroidUtils.dipToPixels(46) * entries.length + AndroidUtils.dipToPixels(20);
		int d_h = (int) (displayMetrics.heightPixels * 0.6f);
		h = h<=d_h ? h : d_h;
		final PopupWindow popupWindow = new PopupWindow(view, w, h);
		popupWindow.setContentView(view);
		// Adapter positions match the entries array because the adapter was built from it.
		// Choosing a row copies that entry's prices to the price row, sets the cart quantity to
		// its minQty and closes the popup.
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setPriceHintVisible(false);
                PriceTable.QuantityPrice entry = entries[position];
				SpannableString[] prices = formatPriceStrings(entry);
				priceText0.setText(prices[0]);
				priceText1.setText(prices[1]);
				priceText2.setText(prices[2]);
				HolidayCardCart.CardItem item = HolidayCardCart.getInstance().getItemByTemplateID(templateId);
				if(item != null)
					item.setQuantity(entries[position].minQty);
				onPriceUpdated();
				//close popup window
				if(popupWindow != null)
					popupWindow.dismiss();
			}});
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_dropdown_panel_freeprints));
		// With a background drawable set, being outside-touchable and focusable lets a tap outside
		// close the popup and lets it take key events such as back.
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		// The left shift of 10 dp is half of the extra 20 dp of width, which centers the popup
		// under the anchor.
		popupWindow.showAsDropDown(anchor, -AndroidUtils.dipToPixels(10), 0);
	}
	
	//show the price of the cart item's quantity for the selected diecut
	private void initPricePicker() {
		HolidayCardTemplateManager m = HolidayCardTemplateManager.getInstance();
        CardTemplate template = m.getHolidayCardTemplate(templateId);
        if (template == null) {
        	Logger2.e(logTag, "initDefaultDiecut--->template==null");
            return;
        }
		// If the current option and diecut have no prices, the hint replaces the price text.
		final PriceTable.QuantityPrice[] entries = PriceTable.getPriceList(template.getOptionID(), selectedDiecutId);
		if(entries == null || entries.length <= 0){
			Logger2.e(logTag, "initCtrlPricePicker--->entries==null!");
            setPriceHintVisible(true);
            return;
		}
		//check cartItem
		Handler mHandler = new Handler();
		// The update is posted to the calling thread's looper, so it runs after the current
		// callback, such as the image-load completion, has returned.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(cartItem == null){
					Logger2.e(logTag, "initCtrlPricePicker--->cartItem==null!");
                    setPriceHintVisible(true);
				}
				else{
					// A quantity of zero or less shows the hint instead of a price.
					if(cartItem.getQuantity() <= 0) {
                        setPriceHintVisible(true);
					} else {
                        setPriceHintVisible(false);
						// The quantity is snapped to an entry of the current list. For example, if
						// the cart holds 30 and the new diecut's list starts at 25, no entry
						// matches, index 0 is used and the quantity becomes 25.
						int index = getPricePickerIndex(cartItem.getQuantity());
						index = (index < 0) ? 0 : index;
						PriceTable.QuantityPrice entry = entries[index];
						if(entry != null){
							SpannableString[] strings = formatPriceStrings(entry);
								priceText0.setText(strings[0]);
								priceText1.setText(strings[1]);
								priceText2.setText(strings[2]);
						}
						cartItem.setQuantity(entries[index].minQty);
                        onPriceUpdated();
					}
				}
			}
		});
		
	}

    /**
     * The hint and the real price view always have opposite visibility; either view may be absent,
     * in which case it is skipped.
     */
    private void setPriceHintVisible(boolean isVisible) {
        View vPriceHint = rootView.findViewById(R.id.layout_price_hint);
        LinearLayout llPriceReal = (LinearLayout)rootView.findViewById(R.id.layout_price_realview);
        if (vPriceHint != null) {
            vPriceHint.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
        if (llPriceReal != null) {
            llPriceReal.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        }
    }
	
	/**
	 * Searches the current price list for the entry whose minQty equals the cart item's current
	 * quantity. It returns 0 when there is no template, no entries, no cart item or no match.
	 */
	private int getPricePickerIndex(int quantity) {
		HolidayCardTemplateManager m = HolidayCardTemplateManager.getInstance();
        CardTemplate template = m.getHolidayCardTemplate(templateId);
        if (template == null) {
        	Logger2.e(logTag, "initDefaultDiecut--->template==null");
            return 0;
        }
        final PriceTable.QuantityPrice[] entries = PriceTable.getPriceList(template.getOptionID(), selectedDiecutId);
		if(entries == null || entries.length <= 0){
			Logger2.e(logTag, "getPricePickerIndexByQuantity--->entries==null!");
			return 0;
		}
		if(cartItem != null){
			for(int i =0; i < entries.length; i++) {
				if (entries[i].minQty == cartItem.getQuantity())
					return i;
			}
		}else{
			Logger2.e(logTag, "getPricePickerIndexByQuantity--->cartItem==null!");
		}
		return 0;
	}
	
	private void onPurchaseClicked() {
		try {
			// With no cart item nothing happens. Empty caption text asks first, offering to add
			// text or to check out anyway; exceptions in the flow are printed and swallowed.
			if(cartItem != null){
				if (TextUtils.isEmpty(cartItem.getText())) {
					AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
					b.setTitle(R.string.TXT_HC_WARNING_NO_TEXT_TITLE);
					b.setMessage(R.string.TXT_HC_WARNING_NO_TEXT).setPositiveButton(R.string.TXT_HC_ADD_TEXT, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent(getActivity(), TextEditActivity.class);
							intent.putExtra("templateId", templateId);
							getActivity().startActivityForResult(intent, 0);
						}
					}).setNegativeButton(R.string.common_checkout,  new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							proceedToCheckout();
						}
					});
					b.show();
				} else {
					proceedToCheckout();
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void proceedToCheckout() {
		// The cart is told which item is being bought before any check, so the screens launched
		// below work on this card.
		HolidayCardCart.getInstance().setSelectedCardItem(templateId);
		Address defaultAddress = HolidayCardCart.getInstance().getAddressObj();
		// A signed-in user with no saved address and no cart address is sent to add one, using
		// request code 101. onActivityResult reruns the purchase when that screen returns OK.
		if (Account.hasLogin() && !Account.hasAddress() && defaultAddress == null) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), HolidayCardEditAddressActivity.class);
			intent.setAction(HolidayCardEditAddressActivity.ACTION_ADD_ADDRESS);
			getActivity().startActivityForResult(intent, 101);
			getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
			return;
		}
		// Default text the user never touched brings up a warning. Choosing Proceed marks the text
		// as changed, so the next pass gets past this check.
		if(cartItem != null && !cartItem.isTextChanged() && cartItem.isDefaultTextForServer()){	
			showTextEditWarning();
			return;
		}
		// A quantity of zero or less stops checkout with a warning. With no network, only a toast
		// is shown.
		if(cartItem != null && cartItem.getQuantity() <= 0){
			showNoQuantityWarning();
		}else if(!AndroidUtils.isNetworkAvailable(getActivity())){
			CustomToast toast = CustomToast.makeText(getActivity(), R.string.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_LONG);
			toast.show();
        } else {
            //Cancel uploading of other cards
            List<HolidayCardCart.CardItem> cardItems = null;
            cardItems = HolidayCardCart.getInstance().getItems();
            // Upload tasks are cancelled for the photos of every other card in the cart; the
            // upload for this template's photo is not touched.
            for (HolidayCardCart.CardItem item : cardItems) {
                if (!item.getTemplateId().equalsIgnoreCase(templateId)) {
                    HolidayCardCart.PhotoItem photoItem = item.getPhotoItem();
                    if (photoItem != null) {
                        UploadController.sharedController().cancelTask(photoItem.itemID);
                    }
                }
            }
            // A snapshot of the card view is stored in the cart as the preview bitmap for later
            // screens.
            Bitmap bmap = cardView.getCachedBmpOfView();
            HolidayCardCart.getInstance().setPreviewBitmap(bmap);
            // Once this template's upload is done, a signed-out user goes to sign-in with
            // SelectPage 1 and a forward page. Otherwise the cart opens, provided some address
            // exists.
            if (HolidayCardCart.getInstance().isUploadDone_CurrentTemplate(templateId)) {
                if (!Account.hasLogin()) {
                    Bundle user_guide_data = new Bundle();
                    user_guide_data.putInt("SelectPage", 1);
                    Intent intent = new Intent(getActivity(), SigninActivity.class);
                    // ForwardPage is the cart activity's class name with the
                    // "com.alnoro.freeprints." prefix removed. For example, it becomes
                    // "workflow.pages.holidaycard.finallize.HolidayCardShoppingCartActivity".
                    intent.putExtra("ForwardPage", HolidayCardShoppingCartActivity.class.getName().replace("com.alnoro.freeprints.", ""));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.no_animation);
                    return;
                }
                // A signed-in user with no address at all stops here without any message.
                if (!Account.hasAddress() && defaultAddress == null) {
                    return ;
                }
                //enter shopping cart
                Intent intent = new Intent();
                intent.setClass(getActivity(), HolidayCardShoppingCartActivity.class);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
            } else {
                // An unfinished upload opens UploadActivity, started from the fragment with
                // request code 0.
                Intent intent = new Intent();
                intent.setClass(getActivity(), UploadActivity.class);
                intent.putExtra("templateID", templateId);
                startActivityForResult(intent, 0);
            }
			// The fade transition runs after the cart or upload screen opens; the sign-in and
			// no-address paths return before reaching it.
			getActivity().overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
		}
	}
	
	private void showNoQuantityWarning() {
		try {
			AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
			// The dialog only informs the user; OK just closes it.
			b.setMessage(R.string.TXT_HC_WARNING_NO_QUANTITY).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
				}
			});
			b.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void showTextEditWarning(){
		try {
			AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
			b.setMessage(R.string.TXT_HC_WARNING_TXT_EDIT).setPositiveButton(R.string.TXT_PROCEED, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The text is marked as changed before checkout runs again, so this warning
					// does not come back on the second pass.
					cartItem.setIsTextChanged(true);
					dialog.dismiss();
					proceedToCheckout();
				}
			}).setNeutralButton(R.string.TXT_LOWRESOLUTION_WARNDLG_REVIEW, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
                    // Review opens the text editor instead of continuing to checkout.
                    Intent intent = new Intent(getActivity(), TextEditActivity.class);
                    intent.putExtra("templateId", templateId);
                    getActivity().startActivityForResult(intent, 0);
                    dialog.dismiss();
				}
			});
			b.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void populateDiecuts() {
		// The row is rebuilt from scratch each time, so stale swatches from another template
		// cannot remain.
		diecutsLayout.removeAllViews();
    	HolidayCardTemplateManager m = HolidayCardTemplateManager.getInstance();
    	if(m.getHolidayCardTemplate(templateId) == null){
    		return ;
    	}
    	ArrayList<Diecut> diecuts = m.getHolidayCardTemplate(templateId).getDiecuts();
    	// With one diecut or none there is nothing to choose, so the row is hidden but keeps its
    	// space, and no swatches are added. selectDiecut then falls back to the template default.
    	if(diecuts.size() <= 1) {
    		diecutsLayout.setVisibility(View.INVISIBLE);
    		return;
    	}
    	for (int i = 0; i < diecuts.size(); i++) {
    		final Diecut diecut = diecuts.get(i);
    		// Each swatch is a FrameLayout whose child 0 is the swatch image and whose child 1 is
    		// the selection overlay. selectDiecut and setDiecutsEnabled depend on this order.
    		FrameLayout layout = new FrameLayout(getActivity());
    		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
    				AndroidUtils.dipToPixels(35), AndroidUtils.dipToPixels(50));
    		layoutParams.gravity = Gravity.CENTER_VERTICAL;
    		diecutsLayout.addView(layout, layoutParams);
    		final ImageView imageView = new ImageView(getActivity());
    		imageView.setContentDescription("image_content_template_" + i);
    		imageView.setScaleType(ScaleType.FIT_CENTER);
    		// The diecut id is stored as the image's tag, and both the click handler and
    		// selectDiecut read it back from there.
    		imageView.setTag(diecut.dieCutId);
    		FrameLayout.LayoutParams params = null;
    		// Orientation "S" gets a square 28 by 28 dp swatch; every other orientation gets 28 by
    		// 38 dp.
    		if(diecut.orientation.equalsIgnoreCase("S"))
    			params = new FrameLayout.LayoutParams(AndroidUtils.dipToPixels(28), AndroidUtils.dipToPixels(28));
    		else
    			params = new FrameLayout.LayoutParams(AndroidUtils.dipToPixels(28), AndroidUtils.dipToPixels(38));
    		params.gravity = Gravity.CENTER;
    		layout.addView(imageView, params);
            // A bundled swatch image for this diecut and orientation is used when there is one.
            // Otherwise the web icon is loaded, with protocol-relative "//" URLs given an https
            // scheme.
            HolidayCardTemplateManager.DiecutOption diecutLocal = m.getLocalDiecutByDiecutID(diecut.dieCutId, diecut.orientation);
            if (diecutLocal != null) {
                imageView.setImageResource(diecutLocal.swatchImageRes);
            } else {
                String imageUrl = diecut.webIcon;
                if (imageUrl.startsWith("//")) {
                    imageUrl = "https:" + imageUrl;
                }
                ImageLoader.getInstance().displayImage(imageUrl, imageView, displayOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        super.onLoadingStarted(imageUri, view);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        ImageView iv = (ImageView) view;
                        iv.setImageBitmap(loadedImage);
                    }
                });
            }
    		layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the diecut already selected does nothing. Otherwise the new diecut
					// is highlighted and saved to the cart, then stored in the field, because
					// initPricePicker reads the field to reprice.
					String diecutID = (String) imageView.getTag();
					if(selectedDiecutId.equalsIgnoreCase(diecutID))
						return;
					selectDiecut(diecutID, true);
					selectedDiecutId = diecutID;
					initPricePicker();
					//set has edited
					((HolidayCardActivity)getActivity()).setHasEdited(true);
				}
			});
    		
    		//selected img
    		ImageView diecutSelected = new ImageView(getActivity());
    		// The overlay is slightly smaller than the swatch image: 25 by 25 dp or 25 by 32 dp.
    		if(diecut.orientation.equalsIgnoreCase("S"))
    			params = new FrameLayout.LayoutParams(AndroidUtils.dipToPixels(25), AndroidUtils.dipToPixels(25));
    		else
    			params = new FrameLayout.LayoutParams(AndroidUtils.dipToPixels(25), AndroidUtils.dipToPixels(32));
    		params.gravity = Gravity.CENTER;
    		layout.addView(diecutSelected, params);
    		diecutSelected.setImageResource(R.drawable.rect_holidaycard_blue);
    		diecutSelected.setVisibility(View.GONE);
    		diecutSelected.setTag(diecut.dieCutId);
    		// The swatch matching the cart item's saved diecut starts highlighted, compared
    		// case-insensitively.
    		if(cartItem != null && diecut.dieCutId != null && diecut.dieCutId.equalsIgnoreCase(cartItem.getDieCutId())){
	        	diecutSelected.setBackgroundResource(R.drawable.rect_holidaycard_blue);
	        	diecutSelected.setVisibility(View.VISIBLE);
	        }
	        else{
	        	diecutSelected.setBackgroundResource(android.R.color.transparent);
	        	diecutSelected.setVisibility(View.GONE);
	        }
		}
	}
	
	private void initDefaultDiecut() {
		// With a cart item, the order of preference is the diecut already in the field, then the
		// cart item's diecut, then the template default. Each choice is highlighted and saved to
		// the cart.
		if(cartItem != null){
			Logger2.e(logTag, "initDefaultDiecut--->cartItem!=null");
			if(!TextUtils.isEmpty(selectedDiecutId)){
				selectDiecut(selectedDiecutId, true);
				return;
			}
			selectedDiecutId = HolidayCardCart.getInstance().getItemByTemplateID(templateId).getDieCutId();
			if(!TextUtils.isEmpty(selectedDiecutId)){
				selectDiecut(selectedDiecutId, true);
				return;
			}
			HolidayCardTemplateManager m = HolidayCardTemplateManager.getInstance();
	        CardTemplate template = m.getHolidayCardTemplate(templateId);
	        if (template != null) {
	        	String defaultDiecutID = template.getDefaultDiecutID();
	        	// Here the template default is stored even if it is empty; selectDiecut then logs
	        	// and returns without highlighting anything.
	        	selectedDiecutId = defaultDiecutID;
	        	selectDiecut(defaultDiecutID, true);
	        	return;
	        }
	        Logger2.e(logTag, "initDefaultDiecut--->template==null");
	        return;
		}
		else{
			// With no cart item, only a non-empty template default is selected; otherwise only an
			// error is logged.
			HolidayCardTemplateManager m = HolidayCardTemplateManager.getInstance();
	        CardTemplate template = m.getHolidayCardTemplate(templateId);
	        if (template != null) {
	        	String defaultDiecutID = template.getDefaultDiecutID();
	        	if(defaultDiecutID == null || defaultDiecutID.length() <= 0){
	        		Logger2.e(logTag, "initDefaultDiecut--->default_diecutID==null");
	        	}else{
	        		selectDiecut(defaultDiecutID, true);
		        	selectedDiecutId = defaultDiecutID;
		        	return;
	        	}
	            
	        }else{
	        	Logger2.e(logTag, "initDefaultDiecut--->template==null");
	        }
	        return;
		}
	}
	
    private void selectDiecut(String diecutID,boolean save) {
    	// Neither a missing row nor an empty id changes anything.
    	if(diecutsLayout == null){
    		Logger2.e(logTag, "selectDiecutByDiecutID--->m_layout_diecuts = null!");
    		return ;
    	}
    	if(diecutID == null || diecutID.length() <= 0){
    		Logger2.e(logTag, "selectDiecutByDiecutID--->diecutID = null!");
    		return ;
    	}
    	Logger2.d(logTag, "selectDiecutByDiecutID--->diecutID = " + diecutID);
    	for(int i = 0; i < diecutsLayout.getChildCount();i++){
    		 FrameLayout layout = (FrameLayout) diecutsLayout.getChildAt(i);
    		 if(layout == null){
     			continue;
     		}
     		 
     		// The casts depend on the child order set up in populateDiecuts: the swatch image
     		// first, then the overlay.
     		ImageView iv_diecut_selected = (ImageView) layout.getChildAt(1);
     		ImageView iv_diecut = (ImageView) layout.getChildAt(0);
     		if(iv_diecut != null){
     			String tag = (String) iv_diecut.getTag();
    	        // Ids are matched case-insensitively. Only the matching swatch shows its overlay,
    	        // and only it is written to the cart when save is true.
    	        if(diecutID.equalsIgnoreCase(tag)){
    	        	iv_diecut_selected.setBackgroundResource(R.drawable.rect_holidaycard_blue);
    	        	iv_diecut_selected.setVisibility(View.VISIBLE);
    	        	if(save)
    	        		HolidayCardCart.getInstance().updateDieCutId(templateId, tag);
    	        }
    	        else{
    	        	iv_diecut_selected.setBackgroundResource(android.R.color.transparent);
    	        	iv_diecut_selected.setVisibility(View.GONE);
    	        }
     		}else{
     			Logger2.e(logTag, "selectDiecutByDiecutID--->obj = null!");
     		}
    	}
    	// An empty row means the template has at most one diecut, so with save set, the template
    	// default is written to the cart whatever id was passed in.
    	if(diecutsLayout.getChildCount() == 0){
    		if(save){
    			HolidayCardTemplateManager m = HolidayCardTemplateManager.getInstance();
		        CardTemplate template = m.getHolidayCardTemplate(templateId);
		        HolidayCardCart.getInstance().updateDieCutId(templateId, template.getDefaultDiecutID());
    		}
    	}
    	// The card view is redrawn with the requested diecut even when no swatch matched it.
    	cardView.refreshDiecut(diecutID);
    }
    
	/**
	 * Returns three strings: the quantity label made from minQty, the retail price in gray with
	 * strikethrough, and the sale price highlighted in bold. It returns null for a null entry.
	 */
	private SpannableString[] formatPriceStrings(PriceTable.QuantityPrice entry){
		if(entry == null){
			Logger2.e(logTag, "formatPrice--->entry==null");
			return null;
		}
		DecimalFormatSymbols symbols = null;
		try {
			Locale locale = Locale.getDefault();
			symbols = new DecimalFormatSymbols(locale);
			// The decimal separator is forced to '.' so that the formatted text parses back with
			// Float.valueOf below; if the symbols cannot be built, the locale's default format is
			// used.
			symbols.setDecimalSeparator('.');
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		DecimalFormat df;
		if(symbols != null){
			// The pattern ".00" always gives two decimals and no integer digit for values under
			// one. For example, 12.5 becomes "12.50" and 0.5 becomes ".50".
			df = new DecimalFormat(".00", symbols);
		}else{
			df = new DecimalFormat(".00");
		}
		double sale_price = entry.totalSalePrice;
		if ( PriceTable.isRoundTotalDown() ) {
			// When PriceTable asks for totals rounded down, the sale price is cut to whole units,
			// for example 12.99 becomes 12 and formats as "12.00"; the retail price is not
			// rounded.
			sale_price = (int) sale_price;
		}

		String total_price = df.format(entry.totalRetailPrice);
		String total_saleprice = df.format(sale_price);

        String display_price = new String();
		try {
            // The formatted string is parsed back to a float for the region formatter. If parsing
            // fails, the unformatted double is used instead.
            display_price = RegionConfig.getRegionPrice(Float.valueOf(total_price));
        } catch (Exception e) {
            display_price = RegionConfig.getRegionPrice((float) entry.totalRetailPrice);
        }

        String display_salePrice = new String();
        try {
            display_salePrice = wellFormPrice(Float.valueOf(total_saleprice));
        } catch (Exception e) {
            display_salePrice = wellFormPrice((float) sale_price);
        }
        String priceStr0 = String.format(RegionConfig.getString(R.string.TXT_HC_PRICEFORMAT), entry.minQty);
        String priceStr1 = String.format(RegionConfig.getString(R.string.TXT_HC_PRICEFORMAT_SALE), display_salePrice);
		
		SpannableString[] prices = new SpannableString[3];
	    prices[0] = new SpannableString(priceStr0);

        //retail price: gray and struck through
        prices[1] = new SpannableString(display_price);
        // Opaque ARGB color for the struck-through retail price.
        int color = 0xff565555;
        ForegroundColorSpan graySpan = new ForegroundColorSpan(color);
		// indexOf of a string within itself is 0, so both spans cover the whole retail price
		// string.
		prices[1].setSpan(graySpan, display_price.indexOf(display_price), display_price.indexOf(display_price) + display_price.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		StrikethroughSpan ssp = new StrikethroughSpan();
		prices[1].setSpan(ssp, display_price.indexOf(display_price), display_price.indexOf(display_price) + display_price.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        //sale price: highlighted and bold
		prices[2] = new SpannableString(priceStr1);
        int color2 = 0xfff31111;
		ForegroundColorSpan highLightSpan = new ForegroundColorSpan(color2);
		// The highlight and bold spans cover the whole sale string, including the label text that
		// comes from the format resource.
		prices[2].setSpan(highLightSpan, 0, priceStr1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		StyleSpan ss = new StyleSpan(Typeface.BOLD);
		prices[2].setSpan(ss, 0, priceStr1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return prices;
	}
	
	private String toPossessive(String userLastName) {
		// Names ending in s, x, z, ch or sh, in all lower or all upper case, take "es"; all other
		// names take "s". For example, Fox becomes Foxes, Welch becomes Welches and Smith becomes
		// Smiths.
		if (userLastName.endsWith("s") || userLastName.endsWith("x") || userLastName.endsWith("z") || userLastName.endsWith("ch") || userLastName.endsWith("sh") || userLastName.endsWith("S") || userLastName.endsWith("X") || userLastName.endsWith("Z") || userLastName.endsWith("CH") || userLastName.endsWith("SH")) {
			return userLastName + "es";
		} else {
			return userLastName + "s";
		}
	}
}
