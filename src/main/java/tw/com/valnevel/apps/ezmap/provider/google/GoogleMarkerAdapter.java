/*
 * Wraps a Google Maps Marker so it can be driven through the EZMarker API, forwarding icon,
 * position, visibility, info window and rotation calls to the wrapped marker. It keeps the owning
 * GoogleMapAdapter so that removal can be reported back and so that setToTop can use that
 * adapter's activity and info window view. Rotation is cached in a field, and getRotation returns
 * that cached value rather than reading the marker.
 */
package tw.com.valnevel.apps.ezmap.provider.google;

import android.graphics.Bitmap;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import tw.com.valnevel.apps.ezmap.EZLatLng;
import tw.com.valnevel.apps.ezmap.EZMarker;
import tw.com.valnevel.apps.ezmap.R;

public class GoogleMarkerAdapter extends EZMarker {

    /** 監視原物件 */
    Marker marker;

    /** GoogleMapAdapter */
    GoogleMapAdapter mGoogleMapAdapter;

    /** Marker旋轉角度 */
    float mRotation = DEFAULT_ROTATION;


    public GoogleMarkerAdapter(GoogleMapAdapter googleMapAdapter, Marker marker) {
        this.marker = marker;
        mGoogleMapAdapter = googleMapAdapter;
    }

    @Override
    public EZLatLng getPosition() {
        // Builds a new EZLatLng on each call from the marker's current position, so later marker
        // moves are not reflected in earlier results.
        return new EZLatLng(marker.getPosition().latitude, marker.getPosition().longitude);
    }

    @Override
    public void setIconFromResource(int resId) {
        marker.setIcon(BitmapDescriptorFactory.fromResource(resId));
    }

    @Override
    public void setIconFromPath(String path) {
        marker.setIcon(BitmapDescriptorFactory.fromPath(path));
    }

    @Override
    public void setIconFromFile(String fileName) {
        marker.setIcon(BitmapDescriptorFactory.fromFile(fileName));
    }

    @Override
    public void setIconFromBitmap(Bitmap bmp) {
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(bmp));
    }

    @Override
    public void showInfoWindow() {
        marker.showInfoWindow();
    }

    @Override
    public void hideInfoWindow() {
        marker.hideInfoWindow();
    }

    @Override
    public void remove() {
        marker.remove();
        // After the marker leaves the map, the owning adapter is told, and it receives the
        // underlying Google marker rather than this wrapper.
        mGoogleMapAdapter.markerRemoved(marker);
    }

    @Override
    public void setVisible(boolean visible) {
        marker.setVisible(visible);
    }

    @Override
    public void setToTop() {
        // Inflates a layout, hides it and installs it as the adapter's info window view before
        // showing the info window, so the shown window uses this hidden view instead of normal
        // content.
        View tempView = mGoogleMapAdapter.getActivity().getLayoutInflater().inflate(R.layout.no_info_window, null);
        tempView.setVisibility(View.GONE);
        mGoogleMapAdapter.setInfoWindowView(tempView);
        marker.showInfoWindow();
    }

    @Override
    public void setPosition(EZLatLng ezlatLng) {
        marker.setPosition(new LatLng(ezlatLng.lat, ezlatLng.lng));
    }

    @Override
    public void setRotation(float degree) {
        marker.setRotation(degree);
        // Cached so getRotation returns the last value set here; it starts at DEFAULT_ROTATION,
        // and rotation changed directly on the marker is not seen.
        mRotation = degree;
    }

    @Override
    public float getRotation() {
        return mRotation;
    }
}
