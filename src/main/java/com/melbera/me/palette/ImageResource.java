/*
 * Names a drawable resource id together with the density it was made for; BitmapLoader and
 * ResourceJson read its package-private fields.
 */
package com.melbera.me.palette;

public class ImageResource {
	
	int density;
	int resourceId;
	String name;
	
	private ImageResource() {
		
	}
	
	public ImageResource(String name, int resourceId, int density) {
		this.density = density;
		this.resourceId = resourceId;
		this.name = name;
	}

	public String getName() {
		return name;
	}
	
	@Override
	public boolean equals(Object obj) {
		
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (ImageResource.class != obj.getClass())
			return false;
		
		ImageResource other = (ImageResource) obj;
		
		// hashCode is resourceId, so two resources are equal when their ids match, whatever their
		// name or density.
		if (this.hashCode() != other.hashCode())
			return false;
		
		return true;
		
	}

	@Override
	public int hashCode() {
		return resourceId;
	}
	
}
