/*
 * Main screen that lists songs and lets the user download or play them. Songs reach the list from
 * two requests: a text search in the toolbar and a category picked in the drawer. Both replace the
 * list through add. The category entries come from a request sent in onCreate. Tapping a song
 * opens a dialog whose buttons hand the item to the downloader or to the shared MusicPlayer, which
 * onPause pauses. Ads are requested on creation, after a download and on exit, and storage write
 * permission is requested on creation.
 */
package com.lanvarix.newmusic;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.lanvarix.newmusic.models.Category;
import com.lanvarix.newmusic.models.Item;
import com.lanvarix.newmusic.network.API;
import com.lanvarix.newmusic.utils.Ads;
import com.lanvarix.newmusic.utils.Downloader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class MainActivity extends AppCompatActivity {


    /**
     * Backs the RecyclerView. add clears and refills it, so each result set replaces the one
     * before.
     */
    FastItemAdapter<Item> adapter = new FastItemAdapter<>();
    /**
     * Stays null until onCreateOptionsMenu inflates the menu. The drawer listener checks it before
     * loading a category.
     */
    private SearchView searchView;

    private Drawer drawer;
    private RecyclerView mListView = null;
    private Toolbar toolbar = null;
    private MusicPlayer musicPlayer;
    private InterstitialAd interstitialAd;
    /**
     * Counts presses for the two-press exit. It goes back to zero only after the exiting press.
     */
    private int numberOfBackPresses = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        mListView = findViewById(R.id.list_view);

        final AdView mAdView = findViewById(R.id.ad_view);
        // The request marks one device as a test device before the banner loads.
        final AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
        mAdView.loadAd(adRequest);
        Ads.with(this)
                .forceToShow(true)
                .show();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);

        drawer = new DrawerBuilder(this).withToolbar(toolbar).build();
        drawer.setOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
            @Override
            public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                // Only category entries are PrimaryDrawerItems. A tap on the SecondaryDrawerItem
                // header falls through and just closes the drawer.
                if (drawerItem instanceof PrimaryDrawerItem) {
                    // The category request is sent only once searchView exists. Until the menu is
                    // created, a tap on a category only closes the drawer.
                    if (searchView != null) {
                        // The entry's display text is sent as the category, so the names from the
                        // categories response drive this query.
                        API.getInstance().getCategorySongs(((PrimaryDrawerItem) drawerItem).getName().getText()).enqueue(new Callback<List<Item>>() {
                            @Override
                            public void onResponse(Call<List<Item>> call, Response<List<Item>> response) {
                                // A null body, as on an HTTP error response, is dropped by add and
                                // leaves the list unchanged.
                                MainActivity.this.add(response.body());
                            }

                            @Override
                            public void onFailure(Call<List<Item>> call, Throwable t) {
                                Timber.e(t.getMessage());
                                Toast.makeText(MainActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                // The drawer is closed here, and returning true reports the click as handled.
                drawer.closeDrawer();
                return true;
            }
        });
        drawer.getActionBarDrawerToggle().getDrawerArrowDrawable().setColor(getResources().getColor(android.R.color.white));
        mListView.setLayoutManager(new LinearLayoutManager(this));
        mListView.setAdapter(adapter);

        adapter.withOnClickListener(new FastAdapter.OnClickListener<Item>() {
            @Override
            public boolean onClick(View v, IAdapter<Item> adapter, final Item item, int position) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.Dialog);
                builder.setTitle(item.getTitle());
                builder.setMessage(R.string.message);
                builder.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Downloader.getInstance().download(item);
                        // After each download, the Ads helper is asked to show an interstitial
                        // with probability 70.
                        Ads.with(MainActivity.this).forceToShow(true).setProbability(70).show();
                    }
                });
                builder.setNegativeButton(R.string.play, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The shared player is rebuilt when another activity calls getInstance.
                        MusicPlayer.getInstance(MainActivity.this).setCurrentItem(item).play();
                    }
                });
                builder.create().show();
                // Returning false leaves the click unconsumed for the adapter's other handlers.
                return false;
            }
        });

        // The header is added before the request below is sent, so category entries always come
        // after it.
        drawer.addItem(new SecondaryDrawerItem().withName(R.string.categories));

        API.getInstance().getCategories().enqueue(new Callback<List<Category>>() {
            @Override
            public void onResponse(Call<List<Category>> call, Response<List<Category>> response) {
                // A null body, as on an HTTP error, adds no entries.
                if (response.body() == null) {
                    return;
                }
                // Entries are added in response order. A repeated name gives a repeated entry.
                for (Category category : response.body()) {
                    drawer.addItem(new PrimaryDrawerItem().withName(category.getName()).withIcon(R.drawable.ic_view_carousel_black_24dp));
                }
            }

            // A failed request leaves only the header in the drawer and shows no message.
            @Override
            public void onFailure(Call<List<Category>> call, Throwable t) {

            }
        });

        // Request code 1 identifies this storage permission request when its result arrives in
        // onRequestPermissionsResult.
        PermissionRequest request = new PermissionRequest.Builder(this, 1, Manifest.permission.WRITE_EXTERNAL_STORAGE).build();
        EasyPermissions.requestPermissions(request);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets EasyPermissions route the grant or denial to this activity's permission
        // callbacks.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        // Assigning it here is what enables category taps in the drawer listener.
        searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setOnQueryTextListener(mQueryTextListener);
        return super.onCreateOptionsMenu(menu);
    }

    private SearchView.OnQueryTextListener mQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Only a submit sends a search. On failure the current list stays and a toast is
            // shown.
            API.getInstance().search(query).enqueue(new Callback<List<Item>>() {
                @Override
                public void onResponse(Call<List<Item>> call, Response<List<Item>> response) {
                    MainActivity.this.add(response.body());
                }

                @Override
                public void onFailure(Call<List<Item>> call, Throwable t) {
                    Toast.makeText(MainActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
                }
            });
            // Clearing focus dismisses the keyboard after the search is sent. Returning true marks
            // the submit as handled.
            searchView.clearFocus();
            return true;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            // Typing sends nothing. Returning false leaves the change to the SearchView's default
            // handling.
            return false;
        }
    };

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.rate_button:
                // Rating goes through Downloader's static rate helper with this activity as
                // context.
                Downloader.rate(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // The app exits only on the second back press; the first shows a hint.
    @Override
    public void onBackPressed() {
        // Starting from 0, the first press makes 1 and shows the hint. The next press makes 2,
        // shows an ad, finishes through super and resets the count to 0.
        numberOfBackPresses++;
        if (numberOfBackPresses == 2) {
            Ads.with(this).forceToShow(true).show();
            super.onBackPressed();
            numberOfBackPresses = 0;
        } else {
            Toast.makeText(this, R.string.exit_message, Toast.LENGTH_LONG).show();
        }
    }

    private void add(List<Item> data) {
        // Returning early keeps a failed or empty-bodied response from blanking the list.
        if (data == null) {
            return;
        }
        adapter.clear();
        adapter.add(data);
    }

     @Override
    protected void onPause() {
        // getInstance with this activity returns its player, or builds a new one whose media
        // player is null, so pause does nothing.
        MusicPlayer.getInstance(MainActivity.this).pause();
        super.onPause();
    }

}
