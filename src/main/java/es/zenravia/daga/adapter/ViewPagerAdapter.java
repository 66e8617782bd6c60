/*
 * Supplies the device pager's pages: heart rate, steps and sleep. Each page reuses a fragment
 * already registered under its tag in the main activity's fragment manager, or creates a new one
 * when none is found. The constructor looks for a connected bracelet to set the page count, and
 * setCount can change that count later. getItemPosition returns POSITION_NONE, so every
 * notifyDataSetChanged rebuilds the pages.
 */
package es.zenravia.daga.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import es.zenravia.daga.activities.MainActivity;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.fragments.devices.FragmentHeartRate;
import es.zenravia.daga.fragments.devices.FragmentSleep;
import es.zenravia.daga.fragments.devices.FragmentSteps;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDevice;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceBraceletAT500;
import es.zenravia.daga.service.BluetoothLeService;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {
    private Context context;
    private int numItems = 3;

    public ViewPagerAdapter(FragmentActivity context, FragmentManager fm) {
        super(fm);
        this.context = context;
        // Any exception from the Bluetooth lookup is printed, and the count keeps its initial
        // value of three.
        try {
            String macAddress = BluetoothLeService.getDeviceAddressIfConnected(AppConstants.DEVICE_BRACELET_ALL);
            if (macAddress != null && !macAddress.isEmpty()) {
                DGBleDevice device = BluetoothLeService.getInstance().getConnectedDeviceByAddr(macAddress);
                if (device != null && device instanceof DGBleDeviceBraceletAT500) {
                    numItems = 3;
                    notifyDataSetChanged();
                } else {
                    numItems = 3;
                }
            } else {
                numItems = 3;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return numItems;
    }

    public void setCount(int count) {
        this.numItems = count;
    }

    //Returns the fragment to display for that page
    @Override
    public Fragment getItem(int position) {
        // Con 3 paginas el orden es: ritmo cardiaco, pasos, sueño
        if (numItems == 3) {
            // With three pages: page 0 maps to case 2 (heart rate), page 1 to case 0 (steps), and
            // page 2 or higher to case 1 (sleep).
            if (position == 0) {
                position = 2;
            } else if (position == 1) {
                position = 0;
            } else {
                position = 1;
            }
        }
        // With any other count the position is used unchanged, and a value outside 0 to 2 falls
        // through default to the steps page.
        switch (position) {
            case 0:
            default:
                // The cast needs the adapter to have been built with a MainActivity.
                Fragment fSteps = ((MainActivity)context).getSupportFragmentManager().findFragmentByTag("fragment_bracelet");
                if (fSteps == null) {
                    fSteps = FragmentSteps.newInstance();
                }
                return fSteps;
            case 1:
                Fragment fSleep = ((MainActivity)context).getSupportFragmentManager().findFragmentByTag("fragment_sleep");
                if (fSleep == null) {
                    fSleep = FragmentSleep.newInstance();
                }
                return fSleep;
            case 2:
                Fragment fHeartrate = ((MainActivity)context).getSupportFragmentManager().findFragmentByTag("fragment_bracelet_heart_rate");
                if (fHeartrate == null) {
                    fHeartrate = FragmentHeartRate.newInstance();
                }
                return fHeartrate;
        }
    }

    // Fuerza a recrear los fragmentos al notificar cambios
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
