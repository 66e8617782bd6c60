package es.zenravia.daga.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.zenravia.daga.R;
import es.zenravia.daga.model.DGContact;

import java.util.ArrayList;

/**
 * Alert contacts of the settings screen: name and e-mail, with edit and remove buttons that
 * report the row position to the listener.
 */
public class ConfigContactsAdapter extends BaseAdapter {

    public interface EditContactsListener {
        void onEdit(int position);

        void onRemove(int position);
    }

    private Activity mContext;
    private ArrayList<DGContact> contacts;
    private EditContactsListener listener;

    public ConfigContactsAdapter(Activity _context, ArrayList<DGContact> _contacts) {
        super();
        mContext = _context;
        // The caller's list is kept by reference: it edits the list and then calls
        // notifyDataSetChanged.
        contacts = _contacts;
    }

    public void addEditContactsListener(EditContactsListener _listener) {
        listener = _listener;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = mContext.getLayoutInflater();
            row = inflater.inflate(R.layout.item_config_contact, parent, false);
        }

        TextView txtName = (TextView) row.findViewById(R.id.itemContact_name);
        TextView txtEmail = (TextView) row.findViewById(R.id.itemContact_email);
        ImageView icEdit = (ImageView) row.findViewById(R.id.itemContact_edit);
        ImageView icRemove = (ImageView) row.findViewById(R.id.itemContact_remove);

        DGContact contact = contacts.get(position);
        txtName.setText(contact.getName());
        txtEmail.setText(contact.getEmail());

        // Listeners are set on every bind so a recycled row acts on its current position.
        icEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEdit(position);
                }
            }
        });
        icRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRemove(position);
                }
            }
        });

        return row;
    }
}
