/*
 * Drives a compass screen for a parked locator, reading the shared LocatorInfo from
 * MainTabActivity and switching between a connected layout and a disconnected layout that shows
 * distance, parked time, a photo and an alert countdown. Orientation sensor events set a target
 * heading and, once two positions are known, a target arrow bearing. A 20 ms Handler loop eases
 * the shown rotations toward those targets, refreshes the countdown, and redraws the disconnected
 * distance views once after each reset. Broadcasts, picker messages and clicks route into
 * updatedata, registerAlarm and unregisterAlarm. onResume starts the sensor listener, receiver and
 * loop, and onPause stops all three, so they are active only while the fragment is resumed.
 */
package com.zalsano.autolocator.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsano.autolocator.MainTabActivity;
import com.zalsano.autolocator.pm.R;
import com.zalsano.autolocator.utils.CaptureImageListener;
import com.zalsano.autolocator.utils.CaptureImageManager;
import com.zalsano.autolocator.utils.LocatorConstant;
import com.zalsano.autolocator.utils.LocatorInfo;
import com.zalsano.autolocator.utils.Utils;
import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;
import java.util.Date;

/**
 * This fragment shows the compass ring of the locator and its parked status.
 */
public class CompassFragment extends BaseFragment implements CaptureImageListener, View.OnClickListener {
    /**
     * Which arrow animation is set on iv_arrow: 1, 2 or 3 for the three distance bands, -1 for
     * none; updateLocation swaps the drawable only when the band changes.
     */
    private int iv_arrow_type = -1;
    private ImageView iv_arrow;
    private ImageView iv_arrow_coord;
    private TextView tv_distance;
    private TextView tv_unit;

    private ImageView iv_pic;

    private RelativeLayout rl_disconnected_pic;

    private RelativeLayout rl_connected_coord;

    private RelativeLayout rl_disconnected_nearby;

    private RelativeLayout rl_disconnected_far;
    private RelativeLayout rl_disconnected_coord;

    private RelativeLayout rl_connected_tips;

    private RelativeLayout rl_disconnected_park_layout;
    private CenterTextView ctv_nearby;
    private CenterTextView ctv_parked_time;
    private TextView tv_parked_alert;
    private RelativeLayout rl_parked_btn;

    private SensorManager mSensorManager;

    /**
     * Last offline distance bundle accepted by updateLocation; updatedata replays it so the
     * distance views survive a layout refresh, and it is cleared when the locator is online.
     */
    private Bundle mExtraBundle;
    /**
     * Heading targets come from the sensor and the shown values follow them in mUpdater: direction
     * turns the ring, rotation turns the arrow.
     */
    private float mTargetDirection;
    private double mTargetRotation;
    private float mDirection;
    private double mRotation;
    /**
     * mTargetLocation is replaced by every distance bundle, while mLocation is taken only from the
     * first bundle after it was cleared.
     */
    private LatLng mTargetLocation;
    private LatLng mLocation;
    /**
     * When false, the next mUpdater tick redraws the disconnected distance views from the stored
     * distance; onResume and the disconnect broadcast reset it.
     */
    private boolean ui_initailize;

