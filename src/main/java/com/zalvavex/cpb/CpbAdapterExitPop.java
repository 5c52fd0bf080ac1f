/*
 * Supplies one row per ad, with its name and image, inflated from the layout elex_cpb_listitem,
 * which is looked up by name at runtime. A cached image shows at once. Otherwise the row gets no
 * bitmap, and imageLoad later puts the downloaded one into the list view that still carries that
 * URL as its tag.
 */
package com.zalvavex.cpb;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.cpb.model.Adinfo;
import com.zalvavex.util.ClassUtil;
import com.zalvavex.util.ImageUtil;

import java.util.List;

/** the rows of the ads, image and name */
public class CpbAdapterExitPop extends BaseAdapter implements ImageUtil.ImageCallback {

	private Context context;
	private List<Adinfo> ads;
	private ListView listView;	//to find the row whose image has arrived

	public CpbAdapterExitPop(Context context, List<Adinfo> ads, ListView listView) {
		this.context = context;
		this.ads = ads;
		this.listView = listView;
	}

	@Override
	public int getCount() {
		return ads.size();
	}

	@Override
	public Object getItem(int position) {
		return ads.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		// A recycled row is reused as it is; every field is set again below, so it never keeps the
		// previous ad's name or tag.
		if (row == null)
			row = LayoutInflater.from(context).inflate(ClassUtil.getIDfromR(context, "layout", "elex_cpb_listitem"), parent, false);
		Adinfo ad = ads.get(position);
		TextView name = (TextView) row.findViewById(ClassUtil.getIDfromR(context, "id", "elex_cpb_itemname"));
		name.setText(ad.getName());
		ImageView img = (ImageView) row.findViewById(ClassUtil.getIDfromR(context, "id", "elex_cpb_itemimage"));
		// The tag must be set before the image is requested, because the callback finds the view
		// by this URL; a row reused for another ad loses the old URL, so a late image for it is
		// dropped.
		img.setTag(ad.getImg1());
		// The result is null until the image is loaded, which also clears any bitmap left on a
		// recycled row.
		img.setImageBitmap(ImageUtil.getInstance().getBitmapByUrl(ad.getImg1(), this));
		return row;
	}

	@Override
	public void imageLoad(Bitmap bmp, String url) {
		// When no view carries the URL any more, nothing is set; the bitmap is cached by then, so
		// the next getView for that ad shows it directly.
		ImageView img = (ImageView) listView.findViewWithTag(url);
		if (img != null)
			img.setImageBitmap(bmp);
	}
}
