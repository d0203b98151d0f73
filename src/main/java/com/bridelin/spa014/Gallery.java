/*
 * Full-screen image gallery opened with a JSON array of image URLs in the "images" extra. onCreate
 * parses that array into imagesArrayList. FullScreenImageAdapter reads the list for its page count
 * and each page's URL. Each page inflates item_pdf and passes its TouchImageView and spinner to
 * display, which loads the URL through the shared ImageLoader. Tapping a page toggles the top bar,
 * the close button finishes the activity, and a page listener keeps the "current/total" counter in
 * step.
 */
package com.bridelin.spa014;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class Gallery extends Activity{

	private ImageLoader imageLoader;
	private ViewPager pager;
	private Context context;
	private TextView nPagina;
	private RelativeLayout cont_up;
	private ImageButton chiudi;
	private SharedPreferences preferences;
	private JSONArray images;
	private ArrayList<String> imagesArrayList;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_galleria);
        
        preferences = Gallery.this.getSharedPreferences("dentsply", MODE_PRIVATE);
        
        // Entries are read with getString, so non-string values become text. A JSONException is
        // only printed: the list keeps the entries added before the failure, or stays null if the
        // string is not a JSON array at all.
        try {
			images = new JSONArray(getIntent().getStringExtra("images"));
			imagesArrayList = new ArrayList<String>();
	        for (int i = 0; i < images.length(); i++) {
	        	
	        imagesArrayList.add(images.getString(i));	
	        }
		
		} catch (JSONException e) {
			e.printStackTrace();
		}

        imageLoader = ImageLoader.getInstance();
        // The connection check only shows a toast; the gallery is built either way.
        if (!Utilities.networkStatus(Gallery.this)) {
			Toast.makeText(Gallery.this, "Controlla la connessione dati...",
					Toast.LENGTH_SHORT).show();
		}
		
        context = this;
		nPagina = (TextView)findViewById(R.id.pagina);
		cont_up = (RelativeLayout)findViewById(R.id.cont_up);
		chiudi = (ImageButton)findViewById(R.id.btnClose);
		chiudi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
        pager = (ViewPager)findViewById(R.id.pdf_pager);
        pager.setAdapter(new FullScreenImageAdapter(Gallery.this));
        // The pager opens on index 0, so the counter starts at one; with 5 URLs it reads "1/5".
        nPagina.setText("1/"+pager.getAdapter().getCount());
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageSelected(int position) {
				// Converts the zero-based index to a one-based label: selecting index 2 of 5 shows
				// "3/5".
				nPagina.setText(String.valueOf(position+1)+"/"+pager.getAdapter().getCount());
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
    }
    
    
    public class FullScreenImageAdapter extends PagerAdapter {

		private Context mContext;
		int mGalleryItemBackground;

		public FullScreenImageAdapter(Context c) {
			this.mContext = c;

			// Reads the gallery item background, with 0 as the fallback, and recycles the pooled
			// TypedArray right after.
			TypedArray a = mContext.obtainStyledAttributes(
					R.styleable.Gallery);
			mGalleryItemBackground = a.getResourceId(
					R.styleable.Gallery_android_galleryItemBackground, 0);
			a.recycle();
		}

		
		@Override
		public int getCount() {
			return imagesArrayList.size();
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the inflated page root itself as the key, so an identity
			// comparison matches a page to its view. The cast, like the one in destroyItem,
			// requires the item_pdf root to be a RelativeLayout.
			return view == ((RelativeLayout) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {			
			
			// Inflated without a parent and then added to the container explicitly, because a
			// PagerAdapter must attach the page view itself in instantiateItem.
			View viewLayout = getLayoutInflater().inflate(R.layout.item_pdf, null);
			final ProgressBar spinner = (ProgressBar)viewLayout.findViewById(R.id.spinner_itempdf);
			final TouchImageView imgDisplay = (TouchImageView)viewLayout.findViewById(R.id.img);
			RelativeLayout cont = (RelativeLayout)viewLayout.findViewById(R.id.cont);
			cont.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Asks the pager and its ancestors not to intercept touch events before the
					// bar is toggled.
					pager.requestDisallowInterceptTouchEvent(true); 
					
					// Toggle the top bar
					if (cont_up.getVisibility()==View.VISIBLE) {	
						cont_up.setVisibility(View.GONE);	
					}
					else if (cont_up.getVisibility()==View.GONE) {
						cont_up.setVisibility(View.VISIBLE);
					}					
				}
			});
			imgDisplay.setOnClickListener(new View.OnClickListener() {
				
				
				@Override
				public void onClick(View arg0) {
					pager.requestDisallowInterceptTouchEvent(true); 
					
					// Repeats the container's toggle because the image's own click listener makes
					// it take taps itself. Only VISIBLE and GONE switch; an INVISIBLE bar matches
					// neither branch and stays as it is.
					if (cont_up.getVisibility()==View.VISIBLE) {	
						cont_up.setVisibility(View.GONE);	
					}
					else if (cont_up.getVisibility()==View.GONE) {
						cont_up.setVisibility(View.VISIBLE);
					}					
				}
			});
			
			
			display(imgDisplay, imagesArrayList.get(position), spinner);
			((ViewPager) container).addView(viewLayout);	
			// Tag used by CustomViewPager to find the current page
			viewLayout.setTag(position+"");
			return viewLayout;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((RelativeLayout) object);

		}
		
	}
    public void display(ImageView img, String url, final ProgressBar spinner) {
    	
		// EXACTLY_STRETCHED decodes to the target view size. RGB_565 uses 2 bytes per pixel
		// instead of 4. Results are cached on disc and in memory, and a fade-in lasting 0 ms shows
		// the image without animation.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.cacheOnDisc(true)
		.cacheInMemory(true)
		.displayer(new FadeInBitmapDisplayer(0))
		.build();
		
		// The spinner is shown when loading starts and hidden on completion. Failure and
		// cancellation change nothing, so in those cases the spinner stays shown.
		imageLoader.displayImage(url, img, defaultOptions, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				if (spinner!=null) {
					spinner.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				// The image is made visible only inside the null check, so a page without a
				// spinner keeps the visibility set in its layout.
				if (spinner!=null) {
					spinner.setVisibility(View.GONE);
					img.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
			}
		});
    }

}
