/*
 * Feeds a list view with one row per sender, showing the sender's name, a from-city and a to-city.
 * getView inflates a new onesenderitem row, casts the item at that position to OneSenderItem and
 * copies its three strings in; unlike the point adapter, rows stay enabled.
 */
package su.quadarel.driver;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class OneSenderAdapter extends BaseAdapter {
    private ArrayList<Object> allSender;
    private LayoutInflater inflater;

    /**
     * Keeps the caller's list itself; the fragment must be attached to an activity, or
     * getActivity() returns null.
     */
    public OneSenderAdapter(RaceDetailFragment fragment, ArrayList<Object> allSenders) {
        allSender = allSenders;
        inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return allSender.size();
    }

    @Override
    public Object getItem(int position) {
        return allSender.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = inflater.inflate(R.layout.onesenderitem, parent, false);

        // Every element must be a OneSenderItem, or this cast throws.
        OneSenderItem oneSenderItem = (OneSenderItem) getItem(position);

        TextView senderName = (TextView) view.findViewById(R.id.senderName);
        TextView cityFrom = (TextView) view.findViewById(R.id.cityFrom);
        TextView cityTo = (TextView) view.findViewById(R.id.cityTo);

        senderName.setText(oneSenderItem.getSenderName());
        cityFrom.setText(oneSenderItem.getCityFrom());
        cityTo.setText(oneSenderItem.getCityTo());

        return view;
    }
}
