package app.core

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import java.io.File
import java.math.BigDecimal
import java.util.TimeZone
import lorvono.TaxometrTariffParser
import rhen.taxiandroid.protocol.District
import rhen.taxiandroid.protocol.PacketListClientChatMessagesResponse
import rhen.taxiandroid.protocol.PacketPrefsCommon
import rhen.taxiandroid.protocol.tariff.TaxometrTariff

/**
 * The app's settings. What the driver or the app sets is kept in the default SharedPreferences
 * (the file the settings screen edits); what the server sends arrives in PacketPrefsCommon and is
 * kept here in memory.
 */
class AppPreferences(private val context: Context) {

    private val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    class LoginCredentials(val callSign: Int, val password: String)

    class PackageEntry(val name: String, val description: String)

    class NpdDebtInfo(val debtAmount: BigDecimal, val unpaidAmount: BigDecimal)

    /**
     * Progress of the update step: -1 not started, 1 checking, 2 downloading, 3 finished.
     */
    class UpdateCache {
        var state = -1
        var fileSize = 0
    }

    val cache = UpdateCache()

    var version = ""
        private set

    fun loadPreferences() {
        version = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }

    fun getBooleanPref(key: String): Boolean = sp.getBoolean(key, false)

    fun setBooleanPref(key: String, value: Boolean) = sp.edit().putBoolean(key, value).apply()

    // Login. Pending credentials are the ones typed for a login that has not succeeded yet; while
    // they are set, callSign and password are theirs.

    private var pending: LoginCredentials? = null

    val credentials: LoginCredentials?
        get() = pending

    fun setCredentials(c: LoginCredentials?) {
        pending = c
    }

    val callSign: Int
        get() = credentials?.callSign ?: sp.getInt(KEY_CALLSIGN, 0)

    val password: String
        get() = credentials?.password ?: sp.getString(KEY_PASSWORD, "")!!

    /** The dispatch server's address, edited on the settings screen. */
    val serverHost: String
        get() = sp.getString(KEY_SERVER_HOST, "127.0.0.1")!!

    val serverPort: Int
        get() = sp.getString(KEY_SERVER_PORT, null)?.toIntOrNull() ?: 7000

    fun saveCallSign(callSign: Int) = sp.edit().putInt(KEY_CALLSIGN, callSign).apply()

    fun savePassword(password: String) = sp.edit().putString(KEY_PASSWORD, password).apply()

    /**
     * True when the last login was made without a password.
     */
    val isLoginWithoutPassword: Boolean
        get() = sp.getBoolean(KEY_NO_PASSWORD, false)

    fun setLoginWithoutPassword(value: Boolean) = sp.edit().putBoolean(KEY_NO_PASSWORD, value).apply()

    fun needsLicenseAgreement(): Boolean = !sp.getBoolean(KEY_LICENSE_ACCEPTED, false)

    fun setGpsEnabled(value: Boolean) = sp.edit().putBoolean(KEY_GPS_ENABLED, value).apply()

    fun setPermissionState(state: String?) = sp.edit().putString(KEY_PERMISSION_STATE, state).apply()

    // Display and sound

    /**
     * The screens' theme: the menu's "Режим" day or night, else (auto) its "День / ночь" choice.
     */
    val isDayTheme: Boolean
        get() = when (getThemeMode()) { "day" -> true; "night" -> false; else -> isDayMode }

    val isDayMode: Boolean
        get() = sp.getBoolean(KEY_DAY_MODE, true)

    fun setDayMode(value: Boolean) = sp.edit().putBoolean(KEY_DAY_MODE, value).apply()

    /**
     * "auto", "day" or "night".
     */
    fun getThemeMode(): String = sp.getString(KEY_TAXI_TYPE, "auto")!!

    fun setThemeMode(type: String) = sp.edit().putString(KEY_TAXI_TYPE, type).apply()

