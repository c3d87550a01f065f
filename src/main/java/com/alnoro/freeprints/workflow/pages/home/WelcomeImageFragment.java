/*
 * Shows one welcome-screen background bitmap scaled to cover its root layout, then places buttons
 * sized from that layout for the current welcome stage. newInstacne stores the bitmap, context and
 * stage on the new fragment. onCreateView inflates the page and registers a one-shot global layout
 * listener, because the root layout's size is only known after layout. That listener builds the
 * image matrix, then sets up either the continue and product-info buttons (BEGIN_PRODUCTINFO) or
 * the website block (BEGIN). The continue buttons send tracking views, clear
 * StartActivity.isWelcomeShowing and finish the host activity. onDestroy recycles the bitmap, so
 * the fragment owns it from creation on.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alnoro.freeprints.BaseFragment;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.helper.NetworkHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.workflow.pages.welcome.WelcomeResource;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.planetart.fpes.R;

public class WelcomeImageFragment extends BaseFragment {
	/**
	 * Decides which buttons the layout listener reveals; any stage other than BEGIN_PRODUCTINFO or
	 * BEGIN gets only the image.
	 */
	public WelcomeResource.WelcomeStep welcomeStep;
	/**
	 * Owned by this fragment: recycled and nulled in onDestroy, after which the layout listener
	 * returns early.
	 */
	private Bitmap backgroundBitmap;
	public Context mContext;

	@Override
	protected void release() {

	}

	/**
	 * The arguments bundle gets the resource id and stage name, while the context, bitmap and
	 * stage are set as plain fields. Only the bundle is carried into a fragment the framework
	 * recreates on its own.
	 */
	public static WelcomeImageFragment newInstacne(Context mContext, WelcomeResource.WelcomeImage currentImageBg, Bitmap bitmap) {
		WelcomeImageFragment f = new WelcomeImageFragment();

		Bundle args = new Bundle();
		args.putInt("BackgroundResourceID", currentImageBg.resourceId);
		args.putString("shownButton",currentImageBg.stage.name());
		f.setArguments(args);

		f.mContext = mContext;
		f.loadBitmap(mContext, bitmap);

		f.welcomeStep = currentImageBg.stage;
		return f;
	}

	/**
	 * A null bitmap is ignored, leaving any bitmap already held in place.
	 */
	public void loadBitmap(Context mContext, Bitmap bitmap){
		if(bitmap!=null){
			this.backgroundBitmap = bitmap;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater mInflater,
                                           ViewGroup mContainer, Bundle savedInstanceState) {
		View view = mInflater.inflate(R.layout.welcome_imageview, mContainer, false);
		final ImageView welcomeBG = (ImageView) view.findViewById(R.id.welcome_webview_detail);
		if (welcomeBG != null) {
            try {
                // screenWidth is used only for the continue button's width; the image and other
                // sizes come from the root layout's measured size.
                DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
                final int screenWidth = displayMetrics.widthPixels;
                final int screenHeight = displayMetrics.heightPixels;

                final RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.root_layout);
                if (layout != null) {
                    // Final reference the listener uses to look up the stage buttons after layout.
                    final View finalView = view;
                    ViewTreeObserver observer = layout.getViewTreeObserver();
                    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The listener removes itself on first call so the matrix and margins
                            // are computed once. Jelly Bean and later use
                            // removeOnGlobalLayoutListener; older releases only have
                            // removeGlobalOnLayoutListener.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                            // No bitmap was supplied, or it was recycled in onDestroy before
                            // layout ran.
                            if (backgroundBitmap == null) return;
                            boolean widthNomatch = false;
                            float finalWidth;
                            float finalHeight;
                            float layoutWidth = layout.getWidth();
                            float layoutHeight = layout.getHeight();
                            float bitmapWidth = backgroundBitmap.getWidth();
                            float bitmapHeight = backgroundBitmap.getHeight();
                            // fill the layout height, or its width when the layout is relatively wider than the bitmap
                            if ((layoutWidth / layoutHeight) <= (bitmapWidth / bitmapHeight)) {
                                // Example: layout 1000x2000 (ratio 0.5), bitmap 600x1000 (ratio
                                // 0.6). finalWidth = 2000*600/1000 = 1200 and finalHeight = 2000,
                                // so scale = 2. The image is shifted by (1000-1200)/2 = -100 and
                                // cropped by 100 px on each side.
                                finalWidth = layoutHeight * bitmapWidth / bitmapHeight;
                                finalHeight = layoutHeight;
                            } else {
                                // Example: layout 1000x1000, bitmap 600x1000. finalHeight =
                                // 1000*1000/600 ≈ 1666.7 and finalWidth = 1000. The image is
                                // anchored at the top and about 666.7 px is cropped at the bottom.
                                widthNomatch = true;
                                finalHeight = bitmapHeight * layoutWidth / bitmapWidth;
                                finalWidth = layoutWidth;
                            }
                            float scale = finalWidth / bitmapWidth;
                            Matrix mMatrix = new Matrix();
                            mMatrix.reset();
                            mMatrix.postScale(scale, scale);
                            // Zero when the height is filled. When the width is filled,
                            // finalHeight exceeds the layout height, so this is negative: the
                            // amount cropped below the layout.
                            float remainHeight = layoutHeight - finalHeight;
                            if (!widthNomatch) {
                                // remainHeight is zero in this branch, so the vertical offset is 0
                                // in both branches and only the horizontal centring differs.
                                mMatrix.postTranslate((layoutWidth - finalWidth) / 2.0f, remainHeight);
                            } else {
                                mMatrix.postTranslate((layoutWidth - finalWidth) / 2.0f, 0);
                            }
                            welcomeBG.setImageMatrix(mMatrix);
                            welcomeBG.setImageBitmap(backgroundBitmap);
                            // The ImageView is forced to the layout's exact pixel size with no
                            // side margins, so the matrix offsets above are measured from the
                            // layout's left and top edges.
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) welcomeBG.getLayoutParams();
                            params.leftMargin = 0;
                            params.rightMargin = 0;
                            int viewWidth = (int) layoutWidth;
                            int viewHeight = (int) layoutHeight;
                            params.width = viewWidth;
                            params.height = viewHeight;
                            welcomeBG.setLayoutParams(params);
                            welcomeBG.setImageBitmap(backgroundBitmap);

                            if (welcomeStep == WelcomeResource.WelcomeStep.BEGIN_PRODUCTINFO) {
                                Button btnContinue = (Button) finalView.findViewById(R.id.welcome_contineu_button);
                                if (btnContinue != null) {
                                    RelativeLayout.LayoutParams mLayoutParams = (RelativeLayout.LayoutParams) btnContinue.getLayoutParams();
                                    // Example for a 2000 px tall layout: bottom margin 80 px and
                                    // height 2000/11 = 181 px plus 2 dp. The 45 dp cap below then
                                    // usually takes over.
                                    mLayoutParams.bottomMargin = (int) (0.04 * (double) viewHeight);
                                    mLayoutParams.height = viewHeight / 11 + AndroidUtils.dipToPixels(2);
                                    // 80% of the full screen width, not of the layout width.
                                    mLayoutParams.width = (int) (screenWidth * 0.8);
                                    int maxHeight = DeviceUtils.dipToPixels(getContext(), 45f);
                                    if (mLayoutParams.height > maxHeight) {
                                        mLayoutParams.height = maxHeight;
                                    }

                                    // When the image is cropped at the bottom, half of the
                                    // negative remainHeight lowers the margin, and a fifth of the
                                    // button height is then added back.
                                    if (widthNomatch) {
                                        mLayoutParams.bottomMargin =
                                                (int) (mLayoutParams.bottomMargin + remainHeight / 2.0f);
                                        mLayoutParams.bottomMargin =
                                                mLayoutParams.bottomMargin + mLayoutParams.height / 5;
                                    }
                                    btnContinue.setLayoutParams(mLayoutParams);
                                    // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the text is 30% of
                                    // the final button height in pixels.
                                    btnContinue.setTextSize(0, (int) (mLayoutParams.height * 0.30));
                                    btnContinue.setGravity(Gravity.CENTER);
                                    btnContinue.setVisibility(View.VISIBLE);
                                    btnContinue.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Records the home views and clears the welcome flag
                                            // before finishing the host activity.
                                            TrackerHelper.sendTaplyticsView(mContext, "Welcome Home A");
                                            TrackerHelper.sendView(getActivity(), "Welcome Home A");
                                            TrackerHelper.sendView(getActivity(), "and_home");
                                            TrackerHelper.sendView(getActivity(), "com_home");
                                            StartActivity.isWelcomeShowing = false;
                                            getActivity().finish();
                                        }
                                    });
                                }

                                final Button btnProductInfo = (Button) finalView.findViewById(R.id.welcome_product_info);
                                // Without this button the listener stops here; the continue button
                                // above is already set up.
                                if (btnProductInfo == null) {
                                    return;
                                }
                                RelativeLayout.LayoutParams mLayoutParams = (RelativeLayout.LayoutParams) btnProductInfo.getLayoutParams();
                                // Height 10% and bottom margin 13% of the layout height. On a
                                // bottom-cropped image the full negative remainHeight is added,
                                // unlike the half used for the continue button.
                                mLayoutParams.height = (int) (0.1 * viewHeight);
                                mLayoutParams.bottomMargin = (int) (viewHeight * 0.13);
                                if (widthNomatch) {
                                    mLayoutParams.bottomMargin =
                                            (int) (mLayoutParams.bottomMargin + remainHeight);
                                }
                                btnProductInfo.setLayoutParams(mLayoutParams);
                                btnProductInfo.setVisibility(View.VISIBLE);
                                btnProductInfo.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The dialog is opened only when this network check
                                        // returns true.
                                        if (NetworkHelper.checkNetworkAvailableAndAlert(mContext)) {
                                            // Dialogs are only shown while the fragment is
                                            // attached to an activity that is not finishing.
                                            if (getActivity() != null && !getActivity().isFinishing()) {
                                                try {
                                                    // The DE region shows OverlayInfoDialog; other
                                                    // regions show OverlayInfoDialog2. Every path hides
                                                    // the navigation bar again when the dialog goes
                                                    // away.
                                                    if (RegionConfig.isDE()) {
                                                        OverlayInfoDialog mOverlayInfoDialog = new OverlayInfoDialog(getActivity(), false, 0);
                                                        mOverlayInfoDialog.show();
                                                        // Jelly Bean MR1 and later use a dismiss listener;
                                                        // older releases get a cancel listener instead. Both
                                                        // are attached after show().
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                                            mOverlayInfoDialog.setOnDismissListener(
                                                                    new DialogInterface.OnDismissListener() {
                                                                        @Override
                                                                        public void onDismiss(DialogInterface dialog) {
                                                                            try {
                                                                                // The cast fails, or getActivity() is null, when the
                                                                                // host is not a WelcomeViewController or the
                                                                                // fragment is detached; either error is caught and
                                                                                // printed.
                                                                                WelcomeViewController activity =
                                                                                        ((WelcomeViewController) getActivity());
                                                                                activity.hideNavBar();
                                                                            } catch (Exception e) {
                                                                                ThrowableExtension.printStackTrace(e);
                                                                            }
                                                                        }
                                                                    });
                                                        } else {
                                                            mOverlayInfoDialog.setOnCancelListener(
                                                                    new DialogInterface.OnCancelListener() {
                                                                        @Override
                                                                        public void onCancel(
                                                                                DialogInterface dialogInterface) {
                                                                            try {
                                                                                WelcomeViewController activity =
                                                                                        ((WelcomeViewController) getActivity());
                                                                                activity.hideNavBar();
                                                                            } catch (Exception e) {
                                                                                ThrowableExtension.printStackTrace(e);
                                                                            }
                                                                        }
                                                                    });
                                                        }
                                                    } else {
                                                        OverlayInfoDialog2 mOverlayInfoDialog2 = new OverlayInfoDialog2(getActivity());
                                                        mOverlayInfoDialog2.show();
                                                        mOverlayInfoDialog2.setOnDismissListener(
                                                                new DialogInterface.OnDismissListener() {
                                                                    @Override
                                                                    public void onDismiss(DialogInterface dialog) {
                                                                        try {
                                                                            WelcomeViewController activity =
                                                                                    ((WelcomeViewController) getActivity());
                                                                            activity.hideNavBar();
                                                                        } catch (Exception e) {
                                                                            ThrowableExtension.printStackTrace(e);
                                                                        }
                                                                    }
                                                                });
                                                    }
                                                } catch (Exception e) {
                                                    // failures while showing the dialog are ignored
                                                }
                                            }

                                        }
                                    }
                                });
                            } else {
                                if (welcomeStep == WelcomeResource.WelcomeStep.BEGIN) {
                                    LinearLayout layoutWebsiteInfo = (LinearLayout) finalView.findViewById(R.id.website_layout);
                                    if (layoutWebsiteInfo == null) {
                                        return;
                                    }
                                    RelativeLayout.LayoutParams mLayoutParams = (RelativeLayout.LayoutParams) layoutWebsiteInfo.getLayoutParams();
                                    // Bottom margin is 4.6% of the layout height. When cropped,
                                    // half the negative remainHeight is added, plus half the
                                    // height these params hold before the new height is assigned
                                    // two lines below.
                                    mLayoutParams.bottomMargin = (int) (viewHeight * 0.046);
                                    if (widthNomatch) {
                                        mLayoutParams.bottomMargin = (int) (mLayoutParams.bottomMargin + remainHeight / 2.0f);
                                        mLayoutParams.bottomMargin = mLayoutParams.bottomMargin + mLayoutParams.height / 2;
                                    }
                                    // Height 8% of the layout height and width 70% of the layout
                                    // width.
                                    mLayoutParams.height = (int) (viewHeight * 0.08);
                                    mLayoutParams.width = (int) (viewWidth * 0.7);
                                    layoutWebsiteInfo.setLayoutParams(mLayoutParams);
                                    layoutWebsiteInfo.setVisibility(View.VISIBLE);

                                    Button STIbutton = (Button) finalView.findViewById(R.id.sti_button);
                                    STIbutton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Same exit as the continue button, tagged "Welcome
                                            // Home B".
                                            TrackerHelper.sendTaplyticsView(mContext, "Welcome Home B");
                                            TrackerHelper.sendView(getActivity(), "and_home");
                                            TrackerHelper.sendView(getActivity(), "com_home");
                                            TrackerHelper.sendView(getActivity(), "Welcome Home B");
                                            StartActivity.isWelcomeShowing = false;
                                            getActivity().finish();
                                        }
                                    });
                                }
                            }
                        }
                    });

                    // Returned with the listener pending; the image and buttons appear only after
                    // the first layout pass.
                    return view;
                }
            } catch (Exception | OutOfMemoryError e) {
                ThrowableExtension.printStackTrace(e);
            }
		}
		// Reached when the image view or root layout is missing, or setup threw; no layout
		// listener is active in those cases.
		return view;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		try{
			// Any bitmap passed to newInstacne is invalid once this runs, so callers must not
			// reuse it.
			if(backgroundBitmap!=null){
				backgroundBitmap.recycle();
				backgroundBitmap = null;
			}
		}catch(Exception e){
			ThrowableExtension.printStackTrace(e);
		}

	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
}
