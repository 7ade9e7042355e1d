/*
 * Moves packets as a string-to-string map over DataOutput and DataInput. On write, a subclass
 * fills a MapDataWrapper in writeUniversalInternal. writeInternal then splits the entries by
 * encoded size and writes the short ones as writeUTF pairs. If any value is too long for writeUTF,
 * it adds a marker entry and appends a second section of keys with length-prefixed UTF-8 bytes.
 * getMapDataWrapper reads the same layout back, reading the second section only when the marker
 * key is present.
 */
package rhen.taxiandroid.protocol

import java.io.ByteArrayOutputStream
import java.io.DataInput
import java.io.DataOutput
import java.io.IOException
import java.util.HashMap

abstract class AbstractPacketUniversal: Packet() {


    companion object {
        /**
         * Reserved key, written with value "1" only when a long-string section follows; the reader
         * keeps it in the returned map.
         */
        private val LONG_STR_MARKER="###haslong###";
        @Throws(IOException::class)
        fun getMapDataWrapper(in_: DataInput): MapDataWrapper {
            val res=HashMap<String, String>();
            // A count of zero or less gives an empty range, so no pairs are read.
            val count=in_.readInt();
            for (i in 0..count-1) {
                res[in_.readUTF()]=in_.readUTF();
            }
            if (res.containsKey(LONG_STR_MARKER)) {
                //read long strings
                val count1=in_.readInt();
                for (i in 0..count1-1) {
                    val k=in_.readUTF();
                    // Long values are a byte count followed by raw UTF-8, not writeUTF's modified
                    // UTF-8.
                    val vb=readBytes(in_, in_.readInt());
                    val v=String(vb,Charsets.UTF_8);
                    res[k]=v;
                }
            }
            return MapDataWrapper(res);
        }

        @Throws(IOException::class)
        private fun readBytes(in_: DataInput, len: Int): ByteArray {
            if (len<0) throw IOException("Invalid string length: "+len);
            // The buffer is capped at 8192 bytes, so a large declared length only grows the output
            // as bytes actually arrive; a stream that ends early makes readFully throw
            // EOFException.
            val chunk=minOf(len, 8192);
            val out=ByteArrayOutputStream(chunk);
            val buf=ByteArray(chunk);
            var remaining=len;
            while (remaining>0) {
                val n=minOf(remaining, buf.size);
                in_.readFully(buf, 0, n);
                out.write(buf, 0, n);
                remaining-=n;
            }
            return out.toByteArray();
        }
    }

    override fun writeInternal(out_: DataOutput){
        // The entries are read back from tmpM after the subclass has written through tmpW.
        val tmpM=HashMap<String, String>();
        val tmpW=MapDataWrapper(tmpM);
        writeUniversalInternal(tmpW);

        //record all long strings and mark map with LONG_STR_MARKER
        //also remove these long strings from map
        val shortStrMap=HashMap<String, String>();
        val longStrMap=HashMap<String, String>();

        for (k in tmpM) {
            val key=k.key;
            val value=k.value;
            // writeUTF cannot encode more than 65535 bytes; for example, a value of 65535 ASCII
            // characters measures 65535 and goes to the long map.
            if (serializedUtfSize(value)<65535) {
                shortStrMap[key]=value;
            } else {
                longStrMap[key]=value;
            }
        }

        if (!longStrMap.isEmpty()) {
            // The marker is added before the size is written, so it counts toward the entry count
            // the reader uses.
            shortStrMap[LONG_STR_MARKER]="1";//this is marker for reader that the long string map exist
        }

        //write here map with short strings
        out_.writeInt(shortStrMap.size);
        for (k in shortStrMap) {
            val key=k.key;
            val value=k.value;
            out_.writeUTF(key);
            out_.writeUTF(value);
        }

        // The long section must come after all short pairs, because the reader looks for it only
        // after it has seen the marker.
        if (!longStrMap.isEmpty()) {
        //write long strings
            out_.writeInt(longStrMap.size);

            for (k in longStrMap) {
                val key=k.key;
                val value=k.value;
                out_.writeUTF(key);
                // The written length is the UTF-8 byte count, not the character count.
                val vbA=value.toByteArray(Charsets.UTF_8);//packet data length is limited but we hope it will be enough
                out_.writeInt(vbA.size);
                out_.write(vbA);
            }
        }


    }

    /**
     * Gives the byte length writeUTF would produce, counting 1 byte for chars 0x01–0x7F, 3 above
     * 0x7FF, and 2 otherwise (including 0x00); for example, "aé€" measures 1+2+3=6.
     */
    private fun serializedUtfSize(str: String): Int {
        val strLength = str.length
        var utfLength = 0
        var c: Char
        for (i in 0..strLength-1) {
            c=str[i];
            if (c>='\u0001'&&c<='\u007F') {
                utfLength++;
            } else if (c>'\u07FF') {
                utfLength+=3;
            } else utfLength+=2;

        }
        return utfLength
    }

    /**
     * By default nothing is added, so the packet is written with a count of 0.
     */
    protected open fun writeUniversalInternal(out_: MapDataWrapper){

    }
}
