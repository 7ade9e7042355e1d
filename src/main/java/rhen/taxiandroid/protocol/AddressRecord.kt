/*
 * Holds an address name with latitude, longitude and accuracy in two encodings. One is a single
 * string, with records joined by "^" and fields by ";", and the name passed through a
 * caller-supplied ICoder. The other is a set of index-suffixed keys in a MapDataWrapper. packToStr
 * and parseFromStr round-trip only when coder.decode reverses coder.encode.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
data class AddressRecord(val name: String, val latitude: Double, val longitude: Double, val accuracy: Int) : Serializable {

    interface ICoder {
        fun encode(in_:String):String;
        fun decode(in_:String):String;
    }



    companion object {

        fun packToStr(addressToList: List<AddressRecord>,coder: ICoder): String {
            val tmpb = StringBuilder()
            tmpb.append("")
            val iterator = addressToList.iterator()
            while (iterator.hasNext()) {
                val ar = iterator.next()
                // With an identity coder, ("Home", 55.75, 37.62, 10) becomes
                // "Home;55.75;37.62;10", and the "^" goes only between records, never after the
                // last one.
                tmpb.append(coder.encode(ar.name)).append(";").append(ar.latitude).append(";").append(ar.longitude).append(";").append(ar.accuracy)
                if (iterator.hasNext()) {
                    tmpb.append("^")
                }
            }
            return tmpb.toString()
        }

        fun parseFromStr(adrList: String,coder: ICoder): List<AddressRecord> {
            val addressToList = ArrayList<AddressRecord>()
            try {
                val adrArray = PacketPrefsCommon.split(adrList, "^")
                for (s in adrArray) {
                    val sG = PacketPrefsCommon.split(s, ";")
                    // A missing or non-numeric accuracy becomes 0, but the name and both
                    // coordinates must be present and the coordinates must parse.
                    val ar = AddressRecord(coder.decode(sG[0]), java.lang.Double.parseDouble(sG[1]), java.lang.Double.parseDouble(sG[2]), try{Integer.parseInt(sG[3])}catch (e:Exception){0});
                    addressToList.add(ar);
                }
            } catch (e: Exception) {
            }
            return addressToList;
        }

        /**
         * Keys are suffixed with the index; for example, index 2 uses "name2", "lat2", "lon2" and
         * "accuracy2", and missing keys give "", 0.0, 0.0 and 0.
         */
        fun read(content: MapDataWrapper, index: Int): AddressRecord {
            val name = content.getString("name" + index, "")
            val latitude = content.getDouble("lat" + index, 0.0)
            val longitude = content.getDouble("lon" + index, 0.0)
            val accuracy = content.getInt("accuracy" + index, 0)
            return AddressRecord(name, latitude, longitude, accuracy)
        }

        /**
         * Uses the same keys as read, so read(content, index) rebuilds the record written at that
         * index.
         */
        fun write(content: MapDataWrapper, index: Int, ar: AddressRecord) {
            content.putString("name" + index, ar.name)
            content.putDouble("lat" + index, ar.latitude)
            content.putDouble("lon" + index, ar.longitude)
            content.putInt("accuracy" + index, ar.accuracy)

        }
    }


}
