// Replacement for the app maker's archlib library (not served anywhere), written from the app's calls.
package me.architania.archlib.collection;

import java.util.Collections;
import java.util.List;

public class Lists {

	/** Appends the array's items to the list. */
	public static void addAllString(List<String> list, String[] items) {
		Collections.addAll(list, items);
	}
}
