package rhen.taxiandroid.gps.data.triplog.events

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonTypeInfo
import java.math.BigDecimal
import rhen.taxiandroid.gps.data.triplog.dto.GpsCoord
import rhen.taxiandroid.gps.data.triplog.dto.TripResult
import rhen.taxiandroid.protocol.tariff.TaxometrTariff

/**
 * Событие журнала поездки (строка `TRIPTRIPTRIP <json>`). Имя события пишется в поле "event",
 * так что строка читается обратно в своё событие. ts — время таксометра, ms.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "event")
@JsonIgnoreProperties(ignoreUnknown = true)
sealed class TripEvents

/** Старт: первая известная точка, тариф, начальная сумма, старт в режиме ожидания. */
class OnStart(val ts: Long, val first: GpsCoord?, val tariff: TaxometrTariff, val amount: BigDecimal, val waitMode: Boolean) : TripEvents()

class OnSetTariff(val ts: Long, val tariff: TaxometrTariff) : TripEvents()

class OnGpsCoord(val ts: Long, val coord: GpsCoord) : TripEvents()

class OnWaitModeChange(val ts: Long, val waitMode: Boolean) : TripEvents()

class OnPause(val ts: Long) : TripEvents()

class OnResume(val ts: Long) : TripEvents()

class OnFinish(val ts: Long) : TripEvents()

class OnResult(val ts: Long, val result: TripResult) : TripEvents()
