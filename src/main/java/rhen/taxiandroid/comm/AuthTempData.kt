package rhen.taxiandroid.comm

/** The vehicle, driver and pin chosen on frmAuth; the session logs in with them again after a reconnect. */
class AuthTempData(private val vehicleIdx: Int, private val driverIdx: Int, private val pinCode: String) {
    fun getDriverIdx() = driverIdx
    fun getVehicleIdx() = vehicleIdx
    fun getPinCode() = pinCode
}
