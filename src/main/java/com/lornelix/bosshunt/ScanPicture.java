/*
 * Keeps PNG pictures in app-private files named scan_<n>, where n is a slot from 0 to the capacity
 * minus one. A SharedPreferences file holds a true flag under the same key for each used slot.
 * scanNumbers is an ascending in-memory list of those slots, rebuilt from the flags. Saving takes
 * the lowest free slot and writes its flag only after the file is written. Removing deletes the
 * file and flag by list position and then rebuilds the list.
 */
package com.lornelix.bosshunt;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.sydalio.lib.RandomNumber;

import java.io.FileOutputStream;
import java.util.ArrayList;

public class ScanPicture {

	private Context context;

	/**
	 * Capacity is 100 slots when advancedFlag is set and 10 otherwise; flags stored at slots at or
	 * above it are not loaded.
	 */
	private int max_scan_count;

	private ArrayList<Integer> scanNumbers;
    private SharedPreferences preferences;

    public ScanPicture(Context context, boolean advancedFlag) {
        this.context = context;
        scanNumbers = new ArrayList<Integer>();
        preferences = context.getSharedPreferences("scan_numbers", Context.MODE_PRIVATE);

		if (advancedFlag) {

			max_scan_count = 100;

			} else {

				max_scan_count = 10;

			}

        // Must follow the capacity assignment, since loadScanNumbers only scans slots below
        // max_scan_count.
        loadScanNumbers();
	}

	public int getMaxScanCount() {
		return max_scan_count;
	}

	/**
	 * Returns the internal list itself, so callers see it change after a save or remove.
	 */
	public ArrayList<Integer> getScanNumbers() {
		return scanNumbers;
	}

	public int getScanNumber(int index) {
		return scanNumbers.get(index);
	}

	public int getScanNumbersSize() {
		return scanNumbers.size();
	}

	public String getScanNumbersKey(int number) {
		return "scan_" + number;
	}

	public String getScanNumbersKeyUsingPosition(int position) {
		return "scan_" + scanNumbers.get(position);
	}

    /**
     * index is a list position, not a slot number. With slots [0, 2, 5], remove(1) deletes scan_2,
     * and the reload leaves [0, 5], shifting later positions down.
     */
    public void remove(int index) {
        String scanKey = getScanNumbersKeyUsingPosition(index);
        context.deleteFile(scanKey);

        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.remove(scanKey).commit();
        loadScanNumbers();
    }

    /**
     * get random scan picture key
     *
     * @return String
     */
    public String getRandomScanNumberKey() {
        // Needs at least one saved picture; on an empty list there is no index getScanNumber can
        // read.
        int randomNumber = RandomNumber.get(0, getScanNumbersSize() - 1);
        return getScanNumbersKey(getScanNumber(randomNumber));
    }

    public boolean saveScanPicture(Bitmap bitmap) {
		boolean saved = false;

		int i, saveNumber = 0;
		// Picks the lowest free slot. For example, with slots 0, 1 and 3 taken, it saves to 2. If
		// no slot is free, nothing is saved and false is returned.
		for (i = 0; i < max_scan_count; i++) {
			if (!scanNumbers.contains(i)) {
				saveNumber = i;
				break;
			}
		}
		// i reaches the capacity only when no free slot was found; saveNumber alone can't tell,
		// since 0 is also its default.
		if (i == max_scan_count) return false;

		try {
			FileOutputStream stream = context.openFileOutput(getScanNumbersKey(saveNumber), Context.MODE_PRIVATE);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			stream.close();
            // Reached only if compressing and closing threw nothing, so a failed write leaves the
            // flags and the list unchanged.
            saveScanNumbers(saveNumber);
			saved = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return saved;
	}

    private void saveScanNumbers(int saveNumber) {
        scanNumbers.add(saveNumber);

        SharedPreferences.Editor editor = getPreferencesEditor();
        // Rewrites the flag of every known slot, not just the new one; commit writes
        // synchronously.
        for (int i = 0; i < getScanNumbersSize(); i++) {
			editor.putBoolean(getScanNumbersKey(scanNumbers.get(i)), true);
		}
        editor.commit();
	}

    private SharedPreferences.Editor getPreferencesEditor() {
        return preferences.edit();
    }

	private void loadScanNumbers() {
        scanNumbers.clear();
		// The ascending scan keeps the list sorted by slot number.
		for (int i = 0; i < max_scan_count; i++) {
			if (preferences.contains(getScanNumbersKey(i))) {
				scanNumbers.add(i);
			}
		}
	}

}
