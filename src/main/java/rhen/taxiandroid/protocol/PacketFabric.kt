/*
 * Translates between one-byte packet type codes and packet classes for a binary protocol read from
 * a DataInputStream. When the object initializes, it builds a list of anonymous PacketType
 * entries. Each entry pairs a packet class with its code and a getInstance that builds that packet
 * from the stream. The init loop then indexes the entries twice: by code in simpleTypes and by
 * class in reverseTypes. readPacket reads a PacketHeader, looks its code up in simpleTypes and
 * lets the matching entry decode the body; for an unknown code it skips the body and returns
 * PacketUnknown. getPacketType goes the other way, from a packet's runtime class to its code, and
 * gives -1 when the class is not registered.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException
import java.util.Hashtable

/**
 * A Kotlin object is a single instance whose init block runs once, on first access, under the
 * JVM's class-initialization lock. Both tables are therefore fully built before readPacket or
 * getPacketType can run.
 */
object PacketFabric {

    /**
     * A compile-time Byte constant. 25 lies inside the signed byte range of -128..127, so toByte
     * keeps the value unchanged.
     */
    const val PROTOCOL_VERSION = 25.toByte()

    /**
     * Binds one packet class to its wire code and its decoder. The two tables below both point to
     * the same PacketType object for a type, so a code lookup and a class lookup always agree on
     * the entry.
     */
    abstract class PacketType(
        val packetClass: Class<*>,
        val packetTypeCode: Byte
    ) {
        // getInstance is called only after readPacket has consumed the header, so the stream is
        // positioned at the start of the body. Any IOException from reading the body propagates
        // out through readPacket.
        @Throws(IOException::class)
        abstract fun getInstance(in_: DataInputStream): Packet
    }

    /**
     * Code-to-entry table used by readPacket. Byte keys are boxed. If two entries shared a code,
     * the one later in the list would overwrite the earlier one in the init loop.
     */
    private val simpleTypes: Hashtable<Byte, PacketType> = Hashtable()
    /**
     * Class-to-entry table used by getPacketType. It is keyed by the exact runtime class, so a
     * subclass of a listed packet class would not be found here and would map to -1.
     */
    private val reverseTypes: Hashtable<Class<*>, PacketType> = Hashtable()

