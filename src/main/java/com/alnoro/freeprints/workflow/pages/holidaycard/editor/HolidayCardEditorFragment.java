/*
 * Shows one holiday card's photo for editing, inside the editor activity. After the container
 * finishes its first layout, it asks CardViewFactory for a CardView sized to the container's
 * measured bounds and puts it in the container, centered. The view's image-load callbacks switch
 * the progress bar, the container's visibility and the edit buttons. The original, gray, rotate
 * and flip buttons act on the card's ImageTouchView and mark the host activity dirty. Replace
 * opens the photo picker. Done saves through the activity and then triggers back. Every handler
 * casts the host to HoliayCardEditorActivity.
 */
package com.alnoro.freeprints.workflow.pages.holidaycard.editor;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.workflow.pages.edit.ImageTouchView;
import com.alnoro.freeprints.workflow.pages.holidaycard.CardEditFragment;
import com.alnoro.freeprints.workflow.pages.holidaycard.cardview.CardView;
import com.alnoro.freeprints.workflow.pages.holidaycard.cardview.CardViewFactory;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.HolidayCardCart;
import com.alnoro.freeprints.workflow.pages.holidaycard.template.CardTemplate;
import com.alnoro.freeprints.workflow.pages.holidaycard.template.HolidayCardTemplateManager;
import com.planetart.fpes.R;

public class HolidayCardEditorFragment extends CardEditFragment {

    protected ProgressBar progressBar;

    protected FrameLayout cardContainer;

    /**
     * Filled in when the image finishes loading, or on demand from cardView by the button
     * handlers; the activity reads it through getImageTouchView.
     */
    protected ImageTouchView imageTouchView;

    /**
     * Null until the container's first layout, and again after clearMemory.
     */
    protected CardView cardView;

    /**
     * Filled from the default display's metrics in onCreateView.
     */
    protected DisplayMetrics displayMetrics2 = new DisplayMetrics();
    /**
     * Set by updateByPhotoSelected; the activity puts it in its result extras.
     */
    private boolean photoReplaced = false;

    protected ImageButton originalButton;
    protected ImageButton grayButton;
    protected ImageButton rotateButton;
    protected ImageButton flipButton;
    protected ImageButton replaceButton;

    protected Button doneButton;

    /**
     * Fetches the current cart item for this template on each call, so the warning reflects the
     * latest photo. Does nothing before cardView exists.
     */
    private void refreshWarning() {
        if (cardView != null) {
            // show warning if needed
            HolidayCardCart.CardItem item = HolidayCardCart.getInstance().getItemByTemplateID(templateId);
            boolean showWarning = cardView.getWarningMessagePhoto(item);
            cardView.showWarnning(showWarning);
        }
    }

    /**
     * Only the four image-edit buttons are switched. Replace and Done are left alone, so they stay
     * usable while loading and after a failed load.
     */
    private void setEditButtonsEnabled(boolean enabled) {
        if (originalButton != null) {
            originalButton.setEnabled(enabled);
        }
        if (grayButton != null) {
            grayButton.setEnabled(enabled);
        }
        if (rotateButton != null) {
            rotateButton.setEnabled(enabled);
        }
        if (flipButton != null) {
            flipButton.setEnabled(enabled);
        }

    }

    /**
     * Unbind the card view's drawables and set the card view to null for GC.
     *
     */
    public void clearMemory() {
        // Returning early on null means repeated calls, or calls before the card view exists, do
        // nothing.
        if (cardView == null) {
            return;
        }

        unbindDrawables(cardView);
        cardView = null;
    }

    public ImageTouchView getImageTouchView() {
        return imageTouchView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public boolean isPhotoReplaced() {
        return photoReplaced;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_holidaycard_editor, container, false);

        progressBar = (ProgressBar) rootView.findViewById(R.id.loading);

        cardContainer = (FrameLayout) rootView.findViewById(R.id.layout_container);

        // Read the screen metrics
        WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics2);

