/*
 * Collects ImageResources in insertion order and copies them out into an array sized exactly to
 * the list.
 */
package com.melbera.me.palette;

import java.util.ArrayList;

public class ResourceList {
	
	private ArrayList<ImageResource> items = new ArrayList<ImageResource>();

	public void add(ImageResource bm) {
		items.add(bm);
	}

	public ImageResource[] toArray() {
		ImageResource[] array = new ImageResource[items.size()];
		return items.toArray(array);
	}
}
