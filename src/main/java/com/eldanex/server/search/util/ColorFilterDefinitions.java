/*
 * Holds a fixed, in-memory table of color filter options that is built once when the class loads,
 * and offers lookups over it. Entries are searched in insertion order, either by identifier or by
 * exact hue, and the first match wins.
 */
package com.eldanex.server.search.util;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.colorfilter.ColorFilterOption;

import java.util.ArrayList;
import java.util.List;

public class ColorFilterDefinitions
{
	private static final List<ColorFilterOption> colorFilterList;
	
	// Initialize the list of color filters
	static {
		List<ColorFilterOption> optionList = new ArrayList<ColorFilterOption>();
		// Black and white is the only entry with no hex value or hue and the only one passing
		// true, so the hue lookup can never return it.
		optionList.add(new ColorFilterOption(new TeamsIdentifier("BLACK_AND_WHITE"), "Black and White", null, null, true));
		// The colored entries step the hue by 30 from 0 to 330, so a hue lookup only succeeds for
		// multiples of 30 in that range.
		optionList.add(new ColorFilterOption(new TeamsIdentifier("RED"), "Red", "FF0000", 0, false));
		optionList.add(new ColorFilterOption(new TeamsIdentifier("DARK_ORANGE"), "Dark Orange", "FF8000", 30, false));
		optionList.add(new ColorFilterOption(new TeamsIdentifier("YELLOW"), "Yellow", "FFFF00", 60, false));
		optionList.add(new ColorFilterOption(new TeamsIdentifier("CHARTREUSE"), "Chartreuse", "80FF00", 90, false));
		optionList.add(new ColorFilterOption(new TeamsIdentifier("LIME"), "Lime", "00FF00", 120, false));
		optionList.add(new ColorFilterOption(new TeamsIdentifier("SPRING_GREEN"), "Spring Green", "00FF80", 150, false));
		optionList.add(new ColorFilterOption(new TeamsIdentifier("AQUA"), "Aqua", "00FFFF", 180, false));
		optionList.add(new ColorFilterOption(new TeamsIdentifier("DODGER_BLUE"), "Dodger Blue", "0080FF", 210, false));
		optionList.add(new ColorFilterOption(new TeamsIdentifier("BLUE"), "Blue", "0000FF", 240, false));
		optionList.add(new ColorFilterOption(new TeamsIdentifier("ELECTRIC_INDIGO"), "Electric Indigo", "8000FF", 270, false));
		optionList.add(new ColorFilterOption(new TeamsIdentifier("MAGENTA"), "Magenta", "FF00FF", 300, false));
		optionList.add(new ColorFilterOption(new TeamsIdentifier("DEEP_PINK"), "Deep Pink", "FF0080", 330, false));
		
		colorFilterList = optionList;
	}

	public static List<ColorFilterOption> getColorFilterList()
	{
		// Returns the same list instance that both lookups scan, not a copy.
		return colorFilterList;
	}

	
	/**
	 * Return the color filter with the specified identifier, or null.
	 * 
	 * @param id
	 * @return
	 */
	public static ColorFilterOption getColorFilter(TeamsIdentifier id)
	{
		for (ColorFilterOption option : colorFilterList) 
		{
			if (option.getId().equals(id))
				return option;
		}
		return null;
	}

	
	/**
	 * Return the color filter with the specified hue (ignoring saturation and brightness),
	 * or null.
	 * 
	 * @param hue
	 * @return
	 */
	public static ColorFilterOption getColorFilter(Integer hue)
	{
		for (ColorFilterOption option : colorFilterList) 
		{
			Integer optionHue = option.getHue();
			// The null check skips entries without a hue, and equals needs the same Integer value,
			// so a hue of 45 or a null argument both end in null.
			if (null != optionHue && optionHue.equals(hue))
				return option;
		}
		return null;
	}

	
}