    /**
     * Screen orientation: 0 portrait, 1 landscape, 2 reverse portrait, 3 reverse landscape.
     */
    val orientation: Int
        get() = sp.getInt(KEY_ORIENTATION, 0)

    fun setOrientation(value: Int) = sp.edit().putInt(KEY_ORIENTATION, value).apply()

    var screenName = ""

    fun isSoundFreeOrder(): Boolean = sp.getBoolean(KEY_SOUND_FREE_ORDER, true)

    /**
     * Volume of the app's signals, 0-100.
     */
    fun getSoundVolume(): Int = sp.getInt(KEY_SOUND_VOLUME, 100)

    var mapAppPackage: String?
        get() = sp.getString(KEY_MAP_APP, "")
        set(value) = sp.edit().putString(KEY_MAP_APP, value).apply()

    // The two flags the menus switch and send to the server.

    fun isOptionEnabled(): Boolean = sp.getBoolean(KEY_OPTION, false)

    fun setOptionEnabled(value: Boolean) = sp.edit().putBoolean(KEY_OPTION, value).apply()

    fun isSettingEnabled(): Boolean = sp.getBoolean(KEY_SETTING, false)

    fun setSettingEnabled(value: Boolean) = sp.edit().putBoolean(KEY_SETTING, value).apply()

    // Trips

    var tripUuid: String
        get() = sp.getString(KEY_TRIP_UUID, "")!!
        set(value) = sp.edit().putString(KEY_TRIP_UUID, value).apply()

    /**
     * Order id of the last trip sent to the server.
     */
    var lastTripOrderId: Int
        get() = sp.getInt(KEY_LAST_TRIP_ORDER, 0)
        set(value) = sp.edit().putInt(KEY_LAST_TRIP_ORDER, value).apply()

    // News

    private var newsChecked = false

    fun isNewsChecked(): Boolean = newsChecked

    fun setNewsChecked(value: Boolean) {
        newsChecked = value
    }

    private fun checkedNews(): Set<String> = sp.getStringSet(KEY_CHECKED_NEWS, emptySet())!!

    fun isNewsRead(id: Int): Boolean = id.toString() in checkedNews()

    fun addCheckedNews(id: Int) = sp.edit().putStringSet(KEY_CHECKED_NEWS, checkedNews() + id.toString()).apply()

    fun removeCheckedNews(id: Int) = sp.edit().putStringSet(KEY_CHECKED_NEWS, checkedNews() - id.toString()).apply()

    // Client chat of the current order

    var lastReadChatId: String?
        get() = sp.getString(KEY_CHAT_READ, null)
        set(value) = sp.edit().putString(KEY_CHAT_READ, value).apply()

    var lastVoicedChatId: String?
        get() = sp.getString(KEY_CHAT_VOICED, null)
        set(value) = sp.edit().putString(KEY_CHAT_VOICED, value).apply()

    var orderChatMessages: PacketListClientChatMessagesResponse?
        get() = sp.getString(KEY_CHAT_MESSAGES, null)?.let { mapper.readValue(it, PacketListClientChatMessagesResponse::class.java) }
        set(value) = sp.edit().putString(KEY_CHAT_MESSAGES, value?.let { mapper.writeValueAsString(it) }).apply()

    // Folders, each ending with a separator

    val updateDir: String
        get() = File(context.filesDir, "update").path + File.separator

    val photoDir: String
        get() = File(context.filesDir, "photo").path + File.separator

    val dataPath: String
        get() = context.filesDir.path + File.separator

    // Server settings, stored from PacketPrefsCommon by storePrefsCommon.

    private var tariffs: List<TaxometrTariff> = emptyList()
    var districts: List<District> = emptyList()
        private set
    private var messageTemplates: List<String> = emptyList()
    private var waitTimeList: List<Int> = listOf(5, 10, 15, 20, 30)
    private var trackedPackages: List<String> = emptyList()
    var currencyCode = "RUB"
        private set
    var timeZoneOffset = TimeZone.getDefault().rawOffset / 3_600_000
        private set
    var fiscalMode = 0
        private set
    private var callClientEnabled = false
    private var orderCostShown = true
    private var freeOrderStrict = false
    private var payByCardEnabled = false

