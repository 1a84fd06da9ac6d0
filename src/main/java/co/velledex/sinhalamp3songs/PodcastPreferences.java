/*
 * Shows the settings inflated from podcast_preferences and offers a static reader for the player
 * type, which is stored as a PlayerType name under player_type in the default shared preferences.
 */
package co.velledex.sinhalamp3songs;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The podcast settings screen the options menus open. The screens read its values again on every
 * start, so a change applies when the user comes back.
 */
public class PodcastPreferences extends PreferenceActivity {
    static final String KEY_PLAYER_TYPE = "player_type";

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    /** Whether an episode is streamed or downloaded before it plays; STREAM until the user picks. */
    public static PlayerType getPlayerType(Context context) {
        String value = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored string is not the name of a
        // PlayerType constant.
        return PlayerType.valueOf(value);
    }
}
