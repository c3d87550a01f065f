/*
 * Runs a single-line caption editor for one page of a journal product, with a read-only preview of
 * the front or back page above it. setTemplateId loads the cached journal item and hands edits to
 * a copy, and setPosition picks the page. Once the front and back layouts are measured, post()
 * callbacks build both previews, and only the selected side wires up the editor, focus and
 * keyboard. On each edit, CaptionTextWatcher measures the text with CaptionFitter, stores a
 * CaptionTag on the field and colours the overflow. Done checks that tag, copies the fitted text
 * back into the cached item and leaves through a back press.
 */
package com.alnoro.freeprints.workflow.pages.upsell.journal.caption;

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
import android.text.Spannable;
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
import com.alnoro.freeprints.SizeTypeController;
import com.alnoro.freeprints.helper.FontCacheManager;
import com.alnoro.freeprints.helper.ResourceHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.holidaycard.view.SpecialEditText;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellProductRegistry;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellTemplate2;
import com.alnoro.freeprints.workflow.pages.upsell.journal.CaptionFitter;
import com.alnoro.freeprints.workflow.pages.upsell.journal.layout.LayoutTemplate;
import com.alnoro.freeprints.workflow.pages.upsell.journal.model.JournalCaption;
import com.alnoro.freeprints.workflow.pages.upsell.journal.model.JournalItem;
import com.alnoro.freeprints.workflow.pages.upsell.journal.model.JournalItemCache;
import com.alnoro.freeprints.workflow.pages.upsell.journal.view.JournalView;
import com.alnoro.freeprints.workflow.pages.upsell.journal.view.JournalViewFactory;
import com.alnoro.freeprints.workflow.pages.upsell.mug.model.MugCaption;
import com.alnoro.freeprints.workflow.pages.upsell.templates.CaptionStyle;
import com.alnoro.freeprints.workflow.pages.upsell.templates.TemplateManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.planetart.fpes.R;

import java.util.ArrayList;

import org.json.JSONException;

public class JournalCaptionEditorFragment extends BaseFragment {
    private static final String logTag = "b";
    private View rootView;
    private ScrollView scrollView;
    private FrameLayout frontLayout;
    private FrameLayout backLayout;
    private JournalView frontJournalView;
    private JournalView backJournalView;
    private SpecialEditText captionEditText;
    /**
     * Vertical pixel offset the scroll view moves to while the keyboard is up: the first caption
     * slot's top padding times the front layout's height.
     */
    private int scrollOffset = 0;
    private View optionsLayout;
    /**
     * 0 selects the front page and 1 the back; with any other value neither post callback sets up
     * the editor.
     */
    private int position;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private String templateId;
    /**
     * Cached item shared with the rest of the workflow; it changes only when commitCaption copies
     * editingItem into it.
     */
    private JournalItem journalItem;
    /**
     * Working copy made in setTemplateId; every edit goes here first, so leaving without
     * committing leaves journalItem untouched.
     */
    private JournalItem editingItem;
    private CaptionFitter captionMeasurer = new CaptionFitter();
    /**
     * Only row 0 is used: [0][0] is the black span over the fitted text and [0][1] the
     * invalid-colour span over the overflow.
     */
    private ForegroundColorSpan[][] colorSpans = new ForegroundColorSpan[4][2];
    private CaptionTextWatcher captionWatcher;
    /**
     * Pixel size of the last preview built by createJournalView; renderCaption measures against it
     * and scales from it, and it is zero until a post callback has run.
     */
    private int viewWidth =0;
    private int viewHeight =0;
    /**
     * Set by edits and by Done; commitCaption writes back only while it is true and clears it
     * afterwards.
     */
    private boolean dirty = false;

    /**
     * Rejects an inserted chunk outright when filterCaptionText would change it, so emoji or
     * illegal characters never get in one at a time; otherwise it only removes right-to-left
     * characters.
     */
    private class CaptionInputFilter implements InputFilter {

        public CaptionInputFilter() {
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            String txtRaw = source.subSequence(start, end).toString();
            String txtFilted = filterCaptionText(txtRaw);
            if (!txtRaw.equals(txtFilted)) {
                // An empty result discards the whole insertion, including any valid characters in
                // the same paste.
                return "";
            }
            String txtResult = stripBidiControls(txtFilted);
            if (!txtFilted.equals(txtResult)) {
                return txtResult;
            }
            // Null tells the framework to keep the source as typed.
            return null;
        }
    };

