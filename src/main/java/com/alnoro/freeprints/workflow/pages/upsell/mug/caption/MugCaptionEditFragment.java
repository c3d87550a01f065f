/*
 * Edits the single default caption of a mug item in a text box, previewing either the mug's front
 * or its back and marking any typed text that no longer fits the caption slot. After layout, each
 * side's container gets a non-interactive mug view placed over the printable region of an overlay
 * image. The side chosen by the position field also gets the editor: a text watcher that runs the
 * fitter on every change and stores the fitting and overflowing parts as a tag on the edit text,
 * and an input filter that strips emoji and right-to-left characters. The Done button, the
 * keyboard action and the save dialog all check that tag before copying the edited copy back into
 * the original item. setTemplateId and setPosition must be called before the view is created,
 * because the posted layout callbacks read both.
 */
package com.alnoro.freeprints.workflow.pages.upsell.mug.caption;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alnoro.freeprints.BaseFragment;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.SizeTypeController;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.helper.FontCacheManager;
import com.alnoro.freeprints.helper.ResourceHelper;
import com.alnoro.freeprints.helper.ResourceHelper.OnImageLoadedListener;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.holidaycard.view.SpecialEditText;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellProductRegistry;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellTemplate2;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellTemplateActivity;
import com.alnoro.freeprints.workflow.pages.upsell.mug.MugCaptionFitter;
import com.alnoro.freeprints.workflow.pages.upsell.mug.MugCaptionFitter.FitResult;
import com.alnoro.freeprints.workflow.pages.upsell.mug.layout.CaptionSlot;
import com.alnoro.freeprints.workflow.pages.upsell.mug.layout.LayoutTemplate;
import com.alnoro.freeprints.workflow.pages.upsell.mug.model.MugCaption;
import com.alnoro.freeprints.workflow.pages.upsell.mug.model.MugCaption.Alignment;
import com.alnoro.freeprints.workflow.pages.upsell.mug.model.MugCaption.Font;
import com.alnoro.freeprints.workflow.pages.upsell.mug.model.MugItem;
import com.alnoro.freeprints.workflow.pages.upsell.mug.model.MugItemCache;
import com.alnoro.freeprints.workflow.pages.upsell.mug.view.MugView;
import com.alnoro.freeprints.workflow.pages.upsell.mug.view.MugViewFactory;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.planetart.fpes.R;

import java.util.ArrayList;

import org.json.JSONException;

public class MugCaptionEditFragment extends BaseFragment {
	private final static String TAG = "b";
	private MugView  frontMugView, backMugView;
	private View rootView;
	private ViewTreeObserver.OnGlobalLayoutListener   layoutListener;
	private SpecialEditText captionEditText;
	/**
	 * Set by the watcher when the text differs from the original default caption, or by Done;
	 * saveCaption writes only while this is true, and alertToSave asks before leaving only while
	 * it is true.
	 */
	private boolean dirty;
	/**
	 * 0 selects the front container and 1 the back; for 1 the overlay bitmap is mirrored and the
	 * printable region is flipped horizontally.
	 */
	private int position;
	private View textOptionsLayout;
	private String   templateId;
	/**
	 * Looked up from MugItemCache in setTemplateId; edits go to the copy below and reach this
	 * object only through copyValue in saveCaption, so discarding edits leaves it unchanged.
	 */
	private MugItem  originalMugItem;
	private MugItem  editedMugItem;
	private ScrollView scrollView;
	private FrameLayout frontLayout, backLayout;
	/**
	 * Pixel offset the scroll view moves to when the keyboard appears; it keeps its last value if
	 * computing a new one throws.
	 */
	private int scrollTarget = 0;
	/**
	 * One fitter is reused, and fitCaptionText overwrites all of its inputs before each run.
	 */
	private MugCaptionFitter fitter = new MugCaptionFitter();
	private CaptionTextWatcher textWatcher;
	/**
	 * Only row 0 is used: [0][0] is the black span over the accepted prefix and [0][1] the
	 * invalid-color span over the overflow, both reused across edits.
	 */
	private ForegroundColorSpan[][] colorSpans = new ForegroundColorSpan[4][2];
	/**
	 * Pixel size of the mug view from the latest buildMugView call; each built side overwrites it,
	 * and fitCaptionText uses it as the base size and font scale.
	 */
	private int mugWidth = 0;
	private int mugHeight = 0;
	
