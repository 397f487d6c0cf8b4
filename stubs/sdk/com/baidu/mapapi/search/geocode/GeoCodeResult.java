// Stand-in for the Baidu map SDK's GeoCodeResult (not served by any registry): the result type of an address search, which the stand-in never runs.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