    /**
     * Result of the last fit, attached to the edit field with setTag and read back by
     * commitCaption and checkCaptionValid. visibleText is the prefix that fits the slot,
     * trailingText the rest, and fits is false whenever something overflows or the fit gave no
     * result.
     */
    public static class CaptionTag {
        boolean fits;
        String visibleText;
        String trailingText;

        public CaptionTag() {
            this.fits = false;
            clear();
        }

        public void clear() {
            this.fits = false;
            trailingText  = "";
            visibleText = "";
        }
    }

    /**
     * Re-measures the whole caption after each edit, refreshes the field's CaptionTag and
     * recolours the text so the overflowing tail stands out.
     */
    class CaptionTextWatcher implements TextWatcher {
        CaptionStyle slot;
        JournalCaption caption;
        EditText editText;
        CaptionTag tag = new CaptionTag();
        String color ;

        public CaptionTextWatcher(EditText editText, JournalCaption caption, CaptionStyle slot) {
            super();
            this.editText = editText;
            this.caption = caption;
            this.slot = slot;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The slot's fontStyleName acts as placeholder text. While the caption is not locally
            // edited, typing next to it strips the placeholder: "Title" plus a typed "a" becomes
            // "a" with the cursor at 1. setText runs this watcher again, so the return stops work
            // on the stale Editable.
            String defaultText = slot.fontStyleName;
            if (!caption.isLocalEdited() && s.toString().contains(defaultText) && !s.toString().equals(defaultText)) {
                editText.setText(s.toString().replace(defaultText,""));
                editText.setSelection(s.toString().replace(defaultText,"").length());
                return;
            }
            color = caption.getColor();
            String rawCaption = s.toString();
            // The comparison is with the committed item's caption, so typing back the saved text
            // does not mark the copy edited.
            if (!s.toString().equals(journalItem.getDefaultCaption().getContent())) {
                try {
                    caption.setIsLocalEdited(true);
                    setDirty(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            String visibleText = null;
            // Empty text skips measuring and counts as fitting with no overflow.
            if (!TextUtils.isEmpty(s.toString())) {
                tag.clear();
                // When the fitter gives no result, visibleText stays null, the cleared tag keeps
                // fits false, and the span code below colours the whole text as invalid.
                CaptionFitter.FitResult result = renderCaption(slot, caption, rawCaption);
                if (null != result) {
                    visibleText = result.text;
                }
                if (!TextUtils.isEmpty(visibleText)) {
                    if (!rawCaption.equals(visibleText)) {
                        // visibleText is taken to be a prefix of the raw text, so the tail starts
                        // at its length: raw "Summer holiday" fitted as "Summer hol" leaves "iday"
                        // as trailing text.
                        String trailingText = rawCaption.substring(visibleText.length(),
                                rawCaption.length());
                        tag.fits = trailingText.length() <= 0;
                        char firstInvisibleChar = trailingText.charAt(0);
                        char lastVisibleChar = visibleText.charAt(visibleText.length() - 1);
                        // The last fitted character and the first cut one are tested as a pair; if
                        // they form an emoji, the cut character moves to the visible side so the
                        // pair is not split.
                        char[] chars = new char[2];
                        chars[0] = lastVisibleChar;
                        chars[1] = firstInvisibleChar;
                        String temp = String.valueOf(chars);
                        // Keep an emoji pair together on the visible side
                        if (DeviceUtils.isEmojiString(temp)) {
                            visibleText += firstInvisibleChar;
                            if (trailingText.length() >= 2) {
                                trailingText.substring(1, trailingText.length() - 1);
                            }
                        }
                        tag.visibleText = visibleText;
                        tag.trailingText = trailingText;
                    } else {
                        tag.fits = true;
                        tag.visibleText = rawCaption;
                    }
                }
            } else {
                tag.fits = true;
                tag.visibleText = "";
                tag.trailingText = "";
            }
            editText.setTag(tag);

            // Old foreground spans are removed before new ones are set, so spans do not pile up on
            // the Editable across edits.
            ForegroundColorSpan[] spans;
            int visibleColor = Color.BLACK;
            if (colorSpans[0][0] != null) {
                spans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
                for (ForegroundColorSpan span : spans) {
                    s.removeSpan(span);
                }
            }
            if (colorSpans[0][1] != null) {
                spans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
                for (ForegroundColorSpan span : spans) {
                    s.removeSpan(span);
                }
            }
            if (colorSpans[0][0] == null) {
                colorSpans[0][0] = new ForegroundColorSpan(visibleColor);
            } else {
                if (colorSpans[0][0].getForegroundColor() != visibleColor) {
                    spans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
                    for (ForegroundColorSpan span : spans) {
                        s.removeSpan(span);
                    }
                    colorSpans[0][0] = new ForegroundColorSpan(visibleColor);
                }
            }
            // Black covers the fitted prefix; with an empty prefix this span is zero-length and
            // the invalid span below covers everything.
            s.setSpan(colorSpans[0][0], 0, tag.visibleText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (!tag.fits) {
                if (colorSpans[0][1] == null) {
                    colorSpans[0][1] = new ForegroundColorSpan(getResources().getColor(R.color.invalid_caption_color));
                }
                s.setSpan(colorSpans[0][1], tag.visibleText.length(), s.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Fits a desc.width by desc.height page into root and places the photo layout over desc.region
     * in that space. If the helper gives 1.08 for a 1080x1200 root and a 1000x1000 page, offsetX
     * is 0 and offsetY is (1200-1080)/2 = 60, so a region starting at 100,100 gets margins 108 and
     * 168.
     */
    private FrameLayout.LayoutParams applyPhotoLayout(ViewGroup root, UpsellTemplate2 desc) {
        RelativeLayout photoLayout = (RelativeLayout) root.findViewById(R.id.photo_view_layout);
        UpsellProductRegistry.UpsellSku skuInfo =  UpsellManager.getInstance().getProductInfo().getSkus().get(0);
        LayoutTemplate template = (LayoutTemplate) TemplateManager.getInstance().getTemplate(templateId);
        RectF photoRect = new RectF(desc.region);
        float scale = AndroidUtils.getScaleForFitCenter(root.getWidth(), root.getHeight(), desc.width,
                desc.height);
        float offsetX = (root.getWidth() - (scale * desc.width)) / 2;
        float offsetY = (root.getHeight() - (scale * desc.height)) / 2;
        FrameLayout.LayoutParams thumbLayoutParams = new FrameLayout.LayoutParams(
                (int) ((photoRect.width() + 0) * scale), (int) ((photoRect.height() + 0) * scale));
        thumbLayoutParams.leftMargin = (int) ((photoRect.left - 0) * scale + offsetX);
        thumbLayoutParams.topMargin = (int) ((photoRect.top - 0) * scale + offsetY);
        thumbLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        photoLayout.setLayoutParams(thumbLayoutParams);
        return thumbLayoutParams;
    }

    /**
     * Returns null when any input is null; otherwise the fitter's result. Text is measured in a
     * box sized from the stored base page size, and the font size is scaled to the current view.
     * With a base width of 1000 and viewWidth 800 the ratio is 0.8, so a fitted size of 20 becomes
     * 16. A missing base size falls back to the view size with ratio 1.
     */
    private CaptionFitter.FitResult renderCaption(CaptionStyle slot, JournalCaption caption, String text) {
        CaptionFitter.FitResult rs = null;
        if (slot == null || caption == null || text == null) {
            Logger2.logError(logTag, "refreshCaptionFontSize--->slot==null || caption==null || editText==null!");
            return rs;
        }
        if (null == captionMeasurer) {
            captionMeasurer = new CaptionFitter();
        }

        // Measure at the stored base size, then scale the font to the current view width
        float shrinkRatio = 1f;
        int baseWidth = AppPreferences.instance().getInt("journal_base_width", 0);
        int baseHeight = AppPreferences.instance().getInt("journal_base_height", 0);
        if (baseWidth == 0) {
            baseWidth = viewWidth;
        } else {
            shrinkRatio = (float) viewWidth / baseWidth;
        }
        if (baseHeight == 0) {
            baseHeight = viewHeight;
        }

        // One fitter is reused across calls, so every input is set again each time rather than
        // kept from an earlier caption.
        captionMeasurer.slotKey = slot.text;
        captionMeasurer.text = text;
        // paddingRight and paddingBottom act as fractions of the base page that set the caption
        // box width and height.
        captionMeasurer.bounds = new RectF(0f, 0f,
                baseWidth * slot.paddingRight, baseHeight * slot.paddingBottom);
        captionMeasurer.style = slot;
        captionMeasurer.caption = caption;
        captionMeasurer.autoFit = false;
        rs = captionMeasurer.run();
        if (Float.compare(shrinkRatio, 1f) != 0) {
            rs.fontSize *= shrinkRatio;
        }
        return rs;
    }

    /**
     * Builds the non-interactive preview for one page inside root and returns it, or null when the
     * template is not registered. The container stays hidden behind a spinner until the frame
     * overlay image loads. On success it records the preview's pixel size for renderCaption.
     */
    private JournalView createJournalView(ViewGroup root, int position) {
        ViewGroup layout = (ViewGroup) root.findViewById(R.id.item_template_layout);
        UpsellTemplate2 desc = UpsellTemplate2.createUpsellTemplate(null, SizeTypeController.createSizeDescription("1*1", 1, 1, 1, 1.f, 1.f, 105), UpsellManager.getInstance().getProductInfo().getType());
        FrameLayout containerLayout = (FrameLayout) root.findViewById(R.id.template_container);
        // Depends on the layout file putting the progress bar at child index 1 of
        // item_template_layout.
        ProgressBar progressbar = (ProgressBar) layout.getChildAt(1);
        final ImageView overlay = (ImageView) root.findViewById(R.id.photo_overlay);
        RelativeLayout photoLayout = (RelativeLayout) root.findViewById(R.id.photo_view_layout);
        containerLayout.setVisibility(View.INVISIBLE);
        progressbar.setVisibility(View.VISIBLE);
        overlay.getLayoutParams().width = root.getWidth();
        overlay.getLayoutParams().height = root.getHeight();
        overlay.setImageBitmap(null);
        overlay.setScaleType(ImageView.ScaleType.FIT_CENTER);

        String frameLUrl = getFrameImageUrl(position);
        ImageSize maxSize = new ImageSize(desc.width, desc.height);

        // Loading is asynchronous; the container appears only when a bitmap arrives, and a null
        // bitmap leaves the spinner showing.
        ResourceHelper.getInstance().loadImage(frameLUrl, maxSize,  new ResourceHelper.OnImageLoadedListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) {
                    containerLayout.setVisibility(View.VISIBLE);
                    progressbar.setVisibility(View.GONE);
                    overlay.setImageBitmap(loadedImage);
                }
            }

        });

        // Photo placement must come before the view factory call, which sizes the JournalView from
        // these layout params.
        FrameLayout.LayoutParams thumbLayoutParams = applyPhotoLayout(root, desc);

        LayoutTemplate template = (LayoutTemplate) TemplateManager.getInstance().getTemplate(templateId);
        JournalView view = null;
        if (template != null) {
            JournalViewFactory factory = JournalViewFactory.getInstance();
            view = factory.getView(this.getActivity(), template, thumbLayoutParams.width, thumbLayoutParams.height, new JournalView.ItemListener(true, true, false, true, 0), null);
            view.setEditable(false);
            view.enableTouch(false);
            view.setEnabled(false);

            photoLayout.removeAllViews();
            photoLayout.addView(view);

            viewWidth = thumbLayoutParams.width;
            viewHeight = thumbLayoutParams.height;
        }
        return view;
    }

    /**
     * Starts from the first SKU's frame URL. When a journal item is cached for the template and
     * TemplateManager has a non-empty overlay under "front" (index 0) or "back" (any other index),
     * that overlay URL is used instead.
     */
    private String getFrameImageUrl(int photoIndex) {
        UpsellProductRegistry.UpsellSku skuInfo = UpsellManager.getInstance().getProductInfo().getSkus().get(0);
        String frameLUrl = skuInfo.getFrameLUrl();
        JournalItem journalItem = JournalItemCache.getInstance().getJournalItem(templateId);
        if (journalItem != null) {
            if (!TextUtils.isEmpty(TemplateManager.getInstance().getOverlays()
                    .get(photoIndex == 0 ? "front" : "back"))) {
                frameLUrl = TemplateManager.getInstance().getOverlays()
                        .get(photoIndex == 0 ? "front" : "back");
            } else {
                frameLUrl = skuInfo.getFrameLUrl();
            }
        }
        return frameLUrl;
    }

    /**
     * Detects the soft keyboard by the gap between the root view height and the visible window
     * frame. With a 2000px root and a 1200px visible frame the gap is 800px, above the 100dp
     * threshold, so the options panel hides and the caption scrolls into view.
     */
    private void registerLayoutListener() {
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();
                int keypadHeight = screenHeight - (r.bottom - r.top);
                if (keypadHeight > AndroidUtils.dipToPixels(100)) {
                    // Posted so the scroll runs after the current layout pass; if reading the slot
                    // throws, the previous scrollOffset is used.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ArrayList<CaptionStyle> slots = ((LayoutTemplate)TemplateManager.getInstance().getTemplate(templateId)).getCaptionSlots();

                                if (slots!=null && slots.size()>0) {
                                    CaptionStyle slot = slots.get(0);
                                    scrollOffset = (int)(slot.paddingTop * frontLayout.getHeight());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            scrollView.smoothScrollTo(0, scrollOffset);
                        }
                    });
                    optionsLayout.setVisibility(View.GONE);
                } else {
                    optionsLayout.setVisibility(View.VISIBLE);
                }
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Focus must come before the keyboard request so the keyboard attaches to this field.
     */
    private void focusAndShowKeyboard(EditText v) {
        v.setFocusable(true);
        v.requestFocus();
        AndroidUtils.showSoftKeyboard(getActivity(), v);
    }

    /**
     * Maps the caption alignment to horizontal gravity and always centres vertically; an alignment
     * the switch does not list keeps plain CENTER.
     */
    private void applyCaptionGravity(EditText v, JournalCaption journalCaption) {
        JournalCaption.Alignment alignment = journalCaption.getAlgin();
        int gravity = Gravity.CENTER;
        switch (alignment) {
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
        v.setGravity(gravity | Gravity.CENTER_VERTICAL);
    }

    /**
     * Selects all of an unedited placeholder so the first keystroke replaces it; any other text
     * gets the cursor at its end.
     */
    private void selectCaptionText(JournalCaption caption) {
        final String defaultText = editingItem.getLayoutTemplate().getDefaultCaptionSlot().fontStyleName;
        if (!caption.isLocalEdited() &&
                ((null != caption.getContent() && caption.getContent().equals(defaultText))
                        ||(null != captionEditText.getText() && defaultText.equals("" + captionEditText.getText())))) {
            captionEditText.selectAll();
        } else {
            Editable txt = captionEditText.getText();
            captionEditText.setSelection(txt.length());
        }
    }

    /**
     * True only when the library's emoji removal changes the string; empty or null input gives
     * false.
     */
    private boolean containsEmoji(String source) {
        if (TextUtils.isEmpty(source)) {
            return false;
        }

        String destEmoji = DeviceUtils.removeIllegalCharactorEmoji(source);
        return destEmoji != null && !destEmoji.equals(source);
    }

    // Drops right-to-left characters
    private String stripBidiControls(String source) {
        // Tests four directionality classes, so "a", a Hebrew letter, "b" becomes "ab"; empty
        // input, or input made only of such characters, gives "".
        if (TextUtils.isEmpty(source)) {
            return "";
        }

        StringBuffer result = new StringBuffer();
        for (int i = 0; i < source.length(); i++) {
            char ch = source.charAt(i);
            if (Character.getDirectionality(ch) == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                    Character.getDirectionality(ch) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC ||
                    Character.getDirectionality(ch) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING ||
                    Character.getDirectionality(ch) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE) {
            } else {
                result.append(ch);
            }
        }

        if (result.length() <= 0) {
            return "";
        }
        return result.toString();
    }

    /**
     * Clears the field before removing the old watcher and adding the new one, then sets the real
     * content, so the watcher runs once on it and a CaptionTag exists before any Done check.
     * Selection comes last so it applies to the final text. A missing default caption returns
     * before any watcher is attached, leaving no tag on the field.
     */
    private void setupCaptionEditor() {
        captionEditText.setText("");
        // A default slot named "Malisia-Script" gets 12 for the editor's text size and every other
        // slot gets 24; this sizes the edit field only, not the preview.
        if ("Malisia-Script".equalsIgnoreCase(editingItem.getLayoutTemplate().getDefaultCaptionSlot().slotName)){
            captionEditText.setTextSize(12.0f);
        } else {
            captionEditText.setTextSize(24.0f);
        }
        captionEditText.setSingleLine(true);
        captionEditText.setHorizontallyScrolling(true);
        captionEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        JournalCaption journalCaption = editingItem.getDefaultCaption();
        if (null == journalCaption) {
            Logger2.logError(logTag, "journalCaption == null");
            return;
        }
        applyCaptionGravity(captionEditText, journalCaption);
        if (null != captionWatcher) {
            captionEditText.removeTextChangedListener(captionWatcher);
            captionWatcher = null;
        }
        captionWatcher = new CaptionTextWatcher(captionEditText, journalCaption, editingItem.getLayoutTemplate().getDefaultCaptionSlot());
        captionEditText.addTextChangedListener(captionWatcher);
        captionEditText.setFilters(new InputFilter[] { new CaptionInputFilter()});
        captionEditText.setTypeface(FontCacheManager.getInstance().loadTypeface(editingItem.getLayoutTemplate().getDefaultCaptionSlot().fontName));
        captionEditText.setTextColor(Color.BLACK);
        captionEditText.setText(journalCaption.getContent());
        captionEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Always returns false, so the IME's own handling of the action still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        event.getAction() == KeyEvent.KEYCODE_ENTER) {
                    // True means the caption-too-long dialog was shown, so the editor stays open
                    // without committing.
                    if (!checkCaptionValid()) {
                        try {
                            editingItem.getDefaultCaption().setIsLocalEdited(true);
                            setDirty(true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        commitCaption();
                        getActivity().onBackPressed();
                    }
                }
                return false;
            }
        });
        selectCaptionText(journalCaption);
    }

    /**
     * Removes emoji first, then illegal characters. If the remainder still holds emoji by
     * containsEmoji's test, the working copy's font is switched to Arial and marked dirty.
     * CaptionInputFilter compares the result with its input to decide whether to reject an
     * insertion.
     */
    private String filterCaptionText(String source) {
        String toText = AndroidUtils.removeEmoji(source);
        if (!TextUtils.isEmpty(toText)) {
            toText = AndroidUtils.removeIllegalCharactor(toText);
        }

        if (!TextUtils.isEmpty(toText)) {
            if (containsEmoji(toText)) {
                MugCaption.Font f = MugCaption.Font.Arial;
                if (getCaptionFont() != f) {
                    captionEditText.setTypeface(FontCacheManager.getInstance().loadTypeface(editingItem.getLayoutTemplate().getDefaultCaptionSlot().fontName));
                    setCaptionFont(f);
                    JournalCaption journalCaption = editingItem.getDefaultCaption();
                    try {
                        journalCaption.setFont(f);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    setDirty(true);
                }
            }
        }

        return toText;
    }

    /**
     * Always returns Slabo; the caption's stored font is read and discarded, so
     * filterCaptionText's Arial comparison always sees a different font.
     */
    public MugCaption.Font getCaptionFont() {
        editingItem.getDefaultCaption().getFont();
        return MugCaption.Font.Slabo;
    }

    /**
     * Any exception from the caption is printed and swallowed, so callers cannot tell whether the
     * font was stored.
     */
    public void setCaptionFont(MugCaption.Font font) {
        try {
            editingItem.getDefaultCaption().setFont(font);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs the CaptionTag set by the watcher and both previews built. It saves the trimmed fitted
     * text, not the raw field, into the working copy, copies that into the cached item, and
     * refreshes both pages.
     */
    private void commitCaption() {
        if (dirty) {
            try {
                CaptionTag tag = (CaptionTag) captionEditText.getTag();
                editingItem.getDefaultCaption().setContent(tag.visibleText.trim());
                journalItem.copyValue(editingItem);
                frontJournalView.refreshCaption();
                backJournalView.refreshCaption();
                setDirty(false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when the caption overflows with visible characters, after showing the
     * too-long dialog. Overflow that is only spaces, with non-breaking spaces counted as spaces,
     * is cut off by resetting the text to the fitted part, which reruns the watcher, and gives
     * false. "Summer" followed by two cut spaces becomes "Summer".
     */
    private boolean checkCaptionValid() {
        CaptionTag tag = (CaptionTag) captionEditText.getTag();
        boolean needReSelection = false;
        if (!TextUtils.isEmpty(tag.trailingText) && TextUtils.isEmpty(tag.trailingText.replace("\u00A0", " ")
                .trim())) {
            needReSelection = true;
        }
        if (!tag.fits) {
            if (needReSelection) {
                captionEditText.setText(tag.visibleText);
            } else {
                showCaptionTooLongDialog();
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * The dialog only informs; OK dismisses it and the edit field keeps its text.
     */
    private void showCaptionTooLongDialog() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.TITLE_CAPTION_TOO_LONG)
                .setMessage(R.string.TXT_MSG_CAPTION_TOO_LONG).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Both previews are built in post() callbacks so the layouts have real sizes; only the
     * callback matching position sets up the editor, focus and keyboard listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_upsell_journal_text, container, false);
        rootView.setBackgroundColor(Color.WHITE);

        frontLayout = (FrameLayout) rootView.findViewById(R.id.front_layout);
        backLayout = (FrameLayout) rootView.findViewById(R.id.back_layout);
        captionEditText = (SpecialEditText) rootView.findViewById(R.id.text_caption);
        optionsLayout = rootView.findViewById(R.id.layout_text_options);
        scrollView = (ScrollView) rootView.findViewById(R.id.scroll_card);

        frontLayout.post(new Runnable() {

            @Override
            public void run() {
                frontJournalView = createJournalView(frontLayout, 0);
                if (0 == position) {
                    setupCaptionEditor();
                    focusAndShowKeyboard(captionEditText);
                    registerLayoutListener();
                }
            }
        });
        backLayout.post(new Runnable() {

            @Override
            public void run() {
                backJournalView = createJournalView(backLayout, 1);
                if (1 == position) {
                    setupCaptionEditor();
                    focusAndShowKeyboard(captionEditText);
                    registerLayoutListener();
                }
            }
        });
        // The side not being edited stays INVISIBLE rather than GONE, so it still takes space and
        // is measured for its preview.
        switch (position) {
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

        AppCompatButton ok = (AppCompatButton) rootView.findViewById(R.id.button_done);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the copy edited and dirty before committing, so Done always writes back
                // whatever currently fits.
                if (!checkCaptionValid()) {
                    try {
                        editingItem.getDefaultCaption().setIsLocalEdited(true);
                        setDirty(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    commitCaption();
                    getActivity().onBackPressed();
                }
            }
        });
        return rootView;
    }

    /**
     * Must be set before onCreateView, whose callbacks and visibility switch read it.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Must run before the view is created; the working copy means abandoned edits never reach the
     * cached item.
     */
    public void setTemplateId(String tid) {
        templateId = tid;
        journalItem = JournalItemCache.getInstance().getJournalItem(templateId);
        editingItem = journalItem.copy();
    }

    /**
     * Showing the fragment again resets dirty, re-places the photo layout, resizes the visible
     * preview and rebuilds the editor, then posts focus and the keyboard listener to the next loop
     * pass. Hiding only detaches the watcher so hidden text changes are not measured. Exceptions
     * are printed and swallowed.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        try {
            if (!hidden) {

                setDirty(false);

                UpsellTemplate2 desc = UpsellTemplate2.createUpsellTemplate(null, SizeTypeController.createSizeDescription("1*1", 1, 1, 1, 1.f, 1.f, 105), UpsellManager.getInstance().getProductInfo().getType());
                // Both pages are measured against frontLayout, so the back preview is sized as if
                // it had the front layout's dimensions.
                FrameLayout.LayoutParams thumbLayoutParams = applyPhotoLayout(frontLayout, desc);

                switch (position) {
                    case 0:
                        frontLayout.setVisibility(View.VISIBLE);
                        backLayout.setVisibility(View.INVISIBLE);
                        frontJournalView.refreshAfterScreenRotate(thumbLayoutParams.width, thumbLayoutParams.height, templateId);
                        break;
                    case 1:
                        backLayout.setVisibility(View.VISIBLE);
                        frontLayout.setVisibility(View.INVISIBLE);
                        backJournalView.refreshAfterScreenRotate(thumbLayoutParams.width, thumbLayoutParams.height, templateId);
                        break;
                    default:
                        break;
                }
                setupCaptionEditor();

                Handler handle= new Handler();
                handle.post(new Runnable() {

                    @Override
                    public void run() {
                        focusAndShowKeyboard(captionEditText);
                        registerLayoutListener();
                    }
                });
            } else if (null != captionWatcher) {
                captionEditText.removeTextChangedListener(captionWatcher);
                captionWatcher = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Detaches what onCreateView and setupCaptionEditor attached, so neither callback fires on a
     * released fragment.
     */
    @Override
    protected void release() {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        if (null != captionWatcher && null != captionEditText) {
            captionEditText.removeTextChangedListener(captionWatcher);
            captionWatcher = null;
        }
    }

    /**
     * Public so other code can reset the flag; commitCaption acts only while it is true.
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
