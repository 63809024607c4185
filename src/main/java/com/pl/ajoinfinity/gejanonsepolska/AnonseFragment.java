/*
 * Shows a live list of entries read from a Firebase Realtime Database path, which is chosen from
 * the current Filter. onCreateView builds the adapter and attaches a ChildEventListener. Its
 * callbacks add, insert, replace or reload rows and restore the saved scroll position.
 * updateFilter and onChildRemoved rebuild the list by clearing the adapter, detaching the listener
 * and attaching a new one. The scroll state is saved in MainActivity's static fields on pause and
 * on removal, and onChildAdded restores it once enough rows have arrived.
 */
package com.pl.ajoinfinity.gejanonsepolska;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Comparator;

public class AnonseFragment extends Fragment {

    AnonseAdapter anonseAdapter;
    DatabaseReference anonsListRef;
    ChildEventListener anonsListListener;

    Filter filter;
    ListView anonseListView;

    private final String TAG = "AnonseFragment";

    public AnonseFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_anonse, container, false);

        filter = new Filter(getContext(), getActivity());

        anonseListView = (ListView)rootView.findViewById(R.id.anonseListView);
        anonseAdapter = new AnonseAdapter(ShowAnons.TypStrony.SHOW_ANONS, getActivity(), R.layout.anons_item, R.layout.anons_item_no_picture, getData());

        anonseListView.setAdapter(anonseAdapter);
        addAnonseListListener(anonseAdapter);

        return rootView;
    }

    /**
     * Must run after onCreateView, since anonsListRef and anonsListListener are only set there.
     * The old listener is detached before a new one is attached, so callbacks from the old path
     * stop adding rows.
     */
    public void updateFilter(Filter filter) {
        this.filter = filter;
        anonseAdapter.clearArrayList();
        anonsListRef.removeEventListener(anonsListListener);
        addAnonseListListener(anonseAdapter);
    }

    private void addAnonseListListener(final AnonseAdapter anonsAdapter) {
        final Context context = getContext();
        FirebaseAuth au = FirebaseAuth.getInstance();
        final String currentUid;
        if ((au != null) && (au.getCurrentUser() != null)) {
            currentUid = au.getCurrentUser().getUid();
        } else {
            currentUid = null;
        }
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        // The path depends on the filter, so changing the filter means building a new reference
        // and listener.
        anonsListRef = mDatabase.child(Anons.getAnonsListDatabaseReferencesString(context, filter));
        Log.d("addAnonsListListener", "addMessagesListListener: anonsListRef: "+anonsListRef);
        anonsListListener = new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                Log.d("addAnonsListListener", "onChildAdded: "+dataSnapshot);
                Anons anons = dataSnapshot.getValue(Anons.class);

                Log.d("addAnonsListListener", "onChildAdded: admin? " + MainActivity.admin);
                // The admin flavor shows everything. Other builds show published entries,
                // the signed-in user's own entries, or everything when MainActivity.admin is set.
                // PUBLISH_STATUS must be non-null here.
                if (((!BuildConfig.FLAVOR.equals(AppConfig.ADMIN)) && ((anons.PUBLISH_STATUS.equals(Anons.PUBLISHED)) || (TextUtils.equals(anons.uid, currentUid)) || (MainActivity.admin)))
                        || (BuildConfig.FLAVOR.equals(AppConfig.ADMIN)))
                {

                    // At exactly 1000 rows the incoming entry is rewritten into a notice row and
                    // appended, making 1001. Afterwards children are neither counted against 1000
                    // again nor appended; only one newer than the last row is still inserted.
                    if (anonsAdapter.getCount() == 1000) {
                        anons.setImie("Set Filter to see older entries");
                        anons.setRegion("Set Filter to see older entries");
                        anons.text = "Set Filter to see older entries";
                        anons.email = "Set Filter to see older entries";
                        anons.telefon = "Set Filter to see older entries";
                        anons.miasto = "";
                        anons.kategoria = "";
                        anonsAdapter.add(anons);
                    } else {
                        if (filter.includes(anons)) {
                            // Example: rows stamped 300, 200, 100 and a child stamped 250. 250 is
                            // greater than 100, so the child goes to the top, and the descending
                            // sort gives 300, 250, 200, 100.
                            if ((anonsAdapter.getCount() > 0) && (anons.getTimestamp()>((Anons) anonsAdapter.getItem(anonsAdapter.getCount()-1)).getTimestamp())) { //when dataset get's refreshed, insert events as they come
                                //store position as when first insrt happens, bottom of lsitview gets cut off
                                int index = anonseListView.getFirstVisiblePosition();
                                View v = anonseListView.getChildAt(0);
                                // The pixel offset of the first visible row, so the same spot can
                                // be restored after the data changes.
                                int top = (v == null) ? 0 : v.getTop();

                                //actually insert, sort, and notify
                                anonsAdapter.insert(anons, 0);
                                Log.d("addAnonsListListener", "onChildAdded: anonsAdapter sorting.");
                                anonsAdapter.sort(new Comparator<Anons>() {
                                    @Override
                                    public int compare(Anons o1, Anons o2) {
                                        return Long.compare(o2.getTimestamp(), o1.getTimestamp());
                                    }
                                });
                                anonsAdapter.notifyDataSetChanged();

                                //set position back
                                anonseListView.setSelectionFromTop(index,top);
                            } else if (anonsAdapter.getCount() < 1000) { //while populating dataset
                                anonsAdapter.add(anons);
                            }
                        } //end if is in filter
                    }

                    // Applies the state saved in onPause or onChildRemoved once the list holds at
                    // least as many rows as the saved first visible position, then clears it so it
                    // is applied only once.
                    if ((MainActivity.anonseListViewPositionState != null) && (anonsAdapter.getCount() >= MainActivity.anonseListViewPosition)) {
                        Log.d("addAnonsListListener", "trying to restore listview state..");
                        anonseListView.onRestoreInstanceState(MainActivity.anonseListViewPositionState);
                        MainActivity.anonseListViewPositionState = null;
                    }
                } //published==true. && mydraft && admin==1
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                Log.d("addAnonsListListener", "onChildChanged: "+dataSnapshot);
                Anons anons = dataSnapshot.getValue(Anons.class);
                // A change to someone else's entry replaces the row shown for that child, if any, and
                // is then handled as an addition. The signed-in user's own entries are shown already.
                if (!TextUtils.equals(anons.uid, currentUid)) {
                    // Walks backwards so removing a row does not shift the indexes still to be
                    // checked. All rows with the same aid are removed.
                    for (int i = anonsAdapter.getCount() - 1; i >= 0; i--)
                        if (TextUtils.equals(((Anons) anonsAdapter.getItem(i)).aid, anons.aid)) anonsAdapter.remove(anonsAdapter.getItem(i));
                    onChildAdded(dataSnapshot, previousChildName);
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                //if any child removed, update whole list.
                Log.d("addAnonsListListener", "onChildRemoved: ");
                // Saved before the reload so the branch in onChildAdded can scroll back once
                // enough rows have come in again.
                MainActivity.anonseListViewPositionState = anonseListView.onSaveInstanceState();
                MainActivity.anonseListViewPosition = anonseListView.getFirstVisiblePosition();

                // Detached before re-attaching, otherwise the old listener would keep adding
                // duplicate rows.
                anonsListRef.removeEventListener(this);
                anonsAdapter.clearArrayList();
                addAnonseListListener(anonsAdapter);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d("addAnonsListListener", "onCancelled: ");
            }

        };
        // Attaching a ChildEventListener makes Firebase replay onChildAdded for every existing
        // child first, which fills the list initially.
        if (anonsListRef !=null) anonsListRef.addChildEventListener(anonsListListener);
        else Log.d("addAnonsListListener", "messagesListListener: messagesListRef = null");
    }

    /**
     * Returns a new empty list, which then becomes the adapter's shared backing list.
     */
    private ArrayList<Anons> getData(){
        final ArrayList<Anons> anonsItems = new ArrayList<Anons>();
        return anonsItems;
    }

    @Override
    public void onDestroyView() {
        // Detaches so database callbacks stop touching the destroyed list view.
        anonsListRef.removeEventListener(anonsListListener);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "saving listview state @ onPause");
        // Kept in MainActivity's static fields so the position survives the fragment's view being
        // rebuilt.
        MainActivity.anonseListViewPositionState = anonseListView.onSaveInstanceState();
        MainActivity.anonseListViewPosition = anonseListView.getFirstVisiblePosition();

        super.onPause();
    }
}
