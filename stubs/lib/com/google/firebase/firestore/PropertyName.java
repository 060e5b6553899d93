/* Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, not served by the registry): documents kept in memory per FirebaseApp, snapshots delivered to listeners; only the members the app calls. */
package com.google.firebase.firestore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface PropertyName {
    String value();
}
