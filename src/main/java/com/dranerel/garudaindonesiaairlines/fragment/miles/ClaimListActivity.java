/*
 * Hosts ClaimFragment in the content frame of a layout with a navigation drawer, and puts the
 * drawer toggle on the action bar's home button. The fragment is added only on a fresh create, so
 * after a recreation the fragment manager's restored copy is used. The drawer toggle is synced
 * after restore, and it gets first chance at options-menu taps.
 */
package com.dranerel.garudaindonesiaairlines.fragment.miles;

import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.session.Session;

import me.architania.archlib.connection.Connection;

public class ClaimListActivity extends ActionBarActivity {
	
	private Connection conn;
	private Session session;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private LinearLayout layoutNavigation;
	private int LIMIT = 20,
				OFFSET = 0;
	private boolean hasNext = false;
	private boolean isOnProgress = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before any content is set. The indeterminate progress
        // spinner then starts hidden.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setProgressBarIndeterminateVisibility(false);
        super.onCreate(savedInstanceState);
        
        session = new Session(getApplicationContext());
        conn = new Connection(getApplicationContext());

        setContentView(R.layout.activity_structure_layout);

        //make navigation drawer
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        layoutNavigation = (LinearLayout) findViewById(R.id.layoutNavigation);

        // Opening or closing the drawer rebuilds the options menu.
        drawerToggle = new ActionBarDrawerToggle(ClaimListActivity.this, drawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        
        //make action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.mini_garuda_icon);
        
        // After a recreation, the fragment manager restores ClaimFragment itself, so adding it
        // again here would create a second copy.
        if (savedInstanceState == null) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, new ClaimFragment());
        fragmentTransaction.commit();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after state restore so the drawer indicator matches whether the drawer is open.
        drawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A home-button tap is consumed by the toggle to open or close the drawer. Other items go
        // to the default handling.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
