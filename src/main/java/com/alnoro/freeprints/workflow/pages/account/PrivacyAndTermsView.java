/*
 * Shows a terms-and-privacy declaration with the terms and privacy phrases underlined, tinted and
 * linked to web pages, plus an accept control picked by a layout attribute. Both constructors run
 * setupView, which inflates one of three layouts, sets the spanned text and registers a one-shot
 * layout listener. Once the text has a nonzero width, that listener measures the laid-out text and
 * adds an info icon and two transparent buttons over the phrases as siblings in this FrameLayout.
 * Each click handler opens its page or dialog only through the current Context, and the pages open
 * only when that Context is an Activity.
 */
package com.alnoro.freeprints.workflow.pages.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.app.AlertDialog;
import android.text.Layout;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.api.ServerUrls;
import com.alnoro.freeprints.tools.Logger2;
import com.planetart.fpes.R;

public class PrivacyAndTermsView extends FrameLayout {
    /**
     * The control that records acceptance. In case 2 it is the same view as termsText, and in the
     * default case it stays null.
     */
    private CompoundButton acceptCheckbox;
    private TextView termsText;

    public PrivacyAndTermsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context, attrs);
    }

    public PrivacyAndTermsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupView(context, attrs);
    }

    /**
     * Reads the display type from the view's attributes, inflates the matching layout, then defers
     * all pixel placement until the text has been laid out.
     */
    private void setupView(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PrivacyAndTermsView, 0, 0);
        int displayType = 0;
        // Index 0 is the only attribute read from the styleable, and without it the type stays 0
        // and falls to the default layout.
        if (typedArray.hasValue(0)) {
            displayType = typedArray.getInt(0, 0);
        }
        typedArray.recycle();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Types 1 and 3 use switch layouts with a separate switch, type 3 being the DE variant.
        // Type 2 and the default use the checkbox layout, where the text view is itself the
        // checkbox.
        switch (displayType) {
            case 1:
                inflater.inflate(R.layout.switch_privacy_and_terms, this);
                this.termsText = (TextView) findViewById(R.id.chkAcceptPolicy);
                this.acceptCheckbox = (CompoundButton) findViewById(R.id.switch_accept_policy);
                break;
            case 2:
                inflater.inflate(R.layout.checkbox_privacy_and_terms, this);
                this.termsText = (TextView) findViewById(R.id.chkAcceptPolicy);
                this.acceptCheckbox = (CompoundButton) this.termsText;
                break;
            case 3:
                inflater.inflate(R.layout.switch_privacy_and_terms_de, this);
                this.termsText = (TextView) findViewById(R.id.chkAcceptPolicy);
                this.acceptCheckbox = (CompoundButton) findViewById(R.id.switch_accept_policy);
                break;
            default:
                inflater.inflate(R.layout.checkbox_privacy_and_terms, this);
                this.termsText = (TextView) findViewById(R.id.chkAcceptPolicy);
                break;
        }
        this.termsText.setText(getTermsClickableSpan());
        // Global layout can fire several times, so the listener returns early while the width is
        // zero and removes itself at the end, after its single successful pass adds the views.
        this.termsText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override // android.view.ViewTreeObserver.OnGlobalLayoutListener
            public void onGlobalLayout() {
                if (PrivacyAndTermsView.this.termsText.getWidth() <= 0) {
                    return;
                }
                if (PrivacyAndTermsView.this.getContext() == null) {
                    Logger2.logError("PrivacyAndTermsCheckbox", "onGlobalLayout: context is null");
                    return;
                }
                Rect lineBounds = new Rect();
                // The bounds of the second text line (index 1) supply the line height and right
                // edge used for the icon and, later, the vertical position of both link overlays.
                PrivacyAndTermsView.this.termsText.getLineBounds(1, lineBounds);
                ImageView privacyInfo = new ImageView(PrivacyAndTermsView.this.getContext());
                privacyInfo.setImageResource(R.drawable.info);
                int lineheight = lineBounds.height();
                Layout l = PrivacyAndTermsView.this.termsText.getLayout();
                // The distance between the first two character positions is truncated to an int
                // and then doubled, so a gap of 10.6px gives a width of 20.
                int width = (int) (l.getPrimaryHorizontal(1) - l.getPrimaryHorizontal(0)) * 2;
                // The view is sized so that padding of width on each side and lineheight above and
                // below leaves a square of 0.8 line heights for the icon. With a line height of 40
                // and a width of 20 that gives 72 by 112, and subtracting the padding leaves 32 by
                // 32.
                int dw = (int) (((float) lineBounds.height()) * 0.8f + 2 * width);
                int dh2 = (int) (((float) lineBounds.height()) * 0.8f + 2 * lineheight);
                // Since lineheight equals the line height, the offset outside DE reduces to 0.2 of
                // a line (8px for 40). In DE it is 1.4 lines (56px), placing the icon one line
                // lower.
                int top = !RegionConfig.isDE() ? (int) ((((float) lineBounds.height()) * 0.2f + ((float) lineBounds.height())) - ((float) lineheight)) : (int) (lineBounds.height() * 2 * 0.2f + 2 * lineBounds.height() - ((float) lineheight));
                // Subtracting 0.8h plus the padding width makes the icon image end exactly at the
                // line's right edge, while the right padding extends the touch area beyond it.
                int left = (int) ((lineBounds.right + PrivacyAndTermsView.this.termsText.getLeft()) - (((float) lineBounds.height()) * 0.8f + width));
                android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(dw, dh2);
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.leftMargin = left;
                params.topMargin = top;
                privacyInfo.setPadding(width, lineheight, width, lineheight);
                PrivacyAndTermsView.this.addView(privacyInfo, params);
                privacyInfo.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override // android.view.View.OnClickListener
                    public void onClick(View v) {
                        if (PrivacyAndTermsView.this.getContext() == null) {
                            Logger2.logError("PrivacyAndTermsCheckbox", "onClick: context is null");
                            return;
                        }
                        new AlertDialog.Builder(PrivacyAndTermsView.this.getContext()).setTitle(R.string.TXT_EMAIL).setMessage(R.string.TXT_PRIVACY_MSG).setPositiveButton(R.string.TXT_DISMISS, new android.content.DialogInterface.OnClickListener() {
                            @Override // android.content.DialogInterface.OnClickListener
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
                    }
                });
                // Both calls share lineBounds, and addClickableLink overwrites only its left and
                // right, so each overlay gets its own horizontal span but the same vertical band.
                PrivacyAndTermsView.this.addClickableLink(lineBounds, RegionConfig.getString(R.string.TXT_CREATE_ACCOUNT_TERMS), RegionConfig.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE), PrivacyAndTermsView.this.termsText, PrivacyAndTermsView.this);
                PrivacyAndTermsView.this.addClickableLink(lineBounds, RegionConfig.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY), RegionConfig.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE), PrivacyAndTermsView.this.termsText, PrivacyAndTermsView.this);
                PrivacyAndTermsView.this.termsText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Places a transparent button over the phrase key inside text. The horizontal range comes from
     * the key's character offsets in displayText's layout, and the vertical band comes from
     * textRegion.
     */
    private void addClickableLink(Rect textRegion, final String key, String text, TextView displayText, ViewGroup parent) {
        Layout l = displayText.getLayout();
        double start = (double) text.indexOf(key);
        double end = ((double) key.length()) + start;
        double left = (double) l.getPrimaryHorizontal((int) start);
        double right = (double) l.getPrimaryHorizontal((int) end);
        // Adds the view's left edge and its compound padding, which is the space taken by a
        // checkbox drawable, to the text x offset. For example, a left edge of 0, an offset of 100
        // and padding of 48 give 148, and a phrase 80px wide then ends at 228.
        textRegion.left = (int) ((((double) displayText.getLeft()) + left) + ((double) displayText.getCompoundPaddingLeft()));
        textRegion.right = (int) (((double) textRegion.left) + right - left);
        Button overLay = new Button(getContext());
        overLay.setOnClickListener(new android.view.View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                // The key is compared with the terms and privacy strings to pick the page, so any
                // other key produces a button that does nothing.
                if (PrivacyAndTermsView.this.getContext() != null && (PrivacyAndTermsView.this.getContext() instanceof Activity)) {
                    if (RegionConfig.getString(R.string.TXT_CREATE_ACCOUNT_TERMS).equals(key)) {
                        NavigationHelper.StartCommonWebViewActivity((Activity) PrivacyAndTermsView.this.getContext(), ServerUrls.urlForStaticPage("terms.php"), RegionConfig.getString(R.string.TXT_TAB_TERMS));
                    } else if (RegionConfig.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY).equals(key)) {
                        NavigationHelper.StartCommonWebViewActivity((Activity) PrivacyAndTermsView.this.getContext(), ServerUrls.urlForStaticPage("privacy_policy.php"), RegionConfig.getString(R.string.TXT_TAB_PRIVACY));
                    }
                }
            }
        });
        // A transparent background keeps the underlined text beneath the button visible.
        overLay.setBackgroundResource(R.color.transparent);
        // The overlay is two lines tall and shifted up by half a line, centring it on the line.
        // With a top of 40 and a height of 40 it covers 20 to 100 around a line at 40 to 80.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (right - left), textRegion.height() * 2);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.leftMargin = textRegion.left;
        params.topMargin = (int) (((float) textRegion.top) - (((float) textRegion.height()) / 2.0f));
        parent.addView(overLay, params);
    }

    /**
     * Builds the declaration text with underline, click and colour spans on each of the two
     * phrases, using flag 33 (SPAN_EXCLUSIVE_EXCLUSIVE) so typing at the edges would not extend
     * the spans.
     */
    private SpannableString getTermsClickableSpan() {
        String text = RegionConfig.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE);
        SpannableString spanTxt = new SpannableString(text);
        // If a phrase is missing from the declaration, indexOf gives -1 and setSpan rejects the
        // range. The catch then returns the text with whatever spans were already set, so the
        // terms spans can survive even when the privacy spans fail.
        try {
            int start = text.indexOf(RegionConfig.getString(R.string.TXT_CREATE_ACCOUNT_TERMS));
            int end = RegionConfig.getString(R.string.TXT_CREATE_ACCOUNT_TERMS).length() + start;
            spanTxt.setSpan(new UnderlineSpan(), start, end, 33);
            spanTxt.setSpan(new ClickableSpan() {
                @Override // android.text.style.ClickableSpan
                public void onClick(View widget) {
                    if (PrivacyAndTermsView.this.getContext() != null && (PrivacyAndTermsView.this.getContext() instanceof Activity)) {
                        NavigationHelper.StartCommonWebViewActivity((Activity) PrivacyAndTermsView.this.getContext(), ServerUrls.urlForStaticPage("terms.php"), RegionConfig.getString(R.string.TXT_TAB_TERMS));
                    }
                }
            }, start, end, 33);
            spanTxt.setSpan(new ForegroundColorSpan(Color.parseColor("#8a000000")), start, end, 33);
            int start2 = text.indexOf(RegionConfig.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY));
            int end2 = RegionConfig.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY).length() + start2;
            spanTxt.setSpan(new UnderlineSpan(), start2, end2, 33);
            spanTxt.setSpan(new ClickableSpan() {
                @Override // android.text.style.ClickableSpan
                public void onClick(View widget) {
                    if (PrivacyAndTermsView.this.getContext() != null && (PrivacyAndTermsView.this.getContext() instanceof Activity)) {
                        NavigationHelper.StartCommonWebViewActivity((Activity) PrivacyAndTermsView.this.getContext(), ServerUrls.urlForStaticPage("privacy_policy.php"), RegionConfig.getString(R.string.TXT_TAB_PRIVACY));
                    }
                }
            }, start2, end2, 33);
            spanTxt.setSpan(new ForegroundColorSpan(Color.parseColor("#8a000000")), start2, end2, 33);
            return spanTxt;
        } catch (Exception e) {
            e.printStackTrace();
            return spanTxt;
        }
    }
}
