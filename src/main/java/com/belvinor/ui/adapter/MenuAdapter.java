/*
 * Feeds a ListView of menu entries from a list of MultiTierMenu objects and gives each position
 * one of four row layouts: a search bar, an ad banner, a sub-menu item with price and thumbnail,
 * or a category with thumbnail. getItemViewType fixes the leading positions by adapter mode and
 * types the rest by whether the entry is a SubMenu. getView inflates a row once per recycled view,
 * caches its children in a ViewHolder and then binds the entry's data and the ALCSettings styling.
 * Callers set the data, fragment, mode and divider flag before the list draws. The search row
 * hands keyboard search actions to the fragment passed to setListData.
 */
package com.belvinor.ui.adapter;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.belvinor.GlobalVariables;
import com.belvinor.cache.ImageLoader;
import com.belvinor.cache.SimpleImageLoadingListener;
import com.belvinor.parse.MenuCategory;
import com.belvinor.parse.MultiTierMenu;
import com.belvinor.parse.SubMenu;
import com.belvinor.ui.MenuFragment;
import com.belvinor.ui.SubMenuFragment;
import com.belvinor.ui.widget.EllipsizingTextView;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.List;

public class MenuAdapter extends BaseAdapter {
	/**
	 * Row type codes returned by getItemViewType; they must stay within 0..3 because
	 * getViewTypeCount reports 4 and ListView recycles views separately per type.
	 */
	private static final int TYPE_SUBMENU = 0;
	private static final int TYPE_CATEGORY = 1;
	private static final int TYPE_ADVIEW = 2;
	private static final int TYPE_SEARCH = 3;

	private Activity activity;

	private LayoutInflater inflater = null;
	private List<MultiTierMenu> mMultiTierMenuList;
	/**
	 * When true, sub-menu rows show a half-transparent divider in the title colour; it is read at
	 * bind time, so a change shows only on rows bound afterwards.
	 */
	private boolean isShowDividers = false;
	public static enum MenuAdapterType {MULTITIER, SINGLETIER, FAVORITE}
	/**
	 * MULTITIER is the default; the mode decides which leading positions hold the search and ad
	 * rows and whether the search bar's cancel button shows.
	 */
	private MenuAdapterType menuAdapterType = MenuAdapterType.MULTITIER;
	/**
	 * Search field of the most recently bound search row; the click and clear listeners act on
	 * this field rather than on their own row's holder.
	 */
	private EditText mSearchField;
	/**
	 * Receives search queries from SoftKeyListener; only SubMenuFragment and MenuFragment
	 * instances are acted on.
	 */
	private Fragment mFragment = null;

