/*
 * Shows the ad entries stored under the database node named by
 * Anons.getAdminListDatabaseReferencesString in a ListView. The adapter starts from an empty list
 * and is filled only by the child listener, which turns each child snapshot into an Anons and
 * appends it. When a child is removed, the listener rebuilds the list: it detaches itself, clears
 * the adapter and attaches a new listener, so Firebase delivers every remaining child again.
 * onDestroy detaches whichever listener is current.
 */
package com.pl.ajoinfinity.gejanonsepolska;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ListView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;

public class AdminMainActivity extends AppCompatActivity {
    ListView anonseListView;
    AnonseAdapter anonseAdapter;
    ChildEventListener anonsListListener;
    DatabaseReference anonsListRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_main);
        anonseListView = (ListView) findViewById(R.id.requestImagesListView);
        // getData returns an empty list, so the view shows nothing until Firebase delivers
        // children to the listener attached below.
        anonseAdapter = new AnonseAdapter(ShowAnons.TypStrony.ADMIN, this, R.layout.anons_item, R.layout.anons_item_no_picture, getData());
        anonseListView.setAdapter(anonseAdapter);
        addAnonseListListener(anonseAdapter);
    }

    @Override
    protected void onDestroy() {
        // Each rebuild in onChildRemoved overwrites anonsListRef and anonsListListener, so this
        // detaches the latest listener. It relies on onCreate having run addAnonseListListener
        // first.
        anonsListRef.removeEventListener(anonsListListener);
        super.onDestroy();
    }

    private ArrayList<Anons> getData() {
        final ArrayList<Anons> anonsItems = new ArrayList<>();
        return anonsItems;
    }

    private void addAnonseListListener(final AnonseAdapter anonsAdapter){
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        anonsListRef = mDatabase.child(Anons.getAdminListDatabaseReferencesString());
        Log.d("addAnonsListListener", "addMessagesListListener: anonsListRef: " + anonsListRef);
        anonsListListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Log.d("addAnonsListListener", "onChildAdded: " + dataSnapshot);
                Anons anons = dataSnapshot.getValue(Anons.class);
                // New children and the existing children replayed on attach both go through this
                // append.
                anonsAdapter.add(anons);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                Log.d("addAnonsListListener", "onChildChanged: " + dataSnapshot);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                Log.d("addAnonsListListener", "onChildRemoved: ");
                // rebuild the whole list from scratch
                anonsListRef.removeEventListener(this);
                anonsAdapter.clearArrayList();
                addAnonseListListener(anonsAdapter);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d("addAnonsListListener", "onCancelled: ");
            }
        };
        if (anonsListRef !=null)
            anonsListRef.addChildEventListener(anonsListListener);
        else
            Log.d("addAnonsListListener", "messagesListListener: messagesListRef = null");
    }
}
