package es.zenravia.daga.fragments.base;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import es.zenravia.daga.R;
import es.zenravia.daga.utils.Utils;

/**
 * A fragment with the devices menu: choose_device goes back to the device choice (handled by the
 * host activity); company users don't choose devices.
 */
public abstract class BaseFragmentOptionsMenu extends BaseFragment {

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_devices, menu);
        if (Utils.isDkvUser()) {
            MenuItem item = menu.findItem(R.id.choose_device);
            item.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }
}
