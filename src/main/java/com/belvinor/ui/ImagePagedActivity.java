/*
 * Shows a set of gallery images as a full-screen swipeable pager, with a half-transparent header
 * that shows a page counter and a caption that shows the image description. The image list and
 * gallery type come from the launching intent and global state on first creation, or from the
 * saved bundle after recreation. The inner adapter builds one page per image and loads its detail
 * image through the gallery loader. Taps on a page show the header and caption and start a
 * four-second hide timer; starting a swipe hides them at once. The header button opens share
 * options for the page being shown.
 */
package com.belvinor.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvinor.GlobalVariables;
import com.belvinor.cache.FileCache;
import com.belvinor.cache.GalleryImageLoader;
import com.belvinor.cache.ImageLoader;
import com.belvinor.cache.SimpleImageLoadingListener;
import com.belvinor.ganalytics.GAUtils;
import com.belvinor.parse.Gallery;
import com.belvinor.parse.JSONResponseParseHandler;
import com.belvinor.parse.ShareData;
import com.belvinor.ui.widget.PagedAdapter;
import com.belvinor.ui.widget.PagedView;
import com.belvinor.ui.widget.TouchImageView;
import com.belvinor.util.ALCUtils;
import com.belvinor.util.AlertUtils;
import com.belvinor.util.ShareContactUtils;

import java.util.ArrayList;
import java.util.List;

public class ImagePagedActivity extends Activity {

	private static final String LOGID = "ImagePagedActivity";

	public static final String GALLERY_EXTRA = "gallery_extra";
	public static final int ALC_GALLERY = 1;
	public static final int WP_GALLERY = 2;
	/**
	 * Either ALC_GALLERY or WP_GALLERY; it picks where the list comes from and whether the adapter
	 * shows a cached thumbnail before the detail image loads.
	 */
	private int galleryType;

	private Activity mActivity;
	private ImageButton mShareBtn;
	private PagedView mPagedView;
	private ImageSwipePageAdapter mImageSwipePageAdapter;
	private List<Gallery> mImageList;
	/**
	 * Zero-based index of the page to open with; after recreation it is the page that was showing
	 * when state was saved.
	 */
	private int imageNumber;
	private TextView headerText;
	private LinearLayout headerLayout;
	private TextView imageCaption;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ALCUtils.debugLog(LOGID, "onCreate()");

		setContentView(ALCUtils.getResourceId("layout", "activity_paged_image"));
		getWindow().setBackgroundDrawable(null);
		mActivity = this;

		// A non-null bundle means the activity is being recreated, so the list, page, restaurant
		// id and theme are read back from it rather than from global state.
		if (savedInstanceState != null) {
			imageNumber = savedInstanceState.getInt("imageNo");
			mImageList = savedInstanceState.getParcelableArrayList("imageList");
			galleryType = savedInstanceState.getInt("galleryType");
			GlobalVariables.getInstance().setRestaurantId(
					savedInstanceState.getString("restaurantId"));
			GlobalVariables.getInstance().setThemeInfo(
					savedInstanceState.getParcelable("themeInfo"));
			// Runs only after the theme info has been put back into GlobalVariables, so it works
			// on the restored value.
			new JSONResponseParseHandler(mActivity).updateThemeInfo();
		} else {
			imageNumber = getIntent().getIntExtra("SELECTED_IMAGE", 0);
			// A missing extra falls back to ALC_GALLERY; any value other than the two constants
			// leaves mImageList unset.
			galleryType = getIntent().getIntExtra(GALLERY_EXTRA, ALC_GALLERY);
			if (galleryType == ALC_GALLERY) {
				mImageList = GlobalVariables.getInstance().getGalleryDetail()
						.getImageList();
			} else if (galleryType == WP_GALLERY) {
				mImageList = GlobalVariables.getInstance().getArticleImageList();
			}
		}

