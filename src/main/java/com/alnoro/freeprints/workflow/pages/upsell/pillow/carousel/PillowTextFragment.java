/*
 * Edits the caption of a cached pillow item in a single-line text box while showing the pillow
 * front or back, whichever position selects. setTemplateId loads the cached item and makes an
 * editable copy, and setPosition picks the side; both are read when the view is built, so they are
 * set first. Once the side layouts have a size, posted runnables build display-only pillow views,
 * and the active side then sets up the editor, opens the keyboard and starts watching for it. Each
 * edit runs CaptionTextWatcher, which fits the text to the caption slot and stores the fitted part
 * in a CaptionTag on the EditText. Done checks that tag, and saveCaption copies the edited copy
 * back into the cached item, with the shared dirty flag deciding whether a save or an
 * unsaved-changes prompt is needed.
 */
package com.alnoro.freeprints.workflow.pages.upsell.pillow.carousel;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.alnoro.freeprints.BaseFragment;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.SizeTypeController;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.helper.FontCacheManager;
import com.alnoro.freeprints.helper.ResourceHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.holidaycard.view.SpecialEditText;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellProductRegistry;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellTemplate2;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellTemplateActivity;
import com.alnoro.freeprints.workflow.pages.upsell.mug.model.MugCaption;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.PillowTextFitter;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.model.PillowCaption;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.model.PillowItem;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.model.PillowItemCache;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.template.CaptionSlot;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.template.LayoutTemplate;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.view.PillowView;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.view.PillowViewFactory;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.planetart.fpes.R;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Caption text editor for the front or back side of a pillow.
 *
 *  - Two FrameLayouts (frontLayout / backLayout), one per side.
 *  - Each side changes visibility based on `position` (0=front, 1=back).
 *  - setupCaptionEditor() opens the EditText for the active side.
 */
public class PillowTextFragment extends BaseFragment {
    /**
     * Tag passed to Logger2 for this class's error messages.
     */
    private static final String logTag = "b";

    /** Position of the side being edited (0 = front, 1 = back). */
    private int position;

    /**
     * Key used to fetch the pillow item, its layout template and its overlay; set through
     * setTemplateId.
     */
    private String templateId;

    /**
     * The cached item that saveCaption writes into; the watcher also compares typed text against
     * its saved caption content.
     */
    private PillowItem pillowItem;
    /**
     * Working copy that edits go to, so the cached item stays unchanged until saveCaption copies
     * it back.
     */
    private PillowItem editedPillowItem;

    /**
     * Inflated root; also the view whose visible window frame the keyboard listener measures.
     */
    private View rootView;

    /**
     * Hosts for the two sides; the inactive one is INVISIBLE rather than GONE, so it still gets
     * laid out and sized.
     */
    private FrameLayout frontLayout;
    private FrameLayout backLayout;
    /**
     * Display-only pillow views built by createPillowView; saveCaption refreshes both.
     */
    private PillowView frontPillowView;
    private PillowView backPillowView;

    /**
     * Text options panel, hidden while the keyboard is open and shown again when it closes.
     */
    private View textOptionsLayout;
    private ScrollView scrollView;
    /**
     * Scroll target used when the keyboard opens; it keeps the last value computed successfully.
     */
    private int scrollOffset = 0;
    /**
     * Held so release can remove the same listener instance.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;

    /**
     * Single caption input; its view tag carries the CaptionTag that the watcher last computed.
     */
    private SpecialEditText captionEditText;
    /**
     * Current watcher; replaced in setupCaptionEditor and dropped when hidden, so only one
     * processes edits.
     */
    private CaptionTextWatcher textWatcher;
    /**
     * Reused fitter; refreshCaptionFontSize overwrites all its inputs before each run.
     */
    private PillowTextFitter fontSizer = new PillowTextFitter();
    /**
     * Cached color spans; the watcher only uses [0][0] (black, fitting text) and [0][1] (overflow
     * color).
     */
    private ForegroundColorSpan[][] captionSpans = new ForegroundColorSpan[4][2];

    /**
     * Pixel size of the last pillow view laid out by createPillowView; refreshCaptionFontSize fits
     * text in it when no base size is stored.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;

    /**
     * True while the copy holds changes not yet copied into the cached item.
     */
    private boolean dirty = false;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public PillowTextFragment() {
    }

