/*
 * Shows the forum settings preference screen for one module, whose id comes from the ARG_MODULE_ID
 * argument, and reapplies the app theme on resume and on configuration change. The signature
 * preference is moved onto a key that ends in that id before its current value is loaded.
 */
package app.forum.account;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.appyet.context.ApplicationContext;
import com.computer.science.information.technology.programming.languages.technical.books.R;

import app.forum.core.ThemeHelper;
import app.core.util.ErrorLogger;

public class ForumSettingsFragment extends PreferenceFragment {
    public ApplicationContext context;
    public EditTextPreference signatureField;
    public long moduleId;

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ThemeHelper.apply(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        context = (ApplicationContext) getActivity().getApplicationContext();

        // Get arguments
        try {
            Bundle args = getArguments();
            // With arguments but no module id, the host activity is finished; with no arguments at
            // all, moduleId stays 0 and the screen still loads. Finishing does not return early,
            // so the rest of onCreate still runs with moduleId 0.
            if (args != null) {
                if (args.containsKey("ARG_MODULE_ID")) {
                    moduleId = args.getLong("ARG_MODULE_ID");
                } else {
                    getActivity().finish();
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        // super.onCreate runs after the arguments are read and before the preference XML is
        // inflated, so moduleId is already set when the signature key is rebuilt below.
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.forum_settings);

        signatureField = (EditTextPreference) findPreference("FORUM_SETTINGS_SIGNATURE");
        // The key gets the module id appended, so each module keeps its own signature value;
        // module 7 uses FORUM_SETTINGS_SIGNATURE_7. The field was bound under the plain key, so it
        // is shown the value stored under the module's key.
        signatureField.setKey("FORUM_SETTINGS_SIGNATURE_" + moduleId);
        signatureField.setText(signatureField.getSharedPreferences().getString(signatureField.getKey(), null));
    }

    @Override
    public void onResume() {
        // The theme is reapplied before super.onResume, on every return to the screen.
        ThemeHelper.apply(getActivity());
        super.onResume();
        setMenuVisibility(true);
    }
}
