package rhen.taxiandroid.ngui

import android.content.Intent
import android.os.Bundle
import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceActivity
import app.core.AppPreferences
import rhen.taxiandroid.ngui.R.xml as XmlRes

/**
 * Settings kept on the device. A callsign and password typed here go back to frmWelcome as
 * param_posyvnoi/param_password (an empty password: login without one); orientation and volume are
 * stored through AppPreferences; the server address, update address, theme and sound switches are
 * stored under the keys AppPreferences reads.
 */
class frmPrefs : PreferenceActivity(), Preference.OnPreferenceChangeListener {
    private lateinit var prefs: AppPreferences
    private val result = Intent()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = (application as TaxiApplication).prefs
        addPreferencesFromResource(XmlRes.prefs)
        findPreference("version").summary = prefs.version
        // The saved pair goes back unless it is changed here.
        if (prefs.callSign != 0) {
            result.putExtra("param_posyvnoi", prefs.callSign)
            (findPreference("callsign") as EditTextPreference).text = prefs.callSign.toString()
        }
        if (!prefs.isLoginWithoutPassword && prefs.password.isNotEmpty()) {
            result.putExtra("param_password", prefs.password)
        }
        (findPreference("orientation") as ListPreference).value = prefs.orientation.toString()
        (findPreference("sound_volume") as ListPreference).value = prefs.getSoundVolume().toString()
        for (key in listOf("callsign", "password", "orientation", "sound_volume")) {
            findPreference(key).onPreferenceChangeListener = this
        }
    }

    override fun onPreferenceChange(preference: Preference, value: Any): Boolean {
        val text = value as String
        when (preference.key) {
            "callsign" -> result.putExtra("param_posyvnoi", text.toIntOrNull() ?: return false)
            "password" -> if (text.isEmpty()) result.removeExtra("param_password") else result.putExtra("param_password", text)
            "orientation" -> prefs.setOrientation(text.toInt())
            "sound_volume" -> prefs.setSoundVolume(text.toInt())
        }
        if (result.hasExtra("param_posyvnoi")) {
            setResult(RESULT_OK, result)
        }
        return true
    }
}
