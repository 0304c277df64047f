/*
 * Shows the built-in preset designs in a grid. A tap stores the preset's key as the current
 * design, refreshes the grid and notifies TPService. The grid is hidden while RamPrefs reports the
 * service state "Locked". The listener is added in onResume and removed in onPause, so only the
 * visible screen reacts.
 */
package biz.calnenex.team.touchprotector.lfd;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import app.veldavan.DesignAdapter;
import app.veldavan.PresetDesignSource;
import app.settings2.RamPrefs;

import biz.calnenex.team.touchprotector.R;
import biz.calnenex.team.touchprotector.tpservice.TPService;

import base.BaseActivity;

public class LfdPresetActivity extends BaseActivity implements RamPrefs.RamPrefsListener {
    private DesignAdapter adapter;
    private GridView gridView;

    private void applyDesign(int position) {
        CurrentDesign.getInstance().setDesign(PresetDesignSource.getInstance().getKey(position));
        // Redraws the grid so the new current design shows.
        adapter.notifyDataSetChanged();
        TPService.requestNormal("Design", "LfdPreset");
    }

    private void updateVisibility() {
        // INVISIBLE keeps the grid's space in the layout while the service is locked.
        gridView.setVisibility("Locked".equals(RamPrefs.getString("TPService.State")) ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.lfd_preset_activity);

        this.gridView = (GridView)this.findViewById(R.id.gridView);
        this.adapter = new DesignAdapter(PresetDesignSource.getInstance());
        this.gridView.setAdapter(adapter);
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                applyDesign(position);
            }
        });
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
        // Applies the current state first, because changes made while paused were not delivered to
        // this listener.
        this.updateVisibility();

        RamPrefs.addListener(this);
    }
}
