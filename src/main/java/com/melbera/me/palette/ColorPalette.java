/*
 * Holds an ordered list of color swatches, loaded either from a JSON stream or from a custom
 * palette summary, and matches any color against them. Each Swatch caches its Lab and HSL forms
 * whenever its color is set. distanceTo compares the cached Lab values and wraps the result in a
 * ColorMatch, whose score passes the scaled distance through a sine curve. rank builds one
 * ColorMatch per swatch and records the closest one in a Ranking. indexOf, nextSwatch and
 * previousSwatch find swatches by equal label and RGB and walk the list, wrapping around at its
 * ends.
 */
package com.melbera.me.palette;

import android.graphics.Color;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ColorPalette {
	
	/**
	 * Pairs a swatch with its scaled distance to a query color; ordering uses the distance only,
	 * so the score never affects sorting.
	 */
	public static class ColorMatch implements Comparable<ColorMatch> {
		/**
		 * -1 marks a score not yet computed; getScore fills it on first call when the constructor
		 * was told to skip it.
		 */
		private double score = -1;
		private Swatch swatch;
		private double distance;
		
		public ColorMatch(Swatch swatch, double distance, boolean calcScore) {
			this.swatch = swatch;
			this.distance = distance;
			if (calcScore) {
				score = applyCurve(this.distance);
			}
		}
		
		/**
		 * Applies sin(x·π/2) three times: 0.5 becomes 0.7071, then 0.8961, then 0.9866, while 0
		 * stays 0 and 1 stays 1, so middle distances are pushed toward 1.
		 */
		private double applyCurve(double distance) {
			distance = sineStep(distance);
			distance = sineStep(distance);
			distance = sineStep(distance);
			return distance;
		}
		
		private double sineStep(double x) {
			return Math.sin(x * Math.PI / 2);
		}
		
		@Override
		public int compareTo(ColorMatch another) {
			// Ascending by distance, so sorting puts the closest color first; equal distances
			// compare as 0.
			if (getDistance() < another.getDistance()) {
				return -1;
			} else if (getDistance() > another.getDistance()) {
				return 1;
			}
			return 0;
		}
		
		public double getDistance() {
			return distance;
		}

		public double getScore() {
			if (score == -1) {
				score = applyCurve(distance);
			}
			return score;
		}
		
		public Swatch getSwatch() {
			return swatch;
		}
		
	}
	
	/**
	 * Holds the ColorMatch for every swatch in palette order, plus the position of the closest
	 * one.
	 */
	public static class Ranking {
		
		private ArrayList<ColorMatch> matches;
		private int bestIndex = -1;
		
		public Ranking(ArrayList<ColorMatch> matches, int bestIndex) {
			this.matches = matches;
			this.bestIndex = bestIndex;
		}
		
		public ColorMatch getBest() {
			return matches.get(bestIndex);
		}
		
		public int count() {
			return matches.size();
		}
		
		public ArrayList<ColorMatch> getMatches() {
			return matches;
		}
	}
	
	public static class Swatch {
		
		protected int color;//saved color
		protected String label = "";//label of the swatch
		protected float[] hsl = new float[] { 0, 0, 0 };//float[] container
		protected double[] lab = new double[] { 0, 0, 0 };//double[] container
		
		private Swatch() {
			
		}
		
		public Swatch(int color) {
			//empty label if not supplied
			this.label = "";
			setColor(color);
		}

		public Swatch(int color, String label) {
			this.label = label;
			setColor(color);
		}

		public int getColor() {
			return color;
		}

		public ColorMatch distanceTo(Swatch other, boolean calcScore) {
			//distance between colors scaled by a fixed factor
			double distance = android.support.v4.graphics.ColorUtils.distanceEuclidean(lab, other.lab) / 148.47452569300464;
			// The match records this swatch, not other, so in rank each ColorMatch points at the
			// palette's swatch rather than at the query color.
			return new ColorMatch(this, distance, calcScore);
		}

		/**
		 * Refills the lab and hsl arrays in place from the new color; distanceTo reads lab, so
		 * assigning color without this call would leave stale values.
		 */
		protected void setColor(int color) {
			this.color = color;
			android.support.v4.graphics.ColorUtils.colorToLAB(this.color, lab);
			android.support.v4.graphics.ColorUtils.colorToHSL(this.color, hsl);
		}
		
		/**
		 * Example: 0x80FF8800 masks to 0xFF8800 and prints as #FF8800, in uppercase with six
		 * digits.
		 */
		public String toHex() {
			//hex string strips the alpha channel
			return String.format("#%06X", (0xFFFFFF & color));
		}
		
		public String getLabel() {
			return label;
		}
		
		/**
		 * Falls back to the hex form when the label is empty, so an unlabelled orange shows as
		 * #FF8800.
		 */
		public String getDisplayName() {
			if (!getLabel().isEmpty()) {
				return getLabel();
			} else {
				return toHex();
			}
		}
		
		@Override
		public boolean equals(Object obj) {
			
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Exact class check, so an instance of a subclass is never equal to a Swatch.
			if (Swatch.class != obj.getClass())
				return false;
			
			Swatch other = (Swatch) obj;
			
			// Swatches are equal when their "label:#RRGGBB" strings are.
			if (!this.toString().equals(other.toString()))
				return false;
			
			return true;
			
		}

		@Override
		public int hashCode() {
			// Hashes the same label-and-hex string that equals compares, so colors that differ
			// only in alpha hash and compare alike.
			return this.toString().hashCode();
		}

		@Override
		public String toString() {
			return label + ":" + toHex();
		}
	}
	
	/**
	 * Writes a swatch as a JSON object with an int color, alpha included, and a string label;
	 * fromJson reads the same two keys.
	 */
	public static class SwatchJson {
		
		public static String toJson(Swatch swatch) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("color", swatch.getColor());
			map.put("label", swatch.getLabel());
			return new JSONObject(map).toString();
		}
		
		public static Swatch fromJson(String json) {
			Swatch swatch = null;
			// A null string yields a null swatch; malformed JSON or a missing key raises a
			// RuntimeException instead.
			if (json != null) {
				JSONObject data;
				try {
					data = new JSONObject(json);
					swatch = new Swatch(data.getInt("color"), data.getString("label"));
				} catch (JSONException e) {
					//report failure
					e.printStackTrace();
					throw new RuntimeException("Failed to deserialize swatch", e);
				}	
			}
			return swatch;
		}
		
	}
	
	private String id;
	private String name = "";
	private ArrayList<Swatch> swatches;
	private boolean custom;
	
	private ColorPalette(String id, String name, boolean custom) {
		this.id = id;
		this.name = name;
		this.custom = custom;
	}
	
	/**
	 * Builds a non-custom palette from the summary's color strings, each parsed by
	 * Color.parseColor and given an empty label; a string parseColor rejects throws
	 * IllegalArgumentException.
	 */
	public static ColorPalette fromSummary(PaletteIndex.PaletteSummary palette) {
		ColorPalette colorPalette = new ColorPalette(palette.getId(), palette.getTitle(), false);
		
		List<String> colors = palette.getColors();
        ArrayList<Swatch> swatches = new ArrayList<Swatch>();
        
        for (String colorString : colors) {
        	swatches.add(new Swatch(Color.parseColor(colorString)));
        }
		
        colorPalette.swatches = swatches;
        
		return colorPalette;
	}
	
	/**
	 * Expects JSON shaped {"Palette":{"Colors":[{"hex":...,"label":...}]}}, read into memory one
	 * byte at a time; the stream is closed once reading finishes.
	 */
	public static ColorPalette load(InputStream resourceStream, String id, String name, boolean custom) {
		
		ColorPalette palette = new ColorPalette(id, name, custom);
		
		 //read raw resource contents into string
		ByteArrayOutputStream result = new ByteArrayOutputStream();
        int i;
        try {
			while ((i = resourceStream.read()) != -1) {
			    result.write(i);
			}
			resourceStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("Failed to load color palette", e);
		}
        
        JSONObject json;
		try {
			// ByteArrayOutputStream.toString() decodes the bytes with the platform default
			// charset.
			json = new JSONObject(result.toString());
			JSONArray colors = json.getJSONObject("Palette").getJSONArray("Colors");
			Swatch[] swatches = new Swatch[colors.length()];
			
			//build the swatches from the json entries
			for (int c = 0; c < colors.length(); c++) {
				String hex = colors.getJSONObject(c).getString("hex");
				String label;
				// Only label is optional; a missing hex or an unparseable color reaches the outer
				// catch and aborts the whole load.
				try {
					label = colors.getJSONObject(c).getString("label");
				} catch (JSONException e) {
					//soft fail okay
					label = "";
				}
				swatches[c] = new Swatch(Color.parseColor(hex), label);
			}
			
			// Arrays.asList returns a fixed-size view, so it is copied into an ArrayList for the
			// palette to hold.
			palette.swatches = new ArrayList<Swatch>(Arrays.asList(swatches));
			
		} catch (Exception e) {
			e.printStackTrace();
			//fail hard
			throw new RuntimeException("Failed to initialize color palette", e);
		}
		
		return palette;
		
	}
	
	/**
	 * Returns the index of the first swatch equal by label and RGB, or -1; a swatch with the same
	 * color but another label is not found.
	 */
	public int indexOf(Swatch query) {
		//linear search
		Log.d(ColorPalette.class.getName(), "Looking for index of "+query.toString()+" in "+name);
		for (int i = 0; i < swatches.size(); i++) {
			if (swatches.get(i).equals(query)) {
				return i;
			}
		}
		return -1;
	}
    
	public Ranking rank(int matchColor) {
		
        // Starts at 0, so the first iteration compares the first match with itself and keeps index
        // 0.
        int matchedIndex = 0;//index of best match so far
	
        ArrayList<ColorMatch> matches = new ArrayList<ColorMatch>(swatches.size());

		//find the palette swatch with the least distance to the color
        Swatch match = new Swatch(matchColor);
        
        for (int i = 0; i < swatches.size(); i++) {
            ColorMatch matchScore = swatches.get(i).distanceTo(match, true);
            matches.add(matchScore);
            
            // The <= lets a later swatch at an equal distance replace the earlier best: distances
            // 0.2, 0.1, 0.1 end with index 2.
            if (matchScore.compareTo(matches.get(matchedIndex)) <= 0) {
            	matchedIndex = i;
            }
        }
	
		return new Ranking(matches, matchedIndex);
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Wraps past the end, so in a three-swatch palette index 2 is followed by index 0; throws when
	 * indexOf cannot find the swatch.
	 */
	public Swatch nextSwatch(Swatch swatch) {
		int currentIndex = indexOf(swatch);
		if (currentIndex < 0) {
			throw new RuntimeException("Unknown swatch "+swatch.toString());
		}
		int nextIndex = currentIndex + 1;
		if (nextIndex >= swatches.size()) {
			nextIndex = 0;//back to start
		}
		return swatches.get(nextIndex);
	}

	public String getId() {
		return id;
	}
	
	/**
	 * Mirrors nextSwatch: index 0 steps back to the last swatch.
	 */
	public Swatch previousSwatch(Swatch swatch) {
		int currentIndex = indexOf(swatch);
		if (currentIndex < 0) {
			throw new RuntimeException("Unknown swatch "+swatch.toString());
		}
		int previousIndex = currentIndex - 1;
		if (previousIndex < 0) {
			previousIndex = swatches.size() - 1;//back to end
		}
		return swatches.get(previousIndex);
	}
	
	/**
	 * Returns the palette's own list, so changes made by callers show up in indexOf, rank and the
	 * swatch navigation.
	 */
	public ArrayList<Swatch> getSwatches() {
		return swatches;
	}

	public boolean isCustom() {
		return custom;
	}

}
