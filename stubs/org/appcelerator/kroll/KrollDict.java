// Stands in for the Titanium SDK's KrollDict: the dictionary that event data travels in to JS.
package org.appcelerator.kroll;

import java.util.HashMap;

public class KrollDict extends HashMap<String, Object> {
}