    /**
     * Fills both lookup tables once; nothing else in this object writes to them afterwards.
     */
    init {
        // List order matters only if codes repeat. Every code here is a small positive number (the
        // highest is 122), so each one fits in a Byte without wrapping to a negative value.
        val list = listOf(
            object : PacketType(PacketEchoRequest::class.java, 1) {
                // Builds the packet without touching the stream, so the stream is left exactly
                // where the header ended.
                override fun getInstance(in_: DataInputStream) = PacketEchoRequest()
            },
            object : PacketType(PacketEchoResponse::class.java, 2) {
                override fun getInstance(in_: DataInputStream) = PacketEchoResponse()
            },
            object : PacketType(PacketLoginOLDRequest::class.java, 3) {
                // Delegates body decoding to the packet's own of(in_), which reads that type's
                // fields from the stream.
                override fun getInstance(in_: DataInputStream) = PacketLoginOLDRequest.of(in_)
            },
            object : PacketType(PacketLoginOLDResponse::class.java, 4) {
                // The response for code 4 is decoded separately from its request (code 3): each
                // direction has its own class and its own code.
                override fun getInstance(in_: DataInputStream) = PacketLoginOLDResponse.of(in_)
            },
            object : PacketType(PacketPrefsCommon::class.java, 98) {
                override fun getInstance(in_: DataInputStream) = PacketPrefsCommon.of(in_)
            },
            object : PacketType(PacketStoyanFullResponse::class.java, 61) {
                override fun getInstance(in_: DataInputStream) = PacketStoyanFullResponse.of(in_)
            },
            object : PacketType(PacketEkipCheckOnStoyanRequest::class.java, 51) {
                override fun getInstance(in_: DataInputStream) =
                    PacketEkipCheckOnStoyanRequest.of(in_)
            },
            object : PacketType(PacketEkipCheckOnStoyanResponse::class.java, 103) {
                override fun getInstance(in_: DataInputStream) =
                    PacketEkipCheckOnStoyanResponse.of(in_)
            },
            object : PacketType(PacketEkipListOnStoyanRequest::class.java, 60) {
                override fun getInstance(in_: DataInputStream) =
                    PacketEkipListOnStoyanRequest.of(in_)
            },
            object : PacketType(PacketEkipListOnStoyanResponse::class.java, 20) {
                override fun getInstance(in_: DataInputStream) =
                    PacketEkipListOnStoyanResponse.of(in_)
            },
            object : PacketType(PacketListFreeOrdersRequest::class.java, 71) {
                override fun getInstance(in_: DataInputStream) =
                    PacketListFreeOrdersRequest.of(in_)
            },
            object : PacketType(PacketListFreeOrdersResponse::class.java, 102) {
                override fun getInstance(in_: DataInputStream) =
                    PacketListFreeOrdersResponse.of(in_)
            },
            object : PacketType(PacketListFreeNearestOrdersRequest::class.java, 104) {
                override fun getInstance(in_: DataInputStream) =
                    PacketListFreeNearestOrdersRequest.of(in_)
            },
            object : PacketType(PacketListHistoryOrderRequest::class.java, 88) {
                override fun getInstance(in_: DataInputStream) =
                    PacketListHistoryOrderRequest.of(in_)
            },
            object : PacketType(PacketListHistoryOrderResponse::class.java, 74) {
                override fun getInstance(in_: DataInputStream) =
                    PacketListHistoryOrderResponse.of(in_)
            },
            object : PacketType(PacketListGPSPointRequest::class.java, 40) {
                override fun getInstance(in_: DataInputStream) =
                    PacketListGPSPointRequest.of(in_)
            },
            object : PacketType(PacketListGPSPointResponse::class.java, 70) {
                // Unlike its request (code 40), this response is constructed without reading the
                // stream, so any body bytes stay unread on this path.
                override fun getInstance(in_: DataInputStream) = PacketListGPSPointResponse()
            },
            object : PacketType(PacketTripFinishedInfoRequest::class.java, 55) {
                override fun getInstance(in_: DataInputStream) =
                    PacketTripFinishedInfoRequest.of(in_)
            },
            object : PacketType(PacketTripFinishedInfoResponse::class.java, 79) {
                override fun getInstance(in_: DataInputStream) =
                    PacketTripFinishedInfoResponse.of(in_)
            },
            object : PacketType(PacketVersionInfoRequest::class.java, 44) {
                override fun getInstance(in_: DataInputStream) =
                    PacketVersionInfoRequest.of(in_)
            },
            object : PacketType(PacketVersionInfoResponse::class.java, 94) {
                override fun getInstance(in_: DataInputStream) =
                    PacketVersionInfoResponse.of(in_)
            },
            object : PacketType(PacketMessageToClient::class.java, 10) {
                override fun getInstance(in_: DataInputStream) =
                    PacketMessageToClient.of(in_)
            },
            object : PacketType(PacketMessageToServer::class.java, 23) {
                override fun getInstance(in_: DataInputStream) =
                    PacketMessageToServer.of(in_)
            },
            object : PacketType(PacketFirstOsmotrRequest::class.java, 52) {
                // Codes are not grouped by direction: here a request uses 52 and its response
                // (next entry) uses 24, so a code's value says nothing about whether it is a
                // request or a response.
                override fun getInstance(in_: DataInputStream) =
                    PacketFirstOsmotrRequest.of(in_)
            },
            object : PacketType(PacketFirstOsmotrResponse::class.java, 24) {
                override fun getInstance(in_: DataInputStream) =
                    PacketFirstOsmotrResponse.of(in_)
            },
            object : PacketType(PacketRegularOsmotrWithNumPhotoRequest::class.java, 105) {
                override fun getInstance(in_: DataInputStream) =
                    PacketRegularOsmotrWithNumPhotoRequest.of(in_)
            },
            object : PacketType(PacketFinishOsmotrRequest::class.java, 42) {
                override fun getInstance(in_: DataInputStream) =
                    PacketFinishOsmotrRequest.of(in_)
            },
            object : PacketType(PacketFinishOsmotrResponse::class.java, 56) {
                override fun getInstance(in_: DataInputStream) =
                    PacketFinishOsmotrResponse.of(in_)
            },
            object : PacketType(PacketPredlagRequest::class.java, 22) {
                override fun getInstance(in_: DataInputStream) =
                    PacketPredlagRequest.of(in_)
            },
            object : PacketType(PacketPredlagRequestAcc::class.java, 13) {
                override fun getInstance(in_: DataInputStream) =
                    PacketPredlagRequestAcc.of(in_)
            },
            object : PacketType(PacketPredlagResponse::class.java, 89) {
                override fun getInstance(in_: DataInputStream) =
                    PacketPredlagResponse.of(in_)
            },
            object : PacketType(PacketPredlagResponseAcc::class.java, 63) {
                override fun getInstance(in_: DataInputStream) =
                    PacketPredlagResponseAcc.of(in_)
            },
            object : PacketType(PacketTakeFreeOrderRequest::class.java, 41) {
                override fun getInstance(in_: DataInputStream) =
                    PacketTakeFreeOrderRequest.of(in_)
            },
            object : PacketType(PacketTakeFreeOrderResponse::class.java, 30) {
                override fun getInstance(in_: DataInputStream) =
                    PacketTakeFreeOrderResponse.of(in_)
            },
            object : PacketType(PacketClientStateChangedRequest::class.java, 100) {
                override fun getInstance(in_: DataInputStream) =
                    PacketClientStateChangedRequest.of(in_)
            },
            object : PacketType(PacketClientStateChangedResponse::class.java, 11) {
                override fun getInstance(in_: DataInputStream) =
                    PacketClientStateChangedResponse.of(in_)
            },
            object : PacketType(PacketCreditRequest::class.java, 33) {
                override fun getInstance(in_: DataInputStream) =
                    PacketCreditRequest.of(in_)
            },
            object : PacketType(PacketCreditResponse::class.java, 99) {
                override fun getInstance(in_: DataInputStream) =
                    PacketCreditResponse.of(in_)
            },
            object : PacketType(
                PacketClientStateAddInfoPhotoOsmotrRequest::class.java,
                91
            ) {
                // Another entry that builds an empty packet without reading from the stream; its
                // response (code 77) does decode a body through of(in_).
                override fun getInstance(in_: DataInputStream) =
                    PacketClientStateAddInfoPhotoOsmotrRequest()
            },
            object : PacketType(
                PacketClientStateAddInfoPhotoOsmotrResponse::class.java,
                77
            ) {
                override fun getInstance(in_: DataInputStream) =
                    PacketClientStateAddInfoPhotoOsmotrResponse.of(in_)
            },
            object : PacketType(PacketClientStateAddInfoCreditRequest::class.java, 95) {
                // Same pattern as code 91: the request (95) is constructed directly, while the
                // response (43) is read through of(in_).
                override fun getInstance(in_: DataInputStream) =
                    PacketClientStateAddInfoCreditRequest()
            },
            object : PacketType(PacketClientStateAddInfoCreditResponse::class.java, 43) {
                override fun getInstance(in_: DataInputStream) =
                    PacketClientStateAddInfoCreditResponse.of(in_)
            },
            object : PacketType(PacketTerminalStateChanged::class.java, 92) {
                override fun getInstance(in_: DataInputStream) =
                    PacketTerminalStateChanged.of(in_)
            },
            object : PacketType(PacketListReservationOrderRequest::class.java, 85) {
                override fun getInstance(in_: DataInputStream) =
                    PacketListReservationOrderRequest.of(in_)
            },
            object : PacketType(PacketListReservationOrderResponse::class.java, 86) {
                override fun getInstance(in_: DataInputStream) =
                    PacketListReservationOrderResponse.of(in_)
            },
            object : PacketType(PacketTakeReservOrderRequest::class.java, 87) {
                override fun getInstance(in_: DataInputStream) =
                    PacketTakeReservOrderRequest.of(in_)
            },
            object : PacketType(PacketTakeReservOrderResponse::class.java, 32) {
                override fun getInstance(in_: DataInputStream) =
                    PacketTakeReservOrderResponse.of(in_)
            },
            object : PacketType(PacketReservOrderCanselRequest::class.java, 62) {
                override fun getInstance(in_: DataInputStream) =
                    PacketReservOrderCanselRequest.of(in_)
            },
            object : PacketType(PacketReservOrderCanselResponse::class.java, 90) {
                override fun getInstance(in_: DataInputStream) =
                    PacketReservOrderCanselResponse.of(in_)
            },
            object : PacketType(PacketRatingRequest::class.java, 76) {
                override fun getInstance(in_: DataInputStream) =
                    PacketRatingRequest.of(in_)
            },
            object : PacketType(PacketRatingResponse::class.java, 80) {
                override fun getInstance(in_: DataInputStream) =
                    PacketRatingResponse.of(in_)
            },
            object : PacketType(PacketConfirmReservOrderRequest::class.java, 96) {
                override fun getInstance(in_: DataInputStream) =
                    PacketConfirmReservOrderRequest.of(in_)
            },
            object : PacketType(PacketConfirmReservOrderResponse::class.java, 45) {
                override fun getInstance(in_: DataInputStream) =
                    PacketConfirmReservOrderResponse.of(in_)
            },
            object : PacketType(PacketClientEventRequest::class.java, 78) {
                override fun getInstance(in_: DataInputStream) =
                    PacketClientEventRequest.of(in_)
            },
            object : PacketType(PacketEkipCheckOnStoyanFinishRequest::class.java, 93) {
                override fun getInstance(in_: DataInputStream) =
                    PacketEkipCheckOnStoyanFinishRequest.of(in_)
            },
            object : PacketType(PacketListHistoryMessageRequest::class.java, 97) {
                override fun getInstance(in_: DataInputStream) =
                    PacketListHistoryMessageRequest.of(in_)
            },
            object : PacketType(PacketListHistoryMessageResponse::class.java, 7) {
                // Code 7 is one of the lowest in use; codes are assigned independently of where
                // the entry sits in this list.
                override fun getInstance(in_: DataInputStream) =
                    PacketListHistoryMessageResponse.of(in_)
            },
            object : PacketType(PacketOrderInfo::class.java, 75) {
                override fun getInstance(in_: DataInputStream) =
                    PacketOrderInfo.of(in_)
            },
            object : PacketType(PacketChangeFlagForAuto::class.java, 72) {
                override fun getInstance(in_: DataInputStream) =
                    PacketChangeFlagForAuto.of(in_)
            },
            object : PacketType(PacketTakeDelayPhotoosmotrRequest::class.java, 101) {
                override fun getInstance(in_: DataInputStream) =
                    PacketTakeDelayPhotoosmotrRequest.of(in_)
            },
            object : PacketType(PacketTakeDelayPhotoosmotrResponse::class.java, 31) {
                override fun getInstance(in_: DataInputStream) =
                    PacketTakeDelayPhotoosmotrResponse.of(in_)
            },
            object : PacketType(PacketFCMTokenRequest::class.java, 21) {
                override fun getInstance(in_: DataInputStream) =
                    PacketFCMTokenRequest.of(in_)
            },
            object : PacketType(PacketCreateSessionRequest::class.java, 106) {
                // From here to the end of the list, codes run consecutively from 106 to 122.
                override fun getInstance(in_: DataInputStream) =
                    PacketCreateSessionRequest.of(in_)
            },
            object : PacketType(PacketCreateSessionResponse::class.java, 107) {
                override fun getInstance(in_: DataInputStream) =
                    PacketCreateSessionResponse.of(in_)
            },
            object : PacketType(PacketLoginRequest::class.java, 108) {
                // PacketLoginRequest (108) and PacketLoginOLDRequest (3) are separate entries with
                // separate codes, so readPacket can decode either one depending on the header.
                override fun getInstance(in_: DataInputStream) =
                    PacketLoginRequest.of(in_)
            },
            object : PacketType(PacketLoginResponse::class.java, 109) {
                override fun getInstance(in_: DataInputStream) =
                    PacketLoginResponse.of(in_)
            },
            object : PacketType(PacketCancelOrderRequest::class.java, 110) {
                override fun getInstance(in_: DataInputStream) =
                    PacketCancelOrderRequest.of(in_)
            },
            object : PacketType(PacketCancelOrderResponse::class.java, 111) {
                override fun getInstance(in_: DataInputStream) =
                    PacketCancelOrderResponse.of(in_)
            },
            object : PacketType(PacketLateRequest::class.java, 112) {
                override fun getInstance(in_: DataInputStream) =
                    PacketLateRequest.of(in_)
            },
            object : PacketType(PacketLateResponse::class.java, 113) {
                override fun getInstance(in_: DataInputStream) =
                    PacketLateResponse.of(in_)
            },
            object : PacketType(PacketOrderInfoAdd::class.java, 114) {
                override fun getInstance(in_: DataInputStream) =
                    PacketOrderInfoAdd.of(in_)
            },
            object : PacketType(PacketFiscalCheckRequest::class.java, 115) {
                override fun getInstance(in_: DataInputStream) =
                    PacketFiscalCheckRequest.of(in_)
            },
            object : PacketType(PacketFiscalCheckResponse::class.java, 116) {
                override fun getInstance(in_: DataInputStream) =
                    PacketFiscalCheckResponse.of(in_)
            },
            object : PacketType(PacketAppLogEventRequest::class.java, 117) {
                override fun getInstance(in_: DataInputStream) =
                    PacketAppLogEventRequest.of(in_)
            },
            object : PacketType(PacketReportEkipCoordsRequest::class.java, 118) {
                override fun getInstance(in_: DataInputStream) =
                    PacketReportEkipCoordsRequest.of(in_)
            },
            object : PacketType(PacketReportEkipCoordsResponse::class.java, 119) {
                // Constructed without reading the stream, while its request (118) is decoded
                // through of(in_).
                override fun getInstance(in_: DataInputStream) =
                    PacketReportEkipCoordsResponse()
            },
            object : PacketType(PacketListClientChatMessagesRequest::class.java, 120) {
                override fun getInstance(in_: DataInputStream) =
                    PacketListClientChatMessagesRequest.of(in_)
            },
            object : PacketType(PacketListClientChatMessagesResponse::class.java, 121) {
                override fun getInstance(in_: DataInputStream) =
                    PacketListClientChatMessagesResponse.of(in_)
            },
            object : PacketType(PacketClientChatMessageToServer::class.java, 122) {
                // Last entry, with the highest code (122); a new type needs a code not already
                // used in this list, or it will overwrite an existing entry in simpleTypes.
                override fun getInstance(in_: DataInputStream) =
                    PacketClientChatMessageToServer.of(in_)
            }
        )

        //init
        for (pa in list) {
            // Registers the entry under its class so that getPacketType can find its code.
            reverseTypes[pa.packetClass] = pa
            // Registers the same entry under its code so that readPacket can find its decoder.
            simpleTypes[pa.packetTypeCode] = pa
        }
    }

