/*
 * Lists the signed-in user's own ads through an AnonseAdapter in USUN_ZMIEN_ANONS mode, filled by
 * a Firebase child listener on that user's ad-list path. The field user.uid gates everything: when
 * it is null (nobody signed in), no listener is attached and Login.login is started instead.
 * onActivityResult with Login.RC_SIGN_IN then sets the uid, attaches the listener and reads the
 * user record once. onDestroyView detaches the listener that was attached most recently, so
 * callbacks stop after the view is gone.
 */
package com.pl.ajoinfinity.gejanonsepolska;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class MojeAnonseFragment extends Fragment{

    private static final String TAG = "MojeAnonse";

    /**
     * Shared by every method here; a null uid means not signed in, and both addAnonseListListener
     * and getUser check it before touching the database.
     */
    User user = new User();
    DatabaseReference mDatabase;
    FirebaseAuth auth = FirebaseAuth.getInstance();

    AnonseAdapter anonseAdapter;

    /**
     * Replaced, together with anonsListRef, each time addAnonseListListener runs, so onDestroyView
     * always detaches the latest pair.
     */
    ChildEventListener anonsListListener;
    ListView anonseListView;
    DatabaseReference anonsListRef;
    DatabaseReference dbRef;

    // Takes the stored record into user, keeping the uid that sign-in gave.
    ValueEventListener userListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // getValue returns null when no record exists at the path; the current user object and
            // its uid are then kept unchanged.
            User tmp_user = dataSnapshot.getValue(User.class);
            if (tmp_user != null) {
                tmp_user.uid = user.uid;
                user = tmp_user;
            }
        }

        // Read errors are ignored, so user keeps whatever it held before.
        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(R.layout.fragment_anonse, container, false);



        // With no signed-in user, uid stays null, so addAnonseListListener below attaches nothing
        // and the list stays empty until onActivityResult reports a sign-in.
        if(auth.getCurrentUser() == null) {
            Log.d(TAG, "onCreate: login.");
            Login.login(getActivity());
        } else {
            user.uid = auth.getCurrentUser().getUid();
            Log.d(TAG, "onCreate: user.uid: " + user.uid);
        }


        anonseListView = (ListView) rootView.findViewById(R.id.anonseListView);

        // Starts from the empty list given by getData; rows appear only as onChildAdded delivers
        // them.
        anonseAdapter = new AnonseAdapter(ShowAnons.TypStrony.USUN_ZMIEN_ANONS, getActivity(), R.layout.anons_item, R.layout.anons_item_no_picture, getData());
        anonseListView.setAdapter(anonseAdapter);

        // add listener to receive user anonse list
        addAnonseListListener(anonseAdapter);

        TextView privacyPolicy = (TextView) rootView.findViewById(R.id.textViewPrivacyPolicy);
        privacyPolicy.setVisibility(View.VISIBLE);
        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent privacyPolicyIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://privacy.example/privacy_policy.html"));
                startActivity(privacyPolicyIntent);
            }
        });


        return rootView;
    }

    /**
     * Builds the reference from the user's USER_ANONSE_LIST path and appends each child to the
     * adapter; Firebase replays every existing child through onChildAdded on attach, then reports
     * new ones.
     */
    private void addAnonseListListener(final AnonseAdapter anonsAdapter )
    {
        // only when the user is logged in
        if(user.uid != null)
        {
            DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
            anonsListRef = mDatabase.child(user.getDatabaseReferenceString(User.DatabaseReferenceType.USER_ANONSE_LIST));
            Log.d("addAnonsListListener", "addMessagesListListener: anonsListRef: " + anonsListRef);


            anonsListListener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    Log.d("addAnonsListListener", "onChildAdded: " + dataSnapshot);
                    Anons anons = dataSnapshot.getValue(Anons.class);
                    anonsAdapter.add(anons);
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                    // Edits are only logged, so a changed ad keeps showing its old content until
                    // the list is rebuilt.
                    Log.d("addAnonsListListener", "onChildChanged: " + dataSnapshot);
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    Log.d("addAnonsListListener", "onChildRemoved: ");
                    // reload the whole list after a removal
                    anonsListRef.removeEventListener(this);
                    anonsAdapter.clearArrayList();
                    addAnonseListListener(anonsAdapter);
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.d("addAnonsListListener", "onCancelled: " );
                }


            };

            if (anonsListRef != null) {
                anonsListRef.addChildEventListener(anonsListListener);
            } else {
                Log.d("addAnonsListListener", "messagesListListener: messagesListRef = null");
            }
        }else {
            Log.d("addAnonsListListener", "addAnonseListListener: user.uid == null");
        }
    }

    @Override
    public void onDestroyView() {
        // When no listener was ever attached (uid was null), anonsListRef is still null and
        // nothing is removed.
        if (anonsListRef != null) anonsListRef.removeEventListener(anonsListListener);
        super.onDestroyView();
    }

    /**
     * Returns a fresh empty list for the adapter to own.
     */
    private ArrayList<Anons> getData() {
        final ArrayList<Anons> anonsItems = new ArrayList<Anons>();

        return anonsItems;
    }



    /**
     * Only results carrying Login.RC_SIGN_IN are handled; any other request code is passed to the
     * superclass and otherwise ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Login.RC_SIGN_IN) {
            IdpResponse response = IdpResponse.fromResultIntent(data);

            // Successfully signed in
            if (resultCode == Activity.RESULT_OK) {
                // On RESULT_OK the new uid is stored, the user's ads are listed and the user
                // record is fetched.
                user.uid = auth.getCurrentUser().getUid();
                // The uid must be set before both calls, because each of them does nothing while
                // it is null.
                addAnonseListListener(anonseAdapter);
                getUser();
            } else {
                // Sign in failed. If response is null the user canceled the
                // sign-in flow using the back button.
                if(response!=null)
                {
                    Log.d(TAG, "onActivityResult: login error.");
                }

            }
        }
    }


    /**
     * Falls back to Login.getUid when uid is unset, then requests one read of the user record into
     * userListener; if both sources are null, only an error is logged.
     */
    private void getUser()
    {
        Log.d(TAG, "getUser: user.uid: " + user.uid);
        if(user.uid==null)
        {
            // uid not set yet, read it from Login
            user.uid = Login.getUid();
        }
        Log.d(TAG, "getUser: user.uid: " + user.uid);


        if(user.uid != null)
        {
            Log.d(TAG, "getUser: user: " + user);
            mDatabase = FirebaseDatabase.getInstance().getReference();
            dbRef = user.getUserDatabaseReference(mDatabase);

            // A single-value read fires once and needs no detaching, unlike the child listener.
            dbRef.addListenerForSingleValueEvent(userListener);
        }else{
            Log.d(TAG, "getUser: error");
        }
    }
}
