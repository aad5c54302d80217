/*
 * Feeds a list view with rows that each show a date and a city. getView inflates a new row, casts
 * the item at that position to OnePointItem and copies its two strings into the row; isEnabled
 * makes every row non-selectable.
 */
package su.quadarel.driver;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class OnePointAdapter extends BaseAdapter {
    private ArrayList<Object> allPoint;
    private LayoutInflater inflater;

    /**
     * Stores the caller's list itself, not a copy; the fragment must be attached to an activity
     * here, or getActivity() returns null.
     */
    public OnePointAdapter(RaceDetailFragment fragment, ArrayList<Object> allPoints) {
        allPoint = allPoints;
        inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return allPoint.size();
    }

    @Override
    public Object getItem(int position) {
        return allPoint.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = inflater.inflate(R.layout.onepointitem, parent, false);

        // Any element that is not a OnePointItem makes this cast throw ClassCastException.
        OnePointItem onePointItem = (OnePointItem) getItem(position);

        TextView datePoint = (TextView) view.findViewById(R.id.datePoint);
        TextView cityPoint = (TextView) view.findViewById(R.id.cityPoint);

        datePoint.setText(onePointItem.getDatePoint());
        cityPoint.setText(onePointItem.getCityPoint());

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }
}
