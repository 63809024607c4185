/*
 * Holds the criteria for listing Anonse (age range, city, region, category, and whether an image
 * is required), decides per Anons whether it matches, and saves or restores the criteria in the
 * given activity's preferences. The constructor sets every text criterion to the empty string,
 * which means any, and then loads whatever was saved.
 */
package com.pl.ajoinfinity.gejanonsepolska;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class Filter {

    int wiekMin = 18;
    int wiekMax = 100;
    String miasto = "error in Filter";
    String region = "error in Filter";
    String kategoria = "error in Filter";
    String dowolne_miasto = "error in Filter";
    String dowolny_region = "error in Filter";
    String dowolna_kategoria = "error in Filter";
    boolean tylkoZeZdjeciem = false;

    private static final String TAG = "Filter";

    /**
     * context is not read. The saved values are read from this activity's own preferences, so
     * saving and loading must use the same activity class.
     */
    public Filter(Context context, Activity activity) {
        dowolne_miasto = "";
        dowolny_region = "";
        dowolna_kategoria = "";
        miasto = dowolne_miasto;
        region = dowolny_region;
        kategoria = dowolna_kategoria;
        getFromDevice(activity);
    }


    public boolean includes(Anons anons) {
        boolean result = true;

        Log.d(TAG, "includes: wiekMin: "+wiekMin);
        Log.d(TAG, "includes: anons.wiek: "+anons.wiek);

        // An Anons is rejected when any line matches. Empty text criteria pass everything. Filter
        // region "POLSKA" accepts every region except "ZAGRANICA", and for that one falls back to
        // exact equality. The age bounds are inclusive: with 18 to 100, ages 18 and 100 pass and
        // 17 fails. The last line reduces to requiring hasImage when tylkoZeZdjeciem is set.
        if (
                (!kategoria.equals(dowolna_kategoria)  && !kategoria.equals("") && !kategoria.equals(anons.kategoria)) ||
                (!region.equals(dowolny_region) && !(region.equals("POLSKA") && !anons.region.equals("ZAGRANICA")) && !region.equals("") && !region.equals(anons.region) )||
                (!miasto.equals(dowolne_miasto) && !miasto.equals("") && !miasto.equals(anons.miasto)) ||
                (anons.wiek < wiekMin || anons.wiek > wiekMax) ||
                (tylkoZeZdjeciem && !(tylkoZeZdjeciem && anons.hasImage))
        ) {
            result = false;
        }
        if (result == true) {
            Log.d(TAG, "includes: resultat: true");
        } else {
            Log.d(TAG, "includes: resultat: false");
        }
        return result;
    }

    public void saveToDevice(Activity activity) {
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("FilterWiekMin", wiekMin);
        editor.putInt("FilterWiekMax", wiekMax);
        editor.putString("FilterMiasto", miasto);
        editor.putString("FilterRegion", region);
        editor.putString("FilterKategoria", kategoria);
        editor.putBoolean("FilterTylkoZeZdjeciem", tylkoZeZdjeciem);
        editor.apply();
    }

    /**
     * Each key falls back to the current value, so on a first run the constructor's defaults stay
     * in place.
     */
    public void getFromDevice(Activity activity) {
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        wiekMin = sharedPref.getInt("FilterWiekMin", wiekMin);
        wiekMax = sharedPref.getInt("FilterWiekMax", wiekMax);
        miasto = sharedPref.getString("FilterMiasto", miasto);
        region = sharedPref.getString("FilterRegion", region);
        kategoria = sharedPref.getString("FilterKategoria", kategoria);
        tylkoZeZdjeciem = sharedPref.getBoolean("FilterTylkoZeZdjeciem", tylkoZeZdjeciem);
    }

}
