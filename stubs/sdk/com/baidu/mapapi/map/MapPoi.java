// Stand-in for the Baidu map SDK's MapPoi (not served by any registry): a point of interest; the stand-in map has none.
package com.baidu.mapapi.map;

public class MapPoi {
}
