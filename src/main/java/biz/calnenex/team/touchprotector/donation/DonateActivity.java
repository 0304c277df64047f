/*
 * Shows donation buttons filled from DonationManager's SKU details and starts a purchase when one
 * is tapped. The "donated" preference picks between two layouts. Buttons are filled in onCreate
 * and filled again when RamPrefs reports that "Donation.State" has become "Initialized", which is
 * heard only between onResume and onPause. A tap reads the SKU from the button's tag, launches the
 * billing flow and closes the screen.
 */
package biz.calnenex.team.touchprotector.donation;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import biz.calnenex.team.touchprotector.R;

import com.android.billingclient.api.SkuDetails;

import base.BaseActivity;
import app.bridge.AndroidUtils;
import app.billing.DonationManager;
import app.settings2.AppPrefs;
import app.settings2.RamPrefs;

import java.util.List;

public class DonateActivity extends BaseActivity implements View.OnClickListener,
		RamPrefs.RamPrefsListener {
	
	
	/**
	 * Each SKU is matched to a button through a resource id looked up from its SKU. SKUs without a
	 * button are skipped. A null list leaves the buttons untouched until "Donation.State" becomes
	 * "Initialized" and repopulates them.
	 */
	private void populateSkuButtons() {
		List<SkuDetails> list = DonationManager.getInstance().getSkuDetailsList();
		if (list == null) return;
		
		for (final SkuDetails sd : list) {
			final int id = AndroidUtils.getResourceId(sd.getSku());
			Button btn = findViewById(id);
			if (btn == null) continue;
			
			// The tag carries the SkuDetails to onClick, so the click handler needs no lookup of
			// its own.
			btn.setTag(sd);
			btn.setText(sd.getPrice());
			btn.setOnClickListener(this);
			btn.setVisibility(View.VISIBLE);
		}
	}

	
	
	// --------
	// OVERRIDES
	// --------
	@Override
	public void onClick(View v) {
		// Only buttons filled by populateSkuButtons get this listener, so each tag here holds a
		// SkuDetails.
		SkuDetails sku = (SkuDetails)v.getTag();
		DonationManager dm = DonationManager.getInstance();
		dm.launchBillingFlow(sku, this);

		// The activity closes as soon as the billing flow has been launched.
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		int layoutId = R.layout.donation_donate_activity;
		if (AppPrefs.getBoolean("donated")) {
			layoutId = R.layout.donation_donate_more_activity;
		}

		setContentView(layoutId);

		populateSkuButtons();
	}

	@Override
	public void onPause() {
		super.onPause();

		RamPrefs.removeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The listener is registered only while the screen is resumed and removed again in
		// onPause.
		RamPrefs.addListener(this);
	}

	@Override
	public void onRamPrefsChanged(String key) {
		if ("Donation.State".equals(key) && "Initialized".equals(RamPrefs.getString(key))) {
			populateSkuButtons();
		}
	}
}