        // Waits for the first layout pass so the container has a measured size to give the card as
        // its limits.
        cardContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the card is built only once. Below API 16
                // (Jelly Bean) only the older removeGlobalOnLayoutListener name exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    cardContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    cardContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                HolidayCardTemplateManager manager = HolidayCardTemplateManager.getInstance();
                CardTemplate template = manager.getHolidayCardTemplate(templateId);
                // The container's measured width and height are the card's maximum bounds; this
                // overload leaves photo clicking and the text border off.
                cardView = CardViewFactory.getInstance().getView(getActivity(), template, cardContainer.getMeasuredWidth(),
                        cardContainer.getMeasuredHeight(), new CardView.ImageLoadListener() {
                            @Override
                            public void onImageLoadingComplete(CardView card) {
                                progressBar.setVisibility(View.GONE);
                                cardContainer.setVisibility(View.VISIBLE);
                                imageTouchView = cardView.getImageTouchView();
                                imageTouchView.setImageChangeListener((HoliayCardEditorActivity) getActivity());

                                // The warning is checked only once an image has loaded.
                                refreshWarning();

                                setEditButtonsEnabled(true);

                            }

                            @Override
                            public void onImageLoadingFailed(CardView card) {
                                progressBar.setVisibility(View.GONE);
                                cardContainer.setVisibility(View.VISIBLE);
                                setEditButtonsEnabled(false);

                            }

                            @Override
                            public void onImageLoadingStarted(CardView card) {
                                progressBar.setVisibility(View.VISIBLE);
                                cardContainer.setVisibility(View.INVISIBLE);
                                setEditButtonsEnabled(false);
                            }
                        });
                cardView.enableTouch(true);
                // Index 0 places the card behind any children already in the container.
                cardContainer.addView(cardView, 0);
                // Layout params are read after addView; FrameLayout gives its children
                // FrameLayout.LayoutParams, and setting them again applies the centered gravity.
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) cardView.getLayoutParams();
                if (lp != null) {
                    lp.gravity = Gravity.CENTER;
                    cardView.setLayoutParams(lp);
                }
            }
        });

        originalButton = (ImageButton) rootView.findViewById(R.id.button_original);
        if (originalButton != null) {
            originalButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // If the image view has not been picked up yet, it is taken from the card. The
                    // activity is marked dirty even when no image view was found.
                    if (imageTouchView == null) {
                        imageTouchView = cardView.getImageTouchView();
                    }
                    if (imageTouchView != null) {
                        imageTouchView.filterEffectOriginalBitmap();
                    }
                    ((HoliayCardEditorActivity) getActivity()).setDirty(true);
                }
            });
        }

        grayButton = (ImageButton) rootView.findViewById(R.id.button_gray);
        if (grayButton != null) {
            grayButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Same lazy lookup as the Original button, followed by the grayscale filter.
                    if (imageTouchView == null) {
                        imageTouchView = cardView.getImageTouchView();
                    }
                    if (imageTouchView != null) {
                        imageTouchView.filterEffectGrayBitmap();
                    }
                    ((HoliayCardEditorActivity) getActivity()).setDirty(true);
                }
            });
        }

        rotateButton = (ImageButton) rootView.findViewById(R.id.button_rotate);
        if (rotateButton != null) {
            rotateButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Same lazy lookup, then a 90-degree counter-clockwise rotation.
                    if (imageTouchView == null) {
                        imageTouchView = cardView.getImageTouchView();
                    }
                    if (imageTouchView != null) {
                        imageTouchView.rotateCCW90();
                    }
                    ((HoliayCardEditorActivity) getActivity()).setDirty(true);
                }
            });
        }

        flipButton = (ImageButton) rootView.findViewById(R.id.button_flip);
        if (flipButton != null) {
            flipButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Same lazy lookup, then a horizontal flip.
                    if (imageTouchView == null) {
                        imageTouchView = cardView.getImageTouchView();
                    }
                    if (imageTouchView != null) {
                        imageTouchView.flipBitmapH();
                    }
                    ((HoliayCardEditorActivity) getActivity()).setDirty(true);
                }
            });
        }

        replaceButton = (ImageButton) rootView.findViewById(R.id.button_replace);
        if (replaceButton != null) {
            replaceButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // While the picked photo loads, the edit buttons stay disabled; they come back
                    // only if loading completes.
                    showSelectPhotoPicker(cardView, new CardView.PhotoLoadListener() {

                        @Override
                        public void onPhotoLoadingStarted(CardView card) {
                            setEditButtonsEnabled(false);
                        }

                        @Override
                        public void onPhotoLoadingFailed(CardView card) {
                            setEditButtonsEnabled(false);

                        }

                        @Override
                        public void onPhotoLoadingComplete(CardView card) {
                            setEditButtonsEnabled(true);
                        }
                    });
                }
            });
        }

        doneButton = (Button) rootView.findViewById(R.id.button_done);
        if (doneButton != null) {
            doneButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // saveCurrent clears the dirty flag, so the onBackPressed that follows skips
                    // the dialog and finishes with the result straight away.
                    if (imageTouchView == null) {
                        imageTouchView = cardView.getImageTouchView();
                    }
                    ((HoliayCardEditorActivity) getActivity()).saveCurrent();
                    getActivity().onBackPressed();
                }
            });
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The card's drawables are unbound only when the app-wide isResumed flag is set.
        if (PurpleRainApp.isResumed) {
            clearMemory();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Must be called before the view is laid out, because the layout callback and refreshWarning
     * both read templateId.
     */
    public void setTemplateID(String templateID) {
        this.templateId = templateID;
    }

    @Override
    protected void updateByPhotoSelected() {
        photoReplaced = true;
        if (cardView != null) {
            // If replace a new photo, reset edit info
            cardView.resetEditInfo();

            // Update warning sign
            refreshWarning();
        }
        ((HoliayCardEditorActivity) getActivity()).setDirty(true);

    }

}
