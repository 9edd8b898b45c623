/*
 * Shows a Google Map with a marker for the locator device and moves the camera to the device's or
 * the phone's position. onCreate initializes the maps library and registers a receiver for
 * connected, disconnected and location broadcasts. onCreateView builds the MapView and, only if
 * Play services is usable, asks for the map asynchronously. Until onMapReady stores gmap, the
 * marker and camera methods do nothing. onMapReady then syncs the marker through initData and,
 * when location permission is held, starts a one-shot phone location request. onDestroy undoes the
 * receiver registration and any pending location request, and the other lifecycle callbacks are
 * forwarded to the MapView.
 */
package com.zalsano.autolocator.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsano.autolocator.MainTabActivity;
import com.zalsano.autolocator.pm.R;
import com.zalsano.autolocator.utils.LocatorConstant;
import com.zalsano.autolocator.utils.LocatorInfo;
import com.zalsano.autolocator.utils.Utils;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class LocationGmapFragment extends BaseFragment implements OnMapReadyCallback {

    private static final int REQUEST_ACESS_LOCATION = 1; // 判断是否可以访问手机的位置信息的判别变量

    private View root;
    private MapView gmapview;
    private GoogleMap gmap;
    private Marker marker; //追踪器marker
    private LatLng location; //当前追踪器的位置
    /**
     * Zoom input for indicate through Utils.cameraZoom. It is filled from the same broadcast
     * bundle as location and stays 0 until then.
     */
    private int radius;
    private LocationManager mLocationManager;
    /**
     * Non-null only while a one-shot location request is outstanding; onDestroy relies on this to
     * know whether updates still need removing.
     */
    private LocationListener mLocationListener;
    private LatLng default_latlng = new LatLng(38.913611,-77.013222); //默认位置
    
    public LocationGmapFragment() {
        // Required empty public constructor
    }

    public static LocationGmapFragment newInstance() {
        return new LocationGmapFragment();
    }

    /**
     * Adds the device marker only when none exists yet and the map is ready. LocatorInfo must
     * report offline and be a locator. A null info also enters the offline branch, but the inner
     * check then adds nothing. The cast requires the host activity to be MainTabActivity, else it
     * throws ClassCastException.
     */
    private void addMarker(){
        if(marker == null && gmap !=null) {
            LocatorInfo info = ((MainTabActivity) getActivity()).getLocatorInfo();
            if (info == null || !info.isOnline()) {
                //离线状态
                if(info != null && info.isLocator()) { //必须是追踪器类型设备才显示marker
                    LatLng _latlng = new LatLng(info.getLat(),info.getLng());
                    marker = gmap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
                            .draggable(false)
                            .position(_latlng)
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker)));
                }
            }
        }
    }

    /**
     * Removes the marker only when LocatorInfo already reports online; a connected broadcast that
     * arrives while info still says offline leaves the marker on the map.
     */
    private void clearMarker(){
        if(marker != null){
            LocatorInfo info = ((MainTabActivity)getActivity()).getLocatorInfo();
            if(info !=null && info.isOnline()){
                marker.remove();
                marker = null;
            }
        }
    }

    /**
     * Only the first location after the map is ready is used: once location is set, later
     * broadcasts are ignored. DISTANCE_KEY picks one of two coordinate and radius sets. If that
     * flag is absent, Bundle.getBoolean returns false, so the DISTANCE_NOW keys are read, and any
     * missing numbers read as 0.
     */
    private void procLocation(Bundle b){
        if(gmap!=null && location ==null) {
            boolean isDist = b.getBoolean(LocatorConstant.DISTANCE_KEY);
            if(isDist) {
                location = new LatLng(b.getDouble(LocatorConstant.DISTANCE_LAT), b.getDouble(LocatorConstant.DISTANCE_LNG));
                radius = b.getInt(LocatorConstant.DISTANCE_VALUE);
            }else{
                location = new LatLng(b.getDouble(LocatorConstant.DISTANCE_NOW_LAT),b.getDouble(LocatorConstant.DISTANCE_NOW_LNG));
                radius = b.getInt(LocatorConstant.DISTANCE_NOW_RADIUS);
            }
            indicate();
        }
    }
    
    /**
     * Created as a field initializer, so the receiver already exists when onCreate registers it.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(LocatorConstant.IBEACON_CONNECTED_TAG.equals(action)){ //连接成功
                clearMarker();
            }else if(LocatorConstant.IBEACON_DISCONNECTED_TAG.equals(action)){ //离线了
                addMarker();
            }else if(LocatorConstant.IBEACON_LOCATION_TAG.equals(action)){
                procLocation(intent.getExtras());
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A failed initialization is only logged; setup continues and the map may then never
        // become usable.
        try {
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        //注册广播消息
        IntentFilter filter = new IntentFilter();
        filter.addAction(LocatorConstant.IBEACON_CONNECTED_TAG);
        filter.addAction(LocatorConstant.IBEACON_DISCONNECTED_TAG);
        filter.addAction(LocatorConstant.IBEACON_LOCATION_TAG);

        // This registration on the context must be matched by the unregisterReceiver in onDestroy,
        // or the receiver outlives the fragment.
        getContext().registerReceiver(receiver,filter);

        //获取位置服务
        mLocationManager = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_google_map, null);

        gmapview = (MapView)root.findViewById(R.id.google_map);
        // The MapView needs the saved state forwarded to its onCreate. Its onResume is called here
        // at once, and the fragment's onResume forwards it again.
        gmapview.onCreate(savedInstanceState);
        gmapview.onResume();

        // A non-zero code means Play services is missing or unusable. Only the error dialog is
        // shown; getMapAsync is never called, so gmap stays null and every map method stays
        // inactive.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getContext());
        if(resultCode !=0){
            //GooglePlay服务不可用
            GooglePlayServicesUtil.getErrorDialog(resultCode,getActivity(),0).show();
        }else{
            gmapview.getMapAsync(this);
        }

        return root;
    }

    /**
     * This fragment builds its view in onCreateView, so this BaseFragment hook returns null.
     */
    @Override
    public View initView(LayoutInflater inflater) {
        return null;
    }

    /**
     * Brings the marker in line with the current LocatorInfo: online removes it, and an offline
     * locator gets one at its stored position. It then recentres through indicate. When info is
     * null, nothing happens and indicate is not called.
     */
    @Override
    public void initData() {
        LocatorInfo info = ( (MainTabActivity)getActivity()).getLocatorInfo();
        if(info !=null){
            if(info.isOnline()){
                if (marker != null) {
                    marker.remove();
                    marker = null;
                }
            }else {
                if(info.isLocator()) {
                    if(gmap != null){
                        LatLng _latlng = new LatLng(info.getLat(),info.getLng());
                        marker = gmap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
                                .draggable(false)
                                .position(_latlng)
                                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker)));
                    }
                }
            }
            indicate();
        }
    }

    /**
     * Moves the camera to the tracked location only once one is known, with the zoom derived from
     * radius; the compass is re-enabled on every call.
     */
    private void indicate(){
        if(gmap!=null) {
            if(location!=null)
                gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, Utils.cameraZoom(radius)));

            gmap.getUiSettings().setCompassEnabled(true);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Storing the map here is what enables addMarker, clearMarker, procLocation and indicate.
        gmap = googleMap;

        // Zoom 15 is set first, so the camera has a defined zoom even if none of the later steps
        // move it.
        gmap.moveCamera(CameraUpdateFactory.zoomTo(15)); //图表显示基标
        gmap.getUiSettings().setCompassEnabled(true);

        // Runs here because the marker can only be placed once gmap exists.
        initData(); //初始化一些基本的数据显示到google map上面
        
        // 询问权限
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Reached only when neither fine nor coarse location is granted; holding either one
            // takes the else branch. In that case no location request is started here.
            requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_ACESS_LOCATION);
        } else {
            gmap.setMyLocationEnabled(true);//显示自动定位按钮
            gmapview.getCameraDistance();
            // getBestProvider is called with enabledOnly true, so it only returns an enabled
            // provider that best matches fine accuracy at low power. It returns null when none is
            // enabled.
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);// 高精度
            criteria.setAltitudeRequired(false);//不需要海拔
            criteria.setBearingRequired(false);//不需要方向
            criteria.setCostAllowed(true);//允许产生资费
            criteria.setPowerRequirement(Criteria.POWER_LOW);//低功耗

            //获得当前手机最好的供应商
            String bestProvider = mLocationManager.getBestProvider(criteria, true);
            //可以获取到的手机的位置信息
            mLocationListener = new LocationListener() {
                //发现位置发生改变时
                @Override
                public void onLocationChanged(Location location) {
                    // The parameter location shadows the field of the same name;
                    // updateToNewLocation reads the field, which is the tracked device position,
                    // and compares it with this phone fix.
                    updateToNewLocation(location);
                    //只需定位一次,随后关闭
                    if(mLocationListener!=null){
                        mLocationManager.removeUpdates(mLocationListener);
                        // Nulling the field stops onDestroy from removing the same listener a
                        // second time.
                        mLocationListener = null;
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
                @Override
                public void onProviderEnabled(String s) {
                }
                @Override
                public void onProviderDisabled(String s) {
                }
            };

            // Minimum interval 3000 ms and minimum distance 5 m. Only the first update is used.
            // With every provider off there is none to ask.
            if (bestProvider != null)
                mLocationManager.requestLocationUpdates(bestProvider, 3000, 5, mLocationListener);

            // With no tracked position yet, the camera falls back to default_latlng at zoom 15; a
            // later phone fix or location broadcast moves it again.
            if(location==null)
               gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(default_latlng,15));
        }
    }

    /**
     * Centres the camera on the phone's fix. If the device position is known, the zoom comes from
     * the distance between the two points and the screen width; otherwise it uses a fixed zoom of
     * 15. A null fix changes nothing.
     */
    private void updateToNewLocation(Location _location) {
        LatLng latLng;
        if (_location != null) {
            double latitude = _location.getLatitude();
            double longitude = _location.getLongitude();

            latLng = new LatLng(latitude, longitude); // 描述一个地理坐标点

            if(location!=null){
                // Utils.distance takes longitude before latitude for each point. The result is
                // truncated to int before it picks the zoom.
                double f = Utils.distance(longitude,latitude,location.longitude,location.latitude);
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                        latLng, Utils.getGmapCameraZoom((int)f,Utils.getScreenWidth(getContext())));
                gmap.moveCamera(cameraUpdate);
            }else{
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                        latLng, 15);
                gmap.moveCamera(cameraUpdate);
            }
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_ACESS_LOCATION) {
            if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            }
        }
    }

    /**
     * MapView需要在几个生命周期方法上面转发处理操作
     */
    @Override
    public void onResume() {
        super.onResume();
        if(gmapview!=null)
            gmapview.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(gmapview!=null)
            gmapview.onPause();
    }

    /**
     * Unregistering here pairs with onCreate. A pending one-shot request is removed so the
     * listener gets no updates after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(gmapview!=null)
            gmapview.onDestroy();

        getContext().unregisterReceiver(receiver);

        if(mLocationListener!=null){
            mLocationManager.removeUpdates(mLocationListener);
            mLocationListener = null;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if(gmapview!=null)
            gmapview.onLowMemory();
    }
}
