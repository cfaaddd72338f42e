/*
 * Decodes a drawable resource into a Bitmap, setting inDensity from the ImageResource so
 * BitmapFactory scales the pixels from that stated density.
 */
package com.melbera.me.palette;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapLoader {
	
	public static Bitmap loadBitmap(Context context, ImageResource bmpResource) {
		
		int resId = bmpResource.resourceId;
		
		BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inDensity = bmpResource.density;
        return BitmapFactory.decodeResource(context.getResources(), resId, opt);
        
	}
}
