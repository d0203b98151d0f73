/*
 * Supplies the rows of a news list from the list given to the constructor. Each row shows a title,
 * an HTML description, an image loaded in the background with a spinner, and a "speciale" marker
 * shown only when the item's flag is "1". Tapping a row adds the item id to the "letti" string set
 * in the "news" preferences, then opens NewsId with the title and id as extras. Rows are reused,
 * so every bind sets the texts, background, marker, image and click listener again.
 */
package com.bridelin.spa014.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridelin.spa014.ItemVetrina;
import com.bridelin.spa014.NewsId;
import com.bridelin.spa014.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class NewsListAdapter implements ListAdapter {

	private ArrayList<ItemVetrina> itemVetrinas;
	private Context context;
	private SharedPreferences preferencesNews;


	/**
	 * The "news" preferences are opened once here; they hold the read marks written when a row is
	 * tapped.
	 */
	public NewsListAdapter(Context context, ArrayList<ItemVetrina> myArray) {
		this.context = context;
		this.itemVetrinas = myArray;
		preferencesNews = this.context.getSharedPreferences("news",
				Context.MODE_PRIVATE);
	}

	public boolean areAllItemsEnabled() {
		return true;
	}

	public boolean isEnabled(int position) {
		return true;
	}

	public void registerDataSetObserver(DataSetObserver observer) {
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	public int getCount() {

		// The count comes straight from the list passed in, so that list is what getItem and
		// getView index into.
		return itemVetrinas.size();
	}

	public Object getItem(int position) {

		return itemVetrinas.get(position);
	}

	public long getItemId(int position) {

		// The position doubles as the id, which is why hasStableIds reports false.
		return position;
	}

	public boolean hasStableIds() {
		return false;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// The position must lie in 0..getCount()-1, or the ArrayList lookup throws.
		final ItemVetrina item = (ItemVetrina) getItem(position);
		// A new row is inflated only when no recycled view is offered; otherwise the old view is
		// refilled below.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_vetrina, null);
		}
		// The listener is replaced on every bind so it captures this position's item, not the item
		// the recycled view showed before.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(v.getContext(),
						NewsId.class);
				// remember the news as read
				// A copy: the set that getStringSet returns must not be changed, or the put below
				// sees no change and the read marks never reach the file.
				Set<String> letti = new HashSet<String>(preferencesNews
						.getStringSet("letti", new HashSet<String>()));
				letti.add(item.getId());
				preferencesNews.edit().putStringSet("letti", letti)
						.commit();
				Log.i("letti", letti.toString());
				// Gives the tapped row the read look at once, without waiting for a rebind.
				v.setBackgroundResource(R.drawable.shape2);
				// The title extra is read back from the row's TextView, which getView filled from
				// item.getTitolo().
				intent.putExtra(
						"titolo",
						((TextView) v.findViewById(R.id.title))
								.getText());
				intent.putExtra("id", item.getId());
				Log.i("newsid", item.getTitolo());
				v.getContext().startActivity(intent);

			}
		});
		// Every bound row gets shape2, read or not; the "letti" set is not consulted when binding.
		convertView.setBackgroundResource(R.drawable.shape2);
		((TextView) convertView.findViewById(R.id.title)).setText(item
				.getTitolo());
		((TextView) convertView.findViewById(R.id.description))
				.setText(Html.fromHtml(item.getDescr()));

		ImageView img = (ImageView) convertView
				.findViewById(R.id.immagine_vetrina);
		ProgressBar spinner = (ProgressBar) convertView
				.findViewById(R.id.bar);
		display(img, item.getUrl(), spinner);
		// The flag must be non-null, since equals is called on it; any value other than "1" hides
		// the marker.
		if (item.getSpeciale().equals("1"))
		{
			View view = convertView.findViewById(R.id.speciale);
			view.setVisibility(View.VISIBLE);
		}
		else
		{
			View view = convertView.findViewById(R.id.speciale);
			view.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	public int getViewTypeCount() {
		return 1;
	}

	public boolean isEmpty() {
		return false;
	}
	/**
	 * Options are rebuilt per call; resetViewBeforeLoading clears a recycled image first, and the
	 * memory and disk caches let a rebound url show without a new download.
	 */
	public void display(ImageView img, String url, final ProgressBar spinner) {
		
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisc(true).cacheInMemory(true).displayer(new FadeInBitmapDisplayer(0)).build();
		ImageLoader.getInstance().displayImage(url, img, defaultOptions, new ImageLoadingListener() {
			
			public void onLoadingStarted(String imageUri, View view) {
				spinner.setVisibility(View.VISIBLE);
				// The image stays hidden while loading; on failure only the spinner goes, so the
				// image stays hidden, and on cancel nothing changes.
				img.setVisibility(View.GONE);
			}
			
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				spinner.setVisibility(View.GONE);
			}
			
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				spinner.setVisibility(View.GONE);
				img.setVisibility(View.VISIBLE);
			}
			
			public void onLoadingCancelled(String imageUri, View view) {
			}
		
		});
}
}
