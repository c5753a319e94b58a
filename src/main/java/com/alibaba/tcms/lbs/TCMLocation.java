/*
 * Requests location updates from the platform LocationManager and passes each fix to a
 * TCMCallback. registerLocation picks an enabled provider from a Criteria and registers this
 * object as listener on the main thread; onLocationChanged then reports fixes and, when looping is
 * off, unregisters after the first one. stop turns looping off and unregisters at once. getAddress
 * is a separate reverse-geocoding helper.
 */
package com.alibaba.tcms.lbs;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.tcms.TCMCallback;
import com.alibaba.tcms.utils.PushLog;

import java.util.List;

public class TCMLocation implements LocationListener{
    private static final String TAG = TCMLocation.class.getSimpleName();
    private static final int MIN_TIME = 5000;
    private static final int MIN_DISTANCE= 0;
    private Context mContext;
    private LocationManager locationManager;
    private TCMCallback<Location> locationCallback;
    /**
     * When false, only the first fix is delivered before updates are removed.
     */
    private boolean looper = true;
    /**
     * Bound to the main looper so a registration requested from a background thread can be posted
     * there.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    public TCMLocation(Context context,boolean looper,TCMCallback<Location> callback){
        mContext = context;
        locationCallback = callback;
        this.looper = looper;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void stop(){
        looper = false;
        locationManager.removeUpdates(this);
    }


    @Override
    public void onLocationChanged(Location location) {
        if(locationCallback != null){
            locationCallback.onSuccess(location);
        }
        // Checked after the callback, so a non-looping instance still reports the fix that ends
        // it.
        if(!looper){
            locationManager.removeUpdates(this);
        }
    }
    /**
     * Asks the Geocoder for at most one result and returns it, or null when there is none or the
     * lookup throws.
     */
    public Address getAddress(double lat,double lng){
        Geocoder geocoder = new Geocoder(mContext);
        Address address = null;
        try {
            List<Address> addresses = geocoder.getFromLocation(
                    lat, lng, 1);
            if (addresses != null && addresses.size() > 0) {
                address = addresses.get(0);
            }
        }catch (Exception e){
            PushLog.e(TAG, e);
        }

        return address;
    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        /**
         * provide时可用，status=2：
         暂时不可用 status=1
         无服务 status=0
         * */
        PushLog.i(TAG, "onStatusChanged: provider"+ provider + "---status:" + status);
    }

    @Override
    public void onProviderEnabled(String provider) {
        PushLog.i(TAG, "onProviderEnable provideEnable " + provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Reported as error code 1 with the provider name as the message; updates stay registered.
        if(locationCallback != null){
            locationCallback.onError(1,provider);
        }
    }

    public void registerLocation(boolean enableHighAccuracy){
        final Criteria criteria = getCriteria(enableHighAccuracy);
        // requestLocationUpdates without a Looper argument delivers callbacks on the calling
        // thread's looper, so the call is made on the main thread, directly if already there,
        // otherwise by posting it.
        if(Looper.myLooper() == Looper.getMainLooper()){
            registerLocation(criteria);
        }else{
            handler.post(new Runnable() {
                @Override
                public void run() {
                    registerLocation(criteria);
                }
            });
        }
    }

    private void registerLocation(Criteria criteria){
        try {
            //setProvide，这里有三个选择 ,分别为:LocationManager.GPS_PROVIDER,Network_PROVIDER,passive_PROVIDER
            String provide = locationManager.getBestProvider(criteria, true);
            // Only enabled providers are considered, and a "gps" choice is swapped for "network",
            // so GPS is never the provider registered here.
            if ("gps".equals(provide)) {
                provide = "network";
            }
            //注册LocationListener 3个参数为最短更新周期5000ms,
            //提供器对应的最小基准距离,获的数据后LocationListener的哪个方法被执行
            locationManager.requestLocationUpdates(provide, MIN_TIME, MIN_DISTANCE, this);
            PushLog.d(TAG, "provider:" + provide);
        }catch (Exception e){
            // Any failure in provider lookup or registration is only logged, leaving no listener
            // registered.
            PushLog.e(TAG,e);
        }
    }

    private Criteria getCriteria(boolean enableHighAccuracy) {
	        /*首先设置一个criteria(标准)，根据Criteria中的各种条件标准获得一个provide*/
        Criteria criteria = new Criteria();
        // Fine accuracy is set only when asked for; otherwise accuracy is left unconstrained.
        if (enableHighAccuracy) {
            criteria.setAccuracy(Criteria.ACCURACY_FINE);// 设置定位精确度
        }
        criteria.setAltitudeRequired(true);// 设置是否要求海拔
        criteria.setBearingRequired(true);// 设置是否要求方向
        criteria.setSpeedRequired(true);// 设置是否要求速度
        criteria.setCostAllowed(false);// 禁止运营商收费
        criteria.setPowerRequirement(Criteria.POWER_LOW);//对电量的要求

        return criteria;

    }
}
