package su.quadarel.driver;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * Main screen: the list of current trips (RacesFragment); a tapped trip opens RaceDetailFragment
 * over the list, and Back returns to it.
 */
public class AllMyRaces extends AppCompatActivity implements RacesFragment.onItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_my_races);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public void itemClick(int position) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.raceDetail, RaceDetailFragment.newInstance(position))
                .addToBackStack(null)
                .commit();
    }
}
