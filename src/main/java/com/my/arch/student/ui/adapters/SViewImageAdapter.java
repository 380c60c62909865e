/*
 * Builds ViewPager pages on demand. instantiateItem inflates slayout_view_image, has the shared
 * ImageLoader show the file at that index, sets the title with the same index, and adds the page.
 * destroyItem removes it, and the page view itself is the key object.
 */
package com.my.arch.student.ui.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.arch.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * One page per image file, showing the image with its title. paths and titles are matched by
 * index. The caller has already set up the ImageLoader.
 */
public class SViewImageAdapter extends PagerAdapter {

	Context context;
	ArrayList<String> paths, titles;

	public SViewImageAdapter(Context c, ArrayList<String> paths, ArrayList<String> titles) {
		context = c;
		this.paths = paths;
		this.titles = titles;
	}

	@Override
	public int getCount() {
		// The page count comes from paths, so titles needs at least as many entries.
		return paths.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The key returned by instantiateItem is the page view, so identity is the match.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = LayoutInflater.from(context).inflate(R.layout.slayout_view_image, container, false);
		ImageView img = (ImageView) page.findViewById(R.id.img1);
		TextView tv = (TextView) page.findViewById(R.id.tv1);
		// The path becomes a file uri for the loader, which fills the view after this method
		// returns.
		ImageLoader.getInstance().displayImage("file:///" + paths.get(position), img);
		tv.setText(titles.get(position));
		// The pager expects instantiateItem to attach the page itself.
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
