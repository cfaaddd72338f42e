/*
 * Indexes the available palettes from a JSON stream holding a freePalettes array and an
 * otherPalettes array, and keeps a separate list of summaries built from custom palettes. load
 * fills both entry lists through parseEntries and starts summaries empty. setSummaries later
 * replaces that list wholesale. containsId checks an id against entry resources and summary ids,
 * and getDefaultId picks the first free entry.
 */
package com.melbera.me.palette;

import com.melbera.me.model.CustomPalette;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaletteIndex {
	
	public static class PaletteEntry {
	
		protected String resource = "";
		protected String nameKey = "";
		protected String descriptionKey = "";
		protected String avatar = "";
		protected boolean free = false;
		protected int colorCount;
		
		private PaletteEntry() {
			
		}
		
		/**
		 * Derives the string keys from the id, so "ocean" gives "ocean_name" and
		 * "ocean_description"; the id itself is kept as resource.
		 */
		public PaletteEntry(String id, String avatar, int colorCount, boolean free) {
			this.resource = id;
			this.nameKey = id+"_name";
			this.descriptionKey = id+"_description";
			this.avatar = avatar;
			this.colorCount = colorCount;
			this.free = free;
		}
		public String getAvatar() {
			return avatar;
		}
		public String getDescriptionKey() {
			return descriptionKey;
		}
		public String getNameKey() {
			return nameKey;
		}
		public int getColorCount() {
			return colorCount;
		}
		public String getResource() {
			return resource;
		}
		
		@Override
		public boolean equals(Object obj) {
			
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (PaletteEntry.class != obj.getClass())
				return false;
			
			PaletteEntry other = (PaletteEntry) obj;
			
			// hashCode comes from resource, so entries are equal when the hash codes of their
			// resource strings match, whatever the other fields hold.
			if (this.hashCode() != other.hashCode())
				return false;
			
			return true;
			
		}
		
		public boolean isFree() {
			return free;
		}

		@Override
		public int hashCode() {
			return resource.hashCode();
		}

		@Override
		public String toString() {
			return resource;
		}
		
	}
	
	public static class PaletteSummary {
	
		protected String id;
		protected String title;
		protected String shareLink;
		protected List<String> colors;
		
		/**
		 * The id joins the palette's hashCode and title, so hash 42 and title "Sea" give "42:Sea";
		 * the colors are copied into a new list the summary holds.
		 */
		public PaletteSummary(CustomPalette palette) {
			this.id = palette.hashCode() + ":" + palette.getTitle();
			this.title = palette.getTitle();
			this.shareLink = palette.getShareLink();
			this.colors = new ArrayList<String>(palette.getColors());
		}
		
		public List<String> getColors() {
			return colors;
		}
		
		public String getId() {
			return id;
		}
		
		public String getShareLink() {
			return shareLink;
		}
		
		public String getTitle() {
			return title;
		}
		
		@Override
		public boolean equals(Object obj) {
			
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (PaletteSummary.class != obj.getClass())
				return false;
			
			PaletteSummary other = (PaletteSummary) obj;
			
			// Compares the hash codes of the ids, since hashCode returns id.hashCode().
			if (this.hashCode() != other.hashCode())
				return false;
			
			return true;
			
		}

		@Override
		public int hashCode() {
			return id.hashCode();
		}

		@Override
		public String toString() {
			return id;
		}
		
	}
	
	private List<PaletteEntry> freePalettes;
	private List<PaletteEntry> otherPalettes;
	private List<PaletteSummary> summaries;
	
	private PaletteIndex() {
		
	}
	
	/**
	 * Reads the whole stream as text, then parses it; an I/O failure or any parse error is
	 * rethrown as a RuntimeException with the cause attached.
	 */
	public static PaletteIndex load(InputStream resourceStream) {
		
		PaletteIndex index = new PaletteIndex();
		
		ByteArrayOutputStream result = new ByteArrayOutputStream();
        int i;
        try {
			while ((i = resourceStream.read()) != -1) {
			    result.write(i);
			}
			resourceStream.close();
		} catch (IOException e) {
			//report
			e.printStackTrace();
			throw new RuntimeException("Failed to load palettes index", e);
		}
        
        JSONObject json;
		try {
			json = new JSONObject(result.toString());
			JSONArray free = json.getJSONArray("freePalettes");
			
			// Entries from freePalettes get free=true and those from otherPalettes get free=false;
			// order within each array is kept.
			PaletteEntry[] freePalettes = parseEntries(free, true);
			
			index.freePalettes = new ArrayList<PaletteEntry>(Arrays.asList(freePalettes));
			
			JSONArray other = json.getJSONArray("otherPalettes");
			
			PaletteEntry[] otherPalettes = parseEntries(other, false);
			
			index.otherPalettes = new ArrayList<PaletteEntry>(Arrays.asList(otherPalettes));
			
			// Starting summaries empty lets containsId iterate it before setSummaries has been
			// called.
			index.summaries = new ArrayList<PaletteIndex.PaletteSummary>();
			
		} catch (Exception e) {
			//report
			e.printStackTrace();
			throw new RuntimeException("Failed to initialize palettes index", e);
		}
		
		return index;
		
	}

	/**
	 * Each object needs resource and numOfColors, or getString or getInt throws JSONException;
	 * avatar defaults to an empty string.
	 */
	private static PaletteEntry[] parseEntries(JSONArray source, boolean free)
			throws JSONException {
		PaletteEntry[] entries = new PaletteEntry[source.length()];
		for (int i = 0; i < source.length(); i++) {
			JSONObject o = source.getJSONObject(i);
			entries[i] = new PaletteEntry(
					o.getString("resource"),
					o.optString("avatar", ""),
					o.getInt("numOfColors"),
					free
			);
		}
		return entries;
	}
	
	public List<PaletteSummary> getSummaries() {
		return summaries;
	}
	
	/**
	 * Replaces the summaries list rather than appending to it; an empty input leaves it empty.
	 */
	public void setSummaries(List<CustomPalette> customPalettes) {
		this.summaries = new ArrayList<PaletteIndex.PaletteSummary>();
		for (CustomPalette p : customPalettes) {
			this.summaries.add(new PaletteSummary(p));
		}
	}

	/**
	 * Checks free entries, then other entries, then summaries, and returns true on the first id
	 * that equals a resource or a summary id.
	 */
	public boolean containsId(String id) {
		for (PaletteEntry e : freePalettes) {
			if (e.getResource().equals(id)) {
				return true;
			}
		}
		for (PaletteEntry e : otherPalettes) {
			if (e.getResource().equals(id)) {
				return true;
			}
		}
		for (PaletteSummary s : summaries) {
			if (s.getId().equals(id)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Requires at least one free palette; with an empty freePalettes array, get(0) throws
	 * IndexOutOfBoundsException.
	 */
	public String getDefaultId() {
		return freePalettes.get(0).getResource();
	}
	
	public List<PaletteEntry> getFreePalettes() {
		return freePalettes;
	}
	
	public List<PaletteEntry> getOtherPalettes() {
		return otherPalettes;
	}
	
}
