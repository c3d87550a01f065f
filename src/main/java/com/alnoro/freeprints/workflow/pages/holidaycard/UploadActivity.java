/*
 * Shows upload progress for holiday card photos held in the shared HolidayCardCart and moves on
 * once the current template's uploads are done. onResume sets the storage status text, registers
 * the media receiver and starts a 300 ms timer. On each tick the timer either ends the screen or
 * rebuilds cardItems and posts a list refresh to the main thread. onPause and onStop cancel the
 * timer and onPause unregisters the receiver, so each resume registers again and starts a new
 * timer. The adapter draws pending items, then one divider row, then uploaded items, and gives
 * failed uploads a retry or delete button.
 */
package com.alnoro.freeprints.workflow.pages.holidaycard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.utilities.networking.PhotoUploadScheduler;
import com.alnoro.freeprints.workflow.pages.account.SigninActivity;
import com.alnoro.freeprints.workflow.pages.holidaycard.finallize.HolidayCardShoppingCartActivity;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.HolidayCardCart;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.HolidayCardCart.CardItem;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.HolidayCardCart.PhotoItem;
import com.alnoro.freeprints.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.planetart.fpes.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * It is mainly used for HolidayCard photos(images) uploading management.
 */
@SuppressLint("NewApi")
public class UploadActivity extends FBYActivity{
	/**
	 * Replaced as a whole by refreshCardItems, which also runs on the timer thread, while the
	 * adapter reads it on the main thread.
	 */
	List<HolidayCardCart.CardItem> cardItems;
	private UploadListAdapter adapter;

	private TextView sdStatusText;

	private Timer timer;
	private ListView listView;
	
	/**
	 * Taken from the "returnToGoogleWallet" extra; when true, finished uploads end this screen
	 * with RESULT_OK instead of opening the cart.
	 */
	private boolean returnToWallet = false;
	private LayoutInflater inflater;
	private BroadcastReceiver mediaReceiver;
	private IntentFilter mediaFilter;
	/**
	 * Taken from the "templateID" extra and used only to ask the cart whether this template's
	 * uploads are complete.
	 */
	private String templateId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup errors are reported rather than thrown, so the screen can open without an adapter
		// on the list.
		try {
			Intent intent = getIntent();
			templateId = intent.getStringExtra("templateID");
			NavigationHelper.CommonSetActionbarIcon(this);
			setContentView(R.layout.upload_progress_activity);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			setTitle(R.string.activity_uploading);
			inflater = LayoutInflater.from(this);
			returnToWallet = getIntent().getBooleanExtra("returnToGoogleWallet", false);
			
			this.sdStatusText = (TextView) findViewById(R.id.text_sd_unmounted); 

			listView = (ListView) findViewById(R.id.listView_upload);
			if (listView != null) {
				refreshCardItems();
				adapter = new UploadListAdapter(UploadActivity.this);
				listView.setAdapter(adapter);
			}
		} catch (Exception e1) {
			ErrorReporter.sendExceptionToGA(e1);
		}

