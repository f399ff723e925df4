/*
 * Builds one pager page that shows a banner image. newInstance packs the Banner and a scale into
 * the arguments, and onCreateView reads them back to scale the root layout and start the image
 * load. The image is cached under a name made from the banner id and image date, so a changed
 * image date gives a new file instead of reusing the old one.
 */
package com.belvinor.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belvinor.cache.ImageLoader;
import com.belvinor.cache.SimpleImageLoadingListener;
import com.belvinor.parse.Banner;
import com.belvinor.ui.widget.PageLinearLayout;
import com.belvinor.util.ALCUtils;

/** One banner image in the Banners carousel, drawn at the scale the pager gives it. */
public class BannerPageFragment extends Fragment {

	public BannerPageFragment() {
	}

	public static BannerPageFragment newInstance(Context context, Banner banner, float scale) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("banner", banner);
		bundle.putFloat("scale", scale);
		// Going through arguments rather than fields lets the system re-create the page with the
		// same banner and scale.
		return (BannerPageFragment) Fragment.instantiate(context, BannerPageFragment.class.getName(), bundle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(ALCUtils.getResourceId("layout", "banner_page"), container, false);
		((PageLinearLayout) view.findViewById(ALCUtils.getResourceId("id", "root")))
				.setScaleBoth(getArguments().getFloat("scale"));

		Banner banner = (Banner) getArguments().getSerializable("banner");
		ImageView image = (ImageView) view.findViewById(ALCUtils.getResourceId("id", "banner_image"));
		String imageName = String.format("banner%s_%s.png", banner.getBannerId(), banner.getImageDate());
		image.setTag(imageName);
		ImageLoader.getInstance().setDefualtStub(-1);
		ImageLoader.getInstance().DisplayImage(banner.getImageUrl(), getActivity(), image, imageName,
				new SimpleImageLoadingListener());
		return view;
	}
}
