/*
 * Keeps one shared EWhereWebAPI per process and hands out the place-server wrappers, each built on
 * first request and then reused. Each wrapper gets this object, reads getBaseUrl() when it is
 * built, and calls createValnevelOauthClient for its requests. That is why setBaseUrl clears every
 * cached wrapper: the next accessor call builds a new one from the new address. The base URL
 * should be set before any wrapper is requested, because a Place20r1 or Geocode20r1 built while it
 * is null puts the text "null" at the start of its URLs.
 */
package tw.com.valnevel.webapi.ewhere;

import android.content.Context;

import tw.com.valnevel.webapi.ewhere.findmycar.MyCar20r1;
import tw.com.valnevel.webapi.ewhere.findmycar.MyCar22r1;

/**
 * The place server's wrappers, each made on first use. The wrappers build their URLs once, so a
 * new base URL drops the ones made so far.
 */
public class EWhereWebAPI extends BaseEWhereWebAPI {

    /**
     * Created by the first getInstance call and shared by every later caller.
     */
    private static EWhereWebAPI sInstance;

    /**
     * Each cached wrapper is null until its accessor first runs, and becomes null again after each
     * setBaseUrl.
     */
    private Place20r1 mPlace20;
    private Place22r1 mPlace22;
    private Place23r1 mPlace23;
    private PlaceShare22r1 mPlaceShare22;
    private MyCar20r1 mMyCar20;
    private MyCar22r1 mMyCar22;
    private Geocode20r1 mGeocode20;

    private EWhereWebAPI(Context context) {
        super(context);
    }

    /**
     * The instance keeps the latest application context given, which WebAPIConfigureManager reads
     * its settings from.
     */
    public static synchronized EWhereWebAPI getInstance(Context context) {
        // Only the application context is stored, never the context the caller passed. Each later
        // call replaces it with the newest application context.
        if (sInstance == null) {
            sInstance = new EWhereWebAPI(context.getApplicationContext());
        } else {
            sInstance.setContext(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public synchronized void setBaseUrl(String baseUrl) {
        // A wrapper reference a caller already holds keeps its old URLs. Only wrappers that later
        // accessor calls build see the new base.
        super.setBaseUrl(baseUrl);
        mPlace20 = null;
        mPlace22 = null;
        mPlace23 = null;
        mPlaceShare22 = null;
        mMyCar20 = null;
        mMyCar22 = null;
        mGeocode20 = null;
    }

    /**
     * Every accessor is synchronized on this instance, as setBaseUrl is, so a wrapper can't be
     * built and cleared at the same time. A given accessor also can't build two instances.
     */
    public synchronized Place20r1 place20() {
        if (mPlace20 == null) {
            mPlace20 = new Place20r1(this);
        }
        return mPlace20;
    }

    public synchronized Place22r1 place22() {
        if (mPlace22 == null) {
            mPlace22 = new Place22r1(this);
        }
        return mPlace22;
    }

    public synchronized Place23r1 place23() {
        if (mPlace23 == null) {
            mPlace23 = new Place23r1(this);
        }
        return mPlace23;
    }

    public synchronized PlaceShare22r1 placeShare22() {
        if (mPlaceShare22 == null) {
            mPlaceShare22 = new PlaceShare22r1(this);
        }
        return mPlaceShare22;
    }

    public synchronized MyCar20r1 myCar20() {
        if (mMyCar20 == null) {
            mMyCar20 = new MyCar20r1(this);
        }
        return mMyCar20;
    }

    public synchronized MyCar22r1 myCar22() {
        if (mMyCar22 == null) {
            mMyCar22 = new MyCar22r1(this);
        }
        return mMyCar22;
    }

    public synchronized Geocode20r1 geocode20() {
        if (mGeocode20 == null) {
            mGeocode20 = new Geocode20r1(this);
        }
        return mGeocode20;
    }
}
