/*
 * Shows a pick list of cities, regions or categories, whose rows WybierzMiastoAdapter turns into
 * buttons that return the chosen string to the caller. onCreate loads the three string-array
 * resources, sorts them and reads the "cowybieram" extra to decide which list to show. Only then
 * does it build the adapter from getData, so the extra must be parsed before getData runs.
 */
package com.pl.ajoinfinity.gejanonsepolska;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class WybierzMiasto extends AppCompatActivity {

    private static final String TAG = "WybierzMiasto";

    ListView miastoListView;

    /**
     * These are static, so each onCreate overwrites them and all instances share them.
     */
    static String miasta[];
    static String regiony[];
    static String kategorie[];

    WybierzMiastoAdapter wybierzMiastoAdapter;

    enum CoWybieram{
        MIASTO,
        KATEGORIA,
        REGIONY,
    }
    CoWybieram coWybieram;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wybierz_miasto);

        // ---- sortowanie ----
        miasta = getResources().getStringArray(R.array.miasta);
        regiony = getResources().getStringArray(R.array.regiony);
        kategorie = getResources().getStringArray(R.array.kategorie);

        // Natural String order compares UTF-16 code units, so entries starting with a non-ASCII
        // letter sort after all ASCII ones.
        Arrays.sort(miasta);
        Arrays.sort(regiony);
        Arrays.sort(kategorie);
        // ---------------------

        String coWybieramString = getIntent().getStringExtra("cowybieram");
        // Only "KATEGORIA" and "REGION" are recognised. A missing or other value leaves coWybieram
        // null, and getData then shows cities.
        if (coWybieramString != null){
            if (coWybieramString.equals("KATEGORIA")){
                coWybieram = CoWybieram.KATEGORIA;
            }
            if (coWybieramString.equals("REGION")){
                coWybieram = CoWybieram.REGIONY;
            }
        }


        miastoListView = (ListView)findViewById(R.id.miastoListView);

        wybierzMiastoAdapter = new WybierzMiastoAdapter(this, R.layout.miasto_item, getData());

        miastoListView.setAdapter(wybierzMiastoAdapter);

    }


    private ArrayList getData() {

        ArrayList<String> miastoItems = new ArrayList<>();
        Log.d(TAG, "getData: coWybieram: " + coWybieram);
        if (coWybieram == CoWybieram.KATEGORIA) {
            Collections.addAll(miastoItems, kategorie);
        }else if (coWybieram == CoWybieram.REGIONY) {
            Collections.addAll(miastoItems, regiony);
        } else {
            Collections.addAll(miastoItems, miasta);
        }

        return miastoItems;
    }

}