    /**
     * Maps a packet instance to its wire code by looking up its runtime class. For example, a
     * PacketEchoRequest gives 1 and a PacketLoginResponse gives 109. A PacketUnknown gives -1
     * because it has no entry, even though it carries the original code.
     */
    fun getPacketType(packet: Packet): Byte {
        val pa = reverseTypes[packet.javaClass]
        // The parentheses are needed: -1.toByte() would apply unary minus to a Byte and yield an
        // Int, while (-1).toByte() produces the Byte -1 used as the "not registered" marker.
        return pa?.packetTypeCode ?: (-1).toByte()
    }

    /**
     * Reads exactly one packet; the caller must have the stream positioned at the start of a
     * header.
     */
    @Throws(IOException::class)
    fun readPacket(in_: DataInputStream): Packet {
        // The header supplies the type code used for the lookup and the body size used only when
        // the code is unknown.
        val header = PacketHeader.of(in_)
        // A null result means the code is not registered in simpleTypes.
        val pa = simpleTypes[header.packettype]
        if (pa != null) {
            // The entry decodes the body itself. header.packetsize is not consulted on this path,
            // so where the stream ends up depends on how many bytes that getInstance reads.
            return pa.getInstance(in_)
        }
        // Skipping the body keeps the stream aligned on the next header, so one unrecognized code
        // does not garble the reads that follow. For example, a header with type 50 and size 12
        // skips 12 bytes and returns PacketUnknown(50). DataInputStream.skipBytes returns how many
        // bytes it actually skipped, which can be fewer than requested at end of stream.
        in_.skipBytes(header.packetsize)
        // Returns the raw code inside PacketUnknown, so the caller can see which code arrived even
        // though it could not be decoded.
        return PacketUnknown(header.packettype)
    }
}
