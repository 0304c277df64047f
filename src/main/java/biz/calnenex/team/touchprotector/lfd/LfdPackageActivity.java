/*
 * Shows the designs of another installed app, named by the intent's "packageName" extra, with that
 * app's icon, title, summary and provider above a grid. loadPackage builds a PackageDesignSource
 * and fills the screen from it; if the package is rejected or a resource is missing, the screen
 * finishes. A tap on a grid item makes it the current design and notifies TPService, and the
 * header card opens the package's store listing. The grid is hidden while the service state is
 * "Locked", tracked through a RamPrefs listener that is active between onResume and onPause.
 */
package biz.calnenex.team.touchprotector.lfd;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.veldavan.DesignAdapter;
import app.settings2.RamPrefs;

import biz.calnenex.team.touchprotector.R;
import biz.calnenex.team.touchprotector.tpservice.TPService;

import base.BaseActivity;

public class LfdPackageActivity extends BaseActivity implements RamPrefs.RamPrefsListener {
    private PackageDesignSource packageDesigns;
    private DesignAdapter adapter;
    private GridView gridView;

    private void loadPackage(Intent intent) {
        try {
            String packageName = intent.getStringExtra("packageName");
            // Throws when the package is missing or fails the checks in PackageDesignSource. The
            // exception lands in the catch below, which closes the screen.
            packageDesigns = new PackageDesignSource(packageName);

            // icon
            ImageView imageIcon = (ImageView)findViewById(R.id.icon);
            imageIcon.setImageDrawable(packageDesigns.getIconDrawable());

            // title
            TextView textTitle = (TextView)findViewById(R.id.title);
            textTitle.setText(packageDesigns.getTitle());

            // summary
            TextView textSummary = (TextView)findViewById(R.id.summary);
            textSummary.setText(packageDesigns.getSummary());

            // provider
            TextView textProvider = (TextView)findViewById(R.id.provider);
            textProvider.setText(packageDesigns.getProvider());

            // gridView
            gridView = (GridView) this.findViewById(R.id.gridView);
            adapter = new DesignAdapter(packageDesigns);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    applyDesign(position);
                }
            });

            // gridCard
            View gridCard = this.findViewById(R.id.card);
            gridCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = new Uri.Builder().scheme("market").authority("details")
                            .appendQueryParameter("id", packageDesigns.getPackageName())
                            .build();
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });
        }
        catch (PackageDesignSource.PackageDesignException e) {
            // Any failing step finishes the activity, even one that happens after part of the
            // screen was already filled.
            finish();
            return;
        }
    }

    private void applyDesign(int position) {
        CurrentDesign.getInstance().setDesign(packageDesigns.getKey(position));
        adapter.notifyDataSetChanged();
        TPService.requestNormal("Design", "LfdPackage");
    }

    private void updateVisibility() {
        // INVISIBLE keeps the grid's space in the layout while the service is locked.
        gridView.setVisibility("Locked".equals(RamPrefs.getString("TPService.State")) ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lfd_package_activity);

        // load
        loadPackage(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Reloads with the new intent's package, replacing the source and adapter. getIntent still
        // returns the old intent, since setIntent is not called.
        loadPackage(intent);
    }

    @Override
    public void onPause() {
        super.onPause();

        RamPrefs.removeListener(this);
    }

    @Override
    public void onRamPrefsChanged(String key) {
        switch (key) {
            case "TPService.State":
                updateVisibility();
                break;

            default:
                // do nothing
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies the state first, because changes made while paused were not delivered to the
        // listener.
        this.updateVisibility();

        RamPrefs.addListener(this);
    }
}
