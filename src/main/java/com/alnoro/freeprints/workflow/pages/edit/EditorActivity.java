/*
 * Lets the user crop and adjust one cart item's photo for one print size, then store the result on
 * that item. onCreate reads the item and size from the intent extras, builds the views and waits
 * for the first layout pass before refreshImage loads the bitmap, either from the item's preview
 * URI or, for Google Drive items, from a hashed cache file. showImage builds a PhotoEditHelper
 * from the view size, the frame size turned to match the photo's orientation, the bleed and any
 * saved edit info, then sizes the FrameView, overlay grid and warning frame around the resulting
 * frame rect. Touch edits and menu actions set the shared edited flag, which enables Save and
 * makes leaving ask first; commitEdits writes the helper's relative meta back into the cart item.
 * Static listeners set by the caller are told about a finish change or an added size.
 */
package com.alnoro.freeprints.workflow.pages.edit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.Cart.CartItem;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.SizeTypeController;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.flavor.BuildFlavor;
import com.alnoro.freeprints.helper.AorBTestHelper;
import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AsyncTaskHelper;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.edit.PhotoEditHelper.ImageMeta;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;
import com.alnoro.freeprints.workflow.pages.selectsize.HelpListener;
import com.alnoro.freeprints.workflow.pages.shoppingcart.ItemSizeListener;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.planetart.fpes.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class EditorActivity extends FBYActivity implements com.alnoro.freeprints.workflow.pages.edit.ImageTouchView.ImageChangeListener {
    /**
     * Callbacks fired from commitEdits: onPhotoEdited on every commit, onAllPrintsFrameChanged
     * only when photoFramesInfo held a value at commit time.
     */
    public interface EditListener {
        void onPhotoEdited();
        void onAllPrintsFrameChanged();
    }
	private ActionBar actionBar;
	private Button saveButton = null;
	private TextView titleView;
	private ImageButton filterButton;
	private ImageView imageView = null;
	
	private ImageTouchView imageTouchView;
	private Cart.CartItem cartItem;
	private String sizeType;
	
	private Cart cart = Cart.getInstance();
	private ImageSize imageSize;
	private Bitmap currentBitmap;
	private com.alnoro.freeprints.workflow.pages.edit.FrameView frameView;
	private ProgressDialog progressDialog;
	private OverlayGridView gridView;
	private Toolbar toolbar;
	/**
	 * One-element holder for the original value of ViewConfiguration's menu-key field, read by
	 * reflection in onCreate; it stays null if that reflection failed, and onPause then restores
	 * nothing.
	 */
	private boolean[] permanentMenuKeyFlag;
	/**
	 * Created in onCreate; confirmSaveThen posts its follow-up command through it, so the command
	 * runs after the dialog's click handler has returned rather than inside it.
	 */
	private Handler handler;
	private FrameLayout warningFrame;
	/**
	 * Static listeners are set before the activity starts and cleared in onPause, so they serve
	 * only one visit to the editor. onPause keeps them in the paused copies below, and onResume
	 * sets them again from those.
	 */
	private static HelpListener quantityListener;
	private HelpListener pausedQuantityListener;
	private ItemSizeListener pausedItemNewSizeListener;
	
	/**
	 * Position passed through to the quantity and new-size listeners; it is 0 when the "item"
	 * extra cannot be read.
	 */
	private int itemIndex;
    private static ItemSizeListener itemNewSizeListener;

	/**
	 * True after any gesture or menu edit that has not been saved; it decides whether Save is
	 * enabled and whether leaving or switching size shows the save prompt.
	 */
	private boolean edited = false;
	private AlertDialog finishDialog;
	private AlertDialog otherSizeDialog;
	/**
	 * Holds the save-or-discard prompt built by confirmSaveThen, not a size picker.
	 */
	private AlertDialog sizeDialog;
	/**
	 * Set to the last title tapped in the other-size dialog. Nothing clears it when the dialog
	 * closes, so pressing Set in a later dialog without tapping reuses the previous choice.
	 */
	private String pendingSizeTitle;
	private View menuAnchor;
	/**
	 * Border width in pixels for the plain white frame, set to 2 density-independent pixels in
	 * onCreate; at density 3 this is 6 pixels.
	 */
	private float defaultBorderWidth;
	
	private JSONObject photoFramesInfo; 

	/**
	 * Static so the caller can set it before starting the activity; onPause clears it and onResume
	 * puts it back.
	 */
	public static void setItemNewSizeListener(ItemSizeListener listener) {
		itemNewSizeListener = listener;
	}

	/**
	 * Static for the same reason as the size listener; showChangeFinishMenu reports the chosen
	 * finish through it.
	 */
	public static void setQuantityListener(HelpListener listener) {
		quantityListener = listener;
	}
	
	private View rootLayout;
	/**
	 * Click handler for the rotate, flip and gray buttons. Each action needs a loaded bitmap and
	 * the touch view; if either is missing, or the id is not one of the three, it returns before
	 * marking the photo edited.
	 */
	public void editorOnClick(View view) {
		switch(view.getId()) {
		case R.id.menuRotate:
			if (imageTouchView == null || currentBitmap == null)
				return;
			imageTouchView.rotateCCW90();
			break;
		case R.id.menuFlip:
			if (imageTouchView == null || currentBitmap == null)
				return;
			imageTouchView.flipBitmapH();
			break;
		case R.id.menuGray:
		    if (imageTouchView == null || currentBitmap == null)
		        return;
		    imageTouchView.filterEffectBitmap();
		    // After the filter toggles, the button shows the mode a further tap would give: the
		    // color icon while the gray filter is on, the black-and-white icon otherwise.
		    PhotoEditHelper helper = imageTouchView.getMaskHelper();
            if (helper != null && helper.getCurrentMeta() != null && helper.getCurrentMeta().filterEffect == com.alnoro.freeprints.workflow.pages.edit.PhotoEditHelper.ImageMeta.FILTER_GRAY) {
                filterButton.setImageResource(R.drawable.ic_action_filter_color);
            }
            else {
                filterButton.setImageResource(R.drawable.ic_action_filter_bw);
            }
		    break;
		default:
			return;
		}
		setEdited(true);
	}
	
	/**
	 * Builds the title as the crop prefix plus the size's short title; the Amazon flavor uses the
	 * mini title instead, so the short-title string is built but not returned in that case.
	 */
	private String getCropTitle(final String sizeType) {
		final String cropTitle = getString(R.string.crop_title_prefix) + " " + SizeTypeController.sharedController().getSizeTypeShortTitle(sizeType);
		if (BuildFlavor.ISAMAZON() ) {
			return getString(R.string.crop_title_prefix) + " " + SizeTypeController.sharedController().getSizeTypeMiniTitle(sizeType);
		}
		return cropTitle;
	}

	/**
	 * Called by ImageTouchView after a change. It passes the helper's live relative meta, so the
	 * warning reflects the current zoom and rotation rather than the saved edit info.
	 */
	@Override
	public void imageChanged(View view) {
		setEdited(true);

        if (cartItem != null && imageTouchView != null && imageTouchView.getMaskHelper() != null) {
            updateLowResolutionWarning(sizeType, cartItem, imageTouchView.getMaskHelper().getRelativeMeta());
        }
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		photoFramesInfo = null;
		
		progressDialog = new ProgressDialog(this);
		
		// If the extras are missing or have no readable "item" value, the exception is caught and
		// the index falls back to 0.
		try {
			itemIndex = extras.getInt("item");
		}
        catch (Exception e) {
            e.printStackTrace();
            itemIndex = 0;
        }
		
		// A failed lookup ends the activity only when the cart is empty; otherwise onCreate
		// continues with cartItem unset, and refreshImage later logs and stops loading.
		try {
			cartItem = Cart.getInstance().getItemByItemID(extras.getString("itemID"));
		} catch (Exception e) {
			e.printStackTrace();
			Logger2.e("test", "EditorActivity::getItemByItemID--->failed!");
			if (cart.getItems().size() == 0) {
				finish();
				return;
			}
		}
        Logger2.d("test", "EditorActivity::customIndex = "+itemIndex);
		setContentView(R.layout.new_editor_activity);

		setmToolbar(R.id.editor_actionbar);
        NavigationHelper.CommonSetActionbarIcon(this);
		sizeType = extras.getString("size");
		handler = new Handler();

		actionBar = getSupportActionBar();
		if(actionBar != null) {
            actionBar.setLogo(R.drawable.action_bar_butterfly);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayOptions(0,ActionBar.DISPLAY_SHOW_TITLE);
			
			saveButton = (Button) findViewById(R.id.editor_save_button);
			// Save starts disabled because nothing has been edited yet; this has to follow the
			// findViewById above or the button update is skipped.
			setEdited(false);
			
			if (null != saveButton) {
			     saveButton.setOnClickListener(new View.OnClickListener() {
				       @Override
				       public void onClick(View v) {
					      if (EditorActivity.this != null) {
						      // Commits first, then clears edited so that finishing does not
						      // prompt again; the result is RESULT_OK.
						      commitEdits();
						      setEdited(false);
						      setResult(Activity.RESULT_OK);
						      finish();
					      }
				       }
			     });
			}

			titleView = (TextView) findViewById(R.id.editor_bar_title);
			titleView.setText(getCropTitle(sizeType));
		}

		
		filterButton = (ImageButton) findViewById(R.id.menuGray);
		

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		defaultBorderWidth = 2 * metrics.density;
		// The screen size in pixels becomes the target size for bitmap decoding in both load
		// paths.
		imageSize = new ImageSize(metrics.widthPixels, metrics.heightPixels);
	
		// Only on API level 18 is the decor view's layer type set to none; a failure there is
		// logged and ignored.
		if(android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			try {
				this.getWindow().getDecorView().setLayerType(View.LAYER_TYPE_NONE, null);
			}
			catch(Exception e) {
				Logger2.e(EditorActivity.class.getSimpleName(), "turn off hardware acceleration failed!");
			}
		}

		
		rootLayout  = findViewById(R.id.root_layout);
		
		frameView = (com.alnoro.freeprints.workflow.pages.edit.FrameView) findViewById(R.id.image_frame);
		gridView = (OverlayGridView)findViewById(R.id.overlay);
		warningFrame = (FrameLayout) findViewById(R.id.warning_frame);
		// The warning button opens a dialog explaining the low-resolution state; OK only dismisses
		// it.
		warningFrame.findViewById(R.id.warningButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(EditorActivity.this);
				String title = getResources().getString(R.string.DLG_TITLE_WARNING_SMALL_PHOTO);
				String msg = getResources().getString(R.string.low_resolution_message);
				builder.setTitle(title).setMessage(msg).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) { 
						dialog.dismiss();
					}
				});
				builder.show();
			}
		});
        // In variation B of the "SelectSizeAlerts" test, the warning button gets a different
        // background drawable.
        if (AorBTestHelper.getInstance().isVariationB("SelectSizeAlerts")) {
            if (null != warningFrame.findViewById(R.id.warningButton) ) {
            	warningFrame.findViewById(R.id.warningButton).setBackground(ContextCompat.getDrawable(this, R.drawable.btn_low_resolution_warn_d));
            }
        }
		
		imageTouchView = (ImageTouchView)findViewById(R.id.image);
		imageTouchView.setImageChangeListener(this);
		// The overlay grid appears at once when a gesture starts and fades out over 500 ms when it
		// ends.
		imageTouchView.setGestureListener(new ImageTouchView.ImageGestureListener() {
			@Override
			public void onImageGestureChanged(boolean started) {
				ViewPropertyAnimator animator = gridView.animate()
						.alpha(started? 1 : 0)
						.setDuration(started ? 0 : 500);
				animator.start();
			}
		});		
		imageTouchView.setScaleType(ImageView.ScaleType.MATRIX);
		imageTouchView.setBackgroundColor(0xFF000000);
		imageTouchView.addTouchSupport();

		// showImage reads rootLayout's width and height, which are zero before layout, so the
		// first refreshImage waits for the first global layout. The listener removes itself first
		// so it runs only once, using the newer method name from API level 16 on.
		final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			@SuppressLint("NewApi")
			public void onGlobalLayout() {
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
					rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				else 
					rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
				refreshImage();
			}
		};
		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
		
		// Reads ViewConfiguration's private menu-key field by reflection, saves its value and sets
		// it to false; onPause writes the saved value back. Any failure, such as the field not
		// existing, is ignored and leaves permanentMenuKeyFlag null.
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
				menuKeyField.setAccessible(true);
				
				boolean permanentMenuKey = menuKeyField.getBoolean(config);
				
				menuKeyField.setBoolean(config, false);
				
				permanentMenuKeyFlag = new boolean[1];
				permanentMenuKeyFlag[0] = permanentMenuKey;
			}
		} catch (Exception e) {
		}

		
		toolbar = (Toolbar) findViewById(R.id.editor_toolbar);
		toolbar.inflateMenu(R.menu.editor_menu);
		// Other size asks to save first when there are unsaved edits and opens the picker after
		// either answer; with no edits confirmSaveThen returns false and the picker opens at once.
		// Every other item is handed to NavigationHelper, and every click is reported as handled.
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
			    if (item.getItemId() == R.id.menuOtherSize) {
			        Runnable cmd = new Runnable() {
	                    @Override
                        public void run() {
	                        showOtherSizeMenu(menuAnchor);
	                    }
	                };
			        if (!confirmSaveThen(cmd)) {
			            showOtherSizeMenu(menuAnchor);
			        }
				}
			    else {
	                NavigationHelper.CommangMenuOperation(EditorActivity.this, EditorActivity.this, 0, item);
			    }
				return true;
			}
		});
		
       // A first warning check 300 ms after creation uses the item's saved edit info, since meta
       // is null here.
       new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateLowResolutionWarning(sizeType, cartItem, null);
            }
        }, 300);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Home/up behaves exactly like back, including the save prompt; the method returns true
	    // for every item.
	    if (item.getItemId() == android.R.id.home) {
	        onBackPressed();
	    }
	   return true;
	}

	@Override
	public void onBackPressed() {
		// When the prompt is shown, finishing happens later in the posted command; without edits
		// it finishes at once. Either way the result is RESULT_OK, whether or not edits were
		// saved.
		if (confirmSaveThen(new Runnable() {
			@Override
			public void run() {
				setResult(Activity.RESULT_OK);
				finish();
			}
		})) {
		
		}
		else {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
	
	/**
	 * Returns true only when it showed the prompt, and the caller must then not run cmd itself, or
	 * it would run twice. Both buttons post cmd, and Save commits and clears edited first. Closing
	 * the dialog without a button runs nothing.
	 */
	private boolean confirmSaveThen(final Runnable cmd) {
	    if (edited) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(EditorActivity.this);
	        builder.setMessage(R.string.strSaveEdit)
	              .setNegativeButton(R.string.strDonotSave, new DialogInterface.OnClickListener() {
	                  @Override
	                  public void onClick(DialogInterface dialog, int which) {
	                      if (handler != null)
	                          handler.post(cmd);
	                  }
	              })
	              .setPositiveButton(R.string.TXT_SAVE, new DialogInterface.OnClickListener() {
	                  @Override
	                  public void onClick(DialogInterface dialog, int which) {
	                      commitEdits();
	                      setEdited(false);
	                      if (handler != null)
	                          handler.post(cmd);
	                  }
	              });
	        sizeDialog = builder.create();
	        sizeDialog.show();
	        return true;
	    }
	    return false;
	}

	/**
	 * Keeps the flag and the Save button's state in step; an exception while updating the button
	 * is printed and does not undo the flag change.
	 */
	private void setEdited(boolean value) {
	    try {
	    	edited = value;
	        setSaveButtonEnabled(edited);
	    } catch (Exception e) {
	        e.printStackTrace();

	    }
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		// Every configuration change requests portrait again; any exception is sent to
		// ErrorReporter instead of crashing.
		try {
			super.onConfigurationChanged(newConfig);
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
		}
		catch(Exception e) {
			ErrorReporter.error(e.toString());
		}
	}
	

	/**
	 * Rebuilds the whole edit setup for the current sizeType from a bitmap. meta, when given,
	 * replaces the item's saved edit info.
	 */
	private void showImage(Bitmap bitmap, ImageMeta meta) {
		imageTouchView.setImageBitmap(bitmap);

		SizeTypeController.SizeTypeDescription desc = SizeTypeController.sharedController().findSizeTypeDescription(sizeType);
		
		float artworkWidth = desc.width;
		float artworkHeight = desc.height;

        // Swaps the frame's width and height so the frame follows the photo. For example, a size
        // described as 4 by 6 with a 3000x2000 bitmap becomes 6 by 4. A near-square bitmap on a
        // non-wallet portrait size is also turned to landscape.
        if ((!SizeTypeController.isWalletType(desc.sizeType) &&
                PhotoEditHelper.isAlmostSquareBitmap(bitmap) && artworkWidth < artworkHeight)
                || (bitmap.getWidth() > bitmap.getHeight() && artworkWidth < artworkHeight)
                || (bitmap.getWidth() < bitmap.getHeight() && artworkWidth > artworkHeight)) {
			
			float tmp = artworkWidth;
			artworkWidth = artworkHeight;
			artworkHeight = tmp;     
		}
		
		// The same bleed value on all four sides is passed to the helper.
		RectF bleeding = new RectF(32.0f, 32.0f, 32.0f, 32.0f);
		
		
		PhotoEditHelper maskHelper = new PhotoEditHelper();
		    // The helper is given the view size, bleed, frame size, size type and bitmap size
		    // before face info and meta, since those later steps work within the geometry set
		    // here.
		    maskHelper.setViewSize(new ViewSize(rootLayout.getWidth(), rootLayout.getHeight()));
			maskHelper.setBleeding(bleeding);
			maskHelper.setFrameSize(new ViewSize(artworkWidth, artworkHeight));
			maskHelper.setSizeType(desc.sizeType);
			maskHelper.setBitmap(new PhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()));
			
			maskHelper.initFaceInfo(cartItem);
		
			// Precedence: explicit meta, which is the live meta when a load replaces an earlier
			// bitmap, then the item's saved edit info for this size, then a reset to the default
			// meta.
			if(meta != null) {
				maskHelper.setRelativeMeta(meta);
			}
			else {
				final com.alnoro.freeprints.workflow.pages.edit.PhotoEditHelper.ImageMeta editInfo = cartItem.getEditInfo(sizeType);
				if(editInfo == null)
					maskHelper.ResetMeta();
				else
					maskHelper.setRelativeMeta(editInfo);
			}
			
		frameView.setContentRect(maskHelper.getOriginalEdgeRect());
		// With a photo frame, the border width comes from the helper and the color from
		// PhotoEditHelper.defaultFilter; otherwise the border is an opaque white line of
		// defaultBorderWidth pixels.
		if (maskHelper.hasPhotoFrame()) {
		    maskHelper.setPhotoFrame(true);
		    frameView.setHasPhotoFrameFlag(true);
			frameView.setBorderWidth(maskHelper.getFrameInPoint());
			frameView.setBorderColor(PhotoEditHelper.defaultFilter);
		} else {
            maskHelper.setPhotoFrame(false);
            frameView.setHasPhotoFrameFlag(false);
			frameView.setBorderWidth(defaultBorderWidth);
			frameView.setBorderColor(Color.argb(255, 255, 255, 255));
		}
		
        frameView.setMaskColor(Color.argb(128, 0, 0, 0));
		// Easel sizes get an extra crop margin in the US, UK and Ireland: the edge width times the
		// region factor, halved, divided by artworkWidth. For example, an edge width of 800 and an
		// artworkWidth of 5 give 800 * 0.25 / 2 / 5 = 20 in the US. Other regions and other sizes
		// turn it off.
		if(SizeTypeController.isEaselType(desc.sizeType)) {
	        if (RegionConfig.isUS()){
	            float bleedingCropInch = (maskHelper.getEdgeRect().width()* 0.25f / 2.f) / artworkWidth;
	            frameView.setNeedEaselBleeding(true);
	            frameView.setEaselBleeding(bleedingCropInch);
	        }
	        else if(RegionConfig.isUK() || RegionConfig.isIE()) {
	            float bleedingCropInch = (maskHelper.getEdgeRect().width() * 0.236f / 2.f )/ artworkWidth;
	            frameView.setNeedEaselBleeding(true);
	            frameView.setEaselBleeding(bleedingCropInch);
	        }
	        else {
	            frameView.setNeedEaselBleeding(false);
	        }
	    } else {
	    	frameView.setNeedEaselBleeding(false);
	    }
		
		// The frame rect read below depends on this pre-processing, so it must come first.
		frameView.preProcessAfterInit();
		frameView.invalidate();
		
		
		// The grid and warning frame are placed exactly over the frame rect with top-left gravity
		// and margins; the int casts drop fractional pixels.
		RectF frameRect = frameView.getFrameRect();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)frameRect.width(), (int)frameRect.height());
		params.leftMargin = (int)frameRect.left;
		params.topMargin = (int)frameRect.top;
		params.gravity = Gravity.LEFT | Gravity.TOP;

		gridView.setLayoutParams(params);
		gridView.bringToFront();
		gridView.invalidate();
		warningFrame.setLayoutParams(params);
		
        // The helper goes to the touch view only after the frame is set up, which starts gesture
        // editing against the new geometry.
        imageTouchView.setInitialMaskHelper(maskHelper);
        
        // Matches the filter button icon to the loaded meta's filter, as editorOnClick does after
        // a toggle.
        ImageMeta curMeta = maskHelper.getCurrentMeta();
        if (curMeta != null && curMeta.filterEffect == PhotoEditHelper.ImageMeta.FILTER_GRAY) {
            filterButton.setImageResource(R.drawable.ic_action_filter_color);
        }
        else {
            filterButton.setImageResource(R.drawable.ic_action_filter_bw);
        }
	}
	
	@SuppressWarnings("deprecation")
    private void loadImageFromUri(String uri, ImageLoader imageLoader) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true).considerExifParams(true)
		.cacheOnDisk(uri.startsWith("file:") ? false : true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new SimpleBitmapDisplayer())
		.build();

		Uri uriObj = Uri.parse(uri);
		imageLoader.loadImage(uri, imageSize, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				currentBitmap = loadedImage;
				ImageMeta meta = null;
				// Reuses the current helper's live meta when one exists, so a second load, such as
				// the full Google Drive file replacing its preview, keeps the user's current
				// edits.
				if(imageTouchView != null && imageTouchView.getMaskHelper() != null) {
					meta = imageTouchView.getMaskHelper().getRelativeMeta();
				}
				showImage(currentBitmap, meta);
			}
		});
	}

    /**
     * INVISIBLE rather than GONE keeps the warning layout's space; if the warning layout is not
     * found, nothing changes.
     */
    private void updateLowResolutionWarning(String type, CartItem item, ImageMeta meta) {
        boolean flag = isLowResolution(type, item, meta);
        ViewGroup viewGroup = (ViewGroup) warningFrame.findViewById(R.id.lowresolution_warning_Layout);
        if (viewGroup != null){
        	viewGroup.setVisibility(flag? View.VISIBLE : View.INVISIBLE);
        }
    }
    
	/**
	 * Static so other screens can use the same check. It returns false for Dropbox or Flickr
	 * sources, an empty size type, a missing or non-positive image dimension, a non-positive
	 * quantity, or any exception, which is sent to analytics first. Only a computed shortage
	 * returns true.
	 */
	public static boolean isLowResolution(String sizeType, final CartItem item, ImageMeta meta) {
		
		try {
			if (item.getSelectedPhoto().source == Source.Dropbox) {
				return false;
			}
			if (item.getSelectedPhoto().source == Source.Flickr) {
				return false;
			}
			if (sizeType.isEmpty()) {
				return false;
			}
	
			float zoom = 1.0f;
			boolean rotation = false;
	        // With no meta given, the item's saved edit info for this size supplies zoom and
	        // rotation; with neither, zoom stays 1 and rotation false.
	        if (meta == null)
	            meta = item.getEditInfo(sizeType);
			if(meta != null) {
				// Any rotation of at least 0.01 away from 0 counts as rotated.
				if(Math.abs(meta.rotate - 0.0f) >= 0.01f)
					rotation = true;
				zoom = meta.zoom;
			}
			
			int imgWidth = item.getImageWidth();
			int imgHeight = item.getImageHeight();
			int lowSide = 0, hightSide = 0;
			boolean highDef = true;
			
			if (imgWidth == 0 ) {
				return false;
			}
			if (imgHeight == 0) {
				return false;
			}
			
			if (imgWidth < 1 ) {
				return false;
			}
			if (imgHeight < 1 ) {
				return false;
			}
			if (item.getQuantity(sizeType) <= 0) {
				return false;
			}
	
			lowSide = Math.min(imgWidth, imgHeight);
			hightSide = Math.max(imgWidth, imgHeight);
			SizeTypeController.SizeTypeDescription desc = SizeTypeController.sharedController().findSizeTypeDescription(sizeType);
			
			// Drops any prefix up to the first underscore, then parses "WxH". A part that is not a
			// number makes Integer.valueOf throw, which the catch turns into false.
			if (sizeType.contains("_")) {
				sizeType = sizeType.substring(sizeType.indexOf("_") + 1);
			}
			int xIndex = sizeType.indexOf("x");
			int width = 0;
			int height = 0;
			
			width = Integer.valueOf(sizeType.substring(0, xIndex));
			height = Integer.valueOf(sizeType.substring(xIndex+1, sizeType.length()));
			// Required pixels are the size number times the size's quality level times zoom,
			// truncated. For "8x10" with a quality level of 200 and a zoom of 1, that gives 1600
			// by 2000.
			width = (int)((float)width * desc.qualityLevel * zoom);
			height = (int)((float)height * desc.qualityLevel * zoom);
			// At a zoom within 0.01 of 1, only the short side is compared with the required width:
			// a 3000x2000 photo has 2000 >= 1600, so it is not low resolution. With zoom 1.5 the
			// requirement becomes 2400 and the photo is low resolution. When rotated, the short
			// side is compared with the height; otherwise both sides must pass.
			if (imgHeight == item.getImageHeight() && Math.abs(zoom - 1.0) < 0.01) {
				highDef = (lowSide >= width ? true : false);
			}
			else if(rotation) {
				highDef = (lowSide >= height? true: false);
			} else {
				highDef = (lowSide >= width? true: false);
				if (highDef) {
					highDef = (hightSide >= height ? true: false);
				}
			}
			
			return !highDef;
		} catch (Exception e) {
			ErrorReporter.sendExceptionToGA(e);
			return false;
		}
	}
	
	/**
	 * Enabled gives white text and disabled gives the disabled color. Without a Save button (no
	 * action bar in onCreate) it does nothing.
	 */
	private void setSaveButtonEnabled(boolean bln) {
	    if (bln) {
	        if (saveButton == null) {
	            return;
	        } 
	        saveButton.setEnabled(true);
	        saveButton.setTextColor(Color.WHITE);
	    } else {
            if (saveButton == null) {
                return;
            } 
	        saveButton.setEnabled(false);
	        saveButton.setTextColor(ContextCompat.getColor(this, R.color.radio_button_disable_color));
	    }
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        // The paused copies are null before the first pause, so the listeners set before launch
        // are kept on the first resume.
        if (pausedQuantityListener != null)
            quantityListener = pausedQuantityListener;
        if (pausedItemNewSizeListener != null)
            itemNewSizeListener = pausedItemNewSizeListener;
        
        TrackerHelper.sendTaplyticsView(this, "Editor");
    }
    
	/**
	 * Restores the menu-key flag changed in onCreate, cancels any Drive download and drops the
	 * static listeners until onResume. Reflection and frames-info errors are ignored.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null && permanentMenuKeyFlag != null && permanentMenuKeyFlag.length > 0) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, permanentMenuKeyFlag[0]);
			}
			// Any frames info held at pause is loaded back into the cart, inside the same try as
			// the reflection, so a failure in either is ignored.
			if(photoFramesInfo != null){
				Cart.getInstance().loadPhotoFramesInfo(photoFramesInfo);
			}
		} catch (Exception e) {
		}
		
		// cancel(true) stops a pending Drive download from delivering its file to this screen
		// after it has left.
		if(downloadTask != null)
			downloadTask.cancel(true);
		
		// Saved before clearing so that onResume can put them back.
		pausedQuantityListener = quantityListener;
		pausedItemNewSizeListener = itemNewSizeListener;
		quantityListener = null;
		itemNewSizeListener = null;
	}

	/**
	 * The dialog is built once and reused, with Glossy (index 0) checked by default. Tapping an
	 * option does nothing; Set reads the checked position, reports the current quantity with that
	 * finish to the quantity listener if one is set, stores the finish on the item and then goes
	 * back. Cancel also goes back.
	 */
	@SuppressLint("NewApi")
	public void showChangeFinishMenu(View anchor) {
		if (null == finishDialog) {
			String[] items = new String[] { "Glossy", "Matte" };
			finishDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.strChangeFinish)
					.setSingleChoiceItems(items, 0,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).setPositiveButton(R.string.strSet, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (quantityListener != null) {
										quantityListener.setItemQuantity(
												sizeType, cartItem.getQuantity(sizeType),
												(finishDialog.getListView().getCheckedItemPosition() == 0)? Cart.glossyFinish : Cart.matteFinish, itemIndex,
												cartItem.getUseQuantityRecord());
									}
									cartItem.setFinish(
											sizeType,
											(finishDialog.getListView().getCheckedItemPosition() == 0) ? Cart.glossyFinish : Cart.matteFinish);
									onBackPressed();
								}
							}).setNegativeButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									onBackPressed();
								}
							}).create();
		}
		finishDialog.show();
	}

	public void showOtherSizeMenu(View anchor) {
	    // Lists the visible standard titles for square or non-square items, minus the current
	    // size's title, so the current size cannot be picked again.
	    boolean isSmall = cartItem.isSquare();
		List<String> sizeTypes = SizeTypeController.sharedController().getVisibleSizeTypeStandardTitles(isSmall);
		String curSizeTitle = SizeTypeController.sharedController().getSizeTypeStandardTitle(sizeType);
		sizeTypes.remove(curSizeTitle);
		
		final String[] sizeTypeList = new String[sizeTypes.size()];
		sizeTypes.toArray(sizeTypeList);

        otherSizeDialog = new AlertDialog.Builder(EditorActivity.this)
		.setTitle(R.string.strOtherSize)
		.setSingleChoiceItems(sizeTypeList, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				pendingSizeTitle = sizeTypeList[which];
			}
		})
		.setPositiveButton(R.string.strSet, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    if (pendingSizeTitle == null) {
			        return;
			    }
			    String type = SizeTypeController.sharedController().getSizeTypeByStandardTitle(pendingSizeTitle);
                // A size the item already has is switched to at once: the loaded bitmap is reused,
                // showImage applies that size's saved edit info, and edited is reset. Any other
                // size first asks to be added.
                if (cartItem.hasSize(type)){
                    titleView.setText(getCropTitle(type));
                    sizeType = type;
                    refreshImage();
                    setEdited(false);
                }
                else {
                    showAddSizeDialog(type);
                }
			}
		})
		.setNegativeButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.create();
		
		otherSizeDialog.show();
	}

	private AsyncTask<String, Void, Boolean> checkTask = null;
	/**
	 * Downloads the full Google Drive file into the cache's "gdrive" folder under the name from
	 * getGdriveCachePath. An existing file is returned at once. Up to three attempts each write a
	 * new temp file; a failed pull or an IOException moves on to the next attempt. A finished
	 * download is renamed to the hashed path, or its temp path is returned if the rename fails,
	 * and null is returned once all attempts fail.
	 */
	private class ImageDownloadTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			final String url = params[0];
			if(url != null) {
				File cacheDir = new File(String.format("%s/%s", StorageUtils.getCacheDirectory(getApplicationContext()).getAbsolutePath(), "gdrive"));
				String hashString = getGdriveCachePath(url);
				if(new File(hashString).exists())
					return hashString;
				
				cacheDir.mkdirs();

				int downloadTryTime = 3;
				while(downloadTryTime-- > 0) {
					try {
						File downloadFile = File.createTempFile("source", ".jpg", cacheDir);
						boolean downloadSucceed = HttpHelper.pull(url, downloadFile.getAbsolutePath());
						if(downloadSucceed) {
							boolean renamed = downloadFile.renameTo(new File(hashString));
							if(renamed)
								return hashString;
							else
								return downloadFile.getAbsolutePath();
						}
					}
					catch(IOException ex) {
					    ex.printStackTrace();
					}
				}
				return null;
			}
			return null;
		}
	

		@Override
		protected void onPostExecute(String result) {
			// Only a real path is loaded; since loadImageFromUri keeps the live meta, the full
			// file replaces the preview without losing edits.
			if(result != null) {
				loadImageFromUri(Scheme.FILE.wrap(result), ImageLoader.getInstance());
			}

			super.onPostExecute(result);
		}
	}
	
	/**
	 * Refreshes the options menu, then shows the current bitmap again if one is loaded, or starts
	 * a load. A new warning check runs 300 ms later from the saved edit info.
	 */
	private void refreshImage() {
	    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
	        supportInvalidateOptionsMenu();
	    }
	    else {
	        invalidateOptionsMenu();
	    }
	    if(currentBitmap != null) {
	        showImage(currentBitmap, null);
	    }
	    else {
	        ImageLoader loader = ImageLoader.getInstance();
	        if (cartItem == null) {
	            Logger2.e(EditorActivity.class.getSimpleName(), "refresh--->item is null!");
	            return;
	        }
	        if(cartItem.getSource() == Source.GoogleDrive)
	            loadGoogleDriveImage();
	        else {
	            String uri = cartItem.getPreview();
	            loadImageFromUri(uri, loader);
	        }
	    }
	    new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateLowResolutionWarning(sizeType, cartItem, null);
            }
        }, 300);
	}
	
	/**
	 * The no-blank limit is applied before the meta is read, so the stored edit info is the
	 * adjusted one. Edit info is only written when the item, touch view and helper all exist, but
	 * the edit listener is notified either way.
	 */
	private void commitEdits() {
	    if (cartItem != null && imageTouchView != null && imageTouchView.getMaskHelper() != null) {
            imageTouchView.getMaskHelper().applyNoBlankLimit();
	        cartItem.setEditInfo(sizeType, imageTouchView.getMaskHelper().getRelativeMeta());
	    }
	    
	    if (editListener != null) {
	    	editListener.onPhotoEdited();
	    }
	    
	    // Runs only when photoFramesInfo holds a value. It re-reads the cart's current frames
	    // info, saves it and clears the field, so the block runs once per value.
	    if (null != photoFramesInfo) {
			photoFramesInfo = Cart.getInstance().getPhotoFramesInfo();
			Cart.getInstance().savePhotoFramesInfo(photoFramesInfo);
			photoFramesInfo = null;
			if (null != editListener) {
				editListener.onAllPrintsFrameChanged();
			}
	    }
	}
	
	/**
	 * A cached full Drive file is loaded directly. Otherwise the preview is shown first, and the
	 * full download then starts, after any earlier download is cancelled.
	 */
	private void loadGoogleDriveImage() {
		String filePath = getGdriveCachePath(cartItem.getUri());
		if(new File(filePath).exists()) {
			loadImageFromUri(Scheme.FILE.wrap(filePath), ImageLoader.getInstance());
			return;
		}
		
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true).considerExifParams(true)
		.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new SimpleBitmapDisplayer())
		.build();
		
		ImageLoader.getInstance().loadImage(cartItem.getPreview(), imageSize, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				currentBitmap = loadedImage;
				showImage(currentBitmap, null);

				if(downloadTask != null)
					downloadTask.cancel(true);
				
				downloadTask = new ImageDownloadTask();
				AsyncTaskHelper.execute(downloadTask, new String[]{cartItem.getUri()});
			}
		});
	}
	
	private ImageDownloadTask downloadTask = null;

	/**
	 * Builds the same "gdrive" cache directory path that ImageDownloadTask creates, plus a hash of
	 * the URI with ".jpg", so one URI always maps to one cache file.
	 */
	private String getGdriveCachePath(String uri) {
		String hashString = HashUtils.getStringHash(uri) + ".jpg";
		String cachePath = String.format("%s/%s", StorageUtils.getCacheDirectory(getApplicationContext()).getAbsolutePath(), "gdrive") + File.separator + hashString;
		return cachePath;
	}
	
    /**
     * Static like the other listeners; when it is null, commitEdits skips both callbacks.
     */
    private static EditListener editListener;
    
    private void showAddSizeDialog(final String newSizeType) {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        String title = String.format(getString(R.string.DLG_TITLE_ADD_SIZE), SizeTypeController.sharedController().getSizeTypeShortTitle(newSizeType));
        String message = getString(R.string.DLG_TEXT_ADD_SIZE);
        
        float price;
        // The price shown for a wallet size is four single prices, matching the quantity of 4
        // added below.
        if (SizeTypeController.isWalletType(newSizeType)) {
            price = RemoteConfig.getSinglePrice(newSizeType) * 4.0f;
        }
        else {
            price = RemoteConfig.getSinglePrice(newSizeType);
        }
        String sinlgePrice = RegionConfig.getRegionPrice(price);
        message = String.format(message, SizeTypeController.sharedController().getSizeTypeShortTitle(newSizeType), sinlgePrice);

        // In France, easel sizes use their own title and message built from the size description
        // instead of the short title.
        if ((RegionConfig.isFR() )
            && SizeTypeController.isEaselType(newSizeType)) {
            message = getString(R.string.DLG_TEXT_ADD_SIZE_EASEL);
            message = String.format(message, SizeTypeController.sharedController().getSizeTypeSizeDescription(newSizeType), sinlgePrice);
            
            title = getString(R.string.DLG_TITLE_ADD_SIZE_EASEL);
            title = String.format(title, SizeTypeController.sharedController().getSizeTypeSizeDescription(newSizeType));
        }
        
        builder.setTitle(title).setMessage(message)
               .setPositiveButton(R.string.TXT_YES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String sizeFinish;
                        // The editor switches to the new size and resets edited even when no
                        // new-size listener is set. The listener, if present, adds 4 for wallet
                        // sizes and 1 otherwise, glossy for small sizes and matte for the rest.
                        sizeType = newSizeType;
                        titleView.setText(getCropTitle(sizeType));
                        refreshImage();
                        setEdited(false);
                        if (itemNewSizeListener != null) {
                            if (SizeTypeController.sharedController().getSmallSizeTypes().contains(newSizeType)) {
                                sizeFinish = Cart.glossyFinish;
                            }
                            else {
                                sizeFinish = Cart.matteFinish;
                            }
                            itemNewSizeListener.addItemNewSize(sizeType,
                                    SizeTypeController.isWalletType(newSizeType) ? 4 : 1, 
                                    sizeFinish, itemIndex, cartItem.getUseQuantityRecord());
                        }
                        
                    }
               })
               .setNegativeButton(R.string.TXT_NO, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
               });
        builder.show();
    }
}