    fun storePrefsCommon(p: PacketPrefsCommon) {
        tariffs = p.tariffs.map { TaxometrTariffParser.parseTariff(it) }
        districts = p.districts
        messageTemplates = p.messageTemplates
        waitTimeList = p.waitTimeList
        trackedPackages = p.trackedPackages
        currencyCode = p.currencyCode
        timeZoneOffset = p.timeZoneOffset
        fiscalMode = p.fiscalMode
        callClientEnabled = p.isCallClientEnabled
        orderCostShown = p.isShowOrderCost
        freeOrderStrict = p.isShowFreeOrderStrict
        payByCardEnabled = p.isPayByCardEnabled
        notified = p.isNotified
        directDialEnabled = p.isDirectDialEnabled
        clientLateEnabled = p.isClientLateEnabled
        driverStatusEnabled = p.isDriverStatusEnabled
        distanceHidden = p.isDistanceHidden
        customMessageAllowed = p.isCustomMessageAllowed
        highlightStoyans = p.isHighlightStoyans
        stoyanColumnCount = p.stoyanColumnCount
        stoyanCellHeight = p.stoyanCellHeight
        lastNewsId = p.lastNewsId
        pendingNews = p.hasPendingNews
        npdDebtInfo = NpdDebtInfo(p.npdDebtAmount, p.npdUnpaidAmount)
        isOnline = p.isOnline
        showMap = p.showMap
        waitButtonMode = p.waitButtonMode
        arrivalRadius = p.arrivalRadius
        terminalStateDelay = p.terminalStateDelay
        coordsInterval = p.coordsInterval
        regionCode = p.regionCode
        themeCode = p.themeCode
        serverUrl = p.serverUrl
    }

    fun getTariffs(): List<TaxometrTariff> = tariffs

    val defaultTariff: TaxometrTariff
        get() = tariffs.first()

    fun getMessageTemplates(): Array<String> = messageTemplates.toTypedArray()

    fun getWaitTimeList(): ArrayList<Int> = ArrayList(waitTimeList)

    /**
     * The server's tracked packages, each "package" or "package=name shown to the driver".
     */
    fun parseIncompatiblePrograms(): List<PackageEntry> = trackedPackages.map {
        val parts = PacketPrefsCommon.split(it, "=")
        PackageEntry(parts[0], if (parts.size > 1) parts[1] else parts[0])
    }

    fun isCallClientEnabled(): Boolean = callClientEnabled

    fun showOrderCost(): Boolean = orderCostShown

    fun getShowFreeOrder_strict(): Boolean = freeOrderStrict

    fun isPayByCardEnabled(): Boolean = payByCardEnabled

    /**
     * The district chosen in the menu, else the server's default one, else the first.
     */
    val currentDistrict: District
        get() = districts.firstOrNull { it.idx == sp.getInt(KEY_DISTRICT, -1) }
            ?: districts.firstOrNull { it.isDefault } ?: districts.firstOrNull() ?: District(0, "", true)

    fun setCurrentDistrict(district: District) = sp.edit().putInt(KEY_DISTRICT, district.idx).apply()

    fun getDistrictName(idx: Int): String = districts.firstOrNull { it.idx == idx }?.name ?: ""

    private var notified = false
    private var directDialEnabled = false
    private var clientLateEnabled = false
    private var driverStatusEnabled = false
    private var distanceHidden = false
    private var customMessageAllowed = true
    private var highlightStoyans = false
    private var stoyanColumnCount = 3
    private var stoyanCellHeight = 80
    private var lastNewsId = -1
    private var pendingNews = false
    private var npdDebtInfo: NpdDebtInfo? = null
    var isOnline = false
        private set
    var showMap = false
        private set
    var waitButtonMode = 1
        private set
    /** Metres from the order's address within which the crew counts as arrived; 0 = anywhere. */
    var arrivalRadius = 0
        private set
    /** Seconds after the trip start before the meter reports it; negative = never. */
    var terminalStateDelay = -1
        private set
    /** Milliseconds between coordinate reports during a trip; 0 = none. */
    var coordsInterval = 0
        private set
    var regionCode = 0
        private set
    var themeCode = 0
        private set
    var serverUrl = ""
        private set