	public MugCaptionEditFragment() {
		super();
		dirty = false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Returns null if any input is null. Uses the base size from preferences, falling back to the
	 * mug view size when none is stored. With a stored base width, the fitted font size is scaled
	 * by mugWidth / stored width: base 400 and a view 600 wide give 1.5, so a fitted size of 20
	 * becomes 30. Only the width ratio is applied to the font.
	 */
	private FitResult fitCaptionText(CaptionSlot slot, MugCaption caption, String result) {
		if(slot == null || caption == null || result == null) {
			Logger2.logError(TAG, "refreshCaptionFontSize--->slot==null || caption==null || editText==null!");
			return null;
		}
		if(fitter == null) {
			fitter = new MugCaptionFitter();
		}

		int width = AppPreferences.instance().getInt("mug_base_width", 0);
		int height = AppPreferences.instance().getInt("mug_base_height", 0);
		float scaleRatio = 1.0f;
		if(width == 0) {
			width = mugWidth;
		} else {
			scaleRatio = mugWidth / (float)width;
		}
		if(height == 0) {
			height = mugHeight;
		}
		
		fitter.slotKey = slot.slotName2;
		fitter.text = result;
		// Slot width and height are multiplied by the base size, so a slot width of 0.8 on a 400
		// base gives bounds 320 wide.
		fitter.bounds = new RectF(0,0,slot.width * width,slot .height * height);
		fitter.captionInfo = slot;
		fitter.caption = caption;
		fitter.fitToWidth = false;
		
		FitResult fit = fitter.run();
		if(Float.compare(scaleRatio, 1.0f) != 0) {
			fit.fontSize *= scaleRatio;
		}
		
		return fit;
	}
	
	/**
	 * Result of the latest fit, stored as the edit text's view tag and read by isCaptionBlocked
	 * and saveCaption; accepted is the part the fitter kept, overflow the remainder, and fits is
	 * false until a pass proves otherwise.
	 */
	public static class CaptionTag {
		boolean fits = false;
		String overflow;
		String accepted;

		public CaptionTag() {
			clear();
		}

		public void clear() {
			this.fits = false;
			this.overflow = "";
			this.accepted = "";
		}
	}

	/**
	 * Re-evaluates the whole text after every change; the two other callbacks do nothing.
	 */
	class CaptionTextWatcher implements TextWatcher {
		MugCaption caption;
		CaptionSlot slot;
		EditText editText;
		String color;
		CaptionTag tag = new CaptionTag();

		public CaptionTextWatcher(EditText edit, MugCaption caption, CaptionSlot slot) {
			super();
			this.editText = edit;
			this.caption = caption;
			this.slot = slot;
		}

		@Override
		public void afterTextChanged(Editable edit) {
			String defaultText = slot.defaultTextKey;
			// While the caption is not yet locally edited, typing around the placeholder removes
			// it and moves the cursor to the end; with placeholder "Text", typing "a" gives
			// "Texta" and then "a". setText re-enters this watcher, so returning here skips work
			// on the stale Editable.
			if(!caption.isLocalEdited() && edit.toString().contains(defaultText) && !edit.toString().equals(defaultText)) {
				editText.setText(edit.toString().replace(defaultText,""));
				editText.setSelection(edit.toString().replace(defaultText, "").length());
				return;
			}
			this.color = caption.getColor();
			CharSequence s = edit.toString();
			// Any text unequal to the original item's default caption marks the caption locally
			// edited and the fragment dirty; typing the original text back does not clear either
			// flag.
			if(!edit.toString().equals(originalMugItem.getDefaultCaption().getContent())) {
				try {
					caption.setIsLocalEdited(true);
					setDirty(true);
				} catch (JSONException e) {
					ThrowableExtension.printStackTrace(e);
				}
			}
			// Empty text counts as fitting, with nothing accepted and no overflow.
			if(!TextUtils.isEmpty(edit.toString())) {
				tag.clear();
				String lastResult = null;
				FitResult result = fitCaptionText(slot, caption, s.toString());
				if(result != null) {
					lastResult= result.text;
				}
				// If the fitter returns null or empty text, the tag stays cleared (fits false,
				// accepted empty), so the whole text is colored invalid and Done is blocked.
				if(!TextUtils.isEmpty(lastResult)) {
					if(!s.toString().equals(lastResult)) {
						// overflow字符串
						s = s.toString().substring(lastResult.length(), s.toString().length());
						tag.fits = s.length() > 0 ? false : true;
						
	                    char first = ((String)s).charAt(0);
	                    char last = lastResult.charAt(lastResult.length() - 1);
	                    String seq = String.valueOf(new char[]{last, first});
						// When the last accepted char and the first overflow char together form an
						// emoji, the first overflow char is appended to the accepted text so the
						// cut does not split that pair.
						if(DeviceUtils.isEmojiString(seq)) {
	                        lastResult += first;
	                        if(s.length() >= 2) {
	                            String last2 = ((String )s).substring(1, s.length() - 1);
	                        }
	                    }
						
						tag.accepted = lastResult;
						tag.overflow = (String )s;
					} else {
						tag.fits = true;
						tag.accepted = s.toString();
					}
				} 
			} else {
				tag.fits = true;
				tag.accepted = "";
				tag.overflow = "";
			}

			// The tag is stored on every change so Done and save always read the latest fit.
			editText.setTag(tag);
			// Every foreground-color span on the text is removed before the spans are reapplied,
			// whatever added it.
			if(colorSpans[0][0] != null) {
				ForegroundColorSpan[] spans = edit.getSpans(0, edit.length(), ForegroundColorSpan.class);
				for (ForegroundColorSpan span : spans) {
					edit.removeSpan(span);
				}
			}
			if(colorSpans[0][1] != null) {
				ForegroundColorSpan[] spans = edit.getSpans(0, edit.length(), ForegroundColorSpan.class);
				for (ForegroundColorSpan span : spans) {
					edit.removeSpan(span);
				}
			}
			if(colorSpans[0][0] == null) {
				colorSpans[0][0] = new ForegroundColorSpan(Color.BLACK);
			} else {
				if(colorSpans[0][0].getForegroundColor() != Color.BLACK) {
					ForegroundColorSpan[] spans = edit.getSpans(0, edit.length(), ForegroundColorSpan.class);
					for (ForegroundColorSpan span : spans) {
						edit.removeSpan(span);
					}
					colorSpans[0][0] = new ForegroundColorSpan(Color.BLACK);
				}
			}
			// Black covers 0 to the accepted length; exclusive bounds mean text inserted at either
			// edge is not colored until the next pass.
			edit.setSpan(colorSpans[0][0], 0, tag.accepted.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Only when the text overflows, the part from the accepted length to the end is drawn
			// in invalid_caption_color.
			if(!tag.fits) {
				if(colorSpans[0][1] == null) {
					colorSpans[0][1] = new ForegroundColorSpan(getResources().getColor(R.color.invalid_caption_color));
				} 
				edit.setSpan(colorSpans[0][1], tag.accepted.length(), edit.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	}

	/**
	 * Reads the container's measured size, so it runs from posted runnables after layout. It sizes
	 * the overlay to the container, loads the overlay image asynchronously, places photoViewLayout
	 * over the template's printable region using fit-center scaling, and inserts a disabled,
	 * non-touchable mug view built from the remote template. Returns null, and leaves mugWidth and
	 * mugHeight unchanged, when no template exists for templateId.
	 */
	private MugView buildMugView(ViewGroup container, int position) {
		ViewGroup tempLayout = (ViewGroup) container.findViewById(R.id.item_template_layout);
		UpsellTemplate2 upsell = UpsellTemplate2.createUpsellTemplate(null, SizeTypeController.createSizeDescription("1*1", 1, 1, 1, 1.f, 1.f, 105), UpsellManager.getInstance().getProductInfo().getType());
		final FrameLayout templateContainer = (FrameLayout) container.findViewById(R.id.template_container);
		final ProgressBar loading = (ProgressBar) tempLayout.getChildAt(1);
		final ImageView photoOverlay = (ImageView) container.findViewById(R.id.photo_overlay);
		final RelativeLayout photoViewLayout = (RelativeLayout) container.findViewById(R.id.photo_view_layout);
		templateContainer.setVisibility(View.INVISIBLE);

		loading.setVisibility(View.VISIBLE);
		photoOverlay.getLayoutParams().width = container.getWidth();
		photoOverlay.getLayoutParams().height = container.getHeight();
        photoOverlay.setImageBitmap(null);
		photoOverlay.setScaleType(ScaleType.FIT_CENTER);
		// The content stays hidden behind the progress bar until a non-null bitmap arrives.
		ResourceHelper.getInstance().loadImage(currentOverlayUrl(), new ImageSize(upsell.width, upsell.height), new OnImageLoadedListener() {
			
			@Override
			public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
				if(loadedImage != null) {
					templateContainer.setVisibility(View.VISIBLE);
					loading.setVisibility(View.GONE);
					
					try {
						// The back side shows the overlay mirrored horizontally; if creating the
						// mirrored bitmap throws, it is retried once after a garbage-collection
						// request.
						if(position == 1) {
							Matrix m = new Matrix();
							m.postScale(-1, 1);
							loadedImage = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight(), m, true);
						}
					} catch (Exception e) {
						ThrowableExtension.printStackTrace(e);
						System.gc();
						if(position == 1){
							Matrix m = new Matrix();
							m.postScale(-1, 1);
							loadedImage = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight(), m, true);
						}
					}
					
					photoOverlay.setImageBitmap(loadedImage);
				}
			}
		});
		
		
        RectF containerRect = new RectF(upsell.region);
        // Mirrors the region for the back: template width 1000 and region 100..700 give left 300
        // and right 900.
        if(position == 1){
        	containerRect.left = upsell.width - upsell.region.right;
        	containerRect.right = containerRect.left + upsell.region.width();
        }
		float ratio = AndroidUtils.getScaleForFitCenter(container.getWidth(), container.getHeight(), upsell.width, upsell.height);
		// Offsets center the scaled template in the container: container width 600, template width
		// 1000 and ratio 0.5 give offsetX (600 - 500) / 2 = 50.
		float offsetX = (container.getWidth() - (float)upsell.width * ratio) / 2.f;
		float offsetY = (container.getHeight() - (float)upsell.height * ratio) / 2.f;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(containerRect.width() * ratio), (int)(containerRect.height() * ratio));
		params.leftMargin = (int)(containerRect.left * ratio + offsetX);
		params.topMargin = (int)(containerRect.top * ratio + offsetY);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		photoViewLayout.setLayoutParams(params);
		
		LayoutTemplate layout = RemoteConfig.getMugTemplate(templateId);
		MugView mugView = null;
		if(layout!=null) {
			MugView.ViewOptions options = new MugView.ViewOptions(true, true, false, true);
			mugView = MugViewFactory.getInstance().getView(getActivity(), layout, params.width, params.height, options, null);
			mugView.setEditable(false);
			mugView.enableTouch(false);
			mugView.setEnabled(false);

			photoViewLayout.removeAllViews();
			photoViewLayout.addView(mugView);
			mugWidth = params.width;
			mugHeight = params.height;
		}
		
		return mugView;
	}

	/**
	 * A visible frame more than 100 dp shorter than the root view is taken as the keyboard being
	 * open. The listener then scrolls to the first caption slot and hides the text options, and
	 * shows them again otherwise. The field keeps only the latest listener, which is the one
	 * release removes.
	 */
	private void addGlobalLayoutListener() {
		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				rootView.getWindowVisibleDisplayFrame(r);

				int screenHeight = rootView.getRootView().getHeight();
				int heightDifference = screenHeight - (r.bottom - r.top);
				float minHeightOfKeyboard = AndroidUtils.dipToPixels(100);
				if(heightDifference > minHeightOfKeyboard) {
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							try {
								ArrayList<CaptionSlot> slots = RemoteConfig.getMugTemplate(templateId).getCaptionSlots();
								if(slots!=null && slots.size()>0) {
									CaptionSlot first = slots.get(0);
									// The slot's vertical position is a fraction of the front
									// layout height: 0.7 on an 800 px layout gives 560.
									scrollTarget = (int)(first.positionY * frontLayout.getHeight());
								}
							} catch (Exception e) {
								ThrowableExtension.printStackTrace(e);
							}
							// Runs even if the lookup threw, using the previous target.
							scrollView.smoothScrollTo(0, scrollTarget);
						}
					});
					textOptionsLayout.setVisibility(View.GONE);
				} else {
					textOptionsLayout.setVisibility(View.VISIBLE);
				}
			}
		};
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

	private void focusEditText(EditText editText) {
		editText.setFocusable(true);
		editText.requestFocus();
		AndroidUtils.showSoftKeyboard(getActivity(), editText);
	}

	/**
	 * Mug views are built in posted runnables so the containers have been measured; only the
	 * runnable for the active side sets up the editor, after that side's mug view exists.
	 */
	@SuppressWarnings("unused")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_upsell_mug_text, container, false);
		rootView.setBackgroundColor(Color.WHITE);
		frontLayout = (FrameLayout) rootView.findViewById(R.id.front_layout);
		backLayout = (FrameLayout) rootView.findViewById(R.id.back_layout);
		captionEditText = (SpecialEditText) rootView.findViewById(R.id.text_caption);
		textOptionsLayout = rootView.findViewById(R.id.layout_text_options);
		scrollView = (ScrollView) rootView.findViewById(R.id.scroll_card);

		frontLayout.post(new Runnable() {
			@Override
			public void run() {
				frontMugView = buildMugView(frontLayout, 0);
				if(position == 0) {
					setupCaptionEditor();
					focusEditText(captionEditText);
					addGlobalLayoutListener();
				}
			}
		});
		
		backLayout.post(new Runnable() {
			
			@Override
			public void run() {
				backMugView = buildMugView(backLayout, 1);
				if(position == 1) {
					setupCaptionEditor();
					focusEditText(captionEditText);
					addGlobalLayoutListener();
				}
			}
		});
		
		// The hidden side is INVISIBLE rather than GONE, so it is still laid out and its posted
		// build reads a measured size.
		switch(position) {
		case 0:
			frontLayout.setVisibility(View.VISIBLE);
			backLayout.setVisibility(View.INVISIBLE);
			break;
		case 1:
			backLayout.setVisibility(View.VISIBLE);
			frontLayout.setVisibility(View.INVISIBLE);
			break;
		}

		AppCompatButton buttonDone = (AppCompatButton) rootView.findViewById(R.id.button_done);
		buttonDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves only when the caption is not blocked; it marks the caption edited and
				// dirty first, so saveCaption writes even unchanged text.
				if(!isCaptionBlocked()) {
					try {
						editedMugItem.getDefaultCaption().setIsLocalEdited(true);
						setDirty(true);
					} catch (JSONException e) {
						ThrowableExtension.printStackTrace(e);
					}
					saveCaption();
					getActivity().onBackPressed();
				}
			}
		});
		
		return rootView;
	}

	public void setPosition(int position) {
		this.position = position;
	}
	
	/**
	 * Loads the cached item and makes the working copy; the cache must hold an item for this id,
	 * since copy is called on the result.
	 */
	public void setTemplateId(String templateId) {
		this.templateId = templateId;
		this.originalMugItem = MugItemCache.getInstance().getMugItem(templateId);
		this.editedMugItem = this.originalMugItem.copy();
	}

	/**
	 * On show, it resets dirty, reloads the active side's template and overlay, and rebuilds the
	 * editor, focus and layout listener. On hide, it detaches the watcher so text changes while
	 * hidden are not fitted. Any exception is printed rather than propagated.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		try {
			if(!hidden) {
				setDirty(false);
				switch(position) {
				case 0:
					frontLayout.setVisibility(View.VISIBLE);
					backLayout.setVisibility(View.INVISIBLE);
					frontMugView.refreshTemplate(templateId);
					refreshTemplateView(frontLayout, 0);
					break;
				case 1:
					backLayout.setVisibility(View.VISIBLE);
					frontLayout.setVisibility(View.INVISIBLE);
					backMugView.refreshTemplate(templateId);
					refreshTemplateView(backLayout, 1);
					break;
				default:
					break;
				}
				
				setupCaptionEditor();
				focusEditText(captionEditText);
				addGlobalLayoutListener();
			} else {
				if(textWatcher != null) {
					captionEditText.removeTextChangedListener(textWatcher);
					textWatcher = null;
				}
			}
		} catch( Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * Reloads the overlay and refreshes the existing mug view without rebuilding or repositioning
	 * it; a position other than 0 or 1 returns after the image load has started.
	 */
	private void refreshTemplateView(ViewGroup parent, final int position) {
		UpsellTemplate2 upsell = UpsellTemplate2.createUpsellTemplate(null, SizeTypeController.createSizeDescription("1*1", 1, 1, 1, 1.f, 1.f, 105), UpsellManager.getInstance().getProductInfo().getType());
		final FrameLayout templateContainer = (FrameLayout) parent.findViewById(R.id.template_container);
		final ProgressBar loading = (ProgressBar) parent.findViewById(R.id.loading);
		final ImageView photoOverlay = (ImageView) parent.findViewById(R.id.photo_overlay);
		final RelativeLayout photoViewLayout = (RelativeLayout) parent.findViewById(R.id.photo_view_layout);
		templateContainer.setVisibility(View.INVISIBLE);
		loading.setVisibility(View.VISIBLE);
		ResourceHelper.getInstance().loadImage(currentOverlayUrl(), new ImageSize(upsell.width, upsell.height), new OnImageLoadedListener() {

			@Override
			public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
				if (loadedImage != null) {
					templateContainer.setVisibility(View.VISIBLE);
					loading.setVisibility(View.GONE);
					try {
						if (position == 1) {
							Matrix m = new Matrix();
							m.postScale(-1, 1);
							loadedImage = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight(), m, true);
						}
					} catch (Exception e) {
						ThrowableExtension.printStackTrace(e);
						System.gc();
						if(position == 1){
							Matrix m = new Matrix();
							m.postScale(-1, 1);
							loadedImage = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight(), m, true);
						}
					}
					photoOverlay.setImageBitmap(loadedImage);
				}
			}
		});

		MugView mugView = null;
		switch (position) {
		case 0:
			mugView = frontMugView;
			break;
		case 1:
			mugView = backMugView;
			break;
		default:
			return;
		}
		mugView.refresh();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void release() {
		// Detaches the layout listener and the text watcher this fragment installed.
		rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
		if(textWatcher != null && captionEditText != null) {
			captionEditText.removeTextChangedListener(textWatcher);
			textWatcher = null;
		}
	}
	
	/**
	 * Selects the whole text while an unedited caption still shows the placeholder, so typing
	 * replaces it; otherwise it puts the cursor at the end.
	 */
	private void selectCaptionText(MugCaption caption) {
		String defaultKey = editedMugItem.getLayoutTemplate().getDefaultCaptionSlot().defaultTextKey;

		if( !caption.isLocalEdited() && ((caption.getContent() != null && caption.getContent().equals(defaultKey))
				|| (captionEditText.getText() != null && defaultKey.equals("" + captionEditText.getText()))) ) {
			captionEditText.selectAll();
		} else {
			captionEditText.setSelection(captionEditText.getText().length());
		}
	}
	
	/**
	 * Maps the caption alignment to horizontal gravity, always combined with vertical centering;
	 * any other alignment keeps Gravity.CENTER.
	 */
	private void applyGravity(EditText textView, MugCaption caption) {
		Alignment align = caption.getAlgin();
		int gravity = Gravity.CENTER;
		switch(align) {
		case LEFT:
			gravity = Gravity.LEFT;
			break;
		case CENTER:
			gravity = Gravity.CENTER_HORIZONTAL;
			break;
		case RIGHT:
			gravity = Gravity.RIGHT;
			break;
		default:
			break;
		}
		textView.setGravity(gravity | Gravity.CENTER_VERTICAL);
	}
	
	/**
	 * True only when removing illegal emoji changes the string; empty input and a null result both
	 * count as none.
	 */
	private boolean hasIllegalEmoji(String s) {
		if(TextUtils.isEmpty(s)) {
			return false;
		}
		
		String text = DeviceUtils.removeIllegalCharactorEmoji(s);
		if(text != null && !text.equals(s)) {
			return true;
		}
		
		return false;
	} 

	/**
	 * Removes emoji, then illegal characters from what remains. If the result still holds illegal
	 * emoji and getCaptionFont is not Arial, it switches the caption and the edit text to Arial
	 * and marks the fragment dirty.
	 */
	private String sanitizeCaption(String s) {
		String sanitizeText = AndroidUtils.removeEmoji(s);
		if(!TextUtils.isEmpty(sanitizeText)) {
			sanitizeText = AndroidUtils.removeIllegalCharactor(sanitizeText);
		}

		if(!TextUtils.isEmpty(sanitizeText) && hasIllegalEmoji(sanitizeText) && (getCaptionFont()) != Font.Arial) {
			Font font = Font.Arial;
			captionEditText.setTypeface(FontCacheManager.getInstance().loadTypeface(editedMugItem.getLayoutTemplate().getDefaultCaptionSlot().faceUrl));
			setCaptionFont(font);
			MugCaption defaultCaption = editedMugItem.getDefaultCaption();
			try {
				defaultCaption.setFont(font);
			} catch (JSONException e) {
				ThrowableExtension.printStackTrace(e);
			}
			setDirty(true);
		}

		return sanitizeText;
	}

	/**
	 * Rejects an inserted chunk outright (returns "") when sanitizing would change it, so pasting
	 * a word with an emoji inserts nothing. Otherwise it strips right-to-left characters, and
	 * returning null keeps the input as typed.
	 */
	private class CaptionInputFilter implements InputFilter {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			String replacement = source.subSequence(start, end).toString();
			String sanitized = sanitizeCaption(replacement);
			if (!replacement.equals(sanitized)) {
				return "";
			}
			String bidiStriped = stripBidiControls(sanitized);
			if (!sanitized.equals(bidiStriped)) {
				return bidiStriped;
			}
			return null;
		}
	}
	
	/**
	 * Drops chars whose directionality is R, AL, RLE or RLO; null or empty input, or input made
	 * only of such chars, gives "".
	 */
	private String stripBidiControls(String s) {
		if(TextUtils.isEmpty(s)) {
			return "";
		}
		StringBuffer temp = new StringBuffer();
		for(int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			if (Character.getDirectionality(c) == Character.DIRECTIONALITY_RIGHT_TO_LEFT || 
					Character.getDirectionality(c) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC ||
			        Character.getDirectionality(c) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING ||
			        Character.getDirectionality(c) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE) {
				continue;
			}
			temp.append(c);
		}
		if(temp.length() <= 0) {
			return "";
		}
		return temp.toString();
	}
	
	/**
	 * Starts from the first SKU's frame URL and replaces it with the overlay mapped to the cached
	 * item's color when that mapping is non-empty.
	 */
	private String currentOverlayUrl() {
		UpsellProductRegistry.UpsellSku sku = UpsellManager.getInstance().getProductInfo().getSkus().get(0);
		String overlayUrl = sku.getFrameLUrl();
		String color = null;
		MugItem item = MugItemCache.getInstance().getMugItem(this.templateId);
		if(item != null) {
			color = item.getColor();
			if(!TextUtils.isEmpty((CharSequence) RemoteConfig.getMugOverlays().get(color))) {
				overlayUrl = RemoteConfig.getMugOverlays().get(color);
			} else {
				overlayUrl = sku.getFrameLUrl();
			}
		}
		return overlayUrl;
	}
	
	/**
	 * The watcher and filter are attached before the caption content is set, so the initial text
	 * is filtered and fitted and the tag exists before Done can read it. Returns early, with an
	 * empty field and no watcher, when the item has no default caption. An earlier watcher is
	 * removed first so only one is active.
	 */
	private void setupCaptionEditor() {
		captionEditText.setText("");
		captionEditText.setTextSize(24);
		captionEditText.setSingleLine(true);
		captionEditText.setHorizontallyScrolling(true);
		captionEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
		MugCaption caption = editedMugItem.getDefaultCaption();
		if(caption == null) {
			Logger2.logError(TAG, "mugCaption == null");
			return;
		}
		applyGravity(captionEditText, caption);
		if(textWatcher != null) {
			captionEditText.removeTextChangedListener(textWatcher);
			textWatcher = null;
		}
		textWatcher = new CaptionTextWatcher(captionEditText, caption, editedMugItem.getLayoutTemplate().getDefaultCaptionSlot());
		captionEditText.addTextChangedListener(textWatcher);
		captionEditText.setFilters(new InputFilter[] { new CaptionInputFilter() });
		captionEditText.setTypeface(FontCacheManager.getInstance().loadTypeface(editedMugItem.getLayoutTemplate().getDefaultCaptionSlot().faceUrl));
		captionEditText.setTextColor(Color.BLACK);
		captionEditText.setText(caption.getContent());
		captionEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // Behaves like the Done button; returning false lets the editor's default action
		        // handling continue.
		        if (actionId == EditorInfo.IME_ACTION_DONE || event.getAction() == KeyEvent.KEYCODE_ENTER) {
		        	if(!isCaptionBlocked()) {
		        		try {
		        			editedMugItem.getDefaultCaption().setIsLocalEdited(true);
		        			setDirty(true);
		        		} catch (JSONException e) {
		        			ThrowableExtension.printStackTrace(e);
		        		}
		        		saveCaption();
		        		getActivity().onBackPressed();
		        	}
		        }
				return false;
			}
		});
		selectCaptionText(caption);
	}

	/**
	 * Acts only when dirty: the trimmed accepted text is stored in the edited copy, so any
	 * overflow is discarded. The copy is then copied into the original, and both mug views redraw
	 * their captions.
	 */
	private void saveCaption() {
		if(dirty) {
			try {
				CaptionTag tag = (CaptionTag) captionEditText.getTag();
				String content = tag.accepted.trim();
				editedMugItem.getDefaultCaption().setContent(content);
				originalMugItem.copyValue(editedMugItem);
				frontMugView.refreshCaption();
				backMugView.refreshCaption();
				setDirty(false);
			} catch (JSONException e) {
				ThrowableExtension.printStackTrace(e);
			}
		}
	}
	
	/**
	 * With only spaces in the overflow (non-breaking spaces included), the text is cut back to the
	 * accepted part and saving proceeds. Any other overflow shows the too-long dialog and blocks.
	 * Setting the text re-runs the watcher, which refits it and replaces the tag.
	 */
	private boolean isCaptionBlocked() {
		CaptionTag tag = (CaptionTag) captionEditText.getTag();
		boolean overflowOnlySpaces = (!TextUtils.isEmpty(tag.overflow)) && TextUtils.isEmpty(tag.overflow.replace("\u00A0"," ").trim());
		if(!tag.fits) {
			if(overflowOnlySpaces) {
				captionEditText.setText(tag.accepted);
				return false;
			} else {
				showCaptionTooLongDialog();
				return true;
			}
		}
		
		return false;
	}
	
	public void setCaptionFont(Font font) {
		try {
			editedMugItem.getDefaultCaption().setFont(font);
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	private void showCaptionTooLongDialog() {
		AlertDialog.Builder builder  = new AlertDialog.Builder(getActivity()).setTitle(R.string.TITLE_CAPTION_TOO_LONG)
				.setMessage(R.string.TXT_MSG_CAPTION_TOO_LONG).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	public void setDirty(boolean b) {
		this.dirty = b;
	}

	/**
	 * When dirty, offers a choice. Save writes and opens the design page only if the caption is
	 * not blocked. Don't Save restores dirty from the original caption's local-edit flag and opens
	 * the design page without writing. When not dirty, it goes straight to the design page.
	 */
	public void alertToSave() {
		if (dirty) {
			// 询问是否保存相关修改
			AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
			alert.setTitle(RegionConfig.getString(R.string.DLG_TITLE_UNSAVED_CHANGES));
			alert.setMessage(RegionConfig.getString(R.string.DLG_TXT_ALERTTOSAVE));
			alert.setButton(DialogInterface.BUTTON_POSITIVE, RegionConfig.getString(R.string.TXT_SAVE), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(!isCaptionBlocked()) {
						saveCaption();
						((UpsellTemplateActivity) getActivity()).jumpToDesign(editedMugItem.getLayoutTemplate().getTemplateId());
					}
					dialog.cancel();
				}
			});
			alert.setButton(DialogInterface.BUTTON_NEGATIVE, RegionConfig.getString(R.string.BTN_DONOT_SAVE),  
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setDirty(originalMugItem.getDefaultCaption().isLocalEdited());
					dialog.cancel();
					((UpsellTemplateActivity) getActivity()).jumpToDesign(editedMugItem.getLayoutTemplate().getTemplateId());
				}
			});
			alert.show();
		} else {
			((UpsellTemplateActivity) getActivity()).jumpToDesign(editedMugItem.getLayoutTemplate().getTemplateId());
		}
	}

	public Font getCaptionFont() {
		editedMugItem.getDefaultCaption().getFont();
		return Font.Slabo;
	}

}