    /** Positions the photo view layout inside the container, scaled to fit the template canvas. */
    private FrameLayout.LayoutParams layoutPhotoView(ViewGroup container, UpsellTemplate2 upsell) {
        // Full-bleed templates widen the template's photo region by half the inset on each side;
        // other templates use the region as is.
        final RelativeLayout photoViewLayout = (RelativeLayout)container.findViewById(R.id.photo_view_layout);

        // Get sku from order
        UpsellProductRegistry.UpsellSku sku = UpsellManager.getInstance().getProductInfo().getSkus().get(0);

        // Extra canvas width and height for full-bleed templates; both stay 0 when the template is
        // missing or not full bleed.
        float bg_w = 0;
        float bg_h = 0;
        LayoutTemplate pillowTemplate = RemoteConfig.getPillowTemplate(templateId);
        if (pillowTemplate != null) {
            // Full-bleed templates grow by 8.571% of width and height.
            final float PHOTO_INSET = 0.08571429F;
            // Example: a region 100 units wide gives bg_w of about 8.57, so the laid-out area is
            // about 108.57 units wide.
            bg_w = pillowTemplate.isFullBleedTemplate() ? upsell.region.width() * PHOTO_INSET : 0;
            bg_h = pillowTemplate.isFullBleedTemplate() ? upsell.region.height() * PHOTO_INSET : 0;
        }

        RectF c = new RectF(upsell.region);

        // Compute scale for fit-center the nominal (non-inflated) canvas.
        float scale = AndroidUtils.getScaleForFitCenter(container.getWidth(), container.getHeight(), upsell.width, upsell.height);
        // Center the non-inflated canvas first; then expand outward by the inset.
        float canvas_x = (container.getWidth() - upsell.width * scale) / 2;
        float canvas_y = (container.getHeight() - upsell.height * scale) / 2;

        // Size and margins turn canvas units into pixels with the same scale. Example: scale 2,
        // region left 50, width 100, bg_w 8.57 gives a width of about 217 px and leftMargin
        // canvas_x plus about 91, keeping the widened area centered on the region.
        final FrameLayout.LayoutParams photoLPs = new FrameLayout.LayoutParams((int)((c.width() + bg_w) * scale), (int)((c.height() + bg_h) * scale));
        photoLPs.leftMargin = (int)(canvas_x + (c.left - bg_w / 2) * scale);
        photoLPs.topMargin = (int)(canvas_y + (c.top - bg_h / 2) * scale);
        photoLPs.gravity = Gravity.TOP | Gravity.LEFT; // If not set, setting leftMargin never take affect.
        photoViewLayout.setLayoutParams(photoLPs);
        return photoLPs;
    }

    /**
     * Returns null, after logging, when the slot, caption or text is missing; the watcher treats
     * null as no fitted text.
     */
    private PillowTextFitter.FitResult refreshCaptionFontSize(CaptionSlot slot, PillowCaption caption, String text) {
        if (slot == null || caption == null || text == null) {
            Logger2.logError(logTag, "refreshCaptionFontSize--->slot==null || caption==null || editText==null!");
            return null;
        }

        if (fontSizer == null)
            fontSizer = new PillowTextFitter();

        // With a base pillow size stored in preferences, text is fitted in base pixels and the
        // font size is scaled to the real view width, so how much text fits does not depend on the
        // screen. Example: base width 600, view width 900 gives ratio 1.5, so a fitted size of 20
        // becomes 30.
        int base_pillow_width = AppPreferences.instance().getInt("pillow_base_width", 0);
        int pillow_width = base_pillow_width != 0 ? base_pillow_width : this.viewWidth;
        float ratio = base_pillow_width != 0 ? (float)this.viewWidth / (float)base_pillow_width : 1;
        int base_pillow_height = AppPreferences.instance().getInt("pillow_base_height", 0);
        int pillow_height = base_pillow_height != 0 ? base_pillow_height : this.viewHeight;
        // Every input is reassigned because the fitter instance is shared between calls.
        fontSizer.slotKey = slot.slotName2;
        fontSizer.text = text;
        // Fitting box is the pillow size multiplied by the slot's width and height factors, e.g.
        // 600 * 0.5 gives 300 px wide.
        fontSizer.bounds = new RectF(0, 0, pillow_width * slot.width, pillow_height * slot.height);
        fontSizer.captionInfo = slot;
        fontSizer.caption = caption;
        fontSizer.autoFit = false;
        PillowTextFitter.FitResult fitResult = fontSizer.run();
        // Scaling is skipped when no base size was stored, since ratio is then exactly 1.
        if (Float.compare(ratio, 1f) != 0)
            fitResult.fontSize *= ratio;
        return fitResult;
    }

