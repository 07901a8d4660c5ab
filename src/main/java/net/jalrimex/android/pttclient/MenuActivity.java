/*
 * Hosts a navigation drawer over a NavController graph whose top-level destinations are home,
 * gallery and slideshow. onCreate binds the toolbar and the drawer menu to the controller, then
 * takes over drawer item selection itself. The profiles item starts ProfileListActivity outside
 * the graph, and every other item is handed to NavigationUI. The drawer closes only after an item
 * was handled.
 */
package net.jalrimex.android.pttclient;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.navigation.NavigationView;

/**
 * Navigation-drawer screen over the home, gallery and slideshow fragments. The profiles item of
 * the drawer opens ProfileListActivity; the other items navigate inside the graph.
 */
public class MenuActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    public DrawerLayout drawerLayout;
    public NavController navController;
    public AppBarConfiguration appBarConfiguration;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navController = ((NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)).getNavController();
        // On these three destinations the toolbar shows the drawer icon instead of a back arrow,
        // and Up opens the drawer.
        appBarConfiguration = new AppBarConfiguration.Builder(R.id.nav_home, R.id.nav_gallery, R.id.nav_slideshow)
                .setOpenableLayout(drawerLayout)
                .build();
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navigationView, navController);
        // Replaces the listener setupWithNavController installed, so the profiles item can leave
        // the graph.
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.nav_profiles) {
            startActivity(new Intent(this, ProfileListActivity.class));
            drawerLayout.closeDrawers();
            return true;
        }
        // Returns false when the item has no matching destination in the graph, in which case the
        // drawer stays open.
        boolean handled = NavigationUI.onNavDestinationSelected(item, navController);
        if (handled) {
            drawerLayout.closeDrawers();
        }
        return handled;
    }

    @Override
    public final boolean onSupportNavigateUp() {
        // navigateUp opens the drawer on a top-level destination and pops the back stack
        // elsewhere, and the activity's default Up handling runs only when neither applies.
        return NavigationUI.navigateUp(navController, appBarConfiguration) || super.onSupportNavigateUp();
    }
}
