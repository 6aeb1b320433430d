/*
 * Saves an AppModel with remember-password on through PreferencesStore, then loads a new AppModel
 * from the same preferences node and checks which values survive the restart.
 */
package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.prefs.Preferences;

import com.pelviria.util.model.Unit;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.remote.Version;

/**
 * 'Remember credentials' with the blank stored-password key: the password is not kept (so no
 * auto-login and no 'continue offline'), the other preferences are.
 */
class RememberCredentialsTest {

    @Test
    void credentialsAreNotRestoredButTheOtherPreferencesAre() throws Exception {
        // A fresh node per run keeps values stored by earlier runs out of the load.
        Preferences prefs = Preferences.userRoot().node("t3-credentials-" + System.nanoTime());
        AppModel appModel = new AppModel(new Version("1.0.0"));
        PreferencesStore store = new PreferencesStore(prefs, appModel);
        store.load();
        appModel.setUserName("demo");
        appModel.setPassword("demo");
        appModel.setRememberPassword(true);
        appModel.getPreferences().setWeightUnit(Unit.LB);
        store.save();

        AppModel restarted = new AppModel(new Version("1.0.0"));
        new PreferencesStore(prefs, restarted).load();
        assertEquals("demo", restarted.getUserName());
        // Only the user name and the other preferences come back; without the password,
        // areCredentialsSet is false.
        assertNull(restarted.getPassword());
        assertFalse(restarted.areCredentialsSet());
        assertEquals(Unit.LB, restarted.getPreferences().getWeightUnit());
    }
}
