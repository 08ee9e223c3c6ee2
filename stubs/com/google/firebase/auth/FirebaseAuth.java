// Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth cannot be had here): a
// sign-in service whose accounts live in this process. E-mail + password registration and
// sign-in are checked for real; Google and Facebook credentials are accepted as they come (one
// account per provider token). Results are real, already finished play-services Tasks; auth
// state listeners are called on the main looper when added and whenever a user signs in or out.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    static final Object LOCK = new Object();
    static final String NO_USER =
            "There is no user record corresponding to this identifier. The user may have been deleted.";
    static final String WEAK_PASSWORD =
            "The given password is invalid. [ Password should be at least 6 characters ]";

    private static FirebaseAuth instance;
    private static FirebaseApp instanceApp;

    /** E-mail accounts, by lower-cased e-mail. */
    private final Map<String, FirebaseUser> byEmail = new HashMap<>();
    /** Social accounts, by "provider:token". */
    private final Map<String, FirebaseUser> byToken = new HashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private FirebaseAuth() {}

    /** One set of accounts for each FirebaseApp, as the real one keeps: a new app (a new process) starts empty. */
    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instanceApp != app) {
            instance = new FirebaseAuth();
            instanceApp = app;
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        synchronized (LOCK) {
            return currentUser;
        }
    }

    public void addAuthStateListener(AuthStateListener listener) {
        synchronized (LOCK) {
            listeners.add(listener);
        }
        notifyLater(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        synchronized (LOCK) {
            listeners.remove(listener);
        }
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        synchronized (LOCK) {
            // A null or empty e-mail or password gives a failed Task here. The real
            // createUserWithEmailAndPassword and signInWithEmailAndPassword throw
            // IllegalArgumentException at once for empty input instead.
            if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return failed("The email address is badly formatted.");
            }
            if (password == null || password.length() < 6) {
                return failed(WEAK_PASSWORD);
            }
            String key = email.trim().toLowerCase(Locale.ROOT);
            if (byEmail.containsKey(key)) {
                return failed("The email address is already in use by another account.");
            }
            FirebaseUser user = new FirebaseUser(newUid(), email.trim());
            user.password = password;
            user.providers.add("password");
            byEmail.put(key, user);
            return signedIn(user);
        }
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        synchronized (LOCK) {
            FirebaseUser user = checkPassword(email, password);
            if (user == null) return failed(passwordError(email));
            return signedIn(user);
        }
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        synchronized (LOCK) {
            if ("password".equals(credential.provider)) {
                return signInWithEmailAndPassword(credential.identifier, credential.password);
            }
            if (credential.identifier == null || credential.identifier.isEmpty()) {
                return failed("The supplied auth credential is malformed or has expired.");
            }
            String key = credential.provider + ":" + credential.identifier;
            FirebaseUser user = byToken.get(key);
            if (user == null) {
                user = new FirebaseUser(newUid(), null);
                user.providers.add(credential.provider);
                byToken.put(key, user);
            }
            return signedIn(user);
        }
    }

    public void signOut() {
        boolean changed;
        synchronized (LOCK) {
            changed = currentUser != null;
            currentUser = null;
        }
        if (changed) notifyAllLater();
    }

    Task<Void> reauthenticate(FirebaseUser user, AuthCredential credential) {
        synchronized (LOCK) {
            if (user.deleted) return failed(NO_USER);
            if ("password".equals(credential.provider)) {
                FirebaseUser checked = checkPassword(credential.identifier, credential.password);
                if (checked == null) return failed(passwordError(credential.identifier));
                if (checked != user) {
                    return failed("The supplied credentials do not correspond to the previously signed in user.");
                }
                return Tasks.forResult(null);
            }
            if (credential.identifier == null || credential.identifier.isEmpty()) {
                return failed("The supplied auth credential is malformed or has expired.");
            }
            String key = credential.provider + ":" + credential.identifier;
            FirebaseUser owner = byToken.get(key);
            if (owner == null && user.providers.contains(credential.provider)) {
                // A fresh token of the user's own provider.
                byToken.put(key, user);
                owner = user;
            }
            if (owner != user) {
                return failed("The supplied credentials do not correspond to the previously signed in user.");
            }
            return Tasks.forResult(null);
        }
    }

    Task<Void> delete(FirebaseUser user) {
        boolean signedOut;
        synchronized (LOCK) {
            if (user.deleted) return failed(NO_USER);
            user.deleted = true;
            byEmail.values().remove(user);
            byToken.values().removeIf(u -> u == user);
            signedOut = currentUser == user;
            if (signedOut) currentUser = null;
        }
        if (signedOut) notifyAllLater();
        return Tasks.forResult(null);
    }

    static <T> Task<T> failed(String message) {
        // Every failure in this stub is a plain Exception that carries only a message. The real
        // FirebaseAuth fails its tasks with FirebaseAuthException subclasses that carry an error
        // code, so code that checks the exception's type or code gets none of that here.
        return Tasks.forException(new Exception(message));
    }

    /** The account for this e-mail if the password is right, else null. */
    private FirebaseUser checkPassword(String email, String password) {
        if (email == null) return null;
        FirebaseUser user = byEmail.get(email.trim().toLowerCase(Locale.ROOT));
        if (user == null || password == null || !password.equals(user.password)) return null;
        return user;
    }

    private String passwordError(String email) {
        if (email == null || !byEmail.containsKey(email.trim().toLowerCase(Locale.ROOT))) {
            return NO_USER;
        }
        return "The password is invalid or the user does not have a password.";
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        currentUser = user;
        notifyAllLater();
        AuthResult result = () -> user;
        return Tasks.forResult(result);
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    }

    private void notifyAllLater() {
        List<AuthStateListener> copy;
        synchronized (LOCK) {
            copy = new ArrayList<>(listeners);
        }
        for (AuthStateListener listener : copy) notifyLater(listener);
    }

    /** Calls the listener on the main looper, unless it has been removed by then. */
    private void notifyLater(AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean stillAdded;
            synchronized (LOCK) {
                stillAdded = listeners.contains(listener);
            }
            if (stillAdded) listener.onAuthStateChanged(this);
        });
    }
}
