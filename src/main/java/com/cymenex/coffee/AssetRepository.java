/*
 * Loads bitmaps from the app's bundled assets, or contact thumbnails from disk, and caches them in
 * a static map. loadBitmap works synchronously. The async variants answer at once from the cache
 * or post the load to the main looper and report through LoadBitmapListener. preloadBitmap only
 * warms the cache.
 */
package com.cymenex.coffee;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.cymenex.coffee.models.AWContact;

import java.io.InputStream;
import java.util.HashMap;

public class AssetRepository
{
	/**
	 * Keyed by asset path for asset bitmaps and by getContactDiskImageName for contact thumbnails.
	 * Entries are never removed.
	 */
	private static HashMap<String, Bitmap> mLoadedBitmaps = new HashMap<String, Bitmap>();
	
	public static void init(Context ctx)
	{
	}
	
	/**
	 * The listener ignores both outcomes; the only effect is filling the cache.
	 */
	public static void preloadBitmap(Context ctx, String uri)
	{
		if (!mLoadedBitmaps.containsKey(uri))
		{
			loadBitmapAsync(ctx, uri, new LoadBitmapListener()
			{
				@Override
				public void onLoaded(Bitmap bitmap)
				{
				}
				
				@Override
				public void onErrorLoading()
				{
				}
			});
		}
	}
	
	public static Bitmap loadBitmap(Context ctx, String uri)
	{
		Bitmap bitmap = mLoadedBitmaps.get(uri);
		if (bitmap == null)
		{
			// remote URIs are not loaded from the bundled assets
			if (uri.startsWith("http") || uri.startsWith("www"))
			{
				return null;
			}
			
			AssetManager assetManager = ctx.getAssets();
			try
			{
				InputStream stream = assetManager.open(uri);
				bitmap = BitmapFactory.decodeStream(stream);
				stream.close();
				// If decodeStream returns null, that null is stored. get() still returns null
				// afterwards, so the next call reads the asset again.
				mLoadedBitmaps.put(uri, bitmap);
			}
			catch (Exception e)
			{
				AWException.log(e);
				bitmap = null;
			}
		}
		return bitmap;
	}
	
	public static void loadBitmapAsync(final Context ctx, final String uri, final LoadBitmapListener listener)
	{
		// On a cache hit the listener is called synchronously on the caller's thread, before this
		// method returns.
		if (mLoadedBitmaps.containsKey(uri))
		{
			listener.onLoaded(mLoadedBitmaps.get(uri));
			return;
		}
		// The work is posted to the main looper, so it runs later on the main thread, not on a
		// background thread.
		Handler handler = new Handler(ctx.getMainLooper());
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				AssetManager assetManager = ctx.getAssets();
				try
				{
					InputStream stream = assetManager.open(uri);
					Bitmap bitmap = BitmapFactory.decodeStream(stream);
					stream.close();
					// Only a successfully decoded bitmap is cached; a null decode reports
					// onErrorLoading.
					if (bitmap == null)
					{
						listener.onErrorLoading();
					}
					else
					{
						mLoadedBitmaps.put(uri, bitmap);
						listener.onLoaded(bitmap);
					}
				}
				catch (Exception e)
				{
					AWException.log(e);
					listener.onErrorLoading();
				}
			}
		});
	}
	
	/**
	 * Same flow as loadBitmapAsync, but the bitmap is read through the contact and cached under
	 * its disk image name.
	 */
	public static void loadContactBitmapAsync(final Context ctx, final AWContact awContact, final LoadBitmapListener listener)
	{
		if (mLoadedBitmaps.containsKey(awContact.getContactDiskImageName()))
		{
			listener.onLoaded(mLoadedBitmaps.get(awContact.getContactDiskImageName()));
			return;
		}
		Handler handler = new Handler(ctx.getMainLooper());
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Bitmap bitmap = awContact.getThumbnailBitmapFromDisk(ctx);
					if (bitmap == null)
					{
						listener.onErrorLoading();
					}
					else
					{
						mLoadedBitmaps.put(awContact.getContactDiskImageName(), bitmap);
						listener.onLoaded(bitmap);
					}
				}
				catch (Exception e)
				{
					AWException.log(e);
					listener.onErrorLoading();
				}
			}
		});
	}
	
	public interface LoadBitmapListener
	{
		void onLoaded(Bitmap bitmap);
		void onErrorLoading();
	}
}
