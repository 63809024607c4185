/*
 * Holds one user's profile and writes it to Firebase Realtime Database under a path keyed by uid.
 * sendUserInfo gets the database root and asks getUserDatabaseReference for the child at
 * getDatabaseReferenceString(USER). It then stores the whole object there with setValue, and
 * Firebase maps the public getters to fields of that node. The class is Serializable so it can be
 * passed between components, and the database reference is kept out of both forms.
 */
package com.pl.ajoinfinity.gejanonsepolska;

import android.util.Log;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.Serializable;

public class User implements Serializable {
    private static final String TAG = "User";

    String uid;
    String imie;
    int wiek;
    String email;
    String telefon;
    String panstwo;
    String region;
    String miasto;

    /**
     * Private and without a getter, so it is not part of the stored user record; transient, so
     * a User passed as a Serializable extra does not carry it.
     */
    private transient DatabaseReference mDatabase;

    public User(String uid, String imie, int wiek, String email, String telefon, String panstwo, String region, String miasto) {
        this.uid = uid;
        this.imie = imie;
        this.wiek = wiek;
        this.email = email;
        this.telefon = telefon;
        this.panstwo = panstwo;
        this.region = region;
        this.miasto = miasto;
    }

    /**
     * Firebase needs a public no-argument constructor to read a stored node back into a User.
     */
    public User() {

    }

    /**
     * Resolves against the parameter, not the field, so a caller can pass any root. A null
     * argument throws NullPointerException at child. A null uid gives the path user/null/userinfo,
     * and only sendUserInfo checks for that.
     */
    public DatabaseReference getUserDatabaseReference(DatabaseReference mDatabase) {
        Log.d(TAG, "getUserDatabaseReference: mDatabase: " + mDatabase);
        return mDatabase.child(getDatabaseReferenceString(DatabaseReferenceType.USER));

    }

    public DatabaseReference sendUserInfo() {
        DatabaseReference usersDBRef = null;
        // jeżeli uid jest pusty nie ma sensu wysyłać żadnych danych do bazy:
        if (uid != null) {
            // wysyłam do bazy
            mDatabase = FirebaseDatabase.getInstance().getReference();

            if (mDatabase != null) {
                // path to user wewnątrz bazy
                usersDBRef = getUserDatabaseReference(mDatabase);


                // rejestruje usera
                usersDBRef.setValue(this);
            }
        }
        // This is null when uid is null, and otherwise the node just written. setValue is
        // asynchronous, so the write may still be pending when this returns.
        return usersDBRef;
    }


    enum DatabaseReferenceType{
        USER,
        USER_ANONSE_LIST,
        USER_LAST_ANONS,
    }

    /**
     * Builds the path from the current uid: for example, uid "abc" with USER_LAST_ANONS gives
     * user/abc/last_anons. Every constant has a case, so the default's null return is not reached
     * now. A null argument throws NullPointerException at the switch.
     */
    public String getDatabaseReferenceString(DatabaseReferenceType DBRT) {
        String dbRef = null;
        switch (DBRT){
            case USER:
                dbRef = "user/" + uid + "/userinfo"; break;
            case USER_ANONSE_LIST:
                dbRef = "user/" + uid + "/anonse_list"; break;
            case USER_LAST_ANONS:
                dbRef = "user/" + uid + "/last_anons"; break;
            default:
                    Log.d(TAG, "getDatabaseReferenceString: DBRT not correct. DBRT: " + DBRT);
        }
        return dbRef;
    }


// gettery i settery

    public String getImie() {
        return imie;
    }

    public void setImie(String imie) {
        this.imie = imie;
    }

    public int getWiek() {
        return wiek;
    }

    public void setWiek(int wiek) {
        this.wiek = wiek;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTelefon() {
        return telefon;
    }

    public void setTelefon(String telefon) {
        this.telefon = telefon;
    }

    public String getPanstwo() {
        return panstwo;
    }

    public void setPanstwo(String panstwo) {
        this.panstwo = panstwo;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getMiasto() {
        return miasto;
    }

    public void setMiasto(String miasto) {
        this.miasto = miasto;
    }


}
