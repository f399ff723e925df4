/*
 * Renders guestbook posts, one row per Post. Each row shows the user name, a formatted post time,
 * the comment count, the description, the poster's avatar and a post thumbnail. setListData
 * supplies the list that getCount and getView read. There is only one row layout, so any recycled
 * view can be rebound straight from its ViewHolder tag. Both images go through the shared
 * ImageLoader, with a default stub set right before each request.
 */
package com.belvinor.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvinor.cache.ImageLoader;
import com.belvinor.cache.SimpleImageLoadingListener;
import com.belvinor.parse.Post;
import com.belvinor.ui.widget.EllipsizingTextView;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;
import com.belvinor.util.DateUtils;

import java.util.ArrayList;

@SuppressLint("SimpleDateFormat")
public class GuestbookPostAdapter extends BaseAdapter {

	private Activity activity;
	private static LayoutInflater inflater = null;
	private ArrayList<Post> mPostList;

	public GuestbookPostAdapter(Activity activity) {
		this.activity = activity;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setListData(ArrayList<Post> postList) {
		this.mPostList = postList;
	}

	public int getCount() {
		// A null list reports zero rows, so getView is not called before setListData supplies
		// data.
		return (mPostList != null ? mPostList.size() : 0);
	}

	public Object getItem(int position) {
		// Throws on a null list or an out-of-range position.
		return mPostList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;
		// Subviews are looked up only for a new row; recycled rows reuse the ViewHolder stored in
		// their tag.
		if (convertView == null) {
			holder = new ViewHolder();
			vi = inflater.inflate(
					ALCUtils.getResourceId("layout", "guestbook_list_item"),
					null);
			holder.userName = (TextView) vi.findViewById(ALCUtils
					.getResourceId("id", "user_name"));
			holder.duration = (TextView) vi.findViewById(ALCUtils
					.getResourceId("id", "duration"));
			holder.noOfComments = (TextView) vi.findViewById(ALCUtils
					.getResourceId("id", "num_comments"));
			holder.postSynopsys = (EllipsizingTextView) vi.findViewById(ALCUtils
					.getResourceId("id", "post_synopsis"));
			holder.postImage = (ImageView) vi.findViewById(ALCUtils
					.getResourceId("id", "post_image"));
			holder.userImage = (ImageView) vi.findViewById(ALCUtils
					.getResourceId("id", "user_image"));
			vi.setTag(holder);
		} else
			holder = (ViewHolder) vi.getTag();

		Post post = mPostList.get(position);
		// Every field is rebound because a recycled row still holds the previous post's values.
		holder.userName.setText(post.getUsername());
		holder.userName.setTextColor(ALCSettings.DESCRIPTION_FONT_COLOR);
		holder.duration.setText(DateUtils.getGuestbookPostDate(post
				.getPostTime()));
		holder.duration.setTextColor(ALCSettings.DESCRIPTION_FONT_COLOR);
		holder.noOfComments.setText(post.getCommentsCount());
		holder.postSynopsys.setText(post.getDescription());

		// user image
		if (!TextUtils.isEmpty((post.getUserImageUrl()))) {
			// TextUtils.isEmpty treats null and "" alike, so either one falls back to
			// ic_user_default directly. The cache name uses the post id, e.g. pid 9 gives
			// guestbooku9_post.png.
			final String imageName = (String.format("guestbooku%s_post.png",
					post.getPid()));
			holder.userImage.setTag(imageName);
			// The stub is set for each request because the loader is a shared singleton and the
			// thumbnail below sets a different one.
			ImageLoader.getInstance().setDefualtStub(ALCUtils.getResourceId("drawable", "ic_user_default"));
			ImageLoader.getInstance().DisplayImage(post.getUserImageUrl(),
					activity, holder.userImage, imageName,
					new SimpleImageLoadingListener());
		} else
			holder.userImage.setImageResource(ALCUtils.getResourceId(
					"drawable", "ic_user_default"));

		// post image
		if (!TextUtils.isEmpty((post.getThumbImageUrl()))) {
			// Thumbnails use their own guestbookpt prefix and the ic_blank_img stub. The same
			// drawable is shown directly when there is no thumbnail URL.
			final String imageName = (String.format("guestbookpt%s_post.png",
					post.getPid()));
			holder.postImage.setTag(imageName);
			ImageLoader.getInstance().setDefualtStub(ALCUtils.getResourceId("drawable", "ic_blank_img"));
			ImageLoader.getInstance().DisplayImage(post.getThumbImageUrl(),
					activity, holder.postImage, imageName,
					new SimpleImageLoadingListener());
		} else
			holder.postImage.setImageResource(ALCUtils.getResourceId(
					"drawable", "ic_blank_img"));
		return vi;
	}

	public static class ViewHolder {
		public TextView userName, duration, noOfComments;
		public TextView postSynopsys;
		public ImageView postImage, userImage;
	}
}
