/*
 * Geometry helpers for a compass view: reflecting one coordinate through another, measuring pixel
 * distance between two screen points, and giving the bearing from one coordinate to another
 * relative to the device's heading. The bearing is worked out in radians by the private helper and
 * turned back into degrees by the public conversion methods.
 */
package tw.com.valnevel.apps.ezmap.util;

import android.graphics.Point;

import tw.com.valnevel.apps.ezmap.EZLatLng;
import tw.com.valnevel.apps.ezmap.EZMarker;

public class CompassUtils {
    /**
     * 取得對稱出來的經緯
     *
     * @param centerEZLatLng 中心點經緯
     * @param targetEZLatLng 目標點經緯度
     * @return 對稱出來的經緯(Virtual點)
     */
    public static EZLatLng getMirrorVirtualLatLng(EZLatLng centerEZLatLng, EZLatLng targetEZLatLng) {
        double cx = centerEZLatLng.lat;
        double cy = centerEZLatLng.lng;
        double tx = targetEZLatLng.lat;
        double ty = targetEZLatLng.lng;

        // Point reflection through the centre, v = 2c - t, done on raw degrees. Example: centre
        // (25, 121) and target (26, 122) give (24, 120).
        double vx = 2 * cx - tx;
        double vy = 2 * cy - ty;

        EZLatLng virtualLatLng = new EZLatLng(vx, vy);
        return virtualLatLng;
    }

    /**
     * 取得對稱出來的經緯
     *
     * @param centerEZMarker EZMarker中心點物件
     * @param targetEZMarker EZMarker目標點物件
     * @return 對稱出來的經緯(Virtual點)
     */
    public static EZLatLng getMirrorVirtualLatLng(EZMarker centerEZMarker, EZMarker targetEZMarker) {
        return getMirrorVirtualLatLng(centerEZMarker.getPosition(), targetEZMarker.getPosition());
    }

    /**
     * 取得兩點間距離
     *
     * @param p1 點1
     * @param p2 點2
     * @return 兩點間距離
     */
    public static double getDistance(Point p1, Point p2) {
        double x1 = p1.x - p2.x; // 兩點的x軸距離
        double y1 = p1.y - p2.y;// 兩點的y軸距離
        return Math.sqrt(x1 * x1 + y1 * y1);// 兩點的距離
    }

    /**
     * 取得目前經緯點到目標經緯點的羅盤角度
     *
     * @param currentCompassDegree 手機目前的方位角
     * @param currentLatLng        目前的經緯
     * @param targetLatLng         目標的經緯
     * @return 距離目標點方位角度
     */
    public static float getCurrentLatLngToTargetLatLngCompassDegree(float currentCompassDegree, EZLatLng currentLatLng, EZLatLng targetLatLng) {
        // Device heading is subtracted from the absolute bearing, and the result is not wrapped.
        // Example: heading 350 and bearing 10 give -340, so callers must accept values outside 0
        // to 360.
        float targetDegree = -currentCompassDegree + (float) calculateCurrentLatLngToTargetLatLngAngleDegree(currentLatLng, targetLatLng);
        return targetDegree;
    }

    /**
     * 計算兩點間方位角
     */
    private static double calculateCurrentLatLngToTargetLatLngAngleDegree(EZLatLng currentLatLng, EZLatLng targetLatLng) {
        double currentLat = degreeToRadians(currentLatLng.lat);
        double currentLng = degreeToRadians(currentLatLng.lng);
        double targetLat = degreeToRadians(targetLatLng.lat);
        double targetLng = degreeToRadians(targetLatLng.lng);
        double lngDifference = targetLng - currentLng;
        // Initial great-circle bearing, with north as 0 and angles growing clockwise: atan2(sin
        // dLng * cos lat2, cos lat1 * sin lat2 - sin lat1 * cos lat2 * cos dLng).
        double y = Math.sin(lngDifference) * Math.cos(targetLat);
        double x = Math.cos(currentLat) * Math.sin(targetLat) - Math.sin(currentLat) * Math.cos(targetLat) * Math.cos(lngDifference);
        double radiansValue = Math.atan2(y, x);

        // atan2 returns values in (-pi, pi]. Adding 2*pi to negative values maps the result into
        // [0, 2*pi), which is 0 to 360 degrees. Example: due west gives -pi/2, which becomes
        // 3*pi/2, or 270.
        if (radiansValue < 0.0D) {
            radiansValue += Math.PI * 2D;
        }
        return radiansToDegree(radiansValue);
    }

    /**
     * 弧度轉角度
     */
    public static double radiansToDegree(double radians) {
        // This literal has the same value as Math.PI.
        double pi = 3.141592653589793D;
        return 180D * radians / pi;
    }

    /**
     * 角度轉弧度
     */
    public static double degreeToRadians(double degree) {
        double pi = 3.141592653589793D;
        return (pi * degree) / 180D;
    }
}