    private PillowView createPillowView(ViewGroup container, int pos) {
        ViewGroup root = (ViewGroup)container.findViewById(R.id.item_template_layout);

        // Template built from a fixed 1*1 size description gives the canvas size and photo region
        // used for overlay loading and layout.
        UpsellTemplate2 upsell = UpsellTemplate2.createUpsellTemplate(null, SizeTypeController.createSizeDescription("1*1", 1, 1, 1, 1.0F, 1.0F, 105), UpsellManager.getInstance().getProductInfo().getType());

        final FrameLayout template_container = (FrameLayout)container.findViewById(R.id.template_container);
        // Progress bar is taken as the second child of item_template_layout, so this depends on
        // that layout's child order.
        final ProgressBar progressbar = (ProgressBar)root.getChildAt(1);
        final ImageView photoOverlay = (ImageView)container.findViewById(R.id.photo_overlay);
        RelativeLayout photoViewLayout = (RelativeLayout)container.findViewById(R.id.photo_view_layout);

        // Template stays hidden behind the spinner until the overlay loads; a null bitmap leaves
        // it hidden.
        template_container.setVisibility(View.INVISIBLE);
        progressbar.setVisibility(View.VISIBLE);

        // Overlay fills the container and is fit-centered, matching the fit-center placement that
        // layoutPhotoView gives the photo area.
        photoOverlay.getLayoutParams().width = container.getWidth();
        photoOverlay.getLayoutParams().height = container.getHeight();
        photoOverlay.setImageBitmap(null);
        photoOverlay.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ResourceHelper.getInstance().loadImage(getOverlayUrl(), new ImageSize(upsell.width, upsell.height), new ResourceHelper.OnImageLoadedListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) {
                    template_container.setVisibility(View.VISIBLE);
                    progressbar.setVisibility(View.GONE);
                    photoOverlay.setImageBitmap(loadedImage);
                }
            }
        });

        // The returned layout params supply the pixel size for the pillow view.
        FrameLayout.LayoutParams lps = layoutPhotoView(container, upsell);

        PillowView photoView = null;

        // With no template for templateId, nothing is added and null is returned, leaving that
        // side's pillow view field null.
        LayoutTemplate pillowTemplate = RemoteConfig.getPillowTemplate(templateId);
        if (pillowTemplate != null) {
            photoView = PillowViewFactory.getInstance().getView(getActivity(), pillowTemplate, lps.width, lps.height, new PillowView.PillowViewOptions(true, true, false, true), null);
            // Display only: no editing or touch on the pillow view
            photoView.setEditable(false);
            photoView.enableTouch(false);
            photoView.setEnabled(false);
            photoViewLayout.removeAllViews();
            photoViewLayout.addView(photoView);
            // Each call overwrites these, so they hold the size of whichever side was built last.
            this.viewWidth = lps.width;
            this.viewHeight = lps.height;
        }

        return photoView;
    }

    private void registerKeyboardListener() {
        keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();

                // The visible frame shrinks when the soft keyboard covers the window, and its
                // difference from the root height is taken as keyboard height. Example: root 1920
                // px, frame from 0 to 1100 gives 820 px, above the 100 dp threshold, so the
                // keyboard counts as open.
                rootView.getWindowVisibleDisplayFrame(r);

                int screenHeight = rootView.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - (r.bottom - r.top);

                if (keypadHeight > AndroidUtils.dipToPixels(100)) {
                    // keyboard is opened
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                LayoutTemplate pillowTemplate = RemoteConfig.getPillowTemplate(templateId);
                                ArrayList<CaptionSlot> slots = pillowTemplate.getCaptionSlots();
                                if (slots != null && slots.size() > 0) {
                                    CaptionSlot slot = slots.get(0);
                                    scrollOffset = (int)(slot.positionY * frontLayout.getHeight());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            scrollView.smoothScrollTo(0, scrollOffset);
                        }
                    });
                    textOptionsLayout.setVisibility(View.GONE);
                } else {
                    // keyboard is closed
                    textOptionsLayout.setVisibility(View.VISIBLE);
                }
            }

        };

        // Each call adds a new listener, and keyboardListener keeps only the latest, which is the
        // one release removes.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
    }

    private void focusAndShowKeyboard(EditText editText) {
        // Made focusable before requesting focus so the request can succeed, then the keyboard is
        // shown for it.
        editText.setFocusable(true);
        editText.requestFocus();
        AndroidUtils.showSoftKeyboard(this.getActivity(), editText);
    }

    private void applyAlignment(EditText editText, PillowCaption caption) {
        // Alignment maps to horizontal gravity with vertical centering always added; e.g. RIGHT
        // gives RIGHT|CENTER_VERTICAL, and any other value falls back to CENTER.
        PillowCaption.Alignment alignment = caption.getAlgin();
        int gravity = -1;
        switch(alignment) {
            case LEFT: {
                gravity = Gravity.LEFT;
                break;
            }
            case CENTER: {
                gravity = Gravity.CENTER_HORIZONTAL;
                break;
            }
            case RIGHT: {
                gravity = Gravity.RIGHT;
                break;
            }
            default: {
                gravity = Gravity.CENTER;
                break;
            }
        }
        gravity |= Gravity.CENTER_VERTICAL;
        editText.setGravity(gravity);
    }

    private void selectCaptionText(PillowCaption caption) {
        // While the caption is unedited and still shows the default text key, either as stored
        // content or in the box, all text is selected so the first keystroke replaces it;
        // otherwise the cursor goes to the end.
        String defaultKey = this.editedPillowItem.getLayoutTemplate().getDefaultCaptionSlot().defaultTextKey;
        if (!caption.isLocalEdited()
                && ((caption.getContent() != null && caption.getContent().equals(defaultKey))
                || (captionEditText.getText() != null && defaultKey.equals("" + captionEditText.getText()))) ) {
            captionEditText.selectAll();
        } else {
            captionEditText.setSelection(captionEditText.getText().length());
        }
    }

    private boolean containsEmoji(String input) {
        // Emoji are detected by checking whether DeviceUtils's emoji removal changes the string;
        // null or empty input counts as none.
        if (TextUtils.isEmpty(input))
            return false;
        String filtered = DeviceUtils.removeIllegalCharactorEmoji(input);
        return filtered != null && !filtered.equals(input);
    }

    private String getOverlayUrl() {
        // Starts from the first sku's frame URL and switches to the overlay configured for the
        // pillow's color when the cached item exists and that entry is non-empty.
        UpsellProductRegistry.UpsellSku sku = UpsellManager.getInstance().getProductInfo().getSkus().get(0);
        String frameLUrl = sku.getFrameLUrl();
        PillowItem pillow = PillowItemCache.getInstance().getPillowItem(templateId);
        if (pillow != null) {
            if (!TextUtils.isEmpty((CharSequence) RemoteConfig.getPillowOverlays().get(pillow.getColor()))) {
                frameLUrl = RemoteConfig.getPillowOverlays().get(pillow.getColor());
            } else {
                frameLUrl = sku.getFrameLUrl();
            }
        }

        return frameLUrl;
    }

    private String stripBidiControls(String input) {
        // Drops every character whose directionality is right-to-left, which covers Hebrew and
        // Arabic letters and the RLE and RLO marks, and keeps the rest in order; null or empty
        // input gives an empty string.
        if (TextUtils.isEmpty(input))
            return "";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (Character.getDirectionality(c) == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                    || Character.getDirectionality(c) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC
                    || Character.getDirectionality(c) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING
                    || Character.getDirectionality(c) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE) {
                ;
            } else {
                sb.append(c);
            }
        }
        if (sb.length() <= 0)
            return "";
        return sb.toString();
    }

    private String filterCaptionInput(String input) {
        // Removes emoji, then characters AndroidUtils counts as illegal; CaptionInputFilter
        // rejects the inserted text whenever this result differs from it.
        String filtered = input;
        /*remove emoji*/
        filtered = AndroidUtils.removeEmoji(filtered);
        if (!TextUtils.isEmpty(filtered))
            filtered = AndroidUtils.removeIllegalCharactor(filtered);

        // getCaptionFont always returns Slabo, so only the emptiness and emoji checks decide this
        // branch. It sets Arial on the edited copy, reloads the box typeface from the default
        // slot's face URL and marks the caption dirty.
        if (!TextUtils.isEmpty(filtered) && containsEmoji(filtered) && getCaptionFont() != MugCaption.Font.Arial) {
            /* Emoji: switch the caption to Arial */
            MugCaption.Font font = MugCaption.Font.Arial;
            captionEditText.setTypeface(FontCacheManager.getInstance().loadTypeface(this.editedPillowItem.getLayoutTemplate().getDefaultCaptionSlot().faceUrl));
            setCaptionFont(font);

            PillowCaption pillowCaption = editedPillowItem.getDefaultCaption();
            try {
                pillowCaption.setFont(font);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setDirty(true);
        }
        return filtered;
    }

    private void setupCaptionEditor() {
        captionEditText.setText("");

        // Editor always uses 24 sp single-line input with a Done action and no full-screen extract
        // mode.
        captionEditText.setTextSize(24);
        captionEditText.setSingleLine(true);
        captionEditText.setHorizontallyScrolling(true);
        captionEditText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        PillowCaption pillowCaption = this.editedPillowItem.getDefaultCaption();
        // Without a default caption no new watcher, filter or editor action is installed.
        if (pillowCaption == null) {
            Logger2.logError(logTag, "pillowCaption == null");
            return;
        }

        applyAlignment(captionEditText, pillowCaption);
        // Old watcher is removed first so one edit is not processed twice.
        if (textWatcher != null) {
            captionEditText.removeTextChangedListener(textWatcher);
            textWatcher = null;
        }
        // Watcher and filter are installed before setText, so the saved content is filtered and
        // fitted, giving the EditText a CaptionTag before Done can be pressed.
        textWatcher = new CaptionTextWatcher(captionEditText, pillowCaption, this.editedPillowItem.getLayoutTemplate().getDefaultCaptionSlot());
        captionEditText.addTextChangedListener(textWatcher);

        captionEditText.setFilters(new InputFilter[]{
                new CaptionInputFilter()
        });

        captionEditText.setTypeface(FontCacheManager.getInstance().loadTypeface(this.editedPillowItem.getLayoutTemplate().getDefaultCaptionSlot().faceUrl));
        captionEditText.setTextColor(Color.BLACK); /* always black */
        captionEditText.setText(pillowCaption.getContent());
        captionEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, or an event whose action equals the Enter key code, validates the caption;
                // when valid it is marked edited, saved and the screen goes back. Returning false
                // lets default editor action handling run too.
                if (actionId == EditorInfo.IME_ACTION_DONE || event.getAction() == KeyEvent.KEYCODE_ENTER){
                    if (isCaptionInvalid()) {
                    } else {
                        try {
                            editedPillowItem.getDefaultCaption().setIsLocalEdited(true);
                            setDirty(true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        saveCaption();
                        getActivity().onBackPressed();
                    }
                }
                return false;
            }
        });
        selectCaptionText(pillowCaption);
    }

    private void saveCaption() {
        // Writes the trimmed fitted text from the watcher's tag into the copy, copies the copy
        // into the cached item, refreshes both pillow views and clears dirty. The tag must already
        // be set by the watcher, and overflow beyond validText is not saved.
        if (!dirty) { return; }

        try {
            CaptionTag tag = (CaptionTag) captionEditText.getTag();
            editedPillowItem.getDefaultCaption().setContent(tag.validText.trim());

            pillowItem.copyValue(editedPillowItem);
            frontPillowView.refreshCaption();
            backPillowView.refreshCaption();

            setDirty(false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Whether the caption is invalid. */
    private boolean isCaptionInvalid() {
        // Uses the tag from the last watcher run. Overflow of only spaces or no-break spaces is
        // cut instead of rejected: validText "HELLO" with remainder "  " resets the text to
        // "HELLO" and returns false, rerunning the watcher; remainder "WORLD" shows the dialog and
        // returns true.
        CaptionTag tag = (CaptionTag) captionEditText.getTag();
        /* If remainder is not empty and all following characters are whitespaces. */
        boolean isTrailingSpaceRemainder = false;
        if (!TextUtils.isEmpty(tag.remainder)) {
            if (TextUtils.isEmpty(tag.remainder.replace("\u00A0", " ").trim())) {
                isTrailingSpaceRemainder = true;
            }
        }

        /* Invalid if the caption is too long */
        if (!tag.isValid) {
            /* It's tricky here: If it is just trailing space beyond the max valid text, we just cut the trailing space. */
            if (isTrailingSpaceRemainder) {
                captionEditText.setText(tag.validText);
                return false;
            }
            showCaptionTooLongDialog();
            return true;
        } else {
            return false;
        }
    }

    /** Pops up a dialog telling it's invalid now. */
    private void showCaptionTooLongDialog() {
        // OK only dismisses; the text stays in the box for the user to shorten.
        AlertDialog alertDialog = new AlertDialog.Builder
                (getActivity())
                .setTitle(R.string.TITLE_CAPTION_TOO_LONG)
                .setMessage(R.string.TXT_MSG_CAPTION_TOO_LONG)
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        alertDialog.show();
    }

    /**
     * With unsaved changes, asks whether to save. Save validates, saves and returns to this
     * template's design screen, but stays here when the caption is invalid; without changes it
     * goes straight back.
     */
    public void alertToSave() {
        if (dirty) {
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle(RegionConfig.getString(R.string.DLG_TITLE_UNSAVED_CHANGES));
            alertDialog.setMessage(RegionConfig.getString(R.string.DLG_TXT_ALERTTOSAVE));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, RegionConfig.getString(R.string.TXT_SAVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!isCaptionInvalid()) {
                        saveCaption();
                        // back to design fragment
                        ((UpsellTemplateActivity)getActivity()).jumpToDesign(editedPillowItem.getLayoutTemplate().getTemplateId());
                    }
                    dialog.cancel();
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, RegionConfig.getString(R.string.BTN_DONOT_SAVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Discarding sets dirty from whether the cached caption was already marked
                    // edited, instead of clearing it.
                    setDirty(pillowItem.getDefaultCaption().isLocalEdited());
                    dialog.cancel();
                    // back to design fragment
                    ((UpsellTemplateActivity)getActivity()).jumpToDesign(editedPillowItem.getLayoutTemplate().getTemplateId());
                }
            });
            alertDialog.show();
        } else {
            // back to design fragment
            ((UpsellTemplateActivity)getActivity()).jumpToDesign(editedPillowItem.getLayoutTemplate().getTemplateId());
        }
    }

    /**
     * The value filterCaptionInput compares against Arial, so that check never sees Arial.
     */
    public MugCaption.Font getCaptionFont() {
        editedPillowItem.getDefaultCaption().getFont();
        // The stored font is not used; always Slabo
        return MugCaption.Font.Slabo;
    }

    // ===================================================================== //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_upsell_pillow_text , container , false);

        rootView.setBackgroundColor(Color.WHITE);

        frontLayout = (FrameLayout)rootView.findViewById(R.id.front_layout);
        backLayout = (FrameLayout)rootView.findViewById(R.id.back_layout);

        captionEditText = (SpecialEditText)rootView.findViewById(R.id.text_caption);
        textOptionsLayout = rootView.findViewById(R.id.layout_text_options);
        scrollView = (ScrollView)rootView.findViewById(R.id.scroll_card);

        // Pillow views need the containers' size, so they are built in runnables posted to run
        // later; only the side matching position also sets up the editor, keyboard and keyboard
        // listener.
        frontLayout.post(new Runnable() {
            @Override
            public void run() {
                frontPillowView = createPillowView(frontLayout, 0);
                if (position == 0) {
                    setupCaptionEditor();
                    focusAndShowKeyboard(captionEditText);
                    registerKeyboardListener();
                }

            }
        });

        backLayout.post(new Runnable() {
            @Override
            public void run() {
                backPillowView = createPillowView(backLayout, 1);
                if (position == 1) {
                    setupCaptionEditor();
                    focusAndShowKeyboard(captionEditText);
                    registerKeyboardListener();
                }
            }
        });

        // Any position other than 0 or 1 leaves both sides as the layout file defines them.
        switch(position) {
            case 0:
                frontLayout.setVisibility(View.VISIBLE);
                backLayout.setVisibility(View.INVISIBLE);
                break;
            case 1:
                backLayout.setVisibility(View.VISIBLE);
                frontLayout.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }

        // Done button: save the caption and go back
        AppCompatButton btUpsellImageDone = (AppCompatButton)rootView.findViewById(R.id.button_done);
        // Same validate, mark edited, save and go back path as the keyboard Done action.
        btUpsellImageDone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isCaptionInvalid()) {
                } else {
                    try {
                        editedPillowItem.getDefaultCaption().setIsLocalEdited(true);
                        setDirty(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    saveCaption();
                    getActivity().onBackPressed();
                }
            }

        });

        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        try {
            // When shown again, dirty resets and the photo area is relaid from frontLayout's size
            // for either side, then the active pillow view is refreshed at that size and the
            // editor rebuilt; focus and keyboard are posted to run after this call.
            if (!hidden) {
                setDirty(false);
                UpsellTemplate2 upsell = UpsellTemplate2.createUpsellTemplate(null, SizeTypeController.createSizeDescription("1*1", 1, 1, 1, 1.0F, 1.0F, 105), UpsellManager.getInstance().getProductInfo().getType());
                FrameLayout.LayoutParams lps = layoutPhotoView(frontLayout, upsell);
                switch(position) {
                    case 0:
                        frontLayout.setVisibility(View.VISIBLE);
                        backLayout.setVisibility(View.INVISIBLE);
                        frontPillowView.refreshAfterScreenRotate(lps.width, lps.height, templateId);
                        break;
                    case 1:
                        backLayout.setVisibility(View.VISIBLE);
                        frontLayout.setVisibility(View.INVISIBLE);
                        backPillowView.refreshAfterScreenRotate(lps.width, lps.height, templateId);
                        break;
                    default:
                        break;
                }

                setupCaptionEditor();

                Handler h = new Handler();
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        focusAndShowKeyboard(captionEditText);
                        registerKeyboardListener();
                    }
                });
            } else {
                // When hidden, the watcher is detached so later text changes are not fitted or
                // flagged. Any exception in either branch is printed and ignored.
                if (textWatcher != null) {
                    captionEditText.removeTextChangedListener(textWatcher);
                    textWatcher = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void release() {

        // Removes the keyboard listener and detaches the watcher.
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);

        if (this.textWatcher != null && this.captionEditText != null) {
            this.captionEditText.removeTextChangedListener(this.textWatcher);
            this.textWatcher = null;
        }
    }

    public void setCaptionFont(MugCaption.Font font) {
        try {
            // Errors from setFont are printed and ignored.
            editedPillowItem.getDefaultCaption().setFont(font);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setPosition(int position) {
        // 0 shows the front, 1 the back; read when the view is created and when it is shown again.
        this.position = position;
    }

    public void setTemplateId(String templateId) {
        // The cache must hold an item for this id; edits go to a copy, so they reach the cache
        // only through saveCaption.
        this.templateId = templateId;
        pillowItem = PillowItemCache.getInstance().getPillowItem(templateId);
        editedPillowItem = pillowItem.copy();
    }

    // ------------------------------------------------------------------------- //
    class CaptionTextWatcher implements TextWatcher {

        /**
         * Box, caption and slot the watcher fits against; tag is one instance reset on each
         * non-empty edit.
         */
        EditText editText;
        PillowCaption caption;
        CaptionSlot slot;
        CaptionTag tag = new CaptionTag();
        String color;

        public CaptionTextWatcher(EditText editText, PillowCaption caption, CaptionSlot slot) {
            this.editText = editText;
            this.caption = caption;
            this.slot = slot;
        }

        @Override
        public void afterTextChanged(Editable s) {
            String defaultKey = slot.defaultTextKey;

            // While the caption is unedited and contains the default key plus other typing, the
            // key is removed and the cursor put at the end; e.g. key "P" and text "Pab" become
            // "ab". setText reruns this method, so this pass returns early.
            if (!caption.isLocalEdited() && s.toString().contains(defaultKey) && !s.toString().equals(defaultKey)) {
                this.editText.setText(s.toString().replace(defaultKey, ""));
                this.editText.setSelection(s.toString().replace(defaultKey, "").length());
                return;
            }

            String text = s.toString();
            color = caption.getColor();

            // Text differing from the cached item's saved content marks the caption edited and
            // dirty; matching text leaves both flags as they are.
            if (!s.toString().equals(pillowItem.getDefaultCaption().getContent())) {
                try {
                    caption.setIsLocalEdited(true);
                    setDirty(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (!TextUtils.isEmpty(s.toString())) {
                // Cleared first, so a null or empty fitter result leaves the tag invalid with
                // empty validText.
                tag.clear();

                String validText = null;
                PillowTextFitter.FitResult fitRet = refreshCaptionFontSize(slot, caption, text);
                if (fitRet != null)
                    validText = fitRet.text;

                if (!TextUtils.isEmpty(validText)) {
                    // The fitter returns the leading part that fits; the rest becomes the
                    // remainder and the tag is invalid. Example: "HELLO" with "HEL" fitting gives
                    // remainder "LO".
                    if (!text.equals(validText)) {
                        String remainder = text.substring(validText.length(), text.length());
                        tag.isValid = remainder.length() <= 0 ? true : false;
                        /* If the cut splits an emoji, keep its second half in the valid text. */
                        char heading = remainder.charAt(0);
                        // When the last fitted character and the first remainder character form an
                        // emoji, that character is added to validText so the pair is not split.
                        if (DeviceUtils.isEmojiString(String.valueOf(new char[] {validText.charAt(validText.length() - 1), heading }))) {
                            validText += heading;
                            if (remainder.length() >= 2) {
                                remainder.substring(1, remainder.length() - 1);
                            }
                        }
                        tag.validText = validText;
                        tag.remainder = remainder;
                    } else {
                        tag.isValid = true;
                        tag.validText = text;
                    }
                }
            } else {
                tag.isValid = true;
                tag.validText = "";
                tag.remainder = "";
            }

            // isCaptionInvalid and saveCaption read this tag.
            editText.setTag(tag);

            /* Choose color by tag.validText */
            if (captionSpans[0][0] != null) {
                // All foreground spans are removed before coloring again, so colors from an
                // earlier text length do not remain.
                ForegroundColorSpan spans[] = s.getSpans(0, s.length(), ForegroundColorSpan.class);
                /* remove spans of the color */
                for (ForegroundColorSpan span : spans) {
                    s.removeSpan(span);
                }
            }
            if ( captionSpans[0][1] != null) {
                ForegroundColorSpan spans[] = s.getSpans(0, s.length(), ForegroundColorSpan.class);
                /* remove spans of the color */
                for (ForegroundColorSpan span : spans) {
                    s.removeSpan(span);
                }
            }

            // The black span is created once and reused; setSpan moves it to cover exactly
            // validText.
            if (captionSpans[0][0] == null) {
                captionSpans[0][0] = new ForegroundColorSpan(Color.BLACK);
            } else if ( captionSpans[0][0].getForegroundColor() != Color.BLACK) {
                ForegroundColorSpan spans[] = s.getSpans(0, s.length(), ForegroundColorSpan.class);
                /* remove spans of the color */
                for (ForegroundColorSpan span : spans) {
                    s.removeSpan(span);
                }

                captionSpans[0][0] = new ForegroundColorSpan(Color.BLACK);
            }
            s.setSpan(captionSpans[0][0], 0, tag.validText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Overflow gets the invalid caption color from the end of validText to the end of the
            // text.
            if (!tag.isValid) {
                if (captionSpans[0][1] == null) {
                    captionSpans[0][1] = new ForegroundColorSpan(getResources().getColor(R.color.invalid_caption_color));
                }
                s.setSpan(captionSpans[0][1], tag.validText.length(), s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }

    /**
     * Result of the last fit: whether all text fits, the fitted validText and the overflow
     * remainder; a new or cleared tag is invalid with empty strings.
     */
    public static class CaptionTag {
        boolean isValid = false;
        String remainder;
        String validText;

        public CaptionTag() {
            clear();
        }
        public void clear() {
            isValid = false;
            remainder = "";
            validText = "";
        }
    }

    private class CaptionInputFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Runs on every insertion, setText included. The whole inserted chunk is replaced by
            // an empty string when filterCaptionInput would change it, e.g. a paste holding an
            // emoji; otherwise right-to-left characters are stripped, and null keeps the chunk
            // unchanged.
            String sub = source.subSequence(start,end).toString();
            String filtered = filterCaptionInput(sub);
            if (sub.equals(filtered)) {
                String purified = stripBidiControls(filtered);
                if (!filtered.equals(purified)) {
                    return purified;
                } else {
                    return null;
                }
            }
            return "";
        }

    }
}