    /**
     * A position held in degrees, in truncated degree, minute and second parts, in radians, and
     * with two radii (Ec and Ed) that getAngle uses to turn angle differences into metres.
     */
    static class MyLatLng {
        final static double Rc = 6378137; // 赤道半径 (m)
        final static double Rj = 6356725; // 极半径 (m)
        double m_LoDeg, m_LoMin, m_LoSec;
        double m_LaDeg, m_LaMin, m_LaSec;
        double m_Longitude, m_Latitude;
        double m_RadLo, m_RadLa;
        double Ec; // 纬度不同地球扁平性造成的纬度半径偏差系数
        double Ed; // 纬线长
        public MyLatLng(double longitude, double latitude) {
            // Casting to int truncates toward zero, so 12.5 gives 12 degrees, 30 minutes and 0
            // seconds, and negative inputs give negative parts.
            m_LoDeg = (int) longitude; // 转换经纬度 - 度分秒
            m_LoMin = (int) ((longitude - m_LoDeg) * 60.0);
            m_LoSec = (longitude - m_LoDeg - m_LoMin/60.0) * 3600.0;
            m_LaDeg = (int) latitude;
            m_LaMin = (int) ((latitude - m_LaDeg) * 60.0);
            m_LaSec = (latitude - m_LaDeg - m_LaMin/60.0) * 3600.0;
            m_Longitude = longitude;  // 转换经纬度
            m_Latitude = latitude;
            m_RadLo = Math.PI * longitude / 180; // 经纬度 - 弧度
            m_RadLa = Math.PI * latitude / 180;
            // Linear blend between the two radii by latitude: 0 degrees gives Rc, 90 gives Rj, and
            // 45 gives their midpoint, 6367431.
            Ec = Rj + (Rc - Rj) * (90.0 - m_Latitude) / 90.0;
            // Radius of the parallel at this latitude, so a longitude difference in radians times
            // Ed is an east-west distance.
            Ed = Ec * Math.cos(m_RadLa);
        }
    }

    public CompassFragment() {
    }

    /**
     * delayer is a countdown in seconds, since updateCountdown multiplies it by 1000. An alert
     * already running is ended first, which broadcasts the alarm stop, before the new start time
     * and length are saved through updateLocatorInfo.
     */
    void registerAlarm(int delayer) {
        LocatorInfo info = ((MainTabActivity)CompassFragment.this.getActivity()).getLocatorInfo();
        if (info != null) {
            if (info.isAlert()) {
                unregisterAlarm(true);
            }
            info.setAlert(true);
            info.setAlert_countdown_tick(delayer);
            info.setSet_alert_time(new Date());
            ((MainTabActivity)CompassFragment.this.getActivity()).updateLocatorInfo(info);
        }
        updatedata();
    }

    /**
     * With unreg true the saved alert flag is cleared; with false only the stop broadcast and
     * refresh happen. The broadcast carrying false is sent in both cases.
     */
    void unregisterAlarm(boolean unreg) {
        if (unreg) {
            LocatorInfo info = ((MainTabActivity) CompassFragment.this.getActivity()).getLocatorInfo();
            if (info != null && info.isAlert()) {
                info.setAlert(false);    // 解除报警
                ((MainTabActivity) CompassFragment.this.getActivity()).updateLocatorInfo(info);
            }
        }
        Intent intent = new Intent(LocatorConstant.ALARM_BROADCAST_URI);
        intent.putExtra(LocatorConstant.ALARM_BROADCAST_KEY, false);
        getContext().sendBroadcast(intent);
        updatedata();
    }

    /**
     * Returns no view; the layout is inflated in onCreateView.
     */
    @Override
    public View initView(LayoutInflater inflater) {
        return null;
    }