	public MenuAdapter(Activity activity) {
		this.activity = activity;
		this.inflater = (LayoutInflater) this.activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setIsShowDividers(boolean isShowDividers) {
		this.isShowDividers = isShowDividers;
	}

	/**
	 * Keeps the list by reference and does not call notifyDataSetChanged, so the caller must
	 * notify after setting or changing data. The leading search and ad positions are real entries
	 * of this list.
	 */
	public void setListData(List<MultiTierMenu> multiTierMenuList, Fragment fragment) {
		mMultiTierMenuList = multiTierMenuList;
		mFragment = fragment;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows; the other lookups assume a list has been set.
		return mMultiTierMenuList != null ? mMultiTierMenuList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mMultiTierMenuList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not follow an entry when the list changes.
		return position;
	}

	/**
	 * Caches one row's child views so a recycled row skips findViewById; only the fields for that
	 * row's type are filled and the others stay null.
	 */
	public static class ViewHolder {
		public RelativeLayout mainContainer;
		public EllipsizingTextView title;
		public EllipsizingTextView synopsis;
		public ImageView thumbnailImg;
		public ImageView specialImg;
		public FrameLayout thumbnailFrame;
		public TextView distance;
		public EllipsizingTextView price;
		public EllipsizingTextView specialPrice;
		public View listDivider;
		public ImageView videoOverlayImg;
		public LinearLayout categoryContainer;
		public EllipsizingTextView submenuCategoryTitle;
		public View catlistDivider;
		public ImageView submenuCategoryThumb;
		public LinearLayout adViewContainer;
		public LinearLayout searchMainLayout;
		private EditText searchField;
		private ImageButton clearBtn;
		private ImageButton cancelBtn;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the four TYPE_ constants, since ListView only passes back a convertView
		// inflated for the same type.
		return 4;
	}

	public void setAdapterType(MenuAdapterType _menuAdapterType) {
		menuAdapterType = _menuAdapterType;
	}

	@Override
	public int getItemViewType(int position) {
		// Example: in FAVORITE mode position 0 is the ad row; in other modes position 0 is search
		// and 1 is the ad; past those, a SubMenu entry gives TYPE_SUBMENU and any other entry
		// TYPE_CATEGORY.
		if (menuAdapterType == MenuAdapterType.FAVORITE) {
			if (position == 0) {
				return TYPE_ADVIEW;
			}
		} else {
			if (position == 0) {
				return TYPE_SEARCH;
			} else if (position == 1){
				return TYPE_ADVIEW;
			}
		}
		// Anything not a SubMenu is later cast to MenuCategory in getView, so the list may hold
		// only those two kinds past the leading rows.
		return (mMultiTierMenuList.get(position) instanceof SubMenu) ? TYPE_SUBMENU : TYPE_CATEGORY;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;
		// Read for every type because the search row also uses its entry: position 0 must hold a
		// SubMenu, whose title seeds the search field.
		MultiTierMenu multiTierMenu = mMultiTierMenuList.get(position);
		int type = getItemViewType(position);

		// A new row inflates the layout for its type, with ids resolved by type and name through
		// ALCUtils, and stores the holder as the view's tag; a recycled row reuses that holder.
		if (convertView == null) {
			holder = new ViewHolder();
			switch (type) {
				case TYPE_SUBMENU:
					vi = inflater.inflate(ALCUtils.getResourceId("layout", "event_list_snippet"), null);
					holder.mainContainer = (RelativeLayout) vi
							.findViewById(ALCUtils.getResourceId("id", "snippet_container"));
					holder.title = (EllipsizingTextView) vi
	                		.findViewById(ALCUtils.getResourceId("id", "list_title"));
					holder.synopsis = (EllipsizingTextView) vi
	                		.findViewById(ALCUtils.getResourceId("id", "list_desc"));
					// Fixes the synopsis at three lines so the text block keeps the same height
					// for short and long synopses.
					holder.synopsis.setMaxLines(3);
					holder.synopsis.setLines(3);
					holder.thumbnailImg = (ImageView) vi
	                		.findViewById(ALCUtils.getResourceId("id", "list_thumbnail"));
					
					holder.specialImg = (ImageView) vi
							.findViewById(ALCUtils.getResourceId("id", "special_img"));
					
					holder.thumbnailFrame = (FrameLayout) vi
							.findViewById(ALCUtils.getResourceId("id", "thumbnail_frame"));

					holder.distance = (TextView) vi
							.findViewById(ALCUtils.getResourceId("id", "distance"));
					holder.price = (EllipsizingTextView) vi
	                		.findViewById(ALCUtils.getResourceId("id", "price"));
					holder.specialPrice = (EllipsizingTextView) vi
							.findViewById(ALCUtils.getResourceId("id", "special_price"));
					holder.videoOverlayImg = (ImageView) vi
							.findViewById(ALCUtils.getResourceId("id", "video_overlay_img"));
					holder.listDivider = vi
							.findViewById(ALCUtils.getResourceId("id", "list_divider"));					
					
					break;
				case TYPE_CATEGORY:
					vi = inflater.inflate(ALCUtils.getResourceId("layout", "submenu_category_list_item"), null);
					holder.categoryContainer = (LinearLayout) vi
							.findViewById(ALCUtils.getResourceId("id", "category_container"));
					holder.submenuCategoryTitle = (EllipsizingTextView) vi
							.findViewById(ALCUtils.getResourceId("id", "subcategory_title"));
					holder.submenuCategoryThumb = (ImageView) vi
							.findViewById(ALCUtils.getResourceId("id", "subcategory_thumb"));
					
					holder.catlistDivider = vi
							.findViewById(ALCUtils.getResourceId("id", "cat_list_divider"));										
                
					break;
				case TYPE_ADVIEW:
					vi = inflater.inflate(ALCUtils.getResourceId("layout", "adview"), null);
					holder.adViewContainer = (LinearLayout) vi
							.findViewById(ALCUtils.getResourceId("id", "adview_container"));
					break;
				case TYPE_SEARCH:
					vi = inflater.inflate(ALCUtils.getResourceId("layout", "search_bar"), null);
					holder.searchMainLayout = (LinearLayout) vi.findViewById(ALCUtils.getResourceId("id", "search_main_layout"));
					holder.searchField = (EditText) vi.findViewById(ALCUtils.getResourceId("id", "article_search"));
					holder.clearBtn = (ImageButton) vi.findViewById(ALCUtils.getResourceId("id", "btn_clear"));
					holder.cancelBtn = (ImageButton) vi.findViewById(ALCUtils.getResourceId("id", "btn_cancel"));
					// Added once, when the row is made, so a rebind of the row adds no second watcher.
					holder.searchField.addTextChangedListener(new SearchFieldWatcher(holder.clearBtn));
					break;
			}
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();

		}

		switch (type) {
			case TYPE_SUBMENU:
				// Setting all values in listview
				SubMenu subMenu = (SubMenu) multiTierMenu;
                
                // Hidden entries collapse to GONE instead of being removed, so positions still
                // match the data list.
                if (holder.mainContainer != null) {
                	if (subMenu.getIsVisibleMenu()) {
                        holder.mainContainer.setVisibility(View.VISIBLE);
                	} else {
                		holder.mainContainer.setVisibility(View.GONE);
                	}
                }
				holder.title.setText(subMenu.getTitle());
				// Fonts and colours are applied on every bind, so a recycled row always takes the
				// current ALCSettings values.
				holder.title.setTextColor(ALCSettings.TITLE_FONT_COLOR);
				holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, ALCSettings.TITLE_FONT_SIZE);
				holder.title.setTypeface(ALCSettings.TITLE_FONT_TYPEFACE);
				
				holder.synopsis.setText(subMenu.getSynopsis());
				holder.synopsis.setTextColor(ALCSettings.DESCRIPTION_FONT_COLOR);
				holder.synopsis.setTextSize(TypedValue.COMPLEX_UNIT_SP, ALCSettings.DESCRIPTION_FONT_SIZE);
				holder.synopsis.setTypeface(ALCSettings.DESCRIPTION_FONT_TYPEFACE);
				holder.price.setTextColor(ALCSettings.DESCRIPTION_FONT_COLOR);
				
				holder.specialPrice.setTextColor(ALCSettings.TITLE_FONT_COLOR);

				holder.distance.setBackgroundColor(ALCSettings.HEADER_BG_COLOR);
				holder.distance.setTextColor(ALCSettings.BG_COLOR);
					
				if (isShowDividers) {
					holder.listDivider.setVisibility(View.VISIBLE);
					holder.listDivider.setBackgroundColor(ALCSettings.TITLE_FONT_COLOR);
					// Alpha 127 of 255 draws the divider at about half opacity.
					holder.listDivider.getBackground().setAlpha(127);
				} else {
					holder.listDivider.setVisibility(View.GONE);
				}
				
				// An empty or null distance hides the badge; otherwise the text is set and the
				// badge shown again, which a recycled row needs.
				if (TextUtils.isEmpty(subMenu.getDistanceWithUnit())) {
					holder.distance.setVisibility(View.GONE);
				} else {
					holder.distance.setText(subMenu.getDistanceWithUnit());
					holder.distance.setVisibility(View.VISIBLE);
				}
				
				// The price hides when empty or "0" in any case, e.g. "12.50" shows and "0" does
				// not; the getter must not return null.
				if (subMenu.getPrice().length() != 0 && !subMenu.getPrice().equalsIgnoreCase("0")) {
					holder.price.setText(subMenu.getPrice());
					holder.price.setVisibility(View.VISIBLE);
				} else {
					holder.price.setVisibility(View.GONE);
				}
				
				// No thumbnail URL hides the frame, image and special badge together; the badge
				// only shows when there is both a thumbnail and a special price other than empty
				// or "0".
				if (subMenu.getThumbnailImageURL().length() == 0) {
					holder.thumbnailFrame.setVisibility(View.GONE);
					holder.thumbnailImg.setVisibility(View.GONE);
					holder.specialImg.setVisibility(View.GONE);
				} else {
					if (subMenu.getSpecialPrice().compareTo("") != 0 && !subMenu.getSpecialPrice().equalsIgnoreCase("0")) {
						holder.specialImg.setVisibility(View.VISIBLE);
					} else {
						holder.specialImg.setVisibility(View.GONE);
					}
					holder.thumbnailFrame.setVisibility(View.VISIBLE);
					holder.thumbnailImg.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().setDefualtStub(-1);
					
					//show loading image
					Bitmap imageLoadingBitmap = GlobalVariables.getInstance().getLoadingThumbImage();
					// File name handed to the loader and checked with isFileExits; e.g. menu id 7
					// and image date abc give "menu7_thumbnail_abc.png", so a new image date gives
					// a new name.
					String imageName = String.format("menu%s_thumbnail_%s.png", subMenu.getMenuID(), subMenu.getImageDate());
					// The shared loading bitmap is set only when isFileExits reports no file under
					// that name and the bitmap exists; otherwise the image is left to
					// DisplayImage.
					if (!ImageLoader.getInstance().isFileExits(imageName)) {
						if (imageLoadingBitmap != null) {
							holder.thumbnailImg.setImageBitmap(imageLoadingBitmap);
						}
					}
					// Tags the image view with the same file name given to DisplayImage.
					holder.thumbnailImg.setTag(imageName);
					ImageLoader.getInstance().DisplayImage(subMenu.getThumbnailImageURL(), 
							activity, holder.thumbnailImg, imageName,
							new SimpleImageLoadingListener());
				}
					
				// With a special price the special text shows and the regular price is struck
				// through, e.g. price "10" and special "8" show "10" crossed out beside "8".
				if (subMenu.getSpecialPrice().compareTo("") != 0 && !subMenu.getSpecialPrice().equalsIgnoreCase("0")) {
					holder.specialPrice.setVisibility(View.VISIBLE);
					holder.specialPrice.setText(subMenu.getSpecialPrice());
					holder.price.setPaintFlags(holder.price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				} else {
					holder.specialPrice.setVisibility(View.GONE);
					// Copies the special-price view's paint flags, which this adapter never
					// changes, so a strike-through left on a recycled row is removed.
					holder.price.setPaintFlags(holder.specialPrice.getPaintFlags());
					holder.price.setTextColor(ALCSettings.DESCRIPTION_FONT_COLOR);
				}
				
				// The overlay marks rows whose media URL is non-empty.
				if (subMenu.getMediaURL().length() > 0) {
					holder.videoOverlayImg.setVisibility(View.VISIBLE);
				} else {
					holder.videoOverlayImg.setVisibility(View.GONE);
				}
				
				break;
			case TYPE_CATEGORY:
				MenuCategory menuCategory = (MenuCategory) multiTierMenu;

				holder.submenuCategoryTitle.setText(menuCategory.getTitle());
				holder.submenuCategoryTitle.setTextColor(ALCSettings.TITLE_FONT_COLOR);
				holder.submenuCategoryTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, ALCSettings.TITLE_FONT_SIZE);
				holder.submenuCategoryTitle.setTypeface(ALCSettings.TITLE_FONT_TYPEFACE);
				// Category dividers stay hidden whatever isShowDividers holds.
				holder.catlistDivider.setVisibility(View.GONE);
				
				if (menuCategory.getThumbnailImageURL().length() > 0) {
					//show loading image
					Bitmap imageLoadingBitmap = GlobalVariables.getInstance().getLoadingThumbImage();
					// Same naming as sub-menu thumbnails but with a menucat prefix and the
					// category id, keeping category images apart from sub-menu images with the
					// same id.
					String imageName = String.format("menucat%s_thumbnail_%s.png", menuCategory.getCategoryId(), menuCategory.getImageDate());
					if (!ImageLoader.getInstance().isFileExits(imageName)) {
						if (imageLoadingBitmap != null) {
							holder.submenuCategoryThumb.setImageBitmap(imageLoadingBitmap);
						}
					}
					holder.submenuCategoryThumb.setTag(imageName);
					ImageLoader.getInstance().DisplayImage(menuCategory.getThumbnailImageURL(), activity,
							holder.submenuCategoryThumb, imageName, new SimpleImageLoadingListener());
				} else {
					// The placeholder drawable also replaces any thumbnail left from a recycled
					// row.
					holder.submenuCategoryThumb.setImageResource(ALCUtils.getResourceId("drawable", "ic_no_thumb_menucat_small"));
				}
				
				break;
				
			case TYPE_ADVIEW:
				// Ads show only when ADMOB_TO_SHOW is "1" in any case.
				if (ALCSettings.ADMOB_TO_SHOW.equalsIgnoreCase("1")) {
					// An AdView is built and loaded only into an empty container, so a recycled ad
					// row keeps its banner and sends no new request.
					if(holder.adViewContainer.getChildCount()==0) {
						AdView adView = new AdView(activity, AdSize.SMART_BANNER, ALCSettings.ADMOB_ID);
						holder.adViewContainer.addView(adView);
						AdRequest adRequest = new AdRequest();
						
						adView.loadAd(adRequest);
					}
				} else {
					holder.adViewContainer.setVisibility(View.GONE);
				}
				break;
			case TYPE_SEARCH:
				holder.searchMainLayout.setBackgroundDrawable(ALCUtils.getHeaderGradient());
				holder.searchField.setOnEditorActionListener(new SoftKeyListener(holder.searchField));
				// setText runs the SearchFieldWatcher added at inflation, so the clear button
				// tracks the seeded title.
				holder.searchField.setText(((SubMenu)multiTierMenu).getTitle());
				// Touch alone does not focus the field; the click listener below requests focus
				// and opens the keyboard.
				holder.searchField.setFocusableInTouchMode(false);
				// Each bind overwrites the shared field, so the listeners below work on this row's
				// field until another search row binds.
				mSearchField = holder.searchField;
				holder.searchField.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mSearchField.requestFocusFromTouch();
						InputMethodManager imm=(InputMethodManager) activity.getSystemService(Service.INPUT_METHOD_SERVICE);
						imm.showSoftInput(mSearchField, 0);
					}
				});
				
				// SINGLETIER drops the cancel button; FAVORITE hides the whole bar.
				if (menuAdapterType == MenuAdapterType.SINGLETIER) {
					holder.cancelBtn.setVisibility(View.GONE);
				} else if (menuAdapterType == MenuAdapterType.FAVORITE){
					holder.searchMainLayout.setVisibility(View.GONE);
				}
				
				holder.clearBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Clearing the text triggers the watcher, which hides the clear button.
						mSearchField.setText("");
					}
				});

				holder.cancelBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {

					}
				});

				break;
		}
		return vi;
	}

	private void hideSoftKeyboard(View view) {
		InputMethodManager inputMethodManager =(InputMethodManager)
				activity.getSystemService(Service.INPUT_METHOD_SERVICE);
		// Hides the keyboard for the window that holds the given view.
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	/**
	 * Passes the trimmed field text to the fragment when the keyboard's search action fires.
	 */
	private class SoftKeyListener implements OnEditorActionListener {
		
		EditText searchField;
		public SoftKeyListener(EditText searchField) {
			this.searchField = searchField;
		}
		
		@Override
		public boolean onEditorAction(TextView v, int actionId,
				KeyEvent event) {
			      boolean handled = false;

			      // Only IME_ACTION_SEARCH is handled; returning false for other actions leaves
			      // them to the editor's default handling.
			      if ( (actionId== EditorInfo.IME_ACTION_SEARCH)) {
			    	  // If mFragment is null or another type no search runs, yet the keyboard is
			    	  // still hidden and the action is consumed.
			    	  if (mFragment instanceof SubMenuFragment) {
			    		  ((SubMenuFragment)mFragment).performSearch(searchField.getText().toString().trim());
			    	  } else if (mFragment instanceof MenuFragment){
			    		  ((MenuFragment)mFragment).performSearch(searchField.getText().toString().trim());
			    	  }
			    	  hideSoftKeyboard(searchField);
			    	  handled = true;
			      }

			    return handled;
		}
	}

	/**
	 * Links the search field's text to the clear button's visibility.
	 */
	private class SearchFieldWatcher implements TextWatcher {
		ImageButton clsBtn;
		
		public SearchFieldWatcher(ImageButton clsBtn) {
			this.clsBtn= clsBtn;
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Example: typing one letter shows the clear button and deleting it hides the button
			// again.
			if (s.length()>0) {
				clsBtn.setVisibility(View.VISIBLE);
			} else {
				clsBtn.setVisibility(View.GONE);
			}
		}
		
	}

}
