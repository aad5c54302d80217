/*
 * Supplies race rows to a list view from a caller-owned list of OneRaceItem objects. For each
 * position, getView inflates a new race_row layout, casts the item and fills six text fields: both
 * dates, both cities with the country suffix stripped, the sender count and the cargo text.
 */
package su.quadarel.driver;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class OneRaceAdapter extends BaseAdapter {
    private ArrayList<Object> allRaces;
    private LayoutInflater inflater;

    /**
     * Keeps the caller's list by reference rather than copying it.
     */
    public OneRaceAdapter(Activity context, ArrayList<Object> allRaces) {
        this.allRaces = allRaces;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return allRaces.size();
    }

    @Override
    public Object getItem(int position) {
        return allRaces.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = inflater.inflate(R.layout.race_row, parent, false);

        OneRaceItem oneRaceItem = (OneRaceItem) getItem(position);

        TextView dateOut = (TextView) view.findViewById(R.id.dateOut);
        TextView dateIn = (TextView) view.findViewById(R.id.dateIn);
        TextView cityOut = (TextView) view.findViewById(R.id.citySend);
        TextView cityIn = (TextView) view.findViewById(R.id.cityRecieve);
        TextView sendersCount = (TextView) view.findViewById(R.id.sendersCount);
        TextView cargoWV = (TextView) view.findViewById(R.id.cargoWV);

        dateOut.setText(oneRaceItem.getDateOut());
        dateIn.setText(oneRaceItem.getDateIn());
        // The short getters strip the country suffix from each city.
        cityOut.setText(oneRaceItem.getShortCityOut());
        cityIn.setText(oneRaceItem.getShortCityIn());
        // The count is turned into a String first, because setText with an int argument would look
        // it up as a string resource id.
        sendersCount.setText(Integer.valueOf(oneRaceItem.getSendersCount()).toString());
        cargoWV.setText(oneRaceItem.getCargoWV());

        return view;
    }
}
