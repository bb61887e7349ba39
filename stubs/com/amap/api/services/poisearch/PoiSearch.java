// Stand-in for the AMap search SDK (com.amap.api.services, not available as a plain jar): keyword search
// for places. The stand-in has no place data, so every search finds nothing: the listener gets an
// empty result with code 0 (success), on the main thread.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;

public class PoiSearch {

	private static final int CODE_SUCCESS = 0;

	public interface OnPoiSearchListener {
		void onPoiSearched(PoiResult result, int rCode);

		void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
	}

	public static class Query {
		private final String mQuery;
		private final String mCategory;
		private final String mCity;
		private int mPageSize = 20;
		private int mPageNum;

		public Query(String query, String category, String city) {
			mQuery = query;
			mCategory = category;
			mCity = city;
		}

		public void setPageSize(int pageSize) {
			mPageSize = pageSize;
		}

		public void setPageNum(int pageNum) {
			mPageNum = pageNum;
		}

		@Override
		public String toString() {
			return "Query{" + mQuery + ", category=" + mCategory + ", city=" + mCity + ", page " + mPageNum + " of size " + mPageSize + "}";
		}
	}

	public static class SearchBound {
		private final LatLonPoint mCenter;
		private final int mRadius;

		/** A circle of radius metres around center. */
		public SearchBound(LatLonPoint center, int radius) {
			mCenter = center;
			mRadius = radius;
		}

		@Override
		public String toString() {
			return "SearchBound{" + mCenter + ", radius=" + mRadius + "}";
		}
	}

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final Query mQuery;
	private SearchBound mBound;
	private OnPoiSearchListener mListener;

	public PoiSearch(Context context, Query query) {
		mQuery = query;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		mListener = listener;
	}

	public void setBound(SearchBound bound) {
		mBound = bound;
	}

	public void searchPOIAsyn() {
		final OnPoiSearchListener listener = mListener;
		if (listener == null) {
			return;
		}
		Log.d("PoiSearch", mQuery + " in " + mBound + ": no place data, empty result");
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onPoiSearched(new PoiResult(new ArrayList<PoiItem>()), CODE_SUCCESS);
			}
		});
	}
}
