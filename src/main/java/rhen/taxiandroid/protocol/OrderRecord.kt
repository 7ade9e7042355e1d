/*
 * Holds one taxi order and stores it in a MapDataWrapper key-value store and reads it back. read
 * builds an order from keys made of a field name plus the order index, and write stores the fields
 * under the same keys, so the two must keep their key names in step. The tariff goes through
 * TaxometrTariff under a separate prefix and the cost through OrderCostRecord. The address list is
 * packed into a single string with a pass-through coder. isCanCancelOrderWithTime combines the
 * cancel flag from the server with an optional deadline timestamp.
 */
package rhen.taxiandroid.protocol

import java.math.BigDecimal
import java.util.Date
import rhen.taxiandroid.protocol.tariff.TaxometrTariff

/**
 * Data class, so equals, copy and hashCode cover every constructor field. tariff, priority and
 * fiscalUrl are var and can be changed after construction, while all other fields stay fixed.
 */
data class OrderRecord (
        val idx: Int,
        val phoneCat: String,  // что за телефон - мобильный или стационарный
        val from: String,
        val to: String,
        val fio: String,
        val comment: String,
        val endTime: Date,
        val waiting: Int,  // время подачи в минутах
        val distance: Int,  // расстояние
        val nameLogo: String,  // тип машини
        val finishOrderTime: Date,
        val statusComplete: String,  // успешность выполнения
        val latitude: Double,
        val longitude: Double,
        val takenreserve: Boolean,  // забрали ли предварительный заказ на исполнение
        val predvar: Boolean,  // является ли заказ предварительным
        val targetTime: Date,  // на какое время он заказан
        val color: Int,  // иконка для пожарного режима
        val waitingList: String,  // расшифровка режимов ожидания
        val rating: Int,
        val ratingCnt: Int,
        var tariff: TaxometrTariff?,
        var priority: Int = 0,  // порядок, приоритет
        val zagorodFrom: Boolean = false,  // выезд за город из центра
        val zagorodTo: Boolean = false,  // выезд из города в центр
        val maxcredit: BigDecimal,
        val maxcredit_percent: BigDecimal,
        val isbonustrip: Boolean,
        val paymenttype: Int,
        val phone: String,
        val addressList: List<AddressRecord>,
        val fineInfo: String,  // информация по дополнительным штрафам
        val arrivingTimeMinutes: BigDecimal,
        val idxDistrict: Int,  // районность city-district
        val orderCostRecord: OrderCostRecord,
        val isCanClientLate: Boolean,
        val isCanTaxWaitTime: Boolean,
        val isCanCancelOrder: Boolean,
        val paymentStatus: Int,
        var fiscalUrl: String,
        val timestampCancelOrderEnabled: Long,
        val timestampShowcancelordertimeUntil: Long,
        val lastOrderChatMessageId: String?,
        val isChatAvailable: Boolean,
) {
    // Identity coder: encode and decode return their input unchanged, so AddressRecord packs and
    // parses addresses with no extra transformation.
    private class DumpCoder : AddressRecord.ICoder {
        override fun encode(in_: String): String {
            return in_
        }

        override fun decode(in_: String): String {
            return in_
        }
    }

    companion object {
        /**
         * Keeps the last two characters of "00" plus the number. For example, 5 gives "005" and
         * then "05", 42 gives "0042" and then "42", and 123 gives "00123" and then "23". Values of
         * three or more digits therefore keep only their last two digits.
         */
        fun normalize(s: Int): String {
            val s2 = "00$s"
            return s2.substring(s2.count() - 2)
        }

        /**
         * One shared instance, used by both read and write, so packing and parsing use the same
         * coding.
         */
        private val dumpCoder = DumpCoder()

        /**
         * Placeholder order with empty strings, zeros, a null tariff and an UNKNOWN cost. Its idx
         * is 0, while read falls back to -1 when the idx key is missing. Each Date() here is
         * evaluated once, when the companion object is initialised, so its dates stay fixed at
         * that moment.
         */
        val NullOrderRecord = OrderRecord(0, "", "", "", "", "", Date(), 0, 0, "", Date(), "", 0.0, 0.0, false, false, Date(), 0, "1", 0, 0, null, 0, false, false,
                BigDecimal.ZERO, BigDecimal.ZERO, false, 0, "", arrayListOf(), "", BigDecimal.ZERO, -1, OrderCostRecord(BigDecimal.ZERO, OrderCostType.UNKNOWN),
                false, false, false, 0, "", 0L, 0L, "", false)

        /**
         * Allowed values of paymenttype. read falls back to 0, which is cash, when the key is
         * missing.
         */
        const val PAYMENTTYPE_CASH = 0  // Наличными водителю
        const val PAYMENTTYPE_DOG = 1   // по догоовору, на расчетный счет
        const val PAYMENTTYPE_CARD = 2  // Банковской картой

        /**
         * Values of paymentStatus. A missing key reads as 0, which matches none of these
         * constants.
         */
        const val PAYMENTSTATUS_AWAITINGPAYMENT = 1  // неподтвержденная оплата
        const val PAYMENTSTATUS_PAYEDBYCARD = 2  // успешная оплата
        const val PAYMENTSTATUS_PAYEDBYCARD_DIRECT = 3  // оплата "на карту таксиста"
        const val PAYMENTSTATUS_CASH = 4  // наличными

        /**
         * Each key is the field name followed by the decimal index; for index 3 the keys are
         * "idx3", "from3" and so on. Missing keys fall back to the listed defaults: idx -1,
         * idxDistrict -1, waitingList "1,3,5,7,9" and the current time for dates. Several keys
         * differ from the property names, for example namelogo, predvarEndTime for targetTime,
         * adrtolist and timestampCancel.
         */
        fun read(content: MapDataWrapper, index: Int): OrderRecord {
            // чтение заказа из универсальных данных хранения
            return OrderRecord(
                    content.getInt("idx$index", -1),
                    content.getString("phoneCat$index", ""),
                    content.getString("from$index", ""),
                    content.getString("to$index", ""),
                    content.getString("fio$index", ""),
                    content.getString("comment$index", ""),
                    content.getDateTime("endTime$index", Date()),
                    content.getInt("waiting$index", 0),
                    content.getInt("distance$index", 0),
                    content.getString("namelogo$index", ""),
                    content.getDateTime("finishOrderTime$index", Date()),
                    content.getString("statusComplete$index", ""),
                    content.getDouble("latitude$index", 0.0),
                    content.getDouble("longitude$index", 0.0),
                    content.getBool("takenreserve$index", false),
                    content.getBool("predvar$index", false),
                    content.getDateTime("predvarEndTime$index", Date()),
                    content.getInt("color$index", 0),
                    content.getString("waitingList$index", "1,3,5,7,9"),
                    content.getInt("rating$index", 0),
                    content.getInt("ratingCnt$index", 0),
                    TaxometrTariff.readUniversalInternal(content, "" + index + "1"),
                    0,
                    content.getBool("zagorodfrom$index", false),
                    content.getBool("zagorodto$index", false),
                    content.getBigDecimal("maxcredit$index", BigDecimal.ZERO),

                    content.getBigDecimal("maxcredit_percent$index", BigDecimal.ZERO),
                    content.getBool("isbonustrip$index", false),
                    content.getInt("paymenttype$index", 0),
                    content.getString("phone$index", ""),
                    AddressRecord.parseFromStr(content.getString("adrtolist$index", ""), dumpCoder),
                    content.getString("fineinfo$index", ""),
                    content.getBigDecimal("arrivingTimeMinutes$index", BigDecimal.ZERO),
                    content.getInt("idxDistrict$index", -1),
                    OrderCostRecord.read(content, index),
                    content.getBool("canClientLate$index", false),
                    content.getBool("canTaxWaitTime$index", false),
                    content.getBool("canCancelOrder$index", false),
                    content.getInt("paymentStatus$index", 0),
                    content.getString("fiscalUrl$index", ""),
                    content.getLong("timestampCancel$index", 0),
                    content.getLong("timestampShowcancelordertimeUntil$index", 0),
                    content.getString("lastOrderChatMessageId$index", ""),
                    content.getBool("isChatAvailable$index", false),
            )
        }
    }

    // Mirrors read key for key; a key renamed here without the same change in read makes that
    // field fall back to its default on the next read.
    fun write(content: MapDataWrapper, index: Int) {
        // сохранение заказа по его свойствам под заданным индексом
        content.putInt("idx$index", this.idx)
        content.putString("from$index", this.from)
        content.putString("to$index", this.to)
        content.putString("fio$index", this.fio)
        content.putString("comment$index", this.comment)
        content.putString("phoneCat$index", this.phoneCat)
        content.putDateTime("endTime$index", this.endTime)
        content.putInt("waiting$index", this.waiting)
        content.putInt("distance$index", this.distance)
        content.putString("namelogo$index", this.nameLogo)
        content.putDateTime("finishOrderTime$index", this.finishOrderTime)
        content.putString("statusComplete$index", this.statusComplete)
        content.putDouble("latitude$index", this.latitude)
        content.putDouble("longitude$index", this.longitude)
        content.putBool("takenreserve$index", this.takenreserve)
        content.putBool("predvar$index", this.predvar)
        content.putDateTime("predvarEndTime$index", this.targetTime)
        content.putInt("color$index", this.color)
        content.putString("waitingList$index", this.waitingList)
        content.putInt("rating$index", this.rating)
        content.putInt("ratingCnt$index", this.ratingCnt)

        // Same prefix rule as in read; the tariff is passed even when it is null.
        TaxometrTariff.writeUniversalInternal(content, "" + index + "1", this.tariff)

        content.putBool("zagorodfrom$index", this.zagorodFrom)
        content.putBool("zagorodto$index", this.zagorodTo)
        content.putBigDecimal("maxcredit$index", this.maxcredit)
        content.putBigDecimal("maxcredit_percent$index", this.maxcredit_percent)
        content.putBool("isbonustrip$index", this.isbonustrip)
        content.putInt("paymenttype$index", this.paymenttype)
        content.putString("phone$index", this.phone)
        // Packed with the same pass-through coder that read gives to AddressRecord.parseFromStr,
        // so the string can be parsed back into the list.
        val adrtolistTransformed = AddressRecord.packToStr(this.addressList, dumpCoder)
        content.putString("adrtolist$index", adrtolistTransformed)
        content.putString("fineinfo$index", this.fineInfo)
        content.putBigDecimal("arrivingTimeMinutes$index", this.arrivingTimeMinutes)
        content.putInt("idxDistrict$index", this.idxDistrict)
        // Written and read only through OrderCostRecord, with the same index as the other fields.
        OrderCostRecord.write(content, index, this.orderCostRecord)
        content.putBool("canClientLate$index", this.isCanClientLate)
        content.putBool("canTaxWaitTime$index", this.isCanTaxWaitTime)
        content.putBool("canCancelOrder$index", this.isCanCancelOrder)
        content.putInt("paymentStatus$index", this.paymentStatus)
        content.putString("fiscalUrl$index", this.fiscalUrl)
        content.putLong("timestampCancel$index", this.timestampCancelOrderEnabled)
        content.putLong("timestampShowcancelordertimeUntil$index", this.timestampShowcancelordertimeUntil)
        content.putString("lastOrderChatMessageId$index", this.lastOrderChatMessageId)
        content.putBool("isChatAvailable$index", this.isChatAvailable)
    }

    // Returns false whenever isCanCancelOrder is false. When the flag is true and the deadline is
    // 0, it returns true; otherwise it returns true only while the deadline is strictly later than
    // nowTimestamp. For example, with a deadline of 1000, a now of 999 gives true and a now of
    // 1000 gives false. nowTimestamp must use the same unit as timestampShowcancelordertimeUntil.
    fun isCanCancelOrderWithTime(nowTimestamp: Long): Boolean {
        var result = isCanCancelOrder
        if (result) {
            // A deadline of 0, the default when the key is missing, means no time limit, so the
            // flag alone decides.
            if (timestampShowcancelordertimeUntil != 0L) {
                result = (timestampShowcancelordertimeUntil > nowTimestamp)
            }
        }
        return result
    }
}
