/*
 * Shows a guestbook post followed by its comments, all read from one PostComment list. Row 0 uses
 * a header layout for the post and every later row a comment layout. The two view types make the
 * list pass getView only a recycled view built from the same layout, so the holder fields read for
 * that type are present. Images are fetched through the shared ImageLoader singleton under file
 * names built from getCid. The header's post image drives a progress spinner through load
 * callbacks.
 */
package com.belvinor.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvinor.cache.ImageLoader;
import com.belvinor.cache.SimpleImageLoadingListener;
import com.belvinor.parse.PostComment;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;
import com.belvinor.util.DateUtils;

import java.util.ArrayList;

@SuppressLint("SimpleDateFormat")
public class GuestbookCommentAdapter extends BaseAdapter {

	private Activity activity;
	private static LayoutInflater inflater = null;
	/**
	 * Index 0 is rendered as the post itself, and indexes from 1 on as its comments.
	 */
	private ArrayList<PostComment> mPostCommentList;

	public GuestbookCommentAdapter(Activity activity) {
		this.activity = activity;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setListData(ArrayList<PostComment> postCommentList) {
		this.mPostCommentList = postCommentList;
	}

	public int getCount() {
		// A null list yields zero rows, so getView is not called before setListData.
		return (mPostCommentList != null ? mPostCommentList.size() : 0);
	}

	public Object getItem(int position) {
		return mPostCommentList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 1 marks the header at position 0; both values must stay below getViewTypeCount's 2.
		return (position == 0 ? 1 : 0);
	}

	public int getViewTypeCount() {
		return 2;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder = null;
		final int type = getItemViewType(position);
		// Only the fields of the inflated layout are filled, and the rest of the holder stays
		// null. The switch below reads only the fields of the same type.
		if (convertView == null) {
			holder = new ViewHolder();
			switch (type) {
			case 0:
				vi = inflater.inflate(ALCUtils.getResourceId("layout",
						"guestbook_comment_list_item"), null);
				holder.userName = (TextView) vi.findViewById(ALCUtils
						.getResourceId("id", "user_name"));
				holder.duration = (TextView) vi.findViewById(ALCUtils
						.getResourceId("id", "duration"));
				holder.postComment = (TextView) vi.findViewById(ALCUtils
						.getResourceId("id", "post_comment"));
				holder.commentUserImage = (ImageView) vi.findViewById(ALCUtils
						.getResourceId("id", "user_image"));
				holder.shadow = vi.findViewById(ALCUtils.getResourceId(
						"id", "shadow"));
				break;
			case 1:
				vi = inflater.inflate(ALCUtils.getResourceId("layout",
						"guestbook_comment_header"), null);
				holder.postImage = (ImageView) vi.findViewById(ALCUtils
						.getResourceId("id", "post_image"));
				holder.postDescrition = (TextView) vi.findViewById(ALCUtils
						.getResourceId("id", "post_description"));
				holder.postUserImage = (ImageView) vi.findViewById(ALCUtils
						.getResourceId("id", "post_user_image"));
				holder.postUserName = (TextView) vi.findViewById(ALCUtils
						.getResourceId("id", "post_user_name"));
				holder.postDuration = (TextView) vi.findViewById(ALCUtils
						.getResourceId("id", "duration"));
				holder.progressSpinner = (ProgressBar) vi.findViewById(ALCUtils
						.getResourceId("id", "progress_spinner"));
				break;
			}
			vi.setTag(holder);
		} else
			holder = (ViewHolder) vi.getTag();

		// Read once and used by whichever layout the type selected; throws if the list is null.
		PostComment postComment = mPostCommentList.get(position);

		switch (type) {
		case 0: {
			// show the top shadow only on the first comment
			if (position == 1)
				holder.shadow.setVisibility(View.VISIBLE);
			else
				holder.shadow.setVisibility(View.GONE);

			// image
			if (!TextUtils.isEmpty((postComment.getUserImageUrl()))) {
				// The cache name comes from the comment id, e.g. cid 5 gives guestbookc5_user.png.
				// The view's tag is set to that same name before loading.
				final String imageName = (String.format(
						"guestbookc%s_user.png", postComment.getCid()));
				holder.commentUserImage.setTag(imageName);
				// The default avatar is set as the stub right before this request because the
				// loader is a shared singleton and other rows set other stubs.
				ImageLoader.getInstance().setDefualtStub(ALCUtils.getResourceId("drawable", "ic_user_default"));
				ImageLoader.getInstance().DisplayImage(
						postComment.getUserImageUrl(), activity,
						holder.commentUserImage, imageName,
						new SimpleImageLoadingListener());
			} else
				holder.commentUserImage.setImageResource(ALCUtils
						.getResourceId("drawable", "ic_user_default"));

			holder.userName.setTextColor(ALCSettings.DESCRIPTION_FONT_COLOR);
			holder.duration.setTextColor(ALCSettings.DESCRIPTION_FONT_COLOR);

			holder.userName.setText(postComment.getUsername());
			holder.duration.setText(DateUtils.getGuestbookPostDate(postComment
					.getDateTime()));
			holder.postComment.setText(postComment.getDescription());
			break;
		}
		case 1:
			// The header's large image is read from getUserImageUrl of the first entry. It is
			// hidden when that URL is null or empty.
			if (!TextUtils.isEmpty((postComment.getUserImageUrl()))) {
				holder.postImage.setVisibility(View.VISIBLE);
				final String postImgName = (String.format(
						"guestbookpb%s_post.png", postComment.getCid()));
				ImageLoader.getInstance().setDefualtStub(-1);
				// Copied into final locals so the anonymous listener can still reach the spinner
				// and image view after getView returns.
				final View spinner = holder.progressSpinner;
				// The spinner appears only when isFileExits reports no file of this name.
				if (!ImageLoader.getInstance().isFileExits(postImgName))
					holder.progressSpinner.setVisibility(View.VISIBLE);
				final ImageView img = holder.postImage;
				holder.postImage.setTag(postImgName);
				ImageLoader.getInstance().DisplayImage(
						postComment.getUserImageUrl(), activity,
						holder.postImage, postImgName,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingFailed() {
								// On failure the spinner is hidden and the loading_error drawable
								// replaces the image; on completion only the spinner is hidden.
								spinner.setVisibility(View.GONE);
								img.setImageResource(ALCUtils.getResourceId(
										"drawable", "loading_error"));
							}

							@Override
							public void onLoadingComplete(Bitmap loadedImage) {
								spinner.setVisibility(View.GONE);
							}
						});

			} else
				holder.postImage.setVisibility(View.GONE);

			// image
			if (!TextUtils.isEmpty((postComment.getPostUserImageUrl()))) {
				// Uses the same guestbooku<id>_post.png pattern that GuestbookPostAdapter uses for
				// its user image, here with the comment id. No stub is set before this request, so
				// the loader keeps the one set last, which is -1 when the post image branch above
				// ran.
				final String imageName = (String.format(
						"guestbooku%s_post.png", postComment.getCid()));
				holder.postUserImage.setTag(imageName);
				ImageLoader.getInstance().DisplayImage(
						postComment.getPostUserImageUrl(), activity,
						holder.postUserImage, imageName,
						new SimpleImageLoadingListener());
			}
			// Colours are applied again on every bind, as in the comment rows.
			holder.postUserName.setTextColor(ALCSettings.DESCRIPTION_FONT_COLOR);
			holder.postDuration.setTextColor(ALCSettings.DESCRIPTION_FONT_COLOR);
			holder.postDescrition.setText(postComment.getDescription());
			holder.postUserName.setText(postComment.getUsername());
			holder.postDuration.setText(DateUtils.getGuestbookPostDate(postComment
					.getDateTime()));
			break;
		}

		return vi;
	}

	/**
	 * One holder type serves both layouts. Comment rows fill commentUserImage through shadow, and
	 * the header fills the post fields and progressSpinner.
	 */
	public static class ViewHolder {

		// Comment details
		public ImageView commentUserImage;
		public TextView userName, duration, postComment;

		public View shadow;
		// Post Details
		public TextView postDescrition, postUserName, postDuration;
		public ImageView postUserImage, postImage;
		public ProgressBar progressSpinner;
	}
}
