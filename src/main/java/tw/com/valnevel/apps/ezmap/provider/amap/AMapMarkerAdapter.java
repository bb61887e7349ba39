/*
 * Presents an AMap Marker through the app's EZMarker interface, passing icon, visibility, z-order,
 * position and info-window calls straight to the wrapped marker. Positions read back are tagged
 * GCJ02. Rotation is kept in a field, because getRotation returns the last value given to
 * setRotation instead of asking the marker. Removing the marker also notifies the AMapMapAdapter
 * that owns it.
 */
package tw.com.valnevel.apps.ezmap.provider.amap;

import android.graphics.Bitmap;

import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import tw.com.valnevel.apps.ezmap.EZLatLng;
import tw.com.valnevel.apps.ezmap.EZMarker;

public class AMapMarkerAdapter extends EZMarker {

    /**
     * Last angle given to setRotation. Until setRotation is first called, getRotation reports
     * DEFAULT_ROTATION, whatever angle the marker itself carries.
     */
    float mRotation = DEFAULT_ROTATION;
    Marker marker;

    AMapMapAdapter mAMapMapAdapter;

    public AMapMarkerAdapter(AMapMapAdapter googleMapAdapter, Marker marker) {
        this.marker = marker;
        this.mAMapMapAdapter = googleMapAdapter;
    }

    @Override
    public EZLatLng getPosition() {
        // The marker's coordinates are returned unconverted and tagged GCJ02, the coordinate
        // system AMap works in.
        return new EZLatLng(marker.getPosition().latitude, marker.getPosition().longitude, EZLatLng.Type.GCJ02);
    }

    @Override
    public void setIconFromResource(int resId) {
        this.marker.setIcon(BitmapDescriptorFactory.fromResource(resId));
    }

    @Override
    public void setIconFromPath(String path) {
        this.marker.setIcon(BitmapDescriptorFactory.fromPath(path));
    }

    @Override
    public void setIconFromFile(String fileName) {
        this.marker.setIcon(BitmapDescriptorFactory.fromFile(fileName));
    }

    @Override
    public void setIconFromBitmap(Bitmap bmp) {
        this.marker.setIcon(BitmapDescriptorFactory.fromBitmap(bmp));
    }

    @Override
    public void showInfoWindow() {
        // A one-space title is set first, so the marker never has an empty title when its window
        // is shown. Any title set earlier is overwritten.
        marker.setTitle(" ");
        marker.showInfoWindow();
    }

    @Override
    public void hideInfoWindow() {
        marker.hideInfoWindow();
    }

    @Override
    public void remove() {
        this.marker.remove();
        // The map adapter is notified only after the marker is gone from the map, and it receives
        // the underlying AMap marker, not this wrapper.
        this.mAMapMapAdapter.markerRemoved(marker);
    }

    @Override
    public void setVisible(boolean visible) {
        this.marker.setVisible(visible);
    }

    @Override
    public void setToTop() {
        this.marker.setToTop();
    }

    @Override
    public void setPosition(EZLatLng ezlatLng) {
        // Latitude and longitude are copied as they stand. The EZLatLng type is not read here.
        this.marker.setPosition(new LatLng(ezlatLng.lat, ezlatLng.lng));

    }

    @Override
    public void setRotation(float degree) {
        this.marker.setRotateAngle(degree);
        // Stored after the marker is rotated, so getRotation can answer without querying AMap.
        mRotation = degree;
    }

    @Override
    public float getRotation() {
        return mRotation;
    }

}
