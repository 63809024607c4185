/*
 * Builds the main screen from the ad-list fragment declared in the layout and edits that
 * fragment's own Filter object in place. Each control change writes one field, then zapiszFilter
 * stores the filter on the device and pushes it back to the fragment. City, region and category
 * come back from WybierzMiasto through onActivityResult, keyed by request code. A trial database
 * write at start decides the static admin flag, which the list reads when it reloads.
 */
package com.pl.ajoinfinity.gejanonsepolska;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.FirebaseDatabase;

/**
 * The start: hosts the ad list (AnonseFragment, from the layout) or, over it, the user's own ads
 * (MojeAnonseFragment), and the filter controls. Every filter change is saved and handed to the ad list.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Set when the database lets this account write admin/checkadmin; the ad list then shows
     * unpublished ads too.
     */
    static boolean admin = false;
    static Parcelable anonseListViewPositionState;
    static int anonseListViewPosition;

    /**
     * These codes must differ from each other and from Login.RC_SIGN_IN (123), because
     * onActivityResult tells the answers apart only by code.
     */
    private static final int RC_WYBIERZ_MIASTO = 710;
    private static final int RC_WYBIERZ_KATEGORIE = 711;
    private static final int RC_WYBIERZ_REGION = 712;

    AnonseFragment anonseFragment;
    MojeAnonseFragment mojeAnonseFragment;
    Filter filter;

    Button miastoButton;
    Button regionButton;
    Button kategoriaButton;
    NumberPicker wiekOdPicker;
    NumberPicker wiekDoPicker;
    CheckBox tylkoZeZdjeciemCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The fragment comes from the layout, so it already exists after setContentView; its
        // filter is the same object edited here, not a copy.
        anonseFragment = (AnonseFragment) getSupportFragmentManager().findFragmentById(R.id.anonseFragment);
        filter = anonseFragment.filter;

        miastoButton = (Button) findViewById(R.id.filterMiastoButton);
        regionButton = (Button) findViewById(R.id.filterRegionButton);
        kategoriaButton = (Button) findViewById(R.id.filterKategoriaButton);
        wiekOdPicker = (NumberPicker) findViewById(R.id.wiekOdPicker);
        wiekDoPicker = (NumberPicker) findViewById(R.id.wiekDoPicker);
        tylkoZeZdjeciemCheckBox = (CheckBox) findViewById(R.id.tylkoZeZdjeciemCheckBox);
        // 18..100 is the full range, the same bounds that wszystkie resets to.
        for (NumberPicker picker : new NumberPicker[] {wiekOdPicker, wiekDoPicker}) {
            picker.setMinValue(18);
            picker.setMaxValue(100);
        }
        // Runs before the listeners are attached, so showing the saved values does not fire
        // onCheckedChanged and save them again.
        pokazFilter();

        wiekOdPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                filter.wiekMin = newVal;
                zapiszFilter();
            }
        });
        wiekDoPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                filter.wiekMax = newVal;
                zapiszFilter();
            }
        });
        tylkoZeZdjeciemCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                filter.tylkoZeZdjeciem = isChecked;
                zapiszFilter();
            }
        });

        // The same trial write as in ShowAnons: only an admin account may write admin/checkadmin.
        admin = false;
        FirebaseDatabase.getInstance().getReference().child("admin/checkadmin").setValue(1).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                admin = true;
                // The list is reloaded with the same filter so it now takes the admin flag into
                // account.
                anonseFragment.updateFilter(filter);
            }
        });
    }

    private void pokazFilter() {
        miastoButton.setText(filter.miasto);
        regionButton.setText(filter.region);
        kategoriaButton.setText(filter.kategoria);
        wiekOdPicker.setValue(filter.wiekMin);
        wiekDoPicker.setValue(filter.wiekMax);
        tylkoZeZdjeciemCheckBox.setChecked(filter.tylkoZeZdjeciem);
    }

    private void zapiszFilter() {
        // The filter is saved first, so the next start restores exactly what the list is about to
        // show.
        filter.saveToDevice(this);
        anonseFragment.updateFilter(filter);
    }

    public void pokazAnonse(View view) {
        // Does nothing while the ad list is already showing; commitNow applies the change at once,
        // so a transaction that follows sees it done.
        if (mojeAnonseFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(mojeAnonseFragment).show(anonseFragment).commitNow();
            mojeAnonseFragment = null;
        }
    }

    /**
     * Always a fresh fragment, so it loads the list of whoever is signed in now.
     */
    public void pokazMojeAnonse(View view) {
        // Removes any earlier "my ads" fragment first, so at most one is ever added to the
        // container.
        pokazAnonse(view);
        mojeAnonseFragment = new MojeAnonseFragment();
        getSupportFragmentManager().beginTransaction().hide(anonseFragment).add(R.id.fragmentContainer, mojeAnonseFragment).commitNow();
    }

    public void noweOgloszenie(View view) {
        startActivity(new Intent(this, CreateNewAnons2.class));
    }

    public void wybierzMiasto(View view) {
        startActivityForResult(new Intent(this, WybierzMiasto.class), RC_WYBIERZ_MIASTO);
    }

    public void wybierzKategorie(View view) {
        // The same list screen serves all three choices; the "cowybieram" extra picks category or
        // region, and no extra means cities.
        startActivityForResult(new Intent(this, WybierzMiasto.class).putExtra("cowybieram", "KATEGORIA"), RC_WYBIERZ_KATEGORIE);
    }

    public void wybierzRegion(View view) {
        startActivityForResult(new Intent(this, WybierzMiasto.class).putExtra("cowybieram", "REGION"), RC_WYBIERZ_REGION);
    }

    public void wszystkie(View view) {
        filter.miasto = filter.dowolne_miasto;
        filter.region = filter.dowolny_region;
        filter.kategoria = filter.dowolna_kategoria;
        filter.wiekMin = 18;
        filter.wiekMax = 100;
        filter.tylkoZeZdjeciem = false;
        // Unchecking the box fires its listener, which saves once more; the values end up the same
        // either way.
        pokazFilter();
        zapiszFilter();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // WybierzMiasto answers with RESULT_CANCELED, so only "wynik" is checked.
        String wynik = (data == null) ? null : data.getStringExtra("wynik");
        // A successful sign-in goes straight to the user's own ads.
        if (requestCode == Login.RC_SIGN_IN && resultCode == RESULT_OK) {
            pokazMojeAnonse(null);
        } else if (wynik != null) {
            // Only the field that matches the request code changes; for example, a region answer
            // with "śląskie" sets filter.region and leaves city and category as they were.
            if (requestCode == RC_WYBIERZ_MIASTO) filter.miasto = wynik;
            if (requestCode == RC_WYBIERZ_REGION) filter.region = wynik;
            if (requestCode == RC_WYBIERZ_KATEGORIE) filter.kategoria = wynik;
            pokazFilter();
            zapiszFilter();
        }
    }
}
