/*
 * A settings screen that inflates its layout in onCreateView, connects four menu rows and a
 * disconnect button to itself as the click listener, and fills in the app version text. Each menu
 * row opens an activity through Utils.entry. The settings row first takes the LocatorInfo from the
 * host MainTabActivity and passes on its alert, notify and unit flags as extras. The disconnect
 * button asks for confirmation, then hands a fixed content URI to the inherited onIntaction.
 */
package com.zalsano.autolocator.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsano.autolocator.MainTabActivity;
import com.zalsano.autolocator.NotifySettingsActivity;
import com.zalsano.autolocator.SupportActivity;
import com.zalsano.autolocator.ToturialActivity;
import com.zalsano.autolocator.TroubleTipsActivity;
import com.zalsano.autolocator.pm.R;
import com.zalsano.autolocator.utils.LocatorConstant;
import com.zalsano.autolocator.utils.LocatorInfo;
import com.zalsano.autolocator.utils.Utils;

public class SettingsFragment extends BaseFragment implements View.OnClickListener{
	private Button deleter;
	private TextView app_ver;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * Returns no view; the real layout is built in onCreateView.
     */
    @Override
	public View initView(LayoutInflater inflater) {
		return null;
	}

	public SettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        view.findViewById(R.id.tv_more_settings).setOnClickListener(this);
        view.findViewById(R.id.tv_more_support).setOnClickListener(this);
        view.findViewById(R.id.tv_more_tutorial).setOnClickListener(this);
        view.findViewById(R.id.tv_more_troubleshooting).setOnClickListener(this);

        app_ver = (TextView)view.findViewById(R.id.tv_more_app_version);
        deleter = (Button)view.findViewById(R.id.bt_more_disconnect);
        deleter.setOnClickListener(this);

        // Reads the version of this app's own package; if the lookup throws NameNotFoundException,
        // the version text keeps its layout value.
        try {
			PackageManager manager = getContext().getPackageManager();
			PackageInfo info = manager.getPackageInfo(getContext().getPackageName(), 0);
			// The resource string is a format pattern whose placeholder receives versionName.
			String version = String.format(getContext().getString(R.string.settings_tv_app_version) , info.versionName);
			app_ver.setText(version);

		}catch (PackageManager.NameNotFoundException err) {
		}
        return view;
    }

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_more_settings :
			// Casts the host to MainTabActivity. A null LocatorInfo only shows a toast and opens
			// nothing, because the extras below need its values.
			LocatorInfo locatorInfo = ((MainTabActivity)getActivity()).getLocatorInfo();
			if (locatorInfo == null) {
				Toast.makeText(getContext(), getString(R.string.app_service_wait), Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent();
			intent.putExtra(LocatorConstant.CONFIG_BROADCAST_ALERTS, locatorInfo.isAlert_switch());
			intent.putExtra(LocatorConstant.CONFIG_BROADCAST_NOTIFY, locatorInfo.isNotify_switch());
			// The units extra is true only when distance_unit equals 1; any other value is sent as
			// false.
			intent.putExtra(LocatorConstant.CONFIG_BROADCAST_UNITS, locatorInfo.getDistance_unit() == 1);
			Utils.entry(getContext() , NotifySettingsActivity.class , intent);
			break;

		case R.id.tv_more_support :
			 Utils.entry(getContext() , SupportActivity.class);
			 break;

		case R.id.tv_more_tutorial :
			 Utils.entry(getContext() , ToturialActivity.class);
			 break;

		case R.id.tv_more_troubleshooting :
			 Utils.entry(getContext() , TroubleTipsActivity.class);
			 break;
			 
		// 删除设备
		case R.id.bt_more_disconnect :
			// The dialog cannot be cancelled, so the user must press one of the two buttons; the
			// negative button only closes it.
			AlertDialog.Builder dialog = new AlertDialog.Builder(getContext(), R.style.my_alert_dialog_theme);
			dialog.setCancelable(false);
			dialog.setTitle(getContext().getString(R.string.settings_disconnect_alert_title));
			dialog.setMessage(getContext().getString(R.string.settings_disconnect_alert_message));
			dialog.setNegativeButton(getContext().getString(R.string.app_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog , int which) {
				}
			});
			dialog.setPositiveButton(getContext().getString(R.string.app_ok) , new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					disconnected();
				}
			});
			dialog.create().show();
     	    break;
		}
	}
	
	/**
	 * The disconnect request is expressed as a fixed content URI passed to onIntaction, and is
	 * sent only after the positive button is pressed.
	 */
	private void disconnected() {
		Uri uri = Uri.parse("content://com.zalsano.ble.autolocator/settings");
        onIntaction(uri);
	}
}
