/*
 * Shows the home screen: it picks and decodes a background bitmap sized to the device, lays it
 * over the root layout with a bottom-aligned matrix, and turns the whole screen into a tap target
 * that starts photo selection. setupBackground must run after homeBackgroundView is found, because
 * it writes the decoded bitmap into it, and the global-layout listener then rescales that same
 * backgroundBitmap field on every layout pass. The earn-bonus panel opens the rewards or invite
 * pages for signed-in users and offers sign-up to everyone else. Sign-up sets
 * SigninActivity.loginFlag, which onResume later consumes to reopen the drawer. release drops the
 * bitmap and cancels the delayed click setup.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.utilities.networking.PromoOverlayController;
import com.alnoro.freeprints.workflow.pages.account.SigninActivity;
import com.alnoro.freeprints.workflow.pages.rewards.RewardsManager;
import com.planetart.fpes.R;

public class HomeFragment extends PhotoPickerLauncher  {
	ImageView homeBackgroundView;
	InviteEarnInfoDialog inviteDialog;
	
	RelativeLayout debugLogLayout;
	TextView debugLogView;
	Button debugLogClearBtn;
	/**
	 * Shared by setupBackground, the global-layout listener and release; while it is null no
	 * background is drawn and the listener returns at once.
	 */
	Bitmap backgroundBitmap;
	RelativeLayout rootLayout;
	LinearLayout earnBonusLayout;
	/**
	 * Runs the delayed root click setup; release removes all of its pending callbacks.
	 */
	private Handler handler = new Handler();
	/**
	 * Decodes a resource at the given inSampleSize. When recer is true, any exception or
	 * OutOfMemoryError retries with the sample doubled, e.g. 2, then 4, then 8, and the first
	 * bitmap that decodes is returned. With recer false a failure yields null, and every retry
	 * passes true.
	 */
	private Bitmap decodeBitmapWithSampling(int resId,int sample,boolean recer){
		Bitmap temp=null;
		try {
			BitmapFactory.Options option=new BitmapFactory.Options();
			option.inSampleSize=sample;
			 temp=BitmapFactory.decodeResource(getResources(), resId, option);
			 return temp;
		} catch (Exception e) {
			if(recer)
			  temp=decodeBitmapWithSampling(resId, sample*2, true);
			
		}catch (OutOfMemoryError e) {
			// Requests a collection before the retry so the smaller decode has a better chance of
			// finding memory.
			System.gc();	
               if(recer)
                temp=decodeBitmapWithSampling(resId, sample*2, true);
              return temp;
        }
		return temp;
	
	}
	
	
	/**
	 * Chooses inSampleSize by comparing the screen's pixel count with a quarter and a sixteenth of
	 * option.outWidth*outHeight, then decodes into backgroundBitmap. The first attempt (isRec
	 * true) uses samples 1, 2 or 4. A failure retries once with isRec false, which doubles them to
	 * 2, 4 or 8, and a second failure leaves backgroundBitmap as it was.
	 */
	private void decodeBackgroundBitmap(DisplayMetrics displayMetrics,BitmapFactory.Options option,boolean isRec,int background){
		try {
			
			if(displayMetrics.widthPixels * displayMetrics.heightPixels >  ((option.outWidth * option.outHeight) / 4)) {
				option.inSampleSize = 1 * ((isRec) ? 1 : 2);			
				backgroundBitmap = BitmapFactory.decodeResource(getResources(), background, option);
			} else if (displayMetrics.widthPixels * displayMetrics.heightPixels >  ((option.outWidth * option.outHeight) / 16)) {
				// The flipped condition (!isRec ? 2 : 1) gives the same doubling as the other
				// branches.
				option.inSampleSize = 2 * ((!isRec) ? 2 : 1);									
				backgroundBitmap = BitmapFactory.decodeResource(getResources(), background, option);
			} else {
				option.inSampleSize = 4 * ((isRec) ? 1 : 2);									
				backgroundBitmap = BitmapFactory.decodeResource(getResources(), background, option);
			}
		} catch (Exception e) {
			if(isRec)
			decodeBackgroundBitmap(displayMetrics, option, false,background);
			
		}catch (OutOfMemoryError e) {
			System.gc();	
			
			  if(isRec)
				  decodeBackgroundBitmap(displayMetrics, option, false,background);
              
           
        }
	
	}
	/**
	 * Chooses the background for the device class and, in the DE region, raises parentView with a
	 * bottom margin. Phones under 6 inches that are not possible tablets go through the
	 * device-type switch; every other device gets the homebackgroundipad or default artwork.
	 */
	private void setupBackground(View parentView) {		
		double screenInches = ((PurpleRainApp)getActivity().getApplication()).getTabletScreenSize();
		DisplayMetrics displayMetrics = PurpleRainApp.getLastInstance().getResources().getDisplayMetrics();
		
		int background = R.drawable.homebackground;
		if (!PurpleRainApp.getLastInstance().isPossibleTabletDevice() && !(screenInches >= 6.0)) {
	    	BitmapFactory.Options option = new BitmapFactory.Options();
	        option.inJustDecodeBounds = false;

	        switch (com.alnoro.wrenda.commonlibrary.tools.DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
	        	case PHONE_3_5:
	        		background = R.drawable.homebackground3_5;
	        		
	        		if (RegionConfig.isDE()) {
	        			// The margin is the part of the screen height left below the factor's
	        			// share, less 40 dp, and only a positive result is applied.
	        			int offset = (int)(displayMetrics.heightPixels - (displayMetrics.heightPixels * 0.92788464f)) - AndroidUtils.dipToPixels(40);      			
	        			if (offset > 0 && parentView != null) {
	        				// The cast assumes parentView sits inside a RelativeLayout; any other
	        				// parent type throws ClassCastException here.
	        				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) parentView.getLayoutParams();
	        				params.bottomMargin = offset;
	    	        		parentView.setLayoutParams(params);
						}
	        		}
	        		break;
	            case DEFAULT:
	        		if (RegionConfig.isDE()) {
	        			// Worked example: heightPixels 1920 times 0.8958333 is 1720, and 1920 -
	        			// 1720 = 200. If dipToPixels(40) returns 120, the bottom margin becomes 80
	        			// pixels.
	        			int offset = (int)(displayMetrics.heightPixels - (displayMetrics.heightPixels * 0.8958333f)) - AndroidUtils.dipToPixels(40);
	        			
	        			if (offset > 0 && parentView != null) {
	        				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) parentView.getLayoutParams();
	        				params.bottomMargin = offset;
	    	        		parentView.setLayoutParams(params);
						}
	        		}
	                break;  
				case PHONE_1x2:
					background = R.drawable.homebackground_s8;
					
					if(RegionConfig.isDE()) {
						int offset =  (int) (displayMetrics.heightPixels - (displayMetrics.heightPixels * 0.9041916f)) - AndroidUtils.dipToPixels(40);
						
						if (offset > 0 && parentView != null) {
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)parentView.getLayoutParams();
							params.bottomMargin = offset;
							parentView.setLayoutParams(params);
						}
					}
					break;
				default:
					background = 0;
					break;
	        }

			decodeBackgroundBitmap(displayMetrics, option, true, background);
	    }
		else {
			// Exact float comparison: only a ratio equal to 1.3333334f selects the
			// homebackgroundipad artwork.
			if (PurpleRainApp.getLastInstance().getScreenRatio() == 1.3333334f) {					
				if (RegionConfig.isDE()) {
					int offset = (int)(displayMetrics.heightPixels - (displayMetrics.heightPixels * 0.9140625f)) - AndroidUtils.dipToPixels(40);
					
					if (offset > 0 && parentView != null) {
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) parentView.getLayoutParams();
						params.bottomMargin = offset;
		        		parentView.setLayoutParams(params);
					}
				}
				
				
				try {
					backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.homebackgroundipad);	
				} catch (OutOfMemoryError outOfMemoryError) {
					backgroundBitmap = decodeBitmapWithSampling(R.drawable.homebackgroundipad,2,true);
				}					
			}
			else {					
				if (RegionConfig.isDE()) {
					int offset = (int)(displayMetrics.heightPixels - (displayMetrics.heightPixels * 0.8958333f)) - AndroidUtils.dipToPixels(40);
					
					if (offset > 0 && parentView != null) {
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) parentView.getLayoutParams();
						params.bottomMargin = offset;
		        		parentView.setLayoutParams(params);
					}
				}
				
				try {
					backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.homebackground);		
				} catch (OutOfMemoryError outOfMemoryError) {
					backgroundBitmap = decodeBitmapWithSampling(R.drawable.homebackground,2,true);
				}				
			}
	    }
		
		// Stays null if every decode failed, and the view then keeps whatever the layout gave it.
		if (backgroundBitmap != null) {
			homeBackgroundView.setImageBitmap(backgroundBitmap);		
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.welcome_home_fragment, container, false);
		
		// The debug log panel exists only in some layouts, so its text view and clear button are
		// wired only when the panel is found.
		debugLogLayout = (RelativeLayout)v.findViewById(R.id.debuglogLayout);
		if (debugLogLayout != null) {
			debugLogView = (TextView)v.findViewById(R.id.debuglogView);
			debugLogClearBtn = (Button)v.findViewById(R.id.debuglogClearBtn);
			debugLogClearBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Clearing the log and then re-reading it keeps the panel's text in step with
					// Logger2.
					Logger2.clearScreenLog();
					debugLogView.setText(Logger2.getScreenLog());
				}
			});
		}
		openDebugWindow();
		
		((PurpleRainApp)getActivity().getApplication()).getTabletScreenSize();		

	 	homeBackgroundView = (ImageView)v.findViewById(R.id.homeBackgroundView);
	 	
	 	// Loading the right background
	 	earnBonusLayout = (LinearLayout)v.findViewById(R.id.earn_bonus_layout);
	 	// Runs before the root layout listener is registered, so backgroundBitmap is already set
	 	// when the first layout pass scales it.
	 	setupBackground(earnBonusLayout);	
	 	
	 	rootLayout=(RelativeLayout)v.findViewById(R.id.root_layout);
		if(rootLayout!=null){
			// Fires on every layout pass, so the matrix is recomputed whenever the root layout's
			// size changes.
			rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					if(backgroundBitmap==null)
						return;
					
					// scale the background to fill the root layout, aligned to its bottom
					float wi=rootLayout.getWidth();
					float he=rootLayout.getHeight();
					float iw=backgroundBitmap.getWidth();
					float ih=backgroundBitmap.getHeight();
					float scaledWidth;
					float scaledHeight;
					// Worked example: a 1080x1920 root (ratio 0.5625) and a 1000x1000 bitmap
					// (ratio 1) take this branch. The height is fitted to give 1920x1920 at scale
					// 1.92, and the x shift of (1080-1920)/2 = -420 centres the image while
					// cropping both sides.
					if((wi/he)<(iw/ih)){
						scaledWidth=he*iw/ih;
						scaledHeight=he;
						

					}else{
						scaledWidth=wi;
						scaledHeight=ih*wi/iw;
						
					}
					float scale=scaledWidth/iw;
					Matrix matrix=new Matrix();
					matrix.reset();  
					matrix.postScale(scale, scale);
					// Moving down by the leftover height puts the image's bottom edge on the
					// root's bottom edge, and the x shift centres it.
					matrix.postTranslate((wi-scaledWidth)/2,(he-scaledHeight));
					homeBackgroundView.setImageMatrix(matrix);
					homeBackgroundView.setImageBitmap(backgroundBitmap);
					

				}
			});
			
		}
		
		// The whole screen in the home fragment can be clicked like the photo picker
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// The root becomes a photo-picker tap target only after 800 ms, and release
				// cancels this runnable if it has not yet run.
				if(rootLayout!=null){
					rootLayout.setOnClickListener(new View.OnClickListener() {
		
						@Override
						@SuppressLint("ParserError")
						public void onClick(View arg0) {
							PhotoPickerLauncher.startSelectPhoto(getActivity());
						}
					});
				}
			}
		
		}, 800);
		
		// Signed-in users go straight to rewards or invite-and-earn, as RewardsManager decides.
		// Everyone else gets a sign-up prompt, and RemoteConfig switches its wording to the
		// rewards text.
		earnBonusLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Assumes the host activity is StartActivity; onResume makes the same cast.
				final StartActivity activity = (StartActivity) getActivity();
				if (Account.hasLogin()) {
				    if (RewardsManager.getInstance().showRewardsInsteadOfInvite())
				        activity.callRewardOperation();
				    else
					activity.showInviteAndEarnFragment();
				}
				else {
				    // Build dialog with invite & earn message
				    int title = R.string.INVITE_EARN_MESSAGE_TITLE;
				    int message = R.string.INVITE_EARN_MESSAGE_BODY;
				    if (RemoteConfig.isShowRewardsOrInviteEarnMessage()){
				        title = R.string.REWARDS_MESSAGE_TITLE;
                        message = R.string.IREWARDS_MESSAGE_BODY;
				    }
				    final android.support.v7.app.AlertDialog theDialog = new android.support.v7.app.AlertDialog.Builder(activity)
				    .setTitle(title)
				    .setMessage(message)
				    .setPositiveButton(R.string.TXT_SIGN_UP, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				            // Go to sign up page
				            Intent intent=new Intent(activity,SigninActivity.class);
				            // loginFlag tells onResume, when the user comes back here, to clear it
				            // and call backHomeFragmentOpenDraw.
				            intent.putExtra("SelectPage", 0);
				            SigninActivity.loginFlag = true;
				            startActivity(intent);
											activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				        }
				    })
				    .setNegativeButton(R.string.TXT_NO_THANKS,null)
				    .create();
				    theDialog.show();
				    
				    // setBreakStrategy exists only from API 23, and the message view can be found
				    // only after show() has built the dialog's content.
				    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
				        TextView messageView = (TextView)theDialog.findViewById(android.R.id.message); 
				        if(messageView != null)
				            messageView.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
				      
				    }
				    }
			}
		});
		
		return v;
	}

	@Override
	protected void release() {
		if(backgroundBitmap!=null){
			
			backgroundBitmap=null;
		}
		
		// A null token removes every pending callback and message, including the delayed root
		// click setup.
		if (handler != null)
            handler.removeCallbacksAndMessages(null);

	}
	@Override
	public void onDestroy(){
		// Dismissing a showing dialog before the fragment is destroyed keeps its window from
		// outliving the activity.
		if(inviteDialog!=null&&inviteDialog.isShowing()){
			inviteDialog.dismiss();
		}
		super.onDestroy();
	}
	@Override
	public void onResume() {
		super.onResume();
		
		// Re-checks Logger2.verbose on each resume, so a change to verbose logging shows when the
		// screen returns.
		openDebugWindow();
		try {		
			// A failing promo overlay is only logged, so the rest of resume still runs.
			PromoOverlayController.getInstance().showPromoOverlayDialog(getActivity());
		} catch (Exception e) {			
			e.printStackTrace();
		}
		
		((StartActivity)getActivity()).requestPO();

		// hide soft input method
		try {
		    // getView() or the window token may be unavailable here, and any exception is caught
		    // so resume continues.
		    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
		// The flag is cleared before use, so the drawer opens only once for each sign-up round
		// trip.
		if(SigninActivity.loginFlag){
			SigninActivity.loginFlag = false;
			
			((StartActivity)getActivity()).backHomeFragmentOpenDraw();
		}
		}  catch (Exception e) {			
			e.printStackTrace();
		}
	}
	
	/**
	 * When Logger2.verbose is set, shows the debug panel with the current screen log and keeps it
	 * updated through a log observer; otherwise hides it. Does nothing when the layout has no
	 * panel.
	 */
	public void openDebugWindow() {
		if (debugLogLayout != null) {
			if (Logger2.verbose) {
				debugLogLayout.setVisibility(View.VISIBLE);
				debugLogView.setText(Logger2.getScreenLog());
				Logger2.addScreenLogObserver(new Logger2.ScreenLogObserver() {
					
					@Override
					public void onLogChanged() {
						// Hands the text update to PurpleRainApp.postInMainQuery instead of
						// changing the TextView inside the observer callback.
						PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
							@Override
							public void run() {
								debugLogView.setText(Logger2.getScreenLog());
							}
						});
					}
				});
			}
			else {
				debugLogLayout.setVisibility(View.GONE);
			}
		}
	}
	
}
