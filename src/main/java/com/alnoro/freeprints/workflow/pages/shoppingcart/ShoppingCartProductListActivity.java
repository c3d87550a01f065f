/*
 * Shows the shopping cart as one list row per cart item and print size, prices each row, and lets
 * the user change a row's quantity or size or remove it. Rows are built by createRow from the
 * shared Cart singleton, both in onCreate and in the adapter's reloadRows. One list object backs
 * the adapter, and the running total lives on the activity. Quantity and size changes arrive
 * through setItemQuantity and addItemNewSize, which onResume registers with EditorActivity, and
 * all of them end in updateListItem. updateListItem finds its cart item through currentItemId, so
 * a button tap, image tap or long-press must set that first.
 */
package com.alnoro.freeprints.workflow.pages.shoppingcart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.Cart.CartItem;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.SizeTypeController;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.api.ServerUrls;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.tools.PromoOverlayDialog;
import com.alnoro.freeprints.workflow.pages.edit.EditorActivity;
import com.alnoro.freeprints.workflow.pages.edit.PhotoEditHelper;
import com.alnoro.freeprints.workflow.pages.selectsize.HelpListener;
import com.alnoro.freeprints.workflow.pages.selectsize.QuantityDialogFragment;
import com.alnoro.freeprints.workflow.pages.selectsize.SelectSizeActivity;
import com.alnoro.freeprints.workflow.pages.selectsize.SelectSizeHelpListener;
import com.planetart.fpes.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressLint({ "NewApi", "DefaultLocale" })
public class ShoppingCartProductListActivity extends FBYActivity implements SelectSizeHelpListener, HelpListener,
        ItemSizeListener {
    // Binds CartRow objects to list cells and applies quantity and size edits to both the rows and
    // the Cart. Its rows list is the activity's own list, passed in by onCreate, so clearing or
    // removing here changes the activity's rows too.
    class ProductListAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        private List<CartRow> rows = null;
        /**
         * ID of the cart item being edited; updateListItem looks the item up by this value, not by
         * the row index.
         */
        private String currentItemId="";
        public ProductListAdapter(Context context, List<CartRow> rows) {
            super();
            inflater = LayoutInflater.from(context);
            this.rows = rows;
        }
        /**
         * Rebuilds every row from the Cart and recomputes the activity's total from zero, because
         * each free-size row's price depends on its item's place in the cart.
         */
        private void reloadRows(boolean isReload){
        	Account.getFreeCount();
			rows.clear();
			total = 0.0f;
			List<CartItem> items = Cart.getInstance().getItems();
			int itemCount = 0;
			for (int i = 0; i < items.size(); ++i) {
				CartItem item = items.get(i);
				// Items with no sizes are not counted in the index passed to createRow. For items
				// A (has sizes), B (none), C (has sizes), A gets 1 and C gets 2+1-1 = 2.
				if (item.getSizeList().size() == 0) {
					++itemCount;
				}
				boolean isFirst = true;
				for (String size : item.getSizeList()) {
					CartRow row = createRow(item, size, i + 1 - itemCount);
					if (row!=null && row.quantity > 0) {
						rows.add(row);
					}
					isFirst = false;
				}
				// isFirst is still true only when the item had no sizes. The field is never reset
				// here, so it keeps the first such item ever found.
				if((firstEmptyItemIndex<0 ) && (isFirst)){
					firstEmptyItemIndex = i;
				}
			}
        }
        /**
         * Full refresh used after login, when the account's free count may have changed.
         */
        public void UpdateCartItms() {
			reloadRows(false);
			updateEmptyState();
			this.notifyDataSetChanged();
		}
        public void addListItem(String size,int quantity,String finish ,int index,int addIfFreePriceItemCount){
        	Logger2.d("test", "addListItem--->size = "+size+", index = "+index);
        	updateListItem(size, quantity, finish, index,addIfFreePriceItemCount,false);
        }
        public int getCount() {
            if (rows == null) {
                return (0);
            } else {
                return (rows.size());
            }
        }
        public Object getItem(int position) {
            // Returns the position itself, not the CartRow.
            return (position);
        }

        public long getItemId(int position) {
            return (position);
        }
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.shopping_cart_product_cell, parent, false);
            }
            try {
                final CartRow row = rows.get(position);

                // Group 0 appends the print label and group 1 the poster label. Group 2 replaces
                // the whole title with the standard title.
                String title = SizeTypeController.sharedController().getSizeTypeMiniShortTitle(row.sizeName) + " ";
				if (SizeTypeController.sharedController().getGroupType(row.sizeName) == 0) {
					title += RegionConfig.getString(R.string.TXT_PRINT);
				} else if (SizeTypeController.sharedController().getGroupType(row.sizeName) == 1) {
					title += RegionConfig.getString(R.string.TXT_POSTER);
				} else if (SizeTypeController.sharedController().getGroupType(row.sizeName) == 2) {
					title = SizeTypeController.sharedController().getSizeTypeStandardTitle(row.sizeName);
				}

                TextView titleLabel = (TextView)(convertView.findViewById(R.id.product_title));
                titleLabel.setText(title);

                SizeTypeController.isEaselType(row.sizeName);
				Button countButton = (Button)(convertView.findViewById(R.id.product_count));
				TextView priceLabel = (TextView)(convertView.findViewById(R.id.product_price));
								final String size = row.sizeName;
				countButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						String currentQuant = countButton.getText().toString();
						currentQuant.trim();
						if (currentQuant.equals("")) {
							return;
						}
						CartItem item = row.item;
						// Records which item is being edited so that the later quantity callback
						// into updateListItem finds it.
						currentItemId = item.getItemID();
						int quantity = Integer.parseInt(currentQuant);
						item.setQuantity(size, quantity, true);
						item.initEditInfo(size, new PhotoEditHelper.BitmapSize(item.getImageWidth(), item.getImageHeight()), false);

						// custom_argument carries the row position, which is the index that
						// updateListItem later uses.
						QuantityDialogFragment quantityPicker = new QuantityDialogFragment();
						Bundle bundle = new Bundle();
						bundle.putInt("custom_argument", position);
						bundle.putInt("max", 100);
						bundle.putDouble("price", 0.99);
						bundle.putString("size", size);
						// Wallet quantities are passed to the quantity picker divided by 4.
						int showQuantity = quantity;
						if (SizeTypeController.isWalletType(size)) {
							showQuantity /= 4;
						}
						bundle.putInt("quantity", showQuantity);
						// 0 means glossy finish; any other finish is sent as 1.
						bundle.putInt("glossy_matte", !row.finish.equals(Cart.glossyFinish) ? 1 : 0);
						// The forced-paid flag is only sent for sizes other than the free size
						// type.
						if(!size.equals(SizeTypeController.sharedController().getFreeSizeType())){
							bundle.putInt("force4x6Paid", item.getForcePaid());
						}
						// The picker gets the cart's remaining free quantity plus the free
						// quantity this item already uses.
						bundle.putInt("useQuantityRecord", Cart.getInstance().getRemainFreeQuartity() + item.getUseQuantityRecord());
						quantityPicker.setArguments(bundle);
						quantityPicker.show(getSupportFragmentManager(), "QuantityPickerDialog");
					}
				});

                if (row.quantity != 0) {
                    countButton.setText(String.valueOf(row.quantity));
                }

                // The price is rounded to two decimals in US format and then parsed back. For
                // example, 1.999 becomes "2.00", which gives 2.0. The comma replacement only
                // matters for text that is not in US format.
                String priceText = String.format(Locale.US, "%.2f", row.price);
                int quantity = 0;
                float price = 0;
                if (row.quantity != 0) {
                    String quantityText = String.valueOf(row.quantity);
                    quantityText.trim();
                    if (!quantityText.isEmpty()) {
                        quantity = Integer.valueOf(quantityText);
                    }
                }
                priceText.trim();
                if (!priceText.isEmpty()) {
                    price = Float.valueOf(priceText.replaceAll(",", "."));
                }
                // A free row with quantity 0 gets a disabled button. A free row with a quantity,
                // and every paid row, stays editable.
                if (price <= 0) {
                    priceLabel.setText(RegionConfig.getString(R.string.TXT_FREE));
                    if(quantity == 0){
                    	countButton.setEnabled(false);
                    }else{
                    	countButton.setEnabled(true);
                    }
                } else {
                	priceLabel.setText(RegionConfig.getRegionPrice(price));
                	countButton.setEnabled(true);
                }

                ImageView imgView = (ImageView) (convertView.findViewById(R.id.product_img));
                imgView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ShoppingCartProductListActivity.this, EditorActivity.class);
                        int pos = -1;
                        // CartRow does not override equals, so this finds the same row object,
                        // which still gives its current position after rows have moved.
                        for (int i = 0; i < rows.size(); i++) {
                            CartRow row2 = rows.get(i);
                            if (row2.equals(row)) {
                            	currentItemId = row2.item.getItemID();
                                pos = i;
                                break;
                            }
                        }
                        intent.putExtra("itemID", currentItemId);
                        intent.putExtra("item", pos);
                        intent.putExtra("size", size);
                        // Request code 102 makes onActivityResult refresh the list when the editor
                        // returns.
                        startActivityForResult(intent, 102);
                    }
                });
                final ProgressBar loadingBar = (ProgressBar) convertView.findViewById(R.id.loading);
                CartItem item = row.item;
                // The image view is hidden and the progress bar shown while the preview loads;
                // both are swapped back when loading completes.
                ImageLoader.getInstance().displayImage(item.getPreview(), imgView, PurpleRainApp.getThumbnailDisplayOptions(), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        view.setVisibility(View.INVISIBLE);
                        loadingBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        loadingBar.setVisibility(View.INVISIBLE);
                        view.setVisibility(View.VISIBLE);
                    }
                });
            } catch (Exception ex) {
                // Any failure while binding is reported, and the cell is returned as far as it was
                // filled.
                ErrorReporter.error(ex.toString());
            }
            return (convertView);
        }
        public void setCurrentItemID(String currentItemID){
        	this.currentItemId = currentItemID;
        }

        /**
         * Applies a new quantity, size or finish to the row at index. Quantity 0 removes that row,
         * and isCancle also removes the cart item once it has no prints left.
         */
        public void updateListItem(String slectedSize, int quantity, String apiSize, int index,int addIfFreePriceItemCount,boolean isCancle){
        	Logger2.d("test", "updateListItem--->size = "+slectedSize+", index = "+index);
        	try {
        		
        		String currentSize = rows.get(index).sizeName;
        		// If no item matches currentItemId, the cart is not changed and only the empty
        		// check and the redraw below run.
        		CartItem item = Cart.getInstance().getItemByItemID(currentItemId);
				
        		if(item != null){
        			// The free-use count is stored before any price is recalculated, because
        			// createRow reads it under the duplicate-free feature.
        			item.setUseQuantityRecord(addIfFreePriceItemCount);	
        			// A different size is written to the cart and all rows are rebuilt, so prices
        			// and positions come from createRow again.
        			if(!(currentSize.equalsIgnoreCase(slectedSize))){//new size
        				item.setQuantity(slectedSize, quantity, true);
        				item.initEditInfo(slectedSize, new PhotoEditHelper.BitmapSize(item.getImageWidth(), item.getImageHeight()), false);
        				item.setFinish(slectedSize, apiSize);
        				reloadRows(true);
        			}else{//old size
        				// The old price is read before the row changes, so the total can be
        				// adjusted by the difference.
        				float prePrice = Float.valueOf(String.valueOf(rows.get(index).price).replace(",", "."));
        				rows.get(index).quantity = quantity;
					float target = 0;
					if (RemoteConfig.isReady()) {
						// The free size with the forced-paid flag set is priced as if it had one
						// more print.
						if ((currentSize.compareToIgnoreCase(SizeTypeController
								.sharedController().getFreeSizeType()) == 0)
								&& item.getForcePaid() == 1) {
							target = RemoteConfig.getPrintPrice(slectedSize, quantity + 1);
						} else if (Account.isDuplicateFreeFeature()
								&& slectedSize.equals(SizeTypeController
										.sharedController()
										.getFreeSizeType())) {
							// Under the duplicate-free feature, only the prints beyond the free
							// count are charged. For example, quantity 5 with 3 free at 0.50 each
							// costs 1.00.
							if (quantity == addIfFreePriceItemCount) {
								target = 0;
							} else {
								target = (quantity - addIfFreePriceItemCount)
										* RemoteConfig
												.getSinglePrice(slectedSize);
							}
							total += target;
						} else {
							target = RemoteConfig.getPrintPrice(slectedSize, quantity);
							// Only the change is added. A row going from 2.00 to 3.00 raises the
							// total by 1.00.
							total += target - prePrice;
						}
						rows.get(index).price = target;
						rows.get(index).finish = apiSize;
        				}
        			}
        			// The row is removed before the cart size is deleted, and the remaining rows
        			// shift down one position.
        			if((quantity == 0)){
        				rows.remove(index);
        				Cart.getInstance().deleteItemSize(item, slectedSize);
        				// Only a long-press removal deletes the whole item, and only when none of
        				// its sizes has prints left.
        				if(isCancle && item.getAllSizePrintCount()<=0){
        					//delete item
        					Cart.getInstance().deleteItem(item);
        				}
                        // When the last row is gone, the activity goes to size selection and
                        // returns without redrawing.
                        if(rows.size() <= 0) {
                            openSizeSelect();
                            return;
                        }

        				// Removing a free-size row changes which items fall within the free count,
        				// so every row is repriced.
        				if(currentSize.compareToIgnoreCase(SizeTypeController.sharedController().getFreeSizeType()) == 0){
        					reloadRows(true);
        				}
        			}else{
        				// For a nonzero quantity, the new quantity, edit info and finish are
        				// written back to the cart item.
        				item.setQuantity(slectedSize, quantity, true);
        				item.initEditInfo(slectedSize, new PhotoEditHelper.BitmapSize(item.getImageWidth(), item.getImageHeight()), false);
        				item.setFinish(slectedSize, apiSize);
        			}
        		}
                if(rows.size() <= 0) {
                    openSizeSelect();
                    return;
                }
        	} catch (Exception e) {
                Exception ex = e;
        		ex.printStackTrace();
			}

        	// Runs after every successful edit that leaves rows behind, and also after a caught
        	// exception.
        	updateEmptyState();
        	this.notifyDataSetChanged();
        }
    	
    }
    // One list row: a cart item in one size, with its quantity, finish and computed price.
    class CartRow {
        public String sizeName;
        public String title;
        public String previewUrl;
        public CartItem item;
        public int quantity = 0;
        public float price = 0;
        public String finish;
        public CartRow() {
            super();
        }
    }

	ProductListAdapter adapter = null;
	private ListView listView;
    // Shared with the adapter; cleared in onDestroy.
    private ArrayList<CartRow> rows;
    // Sum of row prices; createRow adds to it and updateListItem adjusts it.
    private float total;
    // Index of the first cart item that has no sizes, or -1 if there is none.
    private int firstEmptyItemIndex;
    // Row picked by long-press, or -1 when there is none.
    private int selectedPosition;
    // Login state seen at creation, so onResume can tell when the user has logged in since.
    private boolean loggedIn = false;
	private TextView emptyText;
	private LinearLayout topLayout;
	private View footerView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shoppingcartproductlist);
		NavigationHelper.CommonSetActionbarIcon(this);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.listView = (ListView)findViewById(R.id.shopping_cart_product_ListView);

        rows = new ArrayList<CartRow>();
        total = 0;
        firstEmptyItemIndex = -1;
        
        if(Account.hasLogin()){
            this.loggedIn = true;
        }
        
        // Builds the initial rows the same way as reloadRows; itemCount and firstEmptyItemIndex
        // follow the same rules.
        List<CartItem> items = Cart.getInstance().getItems();
        
        Account.getFreeCount();
        int itemCount = 0;
        for (int i = 0; i < items.size(); ++i) {        	
        	CartItem item = items.get(i);
			if (item.getSizeList().size() == 0) {
				++itemCount;
			}
			boolean isFirst = true;
			for (String size : item.getSizeList()) {
				CartRow row = createRow(item, size, i + 1 - itemCount);
				if (row!=null && row.quantity > 0) {
					rows.add(row);
				}

				isFirst = false;
			}
			if((firstEmptyItemIndex<0 ) && (isFirst)){
				firstEmptyItemIndex = i;
			}
        }
        emptyText = (TextView)findViewById(R.id.no_products_subtotal);
        // Total prints across all items and sizes; items that have only zero quantities count as
        // empty.
        int count = 0;
		for (int i = 0; i < items.size(); ++i) {
			CartItem tempItem = items.get(i);
			for (String size : tempItem.getSizeList()) {
				count += tempItem.getQuantity(size);
			}
		}
        topLayout = (LinearLayout)findViewById(R.id.shopping_cart_top_layout);
        footerView = findViewById(R.id.shopping_cart_product_footer);
        // The adapter and long-press handler are set up only for a non-empty cart, so adapter
        // stays null otherwise.
        if((items.size() != 0) && (count != 0)){
        	emptyText.setVisibility(View.GONE);
        	topLayout.setVisibility(View.VISIBLE);
	        adapter = new ProductListAdapter(this, rows);
	        this.listView.setAdapter(adapter);
	
	        this.listView.setOnItemLongClickListener(new OnItemLongClickListener(){
	
	            @Override
	            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
	                selectedPosition = position;
					new AlertDialog.Builder(ShoppingCartProductListActivity.this).setItems(new String[] { getResources().getString(R.string.remove_from_cart) }, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0: {
								// The row's item ID is set first because updateListItem finds the
								// item by that ID. Quantity 0 with isCancle true removes the row
								// and, if the item has no prints left, the item.
								if (selectedPosition >= 0 && rows.size() > 0) {
									CartRow row = rows.get(selectedPosition);
									CartItem item = row.item;
									adapter.setCurrentItemID(item.getItemID());	
									adapter.updateListItem(row.sizeName, 0, item.getFinish(row.sizeName), selectedPosition,item.getUseQuantityRecord(),true);
									selectedPosition = -1;
								}
								dialog.dismiss();
							}
							}
						}
					}).create().show();
	                return true;
	            }
	        });
	        selectedPosition = -1;
	        setTitle(R.string.str_item_list);
        }else{
        	emptyText.setVisibility(View.VISIBLE);
        	topLayout.setVisibility(View.GONE);
        	
        }
	}
	
	
	// Builds and prices one row, or returns null when the item has quantity 0 in this size.
	// shouldUseFreeFirstIndx is the item's 1-based place among items that have sizes, and the
	// price it sets is also added to total.
	private CartRow createRow(CartItem item, String size, int shouldUseFreeFirstIndx) {
		CartRow row = new CartRow();
		row.item = item;
		row.previewUrl = item.getPreview();
		row.sizeName = size;
		row.finish = item.getFinish(size);
		int quantity = item.getQuantity(size);
		if(quantity == 0){
			return null;
		}
		row.quantity = quantity;

		// A 14-character name keeps its first 10 characters, then "..." and the size in
		// parentheses.
		String title = item.getName();
		int nameLength = 10;
		if (title.length() > nameLength) {
			title = title.substring(0, nameLength)+"...";
		}
		title += " ("+size+")";
		row.title = title;

        // Without remote config the row keeps price 0 and adds nothing to total.
        if (RemoteConfig.isReady()) {
			float single = RemoteConfig.getSinglePrice(size);
			int freeQuantity = RemoteConfig.getFreeNumbers(size, quantity);

			float target = 0;
			// Sizes other than the free size type are priced for the whole quantity.
			if(!size.equals(SizeTypeController.sharedController().getFreeSizeType())){
				target = RemoteConfig.getPrintPrice(size, quantity);
			}

			else {
				int freeCount = Account.getFreeCount();
				int payedItemIncrement = 0;

				// the free quantity cannot exceed the account's free count
				if (freeQuantity > freeCount) {
					payedItemIncrement = freeQuantity - freeCount;
					freeQuantity -= payedItemIncrement;
				}
				// Example: quantity 10, 8 free from config and free count 5 gives 5 free and 5
				// paid. An item placed within the free count pays for 5 prints; one placed beyond
				// it pays for all 10.
				if (quantity > freeQuantity) { //has paid item
					int paidQuantity = quantity - freeQuantity;

					int hasPaidCurItemCount = 0;
					if(shouldUseFreeFirstIndx <= freeCount){
						hasPaidCurItemCount = paidQuantity;
					}else{
						hasPaidCurItemCount = quantity;
					}
					target = (hasPaidCurItemCount)*single;
					if(freeCount >= 1){
						item.setForcePaid(0);
					}
				}else{ // no paid item
					// With no paid prints, an item placed beyond the free count is charged one
					// single price, whatever its quantity.
					if(shouldUseFreeFirstIndx <= freeCount){
						target = 0;
					}else{
						target = single;
					}
					
					// Any available free count clears the item's forced-paid flag.
					if(freeCount >= 1){
						item.setForcePaid(0);
					}
				}
			}

			// When the duplicate-free feature is on, it overrides the free-size price above and
			// charges only the prints beyond the item's free-use record.
			if(Account.isDuplicateFreeFeature() && (size.equals(SizeTypeController.sharedController().getFreeSizeType()))){
				int newVal = 0;
				if(((newVal = item.getQuantity(size)) != item.getUseQuantityRecord())){
					target = (newVal - item.getUseQuantityRecord()) * single;
				}else{
					target = 0;
				}
			}
			row.price = target;
			total += target;
        }
		return row;
	}

    // CLEAR_TOP finishes the activities above an existing SelectSizeActivity in the task, this one
    // included.
    private void openSizeSelect() {
        Intent intent = new Intent(ShoppingCartProductListActivity.this, SelectSizeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

	// Shows the empty message for a cart with no items or with zero prints in total; for an
	// item-less cart both checks apply.
	private void updateEmptyState(){
		List<CartItem> items = Cart.getInstance().getItems();
		if (items.size() == 0) {
			showEmptyMessage();
		}
		int count = 0;
		for (int i = 0; i < items.size(); ++i) {
		    CartItem item = items.get(i);
		    for (String size : item.getSizeList()) {
               	 count += item.getQuantity(size);
		    }
		}
		if(count == 0){
			showEmptyMessage();
		}
	}
	// INVISIBLE keeps the list and footer's layout space while hiding them.
	private void showEmptyMessage(){
		this.emptyText.setVisibility(View.VISIBLE);
		this.listView.setVisibility(View.INVISIBLE);
		emptyText.setText(getResources().getText(R.string.empty_shopping_cart));
		this.footerView.setVisibility(View.INVISIBLE);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.rows != null) {
			this.rows.clear();
			this.rows = null;
		}
		listView = null;
		System.gc();
	}
	// Saves nothing and does not call super, so no view or fragment state goes into the bundle.
	protected void onSaveInstanceState(Bundle outState) {
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		TrackerHelper.sendTaplyticsView(this, "CreateOrder-ShoppingCartProductList");
		try {
			// EditorActivity is given this activity for its quantity and new-size callbacks on
			// every resume.
			EditorActivity.setQuantityListener(this);
			EditorActivity.setItemNewSizeListener(this);
			boolean isLoggedIn = Account.hasLogin();
			 // Rows are reloaded only on a change from logged out to logged in, since prices
			 // depend on the account's free count.
			 if (!this.loggedIn && isLoggedIn) {
	                this.loggedIn = true;
	                this.adapter.UpdateCartItms();
	         }
		} catch (Exception ex) {
			ErrorReporter.sendExceptionToGA(ex);
		}
		super.onResume();
	}
	// Always reports RESULT_OK to the caller.
	public void onBackPressed() {
		setResult(RESULT_OK);
		this.finish();
	}
	// Refreshes the empty-cart text each time the menu is created; no menu is inflated here.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		List<CartItem> items = Cart.getInstance().getItems();
		int count = 0;
		for (int i = 0; i < items.size(); ++i) {
			CartItem tempItem = items.get(i);
			for (String size : tempItem.getSizeList()) {
				count += tempItem.getQuantity(size);
			}
		}
		
		if((items.size() != 0) && (count != 0)){
			emptyText.setVisibility(View.GONE);
		}else{
			emptyText.setVisibility(View.VISIBLE);
			emptyText.setText(getResources().getText(R.string.empty_shopping_cart));
		}
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.navigate_next) {
			return true;
		}else if(id == android.R.id.home){
				this.onBackPressed();
		}
		return true;
	}
	@Override
	public void showWalletHelp() {
		try {
			PromoOverlayDialog dialog = new PromoOverlayDialog(this){
				@Override
				protected String getUrl() {
					String url  = ShoppingCartProductListActivity.this.getResources().getString(R.string.TXT_WALLET_INFO_LINK);
					
					// The client ID is added as a new query parameter or appended to an existing
					// query: "page" becomes "page?_app=ID" and "page?x=1" becomes
					// "page?x=1&_app=ID".
					if(url.contains("?")){
						url +="&_app="+ServerUrls.getClientID();
					}else{
						url +="?_app="+ServerUrls.getClientID();
					}
					
					return url;
				}
			};
			dialog.setCancelable(true);
			dialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 102) {
			adapter.notifyDataSetChanged();
		}
	}
	
	// useIndex is a row position in the adapter. The edit goes through updateListItem with
	// isCancle false.
	@Override
	public void addItemNewSize(String string, int input, String finishName,int useIndex,int firstItmeFreeCount) {
		
		adapter.addListItem(string, input, finishName,useIndex,firstItmeFreeCount);
	}
	// Same path as addItemNewSize; isCancle is false, so the cart item is kept even when a size
	// drops to zero.
	@Override
	public void setItemQuantity(String string, int input, String finishName,int useIndex,int firstItmeFreeCount) {
		adapter.updateListItem(string, input, finishName,useIndex,firstItmeFreeCount,false);		
	}
	

	@Override
	public void showEaselHelp() {
		try {
			PromoOverlayDialog dialog = new PromoOverlayDialog(this){
				@Override
				protected String getUrl() {
					return ShoppingCartProductListActivity.this.getResources().getString(R.string.TXT_EASEL_INFO_LINK);
				}
			};
			dialog.setCancelable(true);
			dialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	// Locks the screen to portrait after any configuration change; failures are reported instead
	// of thrown.
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} catch (Exception ex) {
			ErrorReporter.error(ex.toString());
		}
		
	}


}