		setupViews();
	}

	private void setupViews() {

		imageCaption = (TextView) findViewById(ALCUtils.getResourceId("id",
				"image_caption"));

		mPagedView = (PagedView) findViewById(ALCUtils.getResourceId("id",
				"image_paged_view"));
		mPagedView.setOnPageChangeListener(mOnImagePagedViewChangedListener);
		mImageSwipePageAdapter = new ImageSwipePageAdapter(mActivity,
				mImageList);
		mPagedView.setAdapter(mImageSwipePageAdapter);
		// The adapter must be set before the current page, so the pager knows how many pages exist
		// when it moves to imageNumber.
		mPagedView.setCurrentPage(imageNumber);

		setAppHeaderView();

		// Needs headerText, which setAppHeaderView assigns, so that call has to come first.
		setHeaderTextCount(imageNumber);
		showHeaderFooterWithAnimationViews();

	}

	private void setAppHeaderView() {

		headerLayout = (LinearLayout) findViewById(ALCUtils.getResourceId("id",
				"header_layout"));
		headerLayout.setBackgroundDrawable(ALCUtils.getHeaderGradient());
		// Alpha runs from 0 to 255, so 127 makes the header background about half transparent and
		// the image stays visible beneath it.
		headerLayout.getBackground().setAlpha(127);

		LinearLayout headerTitleLayout = (LinearLayout) findViewById(ALCUtils
				.getResourceId("id", "header_title_layout"));
		headerTitleLayout.setVisibility(View.VISIBLE);
		TextView headerSubTitle = (TextView) findViewById(ALCUtils
				.getResourceId("id", "header_sub_title"));
		headerSubTitle.setVisibility(View.GONE);

		headerText = (TextView) findViewById(ALCUtils.getResourceId("id",
				"header_text"));
		headerText.setVisibility(View.VISIBLE);

		mShareBtn = (ImageButton) findViewById(ALCUtils.getResourceId("id",
				"btn_right_small"));
		mShareBtn.setImageResource(ALCUtils.getResourceId("drawable",
				"ic_menuset"));
		mShareBtn.setVisibility(View.VISIBLE);
		mShareBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onShareClick();
			}
		});
	}

	// Save the instance variables while orientation change
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the page actually showing, not the one first opened, so a rotation keeps the
		// user's place.
		outState.putInt("imageNo", mPagedView.getCurrentPage());
		// The cast requires mImageList to be an ArrayList of Parcelable items; otherwise it throws
		// ClassCastException.
		outState.putParcelableArrayList("imageList",
				(ArrayList<? extends Parcelable>) mImageList);
		outState.putInt("galleryType", galleryType);
		outState.putParcelable("themeInfo",
				GlobalVariables.getInstance().getThemeInfo());
		outState.putString("restaurantId", GlobalVariables.getInstance()
				.getRestaurantId());
		super.onSaveInstanceState(outState);
	}

	/* Show header and footer views with animation for some few seconds */

	private void showHeaderFooterWithAnimationViews() {
		showHeaderFooterViews();
		// Each show gets a sequence number, and the timer keeps the number of the show that
		// started it.
		final int showCount = ++headerShowCount;

		// hide again after showing for 4 seconds, unless a later tap showed them again
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(4000);
				} catch (InterruptedException e) {
				}

				runOnUiThread(new Runnable() {
					public void run() {
						// Runs on the UI thread. For example, a tap at 0 s sets the count to 1 and
						// a tap at 2 s sets it to 2; the first timer wakes at 4 s, sees 1 != 2 and
						// does nothing, and the second hides the views at 6 s.
						if (showCount == headerShowCount)
							hideHeaderFooterViews();
					}
				});
			}
		};
		thread.start();
	}

	/**
	 * Lets a swipe hide the header only when it is showing, so no fade-out plays on views that are
	 * already gone.
	 */
	private boolean isHeaderFooterViewVisible = false;
	// Counts the shows, so only the timer of the latest one hides the views.
	private int headerShowCount = 0;

	private void showHeaderFooterViews() {
		isHeaderFooterViewVisible = true;
		// Clears any fade-out still set on the views so it cannot run on views that are being
		// shown again.
		headerLayout.clearAnimation();
		imageCaption.clearAnimation();
		headerLayout.setVisibility(View.VISIBLE);
		imageCaption.setVisibility(View.VISIBLE);
	}

	private void hideHeaderFooterViews() {
		isHeaderFooterViewVisible = false;
		// The fade-out is attached before setting GONE so the view fades instead of vanishing at
		// once.
		headerLayout.setAnimation(AnimationUtils.loadAnimation(
				getBaseContext(),
				ALCUtils.getResourceId("anim", "afade_out")));
		headerLayout.setVisibility(View.GONE);
		imageCaption.setAnimation(AnimationUtils.loadAnimation(
				getBaseContext(),
				ALCUtils.getResourceId("anim", "afade_out")));
		imageCaption.setVisibility(View.GONE);
	}

	/* Show no of images viewed and total no of images in header view */

	public void setHeaderTextCount(int newPage) {
		// Pages are zero-based but the counter is one-based; newPage 0 of 5 pages shows "1 of 5".
		headerText.setText(String.format("%s of %s", newPage + 1,
				mPagedView.getPageCount()));
		// The caption always follows the page, so this is also called from onPageChanged.
		imageCaption.setText(mImageList.get(newPage).getDescription());
	}

	/* Share the image data by email or facebook */

	private void onShareClick() {
		// The current item is the page shown.
		Gallery photo = (Gallery) mImageSwipePageAdapter.getCurrentItem();

		// Google Analytics
		GAUtils.trackDetailEvent(getIntent().getStringExtra("tab_name"),
				photo.getDescription(), "Share");

		ShareData shareData = new ShareData();

		String mailBody = String
				.format(SHARE_EMAIL_BODY, ALCUtils.getApplicationName(),
						photo.getDetailImageUrl());

		String mailSubject;
		// An image with description "Sunset" gives "<app name> app - Sunset " with a trailing
		// space; an empty description gives "<app name> app".
		if (photo.getDescription().length() > 0) {
			mailSubject = String.format("%s app - %s ",
					ALCUtils.getApplicationName(), photo.getDescription());
		} else {
			mailSubject = String.format("%s app",
					ALCUtils.getApplicationName());
		}

		String link = photo.getDetailImageUrl();

		shareData.setTitle(photo.getDescription());
		shareData.setDescription("");
		shareData.setLink(link);
		shareData.setMailBody(mailBody);
		shareData.setMailSubject(mailSubject);
		shareData.setMailTo("");
		shareData.setMailAttachment("");
		shareData.setImageURL(photo.getDetailImageUrl());
		shareData.setFbImageURL(photo.getDetailImageUrl());
		shareData.setFbShareType(2);

		ShareContactUtils shareUtils = new ShareContactUtils(this, shareData);
		shareUtils.showShareOptionView(this, 2);
	}

	private static final String SHARE_EMAIL_BODY = "Hi. Just been seeing this image on the %s Android App.<br><br>I thought you might be interested to see it too.<br><br>%s";

	/* Save the current photo to the device gallery */

	public void onSavePhotoClick() {
		Gallery photo = (Gallery) mImageSwipePageAdapter.getCurrentItem();
		// trim() removes outer spaces from the description before it is used as the photo name.
		String photoName = photo.getDescription().trim();
		// Uses the same "detail_" prefix and FileCache.createFileName as getView, so it looks up
		// the file the adapter cached when it loaded this page's detail image.
		String detailImageName = "detail_"
				+ FileCache.createFileName(photo.getDetailImageUrl());
		boolean result = ImageLoader.getInstance().savePhotoToDeviceGallery(
				FileCache.getFilePath(detailImageName), photoName);

		// The loader returns false when it cannot save, and the user gets a toast either way.
		if (result) {
			AlertUtils.showToast(mActivity, "Saved image to Gallery");
		} else {
			AlertUtils.showToast(mActivity,
					"Could not save image. Please retry.");
		}
	}

	/* Declare an interface for tracking the page change for the left/right swipe */

	private PagedView.OnPagedViewChangeListener mOnImagePagedViewChangedListener = new PagedView.OnPagedViewChangeListener() {

		@Override
		public void onStartTracking(PagedView view) {
			// Starting a drag hides the header and caption at once so they do not cover the image
			// while it moves.
			if (isHeaderFooterViewVisible)
				hideHeaderFooterViews();
		}

		@Override
		public void onStopTracking(PagedView view) {

		}

		@Override
		public void onPageChanged(PagedView view, int oldPage, int newPage) {
			setHeaderTextCount(newPage);
		}

	};

	/* Swipe the page view adapter for the iterate the items */

	public class ImageSwipePageAdapter extends PagedAdapter {

		private GalleryImageLoader mGalleryImageLoader;
		private Activity activity;
		private List<Gallery> mImageList;
		private LayoutInflater inflater = null;

		public ImageSwipePageAdapter(Activity pagerActivity,
				List<Gallery> imageList) {
			activity = pagerActivity;
			mImageList = imageList;
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			mGalleryImageLoader = new GalleryImageLoader(
					activity.getApplicationContext());

		}

		@Override
		public int getCount() {
			return mImageList.size();
		}

		@Override
		public Object getItem(int position) {
			return mImageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public Object getCurrentItem() {
			// Depends on the outer activity's mPagedView, so it can only be used once the activity
			// has set this adapter on that view.
			return mImageList.get(getCurrentPosition());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new page view is inflated on every call, and convertView is never reused.
			View view = inflater.inflate(
					ALCUtils.getResourceId("layout", "image_pager_item"),
					parent, false);

			if (position <= getCount() - 1) {

				final ViewHolder holder = new ViewHolder();
				holder.mainLayout = (RelativeLayout) view
						.findViewById(ALCUtils.getResourceId("id", "layout"));
				holder.spinner = (ProgressBar) view.findViewById(ALCUtils
						.getResourceId("id", "spinner"));
				holder.mDetailImage = (TouchImageView) view.findViewById(ALCUtils
						.getResourceId("id", "touch_detail_image"));

				String detailImageName = String.format("detail_%s",
						FileCache.createFileName(mImageList.get(position)
								.getDetailImageUrl()));

				// For ALC galleries a cached thumbnail is shown first, if one is on disk, so the
				// page is not blank while the larger detail image loads.
				if (galleryType == ALC_GALLERY) {
					String thumbImageName = String.format("thumb_%s",
							FileCache.createFileName(mImageList.get(position)
									.getThumbnailImageUrl()));
					// The thumbnail file name uses the same "thumb_" prefix plus createFileName
					// pattern, so this finds a thumbnail cached under that name, or gets null if
					// there is none.
					final Bitmap thumbBitmap = mGalleryImageLoader.getBitmap(
							"", thumbImageName);
					if (thumbBitmap != null) {
						holder.mDetailImage.setImageBitmap(thumbBitmap);
					}

					// The tag carries the name of the detail file this view is waiting for.
					holder.mDetailImage.setTag(detailImageName);
					mGalleryImageLoader.DisplayImage(mImageList.get(position)
							.getDetailImageUrl(), holder.mDetailImage,
							detailImageName,
							new SimpleImageLoadingListener() {
								@Override
								public void onLoadingComplete() {
									// The spinner stays visible until the loader reports the
									// detail image is complete.
									holder.spinner.setVisibility(View.GONE);
									if (thumbBitmap != null) {
										// The thumbnail bitmap is recycled once the detail load is
										// done, which frees its memory.
										thumbBitmap.recycle();
									}
								}
							});
				} else if (galleryType == WP_GALLERY) {
					mGalleryImageLoader.DisplayImage(mImageList.get(position)
							.getDetailImageUrl(), holder.mDetailImage,
							detailImageName,
							new SimpleImageLoadingListener() {
								@Override
								public void onLoadingComplete() {
									holder.spinner.setVisibility(View.GONE);
								}
							});
				}

				// Both the layout and the image take the same listener, so a tap anywhere on the
				// page brings the header back and restarts its hide timer.
				holder.mainLayout.setOnClickListener(onClickListener);
				holder.mDetailImage.setOnClickListener(onClickListener);

			}
			return view;
		}

		public int getCurrentPosition() {
			return mPagedView.getCurrentPage();
		}

		public OnClickListener onClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				ALCUtils.debugLog(LOGID, "--onClick--");				
				showHeaderFooterWithAnimationViews();
			}
		};

		public GalleryImageLoader getImageLoader() {
			return mGalleryImageLoader;
		}

		public class ViewHolder {
			public TouchImageView mDetailImage;
			public ProgressBar spinner;
			public RelativeLayout mainLayout;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ALCUtils.debugLog(LOGID, "onResume()");
	}

	@Override
	protected void onStop() {
		super.onStop();
		ALCUtils.debugLog(LOGID, "onStop()");

		// onPause sets this same flag too; setting it again here keeps it true when the activity
		// stops.
		GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Both static flags are set whenever the activity leaves the foreground.
		GlobalVariables.IS_COMING_FROM_DETAIL_VIEW = true;
		GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT = true;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ALCUtils.debugLog(LOGID, "onDestroy()");
	}
}