    public static CompassFragment newInstance() {
        return new CompassFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here so onResume and onPause can register and unregister the listener.
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // Captured photos are scaled to the layout's picture size and come back through
        // onActivityResult into onImageCompleted.
        capture = new CaptureImageManager(getActivity());
        capture.setCaptureImageListener(this);
        capture.setImage_width((int) getActivity().getResources().getDimension(R.dimen.compass_disconnected_costom_pic_width));
        capture.setImage_height((int) getActivity().getResources().getDimension(R.dimen.compass_disconnected_costom_pic_height));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_compass, container, false);
        // The new arrow view has no drawable yet, whatever the band.
        iv_arrow_type = -1;
        // Every view field must be bound before makePicture, and before onViewCreated runs
        // updatedata, because restore and the layout methods dereference them.
        rl_connected_coord = (RelativeLayout)view.findViewById(R.id.compass_connected_coord_layout);
        rl_disconnected_coord = (RelativeLayout)view.findViewById(R.id.compass_disconnected_coord_layout);
        rl_disconnected_nearby = (RelativeLayout)view.findViewById(R.id.compass_ring_disconnect_nearby_layout);
        ctv_nearby = (CenterTextView)view.findViewById(R.id.ctv_compass_ring_disconnect_nearby_val);
        rl_disconnected_far = (RelativeLayout)view.findViewById(R.id.compass_ring_disconnect_far_layout);
        iv_arrow_coord = (ImageView)view.findViewById(R.id.compass_ring_content);
        tv_distance = (TextView)view.findViewById(R.id.compass_disconnect_distance);
        tv_unit = (TextView)view.findViewById(R.id.compass_disconnect_distance_unit);
        iv_arrow = (ImageView)view.findViewById(R.id.compass_coord_arrow);
        rl_disconnected_pic = (RelativeLayout)view.findViewById(R.id.compass_disconnected_costom_pic_layout);
        iv_pic = (ImageView)view.findViewById(R.id.compass_disconnected_costom_pic);
        rl_connected_tips = (RelativeLayout)view.findViewById(R.id.rl_compass_connected_tips);
        rl_disconnected_park_layout = (RelativeLayout)view.findViewById(R.id.rl_compass_park_layout);
        ctv_parked_time = (CenterTextView) view.findViewById(R.id.ctv_compass_disconnected_tips);
        rl_parked_btn = (RelativeLayout) view.findViewById(R.id.v_compass_disconnected_bt);
        tv_parked_alert = (TextView) view.findViewById(R.id.tv_compass_alert_label);
        rl_disconnected_pic.setOnClickListener(this);
        rl_parked_btn.setOnClickListener(this);
        makePicture();
        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Forces the first loop tick to redraw the disconnected distance views.
        ui_initailize = false;
        registerReceiver();
        updatedata();
        // For this sensor type values[0] is the azimuth in degrees, which onSensorChanged turns
        // into the ring target.
        mSensorManager.registerListener(mSensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_NORMAL);
        // mUpdater reposts itself, so this starts an endless 20 ms loop that only removeCallbacks
        // in onPause ends.
        mHandler.postDelayed(mUpdater, 20);
    }

    @Override
    public void onPause(){
        super.onPause();
        unregisterReceiver();
        mSensorManager.unregisterListener(mSensorEventListener);
        mHandler.removeCallbacks(mUpdater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updatedata();
    }

    /**
     * Picks the connected or disconnected layout from the online flag, then replays the last
     * distance bundle so its views are shown again.
     */
    public void updatedata() {
        LocatorInfo info = ((MainTabActivity)CompassFragment.this.getActivity()).getLocatorInfo();
        if (info != null) {
            if (info.isOnline()) {
                connected();
            }
            else {
                disconnected();
            }
            if (mExtraBundle != null)
                updateLocation(mExtraBundle);
        }
    }

    /**
     * Hides the five top-level panels so connected and disconnected can show only their own
     * subset; the near and far distance panels are left to restoreDistance.
     */
    void restore() {
        rl_connected_coord.setVisibility(View.GONE);
        rl_disconnected_coord.setVisibility(View.GONE);
        rl_disconnected_pic.setVisibility(View.GONE);
        rl_connected_tips.setVisibility(View.GONE);
        rl_disconnected_park_layout.setVisibility(View.GONE);
    }

    /**
     * Shows the parked panel, then either the distance (locator type) or the stored photo, the
     * parked time, and the alert button style. A distance unit of 1 means feet; any other value
     * means metres.
     */
    public void disconnected() {
        LocatorInfo info = ((MainTabActivity)CompassFragment.this.getActivity()).getLocatorInfo();
        if (info != null) {
            restore();
            rl_disconnected_park_layout.setVisibility(View.VISIBLE);
            if (info.isLocator()) {
                rl_disconnected_coord.setVisibility(View.VISIBLE);
                if (info.getDistance_unit() == 1) {
                    tv_unit.setText(getString(R.string.compass_disconnected_distance_unit_feet));
                    tv_distance.setText(String.format(getString(R.string.compass_disconnected_distance), Utils.adjust((int)Utils.metreToFeet(info.getDistance()))));
                }
                else {
                    tv_unit.setText(getString(R.string.compass_disconnected_distance_unit_metre));
                    tv_distance.setText(String.format(getString(R.string.compass_disconnected_distance), Utils.adjust((int) info.getDistance())));
                }
            }
            else {
                rl_disconnected_pic.setVisibility(View.VISIBLE);
                capture_file = info.getLocator_pic();
                makePicture();
            }
            Date now = new Date();
            Date date = info.getParked_time();
            if (date != null){
                // Calendar.HOUR is the 12-hour field (0 to 11), shown as 12 for 0, so the am or pm
                // string carries the half of the day. MONTH is zero-based, hence the + 1. A park at
                // 13:05 shows hour 1 with the pm text.
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                int hour = cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR);
                // A park on the same day shows only hour and minute; an earlier day adds year,
                // month and day.
                if (Utils.isSameDate(now, date)) {
                    if (Utils.isAm(date)) {
                        ctv_parked_time.setText(String.format(getString(R.string.compass_ctv_disconnected_am_tips), hour, cal.get(Calendar.MINUTE)));
                    }
                    else {
                        ctv_parked_time.setText(String.format(getString(R.string.compass_ctv_disconnected_pm_tips), hour, cal.get(Calendar.MINUTE)));
                    }
                }
                else {
                    if (Utils.isAm(date)) {
                        ctv_parked_time.setText(String.format(getString(R.string.compass_ctv_disconnected_prev_day_am_tips), cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                                cal.get(Calendar.DAY_OF_MONTH), hour, cal.get(Calendar.MINUTE)));
                    }
                    else {
                        ctv_parked_time.setText(String.format(getString(R.string.compass_ctv_disconnected_prev_day_pm_tips), cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                                cal.get(Calendar.DAY_OF_MONTH), hour, cal.get(Calendar.MINUTE)));
                    }
                }
            }
            // While alerting the label is left alone, because updateCountdown rewrites it with the
            // remaining time on every tick.
            if (info.isAlert()) {
                rl_parked_btn.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.btn_corner_5_dp_orange));
            }
            else {
                rl_parked_btn.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.btn_corner_5_dp_white));
                tv_parked_alert.setText(getString(R.string.compass_disconnected_alert_btn_tips));
            }
        }
    }

    /**
     * Connected mode shows only the coordinate and tips panels.
     */
    public void connected() {
        restore();
        rl_connected_coord.setVisibility(View.VISIBLE);
        rl_connected_tips.setVisibility(View.VISIBLE);
    }

    /**
     * Hides both distance panels so exactly one can be shown afterward.
     */
    void restoreDistance() {
        rl_disconnected_nearby.setVisibility(View.GONE);
        rl_disconnected_far.setVisibility(View.GONE);
    }

    /**
     * Acts only while offline and only on bundles whose DISTANCE_KEY is true. It saves the bundle,
     * sets the distance on the info object, and shows the nearby text when the distance is at or
     * below TURN_ON_ARROW_DISTANCE, otherwise the far view with ring and banded arrow.
     */
    public void updateLocation(Bundle b) {
        LocatorInfo info = ((MainTabActivity)CompassFragment.this.getActivity()).getLocatorInfo();
        if (info != null) {
            if (!info.isOnline()) {
                boolean isDist = b.getBoolean(LocatorConstant.DISTANCE_KEY);
                if (isDist) {
                    mExtraBundle = b;
                    restoreDistance();
                    // 显示 距离
                    if (mLocation == null)
                        mLocation = new LatLng(b.getDouble(LocatorConstant.DISTANCE_LAT), b.getDouble(LocatorConstant.DISTANCE_LNG));
                    mTargetLocation = new LatLng(b.getDouble(LocatorConstant.DISTANCE_NOW_LAT), b.getDouble(LocatorConstant.DISTANCE_NOW_LNG));
                    int dist = b.getInt(LocatorConstant.DISTANCE_VALUE);
                    info.setDistance(dist);
                    if (dist <= LocatorConstant.TURN_ON_ARROW_DISTANCE) {
                        rl_disconnected_nearby.setVisibility(View.VISIBLE);
                        if (info.getDistance_unit() == 1) {
                            ctv_nearby.setText(String.format(getString(R.string.compass_coord_disconnected_nearby_feet_tips), (int)Utils.metreToFeet(dist)));
                        }
                        else {
                            ctv_nearby.setText(String.format(getString(R.string.compass_coord_disconnected_nearby_metre_tips), dist));
                        }
                    }
                    else {
                        rl_disconnected_far.setVisibility(View.VISIBLE);
                        if (info.getDistance_unit() == 1) {
                            tv_unit.setText(getString(R.string.compass_disconnected_distance_unit_feet));
                            tv_distance.setText(String.format(getString(R.string.compass_disconnected_distance), Utils.adjust((int)Utils.metreToFeet(dist))));
                        }
                        else {
                            tv_unit.setText(getString(R.string.compass_disconnected_distance_unit_metre));
                            tv_distance.setText(String.format(getString(R.string.compass_disconnected_distance), Utils.adjust(dist)));
                        }
                        // 显示 Compass Ring
                        synchronized (iv_arrow_coord) {
                            iv_arrow_coord.setBackground(ContextCompat.getDrawable(getContext(), R.mipmap.compass_ring_content));
                        }
                        // 新箭头 注意不要跟上面指南针内的滚动混淆了
                        synchronized (iv_arrow) {
                            // The first threshold that dist is below chooses the band. Setting the
                            // drawable only on a band change keeps a running animation from being
                            // restarted by each bundle.
                            if (dist < LocatorConstant.TURN_ON_ARROW_DISTANCE_DEGREE_120) {
                                if (iv_arrow_type != 1) {
                                    iv_arrow.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.anim_degree_120_fade));
                                    iv_arrow_type = 1;
                                }
                            } else if (dist < LocatorConstant.TURN_ON_ARROW_DISTANCE_DEGREE_90) {
                                if (iv_arrow_type != 2) {
                                    iv_arrow.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.anim_degree_90_fade));
                                    iv_arrow_type = 2;
                                }
                            } else {
                                if (iv_arrow_type != 3) {
                                    iv_arrow.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.anim_degree_60_fade));
                                    iv_arrow_type = 3;
                                }
                            }
                            // Each band drawable is expected to be an AnimationDrawable; it is
                            // started only if not already running.
                            AnimationDrawable anim = ((AnimationDrawable) iv_arrow.getDrawable());
                            if (anim != null && !anim.isRunning()) {
                                anim.start();
                            }
                        }
                    }
                }
            }
            else {
                // Online mode drops the saved positions and bundle, so the next offline session
                // starts from a fresh first position.
                mLocation = null;
                mExtraBundle = null;
            }
        }
    }

    private final SensorEventListener mSensorEventListener = new SensorEventListener() {

        public void onAccuracyChanged(Sensor sensor, int accuracy) {}

        // 来自指南针的方向改变
        public void onSensorChanged(SensorEvent event) {
            // The azimuth is negated so the ring turns against the device heading; for example 30
            // becomes -30, which normalizes to 330.
            float direction = event.values[0] * -1;
            mTargetDirection = normalizeDegree(direction);
            // Arrow target is the bearing from mTargetLocation toward mLocation plus the ring
            // heading. It is left unnormalized, for example 300 + 330 = 630, and mUpdater wraps
            // it.
            if (mTargetLocation != null && mLocation != null) {
                mTargetRotation = getAngle(new MyLatLng(mTargetLocation.longitude, mTargetLocation.latitude),
                        new MyLatLng(mLocation.longitude, mLocation.latitude));
                mTargetRotation = mTargetRotation + mTargetDirection;
            }
        }
    };

    /**
     * Receives the picker dialogs' results; for the register case msg.obj is the countdown in
     * seconds as an Integer.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LocatorConstant.kCompass_Parked_Time_Selected: // register alert, delay in msg.obj
                    registerAlarm((Integer)msg.obj);
                    break;
                case LocatorConstant.kCompass_Parked_Time_Selected_Dismiss: // unregister alert
                    unregisterAlarm(true);
                    break;
                case LocatorConstant.kCompass_Parked_Time_Cancel: // only broadcast the alarm stop
                    unregisterAlarm(false);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Every 20 ms each shown angle moves part of the way toward its target by the shorter way
     * round, and the countdown and one-time disconnected redraw run.
     */
    private Runnable mUpdater = new Runnable() {
        public void run() {
            if (mDirection != mTargetDirection) {

                // calculate the short routine
                float to = mTargetDirection;
                // Shifting the target by 360 picks the short way: from 350 to a target of 10 the
                // gap of -340 becomes +20.
                if (to - mDirection > 180) {
                    to -= 360;
                }
                else if (to - mDirection < -180) {
                    to += 360;
                }

                // clamp the distance to one degree
                float distance = to - mDirection;
                // The clamped value is used only to choose 0.4 or 0.3 as the interpolator input;
                // the step itself uses the full gap.
                if (Math.abs(distance) > LocatorConstant.MAX_ROATE_DEGREE) {
                    distance = distance > 0 ? LocatorConstant.MAX_ROATE_DEGREE : -LocatorConstant.MAX_ROATE_DEGREE;
                }

                // AccelerateInterpolator with its default factor returns t squared, so each tick
                // covers 16% or 9% of the gap: from 350 toward 370 the first step is 3.2, giving
                // 353.2.
                mDirection = normalizeDegree(mDirection + ((to - mDirection) * mInterpolator.getInterpolation(Math.abs(distance) > 1 ? 0.4f : 0.3f)));
                synchronized (iv_arrow_coord) {
                    iv_arrow_coord.setRotation(mDirection);
                }
            }

            // Same easing as above, applied to the arrow; the float cast and normalize keep
            // mRotation in 0 to 360 even when the target is larger.
            if (mRotation != mTargetRotation) {

                // calculate the short routine
                double to = mTargetRotation;
                if (to - mRotation > 180) {
                    to -= 360;
                }
                else if (to - mRotation < -180) {
                    to += 360;
                }

                // clamp the distance to one degree
                double distance = to - mRotation;
                if (Math.abs(distance) > LocatorConstant.MAX_ROATE_DEGREE) {
                    distance = distance > 0 ? LocatorConstant.MAX_ROATE_DEGREE : -LocatorConstant.MAX_ROATE_DEGREE;
                }

                mRotation = normalizeDegree((float)(mRotation + ((to - mRotation) * mInterpolator.getInterpolation(Math.abs(distance) > 1 ? 0.4f : 0.3f))));
                synchronized (iv_arrow) {
                    // The arrow becomes visible only once it has a rotation to follow.
                    iv_arrow.setVisibility(View.VISIBLE);
                    iv_arrow.setRotation((float) mRotation);
                }
            }
            // Runs on every tick, so the countdown text changes about every 20 ms and a reset
            // ui_initailize is handled within one tick.
            updateCountdown();
            initailize_disconnected_ui();
            mHandler.postDelayed(mUpdater, 20);
        }
    };

    /**
     * Service connect, connect and alarm trigger refresh the layout; delete and connect also end
     * any alert; disconnect also forces the distance redraw.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (LocatorConstant.TABHOST_BLE_SERVICE_CONNECT.equals(action)) {
                    updatedata();
                }
                else if (LocatorConstant.IBEACON_DELETED_TAG.equals(action)) {
                    unregisterAlarm(true);
                }
                else if (LocatorConstant.IBEACON_CONNECTED_TAG.equals(action)) {
                    updatedata();
                    unregisterAlarm(true);
                }
                else if (LocatorConstant.IBEACON_DISCONNECTED_TAG.equals(action)) {
                    ui_initailize = false;
                    updatedata();
                }
                else if (LocatorConstant.ALARM_TRIGGLE_BROADCAST_URI.equals(action)) {
                    updatedata();
                }
            }
        }
    };

    /**
     * Default factor, so getInterpolation(t) is t squared.
     */
    private AccelerateInterpolator mInterpolator = new AccelerateInterpolator();
    private CaptureImageManager capture;
    /**
     * Path of the current photo; makePicture shows it and onImageCompleted and disconnected
     * replace it.
     */
    private String capture_file;

    /*
     * calculate angle between two points
     */
    public static double getAngle(MyLatLng A, MyLatLng B) {
        double dx = (B.m_RadLo-A.m_RadLo) * A.Ed;
        double dy = (B.m_RadLa-A.m_RadLa) * A.Ec;
        // This is the acute angle from the north-south axis. When dy is 0 it is 90, so a point
        // due east yields 90 and due west yields 270. Identical points yield 0.
        double angle = Math.atan2(Math.abs(dx), Math.abs(dy)) * 180.0 / Math.PI;
        double dLo = B.m_Longitude-A.m_Longitude;
        double dLa = B.m_Latitude-A.m_Latitude;
        if (dLo > 0 && dLa <= 0) {
            angle = 90 - angle + 90;
        } else if (dLo <= 0 && dLa < 0) {
            angle += 180;
        } else if (dLo < 0 && dLa >= 0) {
            angle = 90 - angle + 270;
        }
        return angle;
    }

    /**
     * A null photo changes nothing; otherwise the view shows it and the file path is saved into
     * the locator info.
     */
    @Override
    public void onImageCompleted(Bitmap photo, String file) {
        if (photo != null) {
            iv_pic.setImageBitmap(photo);
            capture_file = file;
            LocatorInfo info = ((MainTabActivity)CompassFragment.this.getActivity()).getLocatorInfo();
            info.setLocator_pic(file);
            ((MainTabActivity)CompassFragment.this.getActivity()).updateLocatorInfo(info);
        }
    }

    /**
     * BitmapFactory.decodeFile returns null for a file it cannot read, which leaves the view
     * empty, the same as having no path.
     */
    void makePicture() {
        Bitmap photo;
        if (capture_file != null && capture_file.length() > 0 && iv_pic != null) {
            photo = BitmapFactory.decodeFile(capture_file);
            iv_pic.setImageBitmap(photo);
        }
        else
            iv_pic.setImageBitmap(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the result to the capture manager, which reports the finished image through
        // onImageCompleted.
        capture.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.compass_disconnected_costom_pic_layout:
                capture.captureImage();
                break;
            case R.id.v_compass_disconnected_bt:
                dispatchAlertEvent();
                break;
            default:
                break;
        }
    }

    /**
     * Works only while offline. Without an alert it opens the picker that sends the register
     * message; with one it opens the cancel picker with the seconds left, for example 500 when a
     * 600 second alert was set 100 seconds ago.
     */
    void dispatchAlertEvent() {
        LocatorInfo info = ((MainTabActivity)CompassFragment.this.getActivity()).getLocatorInfo();
        if (info != null && !info.isOnline()) {
            if (!info.isAlert()) {
                new ParkedStandardPicker(getContext(), mHandler).show();
            } else {
                long ticks = info.getAlert_countdown_tick();
                Date alert = info.getSet_alert_time();
                Date alarm = new Date(alert.getTime() + ticks * 1000);
                Date now = new Date();
                // The millisecond gap is cast to int before the division by 1000.
                new ParkedCancelPicker(getContext(), mHandler, (int) (alarm.getTime() - now.getTime()) / 1000, true).show();
            }
        }
    }

    /**
     * Java's % keeps the sign of the dividend, so adding 720 first gives a result in 0 to 360 for
     * any input from -720 up; -30 gives 690 % 360 = 330.
     */
    private float normalizeDegree(float degree) {
        return (degree + 720) % 360;
    }

    /**
     * While an alert runs, the label shows hours, minutes and seconds left; 3725 seconds shows as
     * 1, 2 and 5. Once the alarm time is reached it calls updatedata instead.
     */
    private void updateCountdown() {
        LocatorInfo info = ((MainTabActivity)CompassFragment.this.getActivity()).getLocatorInfo();
        if (info != null) {
            if (info.isAlert()) {
                long ticks = info.getAlert_countdown_tick();
                Date alert = info.getSet_alert_time();
                Date alarm = new Date(alert.getTime() + ticks * 1000);
                Date now = new Date();
                if (now.before(alarm)) {
                    ticks = (alarm.getTime() - now.getTime()) / 1000;
                    long h = ticks / 3600;
                    long m = (ticks % 3600) / 60;
                    long s = ticks % 60;
                    tv_parked_alert.setText(String.format(getContext().getString(R.string.compass_disconnected_alert_btn_countdown_tips), h, m, s));
                }
                else {
                    updatedata();
                }
            }
        }
    }

    /**
     * Registered in onResume and unregistered in onPause, so the five actions are heard only while
     * resumed.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(LocatorConstant.TABHOST_BLE_SERVICE_CONNECT);
        filter.addAction(LocatorConstant.IBEACON_DELETED_TAG);
        filter.addAction(LocatorConstant.IBEACON_CONNECTED_TAG);
        filter.addAction(LocatorConstant.IBEACON_DISCONNECTED_TAG);
        filter.addAction(LocatorConstant.ALARM_TRIGGLE_BROADCAST_URI);
        getContext().registerReceiver(receiver, filter);
    }

    private void unregisterReceiver() {
        getContext().unregisterReceiver(receiver);
    }

    /**
     * Redraws the near or far distance views from the stored distance once per reset of the flag.
     * Unlike updateLocation it sets no arrow band, and it marks itself done whenever info exists,
     * even when online.
     */
    private void initailize_disconnected_ui() {
        if (!ui_initailize) {
            LocatorInfo info = ((MainTabActivity) CompassFragment.this.getActivity()).getLocatorInfo();
            if (info != null) {
                ui_initailize = true;
                if (!info.isOnline()) {
                    restoreDistance();
                    // The stored distance is truncated to whole units and written back.
                    int dist = (int) info.getDistance();
                    info.setDistance(dist);
                    if (dist <= LocatorConstant.TURN_ON_ARROW_DISTANCE) {
                        rl_disconnected_nearby.setVisibility(View.VISIBLE);
                        if (info.getDistance_unit() == 1) {
                            ctv_nearby.setText(String.format(getString(R.string.compass_coord_disconnected_nearby_feet_tips), (int)Utils.metreToFeet(dist)));
                        }
                        else {
                            ctv_nearby.setText(String.format(getString(R.string.compass_coord_disconnected_nearby_metre_tips), dist));
                        }
                    }
                    else {
                        rl_disconnected_far.setVisibility(View.VISIBLE);
                        if (info.getDistance_unit() == 1) {
                            tv_unit.setText(getString(R.string.compass_disconnected_distance_unit_feet));
                            tv_distance.setText(String.format(getString(R.string.compass_disconnected_distance), Utils.adjust((int)Utils.metreToFeet(dist))));
                        }
                        else {
                            tv_unit.setText(getString(R.string.compass_disconnected_distance_unit_metre));
                            tv_distance.setText(String.format(getString(R.string.compass_disconnected_distance), Utils.adjust(dist)));
                        }
                        {
                            // Locks on the same view that mUpdater rotates.
                            synchronized (iv_arrow_coord) {
                                iv_arrow_coord.setBackground(ContextCompat.getDrawable(getContext(), R.mipmap.compass_ring_content));
                            }
                        }
                    }
                }
            }
        }
    }
}