		// Reads the storage state again instead of relying on the broadcast's action, so the text
		// always matches the current state.
		mediaReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				try {
					String state = Environment.getExternalStorageState();
					if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(state)) {
						if (sdStatusText == null) return;		
						sdStatusText.setText(R.string.str_waiting_uploading);
						sdStatusText.setTextColor(Color.BLACK);
					} else {
						if (sdStatusText == null) return;		
						sdStatusText.setText(R.string.str_sd_card_unmounted);
						sdStatusText.setTextColor(Color.RED);
					}
				} catch (Exception e) {
				}
			}
		};
 
		mediaFilter = new IntentFilter();
		mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
		// Media mount broadcasts carry a file: data URI, so without this scheme the filter would
		// not match them.
		mediaFilter.addDataScheme("file");

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		NavigationHelper.CommonMenuCreation(menu, false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The Up arrow behaves exactly like Back; every other item goes to the shared menu
			// handler, and all items report as handled.
			onBackPressed();
		} else {
			NavigationHelper.CommangMenuOperation(this, this, 0, item);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		} catch (Exception e) {
		}
		// Pairs with the registration in onResume; the receiver is only registered while the
		// screen is resumed.
		unregisterReceiver(mediaReceiver);
	}

	@Override
	protected void onResume() {
		TrackerHelper.sendTaplyticsView(this, "HolidayCardUploadingProgress");
		// If reading the state throws, MEDIA_REMOVED is kept, so the unmounted warning is shown.
		String state = Environment.MEDIA_REMOVED;
		try {
			state = Environment.getExternalStorageState();
		} catch (Exception e) {
		}
		if (state != null && state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			if (sdStatusText != null) {
				sdStatusText.setText(R.string.str_waiting_uploading);
				sdStatusText.setTextColor(Color.BLACK);
			}
		} else {
			if (sdStatusText != null) {
				sdStatusText.setText(R.string.str_sd_card_unmounted);
				sdStatusText.setTextColor(Color.RED);
			}
		}
		registerReceiver(mediaReceiver, mediaFilter);
		// A new Timer is created on every resume; the one from the previous resume was cancelled
		// and cleared in onPause.
		startUploadPolling();
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Normally a no-op, because onPause has already cancelled and cleared the timer.
		try {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * there.
	 */
	private Handler handler2 = new Handler();

	private void startUploadPolling() {
		// Not a daemon timer, so its thread stays alive until cancel is called.
		timer = new Timer(false);
		TimerTask task = new TimerTask() {
			public void run() {
				try {
					HolidayCardCart cart = HolidayCardCart.getInstance();
					if (cart.isUploadDone_CurrentTemplate(templateId)) {
						try {
							// Cancelling from inside the task stops all later ticks; this tick
							// still finishes or navigates from the timer thread.
							timer.cancel();
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (returnToWallet) {
							setResult(Activity.RESULT_OK);
							finish();
						} else {
							openCartOrSignin();
						}
						return;
					} else {
						refreshCardItems();
					}
				} catch (Exception e1) {
					ErrorReporter.sendExceptionToGA(e1);
					// After an error this tick skips the list refresh, but the timer keeps running
					// and tries again 300 ms later.
					return;
				}

				try {
					// notifyDataSetChanged must run on the main thread, so it is posted rather
					// than called from the timer thread.
					handler2.post(new Runnable() {
						public void run() {
							try {
								adapter.notifyDataSetChanged();
							} catch (Exception e) {
							}
						}
					});
				} catch (Exception e1) {
				}
			}
		};
		// The first check runs 300 ms after the start and then every 300 ms.
		timer.schedule(task, 300, 300);
		// Starts the upload scheduler on every resume, together with the polling.
		PhotoUploadScheduler.sharedInstance().start();
	}

	/**
	 * Logged-in users go to the holiday card cart. Others go to sign-in with SelectPage 1 and
	 * ForwardPage set to ShoppingCartActivity's class name with the "com.alnoro.freeprints."
	 * prefix removed, giving "workflow.pages.shoppingcart.ShoppingCartActivity". The upload screen
	 * finishes in both cases.
	 */
	private void openCartOrSignin() {
		try {
			if (Account.hasLogin()) {
				Intent intent = new Intent();
				intent.setClass(this, HolidayCardShoppingCartActivity.class);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				startActivity(intent);
				overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
			} else {
				Bundle bundle = new Bundle();
				bundle.putInt("SelectPage", 1);
				Intent intent = new Intent(UploadActivity.this, SigninActivity.class);
				intent.putExtra("ForwardPage",
						ShoppingCartActivity.class.getName().replace("com.alnoro.freeprints.", ""));
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_left, R.anim.no_animation);
			}
			finish();
		} catch (Exception e) {
			ErrorReporter.sendExceptionToGA(e);
		}
	}

	/**
	 * Splits cart items by upload state and skips those without a photo. Pending A, done B and
	 * pending C become [A, C, divider, B]. The list always holds the blank divider, so it is never
	 * empty.
	 */
	private void refreshCardItems() {
		List<CardItem> itemsNotUploaded = new ArrayList<CardItem>();
		List<CardItem> itemsUploaded = new ArrayList<CardItem>();
		
		HolidayCardCart cart = HolidayCardCart.getInstance();
		List<CardItem> items = cart.getItems();

		for (CardItem item : items) {
			PhotoItem photoItem = item.getPhotoItem();
			if (photoItem == null) continue;
			if (!photoItem.uploadCompleted) {
				itemsNotUploaded.add(item);
			} else {
				itemsUploaded.add(item);
			}
		}
		List<CardItem> sortedList = new ArrayList<CardItem>();
		sortedList.addAll(itemsNotUploaded);
		// The empty CardItem is the divider row that getView draws as a separator.
		sortedList.add(new CardItem());
		sortedList.addAll(itemsUploaded);
		this.cardItems = sortedList;
	}

	class UploadListAdapter extends BaseAdapter {

		public UploadListAdapter(Context context) {
		}

		public int getCount() {
			if (cardItems != null) {
				return cardItems.size();
			}
			return 0;
		}

		public Object getItem(int position) {
			return cardItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * Rows whose photo id is null or empty cannot be selected; if the check throws, the row
		 * stays enabled.
		 */
		public boolean isEnabled(int position) {
			try {
				CardItem cardItem = (CardItem) getItem(position);
				String photoId = cardItem.getPhotoItemId();
				if (photoId == null || photoId.length() <= 0) {
					return false;
				}
			} catch (Exception e) {
			}
			return true;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				CardItem cardItem = (CardItem) getItem(position);
				PhotoItem p = cardItem.getPhotoItem();
				String photoId = cardItem.getPhotoItemId();
				String thumbnailURL = null;
				if (p != null) {
					// A non-empty preview URL is preferred over the photo's own uri for the
					// thumbnail.
					if (p.preview != null && !p.preview.isEmpty()) {
						thumbnailURL = p.preview;
					} else {
						thumbnailURL = p.uri;
					}
				}
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.upload_progress_list_item_uploading, parent, false);
				}
				// A row with no photo or an empty id is drawn only as the divider, with the item
				// layout and the button hidden.
				if (p == null || photoId.length() < 1) {
					convertView.findViewById(R.id.main_layout).setVisibility(View.GONE); 
					convertView.findViewById(R.id.btn_retry_delete).setVisibility(View.GONE); 
					convertView.findViewById(R.id.segment_spliter).setVisibility(View.VISIBLE); 
				} else {
					String uploadStatus = p.uri;
					convertView.findViewById(R.id.segment_spliter).setVisibility(View.GONE); 
					View main = convertView.findViewById(R.id.main_layout);
					main.setVisibility(View.VISIBLE);
					final AppCompatButton btn = (AppCompatButton) convertView.findViewById(R.id.btn_retry_delete);
					btn.setVisibility(View.GONE);
					TextView tvCompleted = (TextView) main.findViewById(R.id.upload_list_item_completed);

					if (p.uploadCompleted) {
						main.findViewById(R.id.upload_list_item_progressbar).setVisibility(View.GONE);
						tvCompleted.setText(R.string.str_upload_completed);
						tvCompleted.setVisibility(View.VISIBLE);
					} else {
						float progress = p.uploadProgress;
						// Progress below 0.01 counts as not started; otherwise it is shown as a
						// percentage, so 0.456 shows as 45.
						if (progress < 0.01f) {
							main.findViewById(R.id.upload_list_item_progressbar).setVisibility(View.GONE);
							tvCompleted.setText(R.string.str_waiting_to_upload);
							tvCompleted.setVisibility(View.VISIBLE);
						} else {
							main.findViewById(R.id.upload_list_item_progressbar).setVisibility(View.VISIBLE);
							tvCompleted.setVisibility(View.GONE);
							ProgressBar pb = (ProgressBar) main.findViewById(R.id.upload_list_item_progressbar);
							pb.setProgress((int) (progress * 100));
						}
						btn.setTag(cardItem);
						// Read as (status 2 and already retried) or status ≤ 1: then no button is
						// shown. Status 2 not yet retried gets Retry, and any status above 2 gets
						// Delete.
						if ((p.uploadStatus == 2) && (p.manuelRetried == true) || p.uploadStatus <= 1) {
							btn.setVisibility(View.GONE);
						} else {
							btn.setVisibility(View.VISIBLE);
							if (p.uploadStatus == 2) { 
								main.findViewById(R.id.upload_list_item_progressbar).setVisibility(View.GONE);
								tvCompleted.setText(R.string.TXT_UPLOADING_STATUS_FAILED);
								tvCompleted.setVisibility(View.VISIBLE);
								ViewCompat.setBackgroundTintList(btn,
										android.support.v4.content.ContextCompat.getColorStateList(UploadActivity.this,
												R.color.btn_default_holo_light_color));
								btn.setText(R.string.strRetry);
							} else { // failed
								tvCompleted.setText(R.string.TXT_UPLOADING_STATUS_FAILED);
								tvCompleted.setVisibility(View.VISIBLE);
								ViewCompat.setBackgroundTintList(btn,
										android.support.v4.content.ContextCompat.getColorStateList(UploadActivity.this,
												R.color.btn_default_holo_red_light_color));
								btn.setText(R.string.strDelete);
							}
							btn.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// Retry only sets manuelRetried, which hides the button on the
									// next redraw. Delete removes the photo from the cart,
									// rebuilds the list, then finishes with result code 3.
									v.setVisibility(View.GONE);
									CardItem cardItem = (CardItem) v.getTag();
									PhotoItem photo = cardItem.getPhotoItem();
									if (photo.uploadStatus == 2) {
										photo.manuelRetried = true;
									} else {
										HolidayCardCart cart = HolidayCardCart.getInstance();
										cart.deletePhotoItem(photo);
										try {
											refreshCardItems();
											if (adapter != null) {
												adapter.notifyDataSetChanged();
											}
										} catch (Throwable t) {
										}
										setResult(3);
										finish();
									}
								}
							});
						}
					}
					ImageView ImageViewThumbnail = (ImageView) main.findViewById(R.id.upload_list_item_thumbnail);
					if (ImageViewThumbnail != null) {
						// The tag lets the load listener find the card item from the view once the
						// image arrives.
						ImageViewThumbnail.setTag(cardItem);
						ImageViewThumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
						// A cached bitmap is shown directly. Otherwise the image is loaded and
						// saved on the photo item, so later redraws skip the load.
						if (p.thumbnail == null) {
							ImageViewThumbnail.setVisibility(View.GONE);
							final ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.loading);

							ImageLoader.getInstance().displayImage(thumbnailURL, ImageViewThumbnail,
									PurpleRainApp.getThumbnailDisplayOptions(), new SimpleImageLoadingListener() {

										@Override
										public void onLoadingStarted(String imageUri, View v) {
											progressBar.setVisibility(View.VISIBLE);
											ImageView imageView = (ImageView) v;
											imageView.setImageBitmap(null);
										}

										@Override
										public void onLoadingFailed(String imageUri, View v, FailReason failReason) {
											progressBar.setVisibility(View.GONE);
											v.setVisibility(View.VISIBLE);
										}

										@Override
										public void onLoadingComplete(String imageUri, View v, Bitmap loadedImage) {
											progressBar.setVisibility(View.GONE);
											v.setVisibility(View.VISIBLE);
											CardItem cardItem = (CardItem) v.getTag();
											if (cardItem == null) return;
											PhotoItem p = cardItem.getPhotoItem();
											if (p != null) {
												p.thumbnail = loadedImage;
											}
										}
									});
						} else {
							ImageViewThumbnail.setImageBitmap(p.thumbnail);
						}
					}
				}

				return convertView;
			} catch (Exception e) {
				ErrorReporter.sendExceptionToGA(e);
			}
			// Null is returned only when building the row threw an exception.
			return null;
		}

	}

}
