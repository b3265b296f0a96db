/*
 * Adapts a list of drawable resource ids to ImageViews, one per position, reusing recycled views.
 */
package com.dorletec.phone.launcher.theme.a1371463536140;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

public class ThemeThumbnailAdapter extends BaseAdapter {

	private Context context;
	private List<Integer> lists;
	
	public ThemeThumbnailAdapter(Context context, List<Integer> lists) {
		this.lists = lists;
		this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View mView = null;
		// A recycled view is cast to ImageView, which holds because this adapter only ever creates
		// ImageViews.
		if(convertView == null) {
			mView = new ImageView(context);
		}else {
			mView = convertView;
		}
		((ImageView)mView).setImageResource(lists.get(position));
		return mView;
	}

	@Override
	public int getCount() {
		return lists.size();
	}

	@Override
	public Object getItem(int position) {
		return lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Item ids are just positions, so they are only stable while the list is unchanged.
		return position;
	}

}
