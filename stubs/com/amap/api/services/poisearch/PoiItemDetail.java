// Stand-in for the AMap search SDK (com.amap.api.services, not available as a plain jar): details of one
// place, which the stand-in never looks up.
package com.amap.api.services.poisearch;

public class PoiItemDetail {

	PoiItemDetail() {
	}
}
