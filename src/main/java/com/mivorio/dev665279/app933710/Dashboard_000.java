/*
 * Builds the list from the TITLES strings and maps a tapped position back to a destination:
 * positions below SCREENS.length start that activity, and any later position runs the e-mail
 * action.
 */
package com.mivorio.dev665279.app933710;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Home screen opened by the splash: one entry per screen, in SCREENS order, then the e-mail
 * action. It is the parent that the screens' Up navigation returns to.
 */
public class Dashboard_000 extends AppCompatActivity {
    static final Class<?>[] SCREENS = {Radio254555.class, Radio254559.class, Website700910.class,
            Website700932.class, Website700961.class};
    /**
     * Parallel to SCREENS index by index, with one extra last entry for the e-mail row; a new
     * screen needs its class and its title at the same index, ahead of the e-mail title.
     */
    static final int[] TITLES = {R.string.Radio254555_activity_title, R.string.Radio254559_activity_title,
            R.string.Website700910_activity_title, R.string.Website700932_activity_title,
            R.string.Website700961_activity_title, R.string.Email29900_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) titles[i] = getString(TITLES[i]);
        ListView list = (ListView) findViewById(R.id.dashboard_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With five screens, position 5 is the e-mail row and goes to Email29900.
                if (position < SCREENS.length) {
                    startActivity(new Intent(Dashboard_000.this, SCREENS[position]));
                } else {
                    new Email29900().runIntent(Dashboard_000.this);
                }
            }
        });
    }
}
