package com.melbera.me.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Represents a user-saved color palette. 
 */
public class CustomPalette {
    protected boolean archived;
	protected String title;
	protected String shareLink;
    protected List<String> colors;

    /**
     * Starts with an empty, mutable color list; title and share link stay null and archived stays
     * false.
     */
    public CustomPalette(){
        colors = new ArrayList<>();
    }
    /**
	 *
	 * @param title the name of the palette
     * @param colors a list of hex strings representing the palette
     * @param shareLink the link to view this palette on the web
     */
	public CustomPalette(String title, List<String> colors, String shareLink){
		this.title = title;
		this.shareLink = shareLink;
        // The caller's list is stored as is, so later changes to it show up here and in equals and
        // hashCode.
        this.colors = colors;
        this.archived = false;
	}

	@Override
	public boolean equals(Object obj) {
        boolean result;
 
        if (this == obj) {
            result = true;
        } else if (obj == null) {
            result = false;
        } else {
            // Exact class match: an instance of any subclass never equals a CustomPalette with the
            // same title and colors.
            if (CustomPalette.class != obj.getClass()) {
                result = false;
            } else {
                CustomPalette rhs = (CustomPalette) obj;
                // Share link and archived flag are left out, matching hashCode, which hashes only
                // title and colors.
                if (!Objects.equals(this.title, rhs.title)) {
                    result = false;
                } else if (!Objects.equals(this.colors, rhs.colors)) {
                    result = false;
                } else {
                    result = true;
                }
            }
        }
 
        return result;
    }

    public List<String> getColors() {
		        return this.colors;
	}

	public String getShareLink() {
		return shareLink;
	}
	
	public String getTitle() {
		return title;
	}

    /**
     * Objects with the same name and colors are considered equal, regardless of share link.
     *
     * @return a hash code for this palette
     */
    @Override
    public int hashCode() {
        return Objects.hash(title, colors);
    }

    /**
     * @return true if this palette has been marked for archival
     */
    public boolean isArchived() {
        return this.archived;
    }
}