    fun isNotified(): Boolean = notified

    fun isDirectDialEnabled(): Boolean = directDialEnabled

    fun isClientLateEnabled(): Boolean = clientLateEnabled

    fun isDriverStatusEnabled(): Boolean = driverStatusEnabled

    fun isDistanceHidden(): Boolean = distanceHidden

    fun isCustomMessageAllowed(): Boolean = customMessageAllowed

    fun isHighlightStoyans(): Boolean = highlightStoyans

    fun getStoyanColumnCount(): Int = stoyanColumnCount

    /**
     * Least height of a stand's cell, in pixels.
     */
    fun getStoyanCellHeight(): Int = stoyanCellHeight

    fun getLastNewsId(): Int = lastNewsId

    fun hasPendingNews(): Boolean = pendingNews

    fun getNpdDebtInfo(): NpdDebtInfo? = npdDebtInfo

    companion object {
        private val mapper = ObjectMapper().registerKotlinModule()

        /**
         * The first package of the app downloads its update under the old file name.
         */
        fun useLegacyApkName(context: Context): Boolean = context.packageName == "rhen.taxiandroid.ngui"

        private const val KEY_CALLSIGN = "callsign"
        private const val KEY_PASSWORD = "password"
        private const val KEY_SERVER_HOST = "server_host"
        private const val KEY_SERVER_PORT = "server_port"
        private const val KEY_NO_PASSWORD = "login_without_password"
        private const val KEY_LICENSE_ACCEPTED = "license_accepted"
        private const val KEY_GPS_ENABLED = "gps_enabled"
        private const val KEY_PERMISSION_STATE = "permission_state"
        private const val KEY_DAY_MODE = "day_mode"
        private const val KEY_TAXI_TYPE = "taxi_type"
        private const val KEY_ORIENTATION = "orientation"
        private const val KEY_SOUND_FREE_ORDER = "sound_free_order"
        private const val KEY_SOUND_VOLUME = "sound_volume"
        private const val KEY_MAP_APP = "map_app_package"
        private const val KEY_OPTION = "option_enabled"
        private const val KEY_SETTING = "setting_enabled"
        private const val KEY_TRIP_UUID = "trip_uuid"
        private const val KEY_LAST_TRIP_ORDER = "last_trip_order"
        private const val KEY_CHECKED_NEWS = "checked_news"
        private const val KEY_CHAT_READ = "chat_last_read"
        private const val KEY_CHAT_VOICED = "chat_last_voiced"
        private const val KEY_CHAT_MESSAGES = "chat_messages"
        private const val KEY_DISTRICT = "district"
    }

    // Set on the licence and settings screens

    fun acceptLicense() = sp.edit().putBoolean(KEY_LICENSE_ACCEPTED, true).apply()

    fun setSoundVolume(value: Int) = sp.edit().putInt(KEY_SOUND_VOLUME, value).apply()

    /**
     * Address of the update package, edited on the settings screen; empty: no update is looked for.
     */
    val updateUrl: String
        get() = sp.getString("update_url", "")!!

    /**
     * When this version of the app was installed (ms).
     */
    val installTime: Long
        get() = context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime

    // Registration: the data the registration server accepted, null before that

    val registerData: rhen.taxiandroid.register.result.RegisterData?
        get() = sp.getString("register_data", null)?.let { mapper.readValue(it, rhen.taxiandroid.register.result.RegisterData::class.java) }

    fun saveRegisterData(data: rhen.taxiandroid.register.result.RegisterData) = sp.edit().putString("register_data", mapper.writeValueAsString(data)).apply()
}
