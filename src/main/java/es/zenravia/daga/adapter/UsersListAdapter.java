/*
 * Lists users by full name, lets the edit icon open NewUserActivity for that user's token, and
 * lets a tap on the row make that user the current one. A switch is refused with a message while
 * the selected device is the bracelet and the tapped user's id differs from the previous user's.
 * Otherwise the user is set on the application, the main activity refreshes its navigation user,
 * and the list redraws so the activated highlight moves to the row whose token matches the
 * application's token. The hosting activity must be a MainActivity, because a row tap casts to it.
 */
package es.zenravia.daga.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.MainActivity;
import es.zenravia.daga.activities.NewUserActivity;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.model.DGUser;

import java.util.ArrayList;

/**
 * Adaptador que pinta la lista de usuarios
 */
public class UsersListAdapter extends BaseAdapter {
    private Activity mContext;
    private BaseFragment mBaseFragment;
    private ArrayList<DGUser> users = new ArrayList<>();

    public UsersListAdapter(final BaseFragment _baseFragment, final Activity _context, final ArrayList<DGUser> _users) {
        super();

        mContext = _context;
        // The caller's list is kept as is, so changes the caller makes to it appear once
        // notifyDataSetChanged runs.
        users = _users;
        mBaseFragment = _baseFragment;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View row;

        if(convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = mContext.getLayoutInflater();
            row = inflater.inflate(R.layout.item_user, null, true);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            row = convertView;
        }

        // Views are looked up and listeners are set again on every bind, so a recycled row acts
        // for the non-null user at its current position.
        holder.position = position;
        holder.txtName = row.findViewById(R.id.txtName);
        holder.llUser = row.findViewById(R.id.llUser);
        holder.icEdit = row.findViewById(R.id.icEdit);

        final DGUser user = users.get(position);

        if (user != null) {
            holder.txtName.setText(user.getFullName());
            holder.icEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent newUserActivity = new Intent(mContext, NewUserActivity.class);
                    newUserActivity.putExtra("token", user.getToken());
                    // Started for a result with request code 1, which comes back to the hosting
                    // activity's onActivityResult.
                    mContext.startActivityForResult(newUserActivity, 1);
                }
            });
            holder.llUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DGUser newUser = user;
                    DGUser prevUser = DagaApplication.getInstance().getUserData();
                    // Con la pulsera seleccionada no se permite cambiar a otro usuario
                    if (DagaApplication.getInstance().getDeviceSelected() == AppConstants.DEVICE_BRACELET_ALL && newUser != null && prevUser != null && newUser.getId() != prevUser.getId()) {
                        // When either user is null the condition fails and the switch goes ahead.
                        mBaseFragment.showConfirmMessage(mContext.getString(R.string.bracelet_user_change_not_allowed), mContext.getString(R.string.accept),
                                false, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                    } else {
                        DagaApplication.getInstance().setActualUser(user);
                        ((MainActivity)mContext).updateNavFragmentUser();
                        notifyDataSetChanged();
                    }
                }
            });
            // After a successful switch, notifyDataSetChanged rebinds every row, so only the row
            // whose token matches the application's token stays activated.
            holder.llUser.setActivated(user.getToken().equals(DagaApplication.getInstance().getToken()));
        }

        return row;
    }

    /**
     * Caches a row's views in its tag; the fields are refreshed on every bind.
     */
    public static class ViewHolder {
        private LinearLayout llUser;
        private TextView txtName;
        private ImageView icEdit;

        private int position;

        public int getPosition() {
            return position;
        }
    }
}
