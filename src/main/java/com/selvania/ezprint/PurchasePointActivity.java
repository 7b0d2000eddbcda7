/*
 * Builds one row for each of the three point packs, then a no-ads row and a VIP row. A tap maps
 * the row position to a product id for InAppBilling.purchase. Only when that call returns true
 * does it write the matching preference and refresh the title with the balance.
 */
package com.selvania.ezprint;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.android.vending.billing.InAppBilling;

import java.util.ArrayList;
import java.util.List;

/**
 * Sells packs of printing points, no ads and VIP. A tap asks the billing service to charge for the
 * row, and only a paid purchase grants what the row offers.
 */
public class PurchasePointActivity extends ListActivity {

	/**
	 * Row order follows this array: row 0 sells 50 points, row 2 sells 300.
	 */
	private static final int[] POINT_PACKS = { 50, 100, 300 };
	/**
	 * 3, so the no-ads row follows the packs and row 4 is VIP.
	 */
	private static final int ROW_NO_AD = POINT_PACKS.length;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAppTitle();

		List<IconifiedText> rows = new ArrayList<IconifiedText>();
		for (int points : POINT_PACKS) {
			rows.add(new IconifiedText(getString(R.string.points_pack, points), "", R.drawable.ic_coin));
		}
		rows.add(new IconifiedText(getString(R.string.no_ad), getString(R.string.no_ad_info), R.drawable.ic_coin_add));
		rows.add(new IconifiedText(getString(R.string.vip), getString(R.string.vip_info), R.drawable.user_icon));
		setListAdapter(new IconifiedText.ListAdapter(this, rows));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Position 1 gives "points100", 3 gives "no_ad", and 4 gives "vip".
		String product = position < ROW_NO_AD ? "points" + POINT_PACKS[position] : position == ROW_NO_AD ? "no_ad" : "vip";
		if (!InAppBilling.purchase(product)) {
			Toast.makeText(this, R.string.purchase_failed, Toast.LENGTH_LONG).show();
			return;
		}

		SharedPreferences sharedPreferences = getSharedPreferences("iCanPrint", MODE_PRIVATE);
		SharedPreferences.Editor spEditor = sharedPreferences.edit();
		if (position < ROW_NO_AD) {
			// Added to the balance as read with its default: a first 50-pack on an empty store
			// gives 70.
			spEditor.putInt("pagePrintingPoint", getPrintingPoint() + POINT_PACKS[position]);
		} else if (position == ROW_NO_AD) {
			spEditor.putBoolean("No AD", true);
		} else {
			spEditor.putBoolean("User is TIS VIP", true);
		}
		spEditor.commit();
		// The title repeats the new balance.
		setAppTitle();
	}

	/**
	 * The balance the points checks see, 20 when none is stored.
	 */
	private int getPrintingPoint() {
		return getSharedPreferences("iCanPrint", MODE_PRIVATE).getInt("pagePrintingPoint", 20);
	}

	private void setAppTitle() {
		setTitle(getString(R.string.purchase_points) + " (PrintingPoint: " + getPrintingPoint() + " points)");
	}
}
