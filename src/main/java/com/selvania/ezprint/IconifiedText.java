package com.selvania.ezprint;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * One row of a list screen: a name, a line of information under it and an icon.
 */
class IconifiedText {
	final String mText;
	private final String mInfo;
	private final int mIcon;

	IconifiedText(String text, String info, int icon) {
		mText = text;
		mInfo = info;
		mIcon = icon;
	}

	/**
	 * Shows the rows in the item layout, as the other list screens build theirs.
	 */
	static class ListAdapter extends ArrayAdapter<IconifiedText> {

		ListAdapter(Context context, List<IconifiedText> items) {
			super(context, R.layout.item, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			if (itemView == null) {
				itemView = LayoutInflater.from(getContext()).inflate(R.layout.item, parent, false);
			}
			IconifiedText item = getItem(position);
			((TextView) itemView.findViewById(R.id.itemTitle)).setText(item.mText);
			((TextView) itemView.findViewById(R.id.itemText)).setText(item.mInfo);
			((ImageView) itemView.findViewById(R.id.itemImage)).setImageResource(item.mIcon);
			return itemView;
		}
	}
}
