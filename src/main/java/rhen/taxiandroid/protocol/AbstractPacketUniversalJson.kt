/*
 * Sends one typed payload as JSON inside the map format. writeUniversalInternal serializes data
 * with a shared Jackson mapper under key "J", and dataOf reads the map back and deserializes that
 * entry into the requested class.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import java.io.DataInputStream
import java.io.IOException
import kotlin.reflect.KClass

abstract class AbstractPacketUniversalJson<T : Any>(val data: T?) : AbstractPacketUniversal() {


    companion object {
        const val KEY_JSON = "J"
        private val mapper=ObjectMapper().registerKotlinModule();


        @Throws(IOException::class)
        internal fun <T : Any> dataOf(in_: DataInputStream, clazz: KClass<T>): T {
            val wrapperM=AbstractPacketUniversal.getMapDataWrapper(in_);
            // A missing key yields an empty string, which is passed straight to Jackson.
            val json=wrapperM.getString(KEY_JSON, "");
            // If the JSON is the literal null, which is what null data writes, readValue returns
            // null and !! throws a NullPointerException.
            return mapper .readValue(json, clazz.java)!!;
        }

    }

    override fun toString(): String {
        return "{" + javaClass.simpleName + " data=" + data + "}"
    }

    override fun writeUniversalInternal(out_: MapDataWrapper){
        val json=mapper.writeValueAsString(data);
        out_.putString(KEY_JSON,json);
    }


}
