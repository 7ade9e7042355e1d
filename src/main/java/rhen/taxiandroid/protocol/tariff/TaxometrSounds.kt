package rhen.taxiandroid.protocol.tariff

/**
 * Sound files of a tariff: the greeting played when a trip starts and the one played when it ends.
 */
data class TaxometrSounds(val welcome: String?, val tripEnd: String?)
