package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException
import java.util.Hashtable

/**
 * The object's init block runs once, on first use, before any lookup. Both tables are therefore
 * complete before getPacketType or readPacket can see them.
 */
object PacketFabric {

    const val PROTOCOL_VERSION = 25.toByte()

    /**
     * Pairs one packet class with its one-byte wire code. getInstance is called only after the
     * header has been read.
     */
    abstract class PA(
        val packetClass: Class<*>,
        val packetTypeCode: Byte
    ) {
        // An IOException from a factory passes straight through readPacket to its caller.
        @Throws(IOException::class)
        abstract fun getInstance(in_: DataInputStream): Packet
    }

    /**
     * Both tables are filled only in init and are only read afterwards. Hashtable gives them
     * synchronised access if several threads read packets.
     */
    private val simpleTypes: Hashtable<Byte, PA> = Hashtable()
    /**
     * Keyed by class for the outgoing direction, so that getPacketType can find the code for the
     * header.
     */
    private val reverseTypes: Hashtable<Class<*>, PA> = Hashtable()

    init {
        // Codes are listed in no numeric order. Each is passed as a Byte, so a literal above 127
        // will not compile. The shown codes all lie between 1 and 122, which leaves room up to
        // 127.
        val list = listOf(
            object : PA(PacketEchoRequest::class.java, 1) {
                // This reads nothing from the stream, so this type must arrive with no body. The
                // same applies to every entry that calls a constructor instead of of(in_).
                override fun getInstance(in_: DataInputStream) = PacketEchoRequest()
            },
            object : PA(PacketEchoResponse::class.java, 2) {
                override fun getInstance(in_: DataInputStream) = PacketEchoResponse()
            },
            object : PA(PacketLoginOLDRequest::class.java, 3) {
                // Parsing of the body is left to the packet class's own of(in_).
                override fun getInstance(in_: DataInputStream) = PacketLoginOLDRequest.of(in_)
            },
            object : PA(PacketLoginOLDResponse::class.java, 4) {
                override fun getInstance(in_: DataInputStream) = PacketLoginOLDResponse.of(in_)
            },
            object : PA(PacketPrefsCommon::class.java, 98) {
                override fun getInstance(in_: DataInputStream) = PacketPrefsCommon.of(in_)
            },
            object : PA(PacketStoyanFullResponse::class.java, 61) {
                override fun getInstance(in_: DataInputStream) = PacketStoyanFullResponse.of(in_)
            },
            object : PA(PacketEkipCheckOnStoyanRequest::class.java, 51) {
                override fun getInstance(in_: DataInputStream) =
                    PacketEkipCheckOnStoyanRequest.of(in_)
            },
            object : PA(PacketEkipCheckOnStoyanResponse::class.java, 103) {
                override fun getInstance(in_: DataInputStream) =
                    PacketEkipCheckOnStoyanResponse.of(in_)
            },
            object : PA(PacketEkipListOnStoyanRequest::class.java, 60) {
                override fun getInstance(in_: DataInputStream) =
                    PacketEkipListOnStoyanRequest.of(in_)
            },
            object : PA(PacketEkipListOnStoyanResponse::class.java, 20) {
                override fun getInstance(in_: DataInputStream) =
                    PacketEkipListOnStoyanResponse.of(in_)
            },
            object : PA(PacketListFreeOrdersRequest::class.java, 71) {
                override fun getInstance(in_: DataInputStream) =
                    PacketListFreeOrdersRequest.of(in_)
            },
            object : PA(PacketListFreeOrdersResponse::class.java, 102) {
                override fun getInstance(in_: DataInputStream) =
                    PacketListFreeOrdersResponse.of(in_)
            },
            object : PA(PacketListFreeNearestOrdersRequest::class.java, 104) {
                override fun getInstance(in_: DataInputStream) =
                    PacketListFreeNearestOrdersRequest.of(in_)
            },
            object : PA(PacketListHistoryOrderRequest::class.java, 88) {
                override fun getInstance(in_: DataInputStream) =
                    PacketListHistoryOrderRequest.of(in_)
            },
            object : PA(PacketListHistoryOrderResponse::class.java, 74) {
                override fun getInstance(in_: DataInputStream) =
                    PacketListHistoryOrderResponse.of(in_)
            },
            object : PA(PacketListGPSPointRequest::class.java, 40) {
                override fun getInstance(in_: DataInputStream) =
                    PacketListGPSPointRequest.of(in_)
            },
            object : PA(PacketListGPSPointResponse::class.java, 70) {
                // This reads nothing from the stream, so this type must arrive with no body. Any
                // body bytes would be left for the next readPacket.
                override fun getInstance(in_: DataInputStream) = PacketListGPSPointResponse()
            },
            object : PA(PacketTripFinishedInfoRequest::class.java, 55) {
                override fun getInstance(in_: DataInputStream) =
                    PacketTripFinishedInfoRequest.of(in_)
            },
            object : PA(PacketTripFinishedInfoResponse::class.java, 79) {
                override fun getInstance(in_: DataInputStream) =
                    PacketTripFinishedInfoResponse.of(in_)
            },
            object : PA(PacketVersionInfoRequest::class.java, 44) {
                override fun getInstance(in_: DataInputStream) =
                    PacketVersionInfoRequest.of(in_)
            },
            object : PA(PacketVersionInfoResponse::class.java, 94) {
                override fun getInstance(in_: DataInputStream) =
                    PacketVersionInfoResponse.of(in_)
            },
            object : PA(PacketMessageToClient::class.java, 10) {
                override fun getInstance(in_: DataInputStream) =
                    PacketMessageToClient.of(in_)
            },
            object : PA(PacketMessageToServer::class.java, 23) {
                override fun getInstance(in_: DataInputStream) =
                    PacketMessageToServer.of(in_)
            },
            object : PA(PacketFirstOsmotrRequest::class.java, 52) {
                override fun getInstance(in_: DataInputStream) =
                    PacketFirstOsmotrRequest.of(in_)
            },
            object : PA(PacketFirstOsmotrResponse::class.java, 24) {
                override fun getInstance(in_: DataInputStream) =
                    PacketFirstOsmotrResponse.of(in_)
            },
            object : PA(PacketRegularOsmotrWithNumPhotoRequest::class.java, 105) {
                override fun getInstance(in_: DataInputStream) =
                    PacketRegularOsmotrWithNumPhotoRequest.of(in_)
            },
            object : PA(PacketFinishOsmotrRequest::class.java, 42) {
                override fun getInstance(in_: DataInputStream) =
                    PacketFinishOsmotrRequest.of(in_)
            },
            object : PA(PacketFinishOsmotrResponse::class.java, 56) {
                override fun getInstance(in_: DataInputStream) =
                    PacketFinishOsmotrResponse.of(in_)
            },
            object : PA(PacketPredlagRequest::class.java, 22) {
                override fun getInstance(in_: DataInputStream) =
                    PacketPredlagRequest.of(in_)
            },
            object : PA(PacketPredlagRequestAcc::class.java, 13) {
                override fun getInstance(in_: DataInputStream) =
                    PacketPredlagRequestAcc.of(in_)
            },
            object : PA(PacketPredlagResponse::class.java, 89) {
                override fun getInstance(in_: DataInputStream) =
                    PacketPredlagResponse.of(in_)
            },
            object : PA(PacketPredlagResponseAcc::class.java, 63) {
                override fun getInstance(in_: DataInputStream) =
                    PacketPredlagResponseAcc.of(in_)
            },
            object : PA(PacketTakeFreeOrderRequest::class.java, 41) {
                override fun getInstance(in_: DataInputStream) =
                    PacketTakeFreeOrderRequest.of(in_)
            },
            object : PA(PacketTakeFreeOrderResponse::class.java, 30) {
                override fun getInstance(in_: DataInputStream) =
                    PacketTakeFreeOrderResponse.of(in_)
            },
            object : PA(PacketClientStateChangedRequest::class.java, 100) {
                override fun getInstance(in_: DataInputStream) =
                    PacketClientStateChangedRequest.of(in_)
            },
            object : PA(PacketClientStateChangedResponse::class.java, 11) {
                override fun getInstance(in_: DataInputStream) =
                    PacketClientStateChangedResponse.of(in_)
            },
            object : PA(PacketCreditRequest::class.java, 33) {
                override fun getInstance(in_: DataInputStream) =
                    PacketCreditRequest.of(in_)
            },
            object : PA(PacketCreditResponse::class.java, 99) {
                override fun getInstance(in_: DataInputStream) =
                    PacketCreditResponse.of(in_)
            },
            object : PA(
                PacketClientStateAddInfoPhotoOsmotrRequest::class.java,
                91
            ) {
                override fun getInstance(in_: DataInputStream) =
                    PacketClientStateAddInfoPhotoOsmotrRequest()
            },
            object : PA(
                PacketClientStateAddInfoPhotoOsmotrResponse::class.java,
                77
            ) {
                override fun getInstance(in_: DataInputStream) =
                    PacketClientStateAddInfoPhotoOsmotrResponse.of(in_)
            },
            object : PA(PacketClientStateAddInfoCreditRequest::class.java, 95) {
                override fun getInstance(in_: DataInputStream) =
                    PacketClientStateAddInfoCreditRequest()
            },
            object : PA(PacketClientStateAddInfoCreditResponse::class.java, 43) {
                override fun getInstance(in_: DataInputStream) =
                    PacketClientStateAddInfoCreditResponse.of(in_)
            },
            object : PA(PacketTerminalStateChanged::class.java, 92) {
                override fun getInstance(in_: DataInputStream) =
                    PacketTerminalStateChanged.of(in_)
            },
            object : PA(PacketListReservationOrderRequest::class.java, 85) {
                override fun getInstance(in_: DataInputStream) =
                    PacketListReservationOrderRequest.of(in_)
            },
            object : PA(PacketListReservationOrderResponse::class.java, 86) {
                override fun getInstance(in_: DataInputStream) =
                    PacketListReservationOrderResponse.of(in_)
            },
            object : PA(PacketTakeReservOrderRequest::class.java, 87) {
                override fun getInstance(in_: DataInputStream) =
                    PacketTakeReservOrderRequest.of(in_)
            },
            object : PA(PacketTakeReservOrderResponse::class.java, 32) {
                override fun getInstance(in_: DataInputStream) =
                    PacketTakeReservOrderResponse.of(in_)
            },
            object : PA(PacketReservOrderCanselRequest::class.java, 62) {
                override fun getInstance(in_: DataInputStream) =
                    PacketReservOrderCanselRequest.of(in_)
            },
            object : PA(PacketReservOrderCanselResponse::class.java, 90) {
                override fun getInstance(in_: DataInputStream) =
                    PacketReservOrderCanselResponse.of(in_)
            },
            object : PA(PacketRatingRequest::class.java, 76) {
                override fun getInstance(in_: DataInputStream) =
                    PacketRatingRequest.of(in_)
            },
            object : PA(PacketRatingResponse::class.java, 80) {
                override fun getInstance(in_: DataInputStream) =
                    PacketRatingResponse.of(in_)
            },
            object : PA(PacketConfirmReservOrderRequest::class.java, 96) {
                override fun getInstance(in_: DataInputStream) =
                    PacketConfirmReservOrderRequest.of(in_)
            },
            object : PA(PacketConfirmReservOrderResponse::class.java, 45) {
                override fun getInstance(in_: DataInputStream) =
                    PacketConfirmReservOrderResponse.of(in_)
            },
            object : PA(PacketClientEventRequest::class.java, 78) {
                override fun getInstance(in_: DataInputStream) =
                    PacketClientEventRequest.of(in_)
            },
            object : PA(PacketEkipCheckOnStoyanFinishRequest::class.java, 93) {
                override fun getInstance(in_: DataInputStream) =
                    PacketEkipCheckOnStoyanFinishRequest.of(in_)
            },
            object : PA(PacketListHistoryMessageRequest::class.java, 97) {
                override fun getInstance(in_: DataInputStream) =
                    PacketListHistoryMessageRequest.of(in_)
            },
            object : PA(PacketListHistoryMessageResponse::class.java, 7) {
                override fun getInstance(in_: DataInputStream) =
                    PacketListHistoryMessageResponse.of(in_)
            },
            object : PA(PacketOrderInfo::class.java, 75) {
                override fun getInstance(in_: DataInputStream) =
                    PacketOrderInfo.of(in_)
            },
            object : PA(PacketChangeFlagForAuto::class.java, 72) {
                override fun getInstance(in_: DataInputStream) =
                    PacketChangeFlagForAuto.of(in_)
            },
            object : PA(PacketTakeDelayPhotoosmotrRequest::class.java, 101) {
                override fun getInstance(in_: DataInputStream) =
                    PacketTakeDelayPhotoosmotrRequest.of(in_)
            },
            object : PA(PacketTakeDelayPhotoosmotrResponse::class.java, 31) {
                override fun getInstance(in_: DataInputStream) =
                    PacketTakeDelayPhotoosmotrResponse.of(in_)
            },
            object : PA(PacketFCMTokenRequest::class.java, 21) {
                override fun getInstance(in_: DataInputStream) =
                    PacketFCMTokenRequest.of(in_)
            },
            object : PA(PacketCreateSessionRequest::class.java, 106) {
                override fun getInstance(in_: DataInputStream) =
                    PacketCreateSessionRequest.of(in_)
            },
            object : PA(PacketCreateSessionResponse::class.java, 107) {
                override fun getInstance(in_: DataInputStream) =
                    PacketCreateSessionResponse.of(in_)
            },
            object : PA(PacketLoginRequest::class.java, 108) {
                override fun getInstance(in_: DataInputStream) =
                    PacketLoginRequest.of(in_)
            },
            object : PA(PacketLoginResponse::class.java, 109) {
                override fun getInstance(in_: DataInputStream) =
                    PacketLoginResponse.of(in_)
            },
            object : PA(PacketCancelOrderRequest::class.java, 110) {
                override fun getInstance(in_: DataInputStream) =
                    PacketCancelOrderRequest.of(in_)
            },
            object : PA(PacketCancelOrderResponse::class.java, 111) {
                override fun getInstance(in_: DataInputStream) =
                    PacketCancelOrderResponse.of(in_)
            },
            object : PA(PacketLateRequest::class.java, 112) {
                override fun getInstance(in_: DataInputStream) =
                    PacketLateRequest.of(in_)
            },
            object : PA(PacketLateResponse::class.java, 113) {
                override fun getInstance(in_: DataInputStream) =
                    PacketLateResponse.of(in_)
            },
            object : PA(PacketOrderInfoAdd::class.java, 114) {
                override fun getInstance(in_: DataInputStream) =
                    PacketOrderInfoAdd.of(in_)
            },
            object : PA(PacketFiscalCheckRequest::class.java, 115) {
                override fun getInstance(in_: DataInputStream) =
                    PacketFiscalCheckRequest.of(in_)
            },
            object : PA(PacketFiscalCheckResponse::class.java, 116) {
                override fun getInstance(in_: DataInputStream) =
                    PacketFiscalCheckResponse.of(in_)
            },
            object : PA(PacketAppLogEventRequest::class.java, 117) {
                override fun getInstance(in_: DataInputStream) =
                    PacketAppLogEventRequest.of(in_)
            },
            object : PA(PacketReportEkipCoordsRequest::class.java, 118) {
                override fun getInstance(in_: DataInputStream) =
                    PacketReportEkipCoordsRequest.of(in_)
            },
            object : PA(PacketReportEkipCoordsResponse::class.java, 119) {
                override fun getInstance(in_: DataInputStream) =
                    PacketReportEkipCoordsResponse()
            },
            object : PA(PacketListClientChatMessagesRequest::class.java, 120) {
                override fun getInstance(in_: DataInputStream) =
                    PacketListClientChatMessagesRequest.of(in_)
            },
            object : PA(PacketListClientChatMessagesResponse::class.java, 121) {
                override fun getInstance(in_: DataInputStream) =
                    PacketListClientChatMessagesResponse.of(in_)
            },
            object : PA(PacketClientChatMessageToServer::class.java, 122) {
                override fun getInstance(in_: DataInputStream) =
                    PacketClientChatMessageToServer.of(in_)
            }
        )

        //init
        for (pa in list) {
            // Later entries silently overwrite earlier ones, so a reused code or class keeps only
            // its last mapping, and one direction of the lookup then disagrees with the other.
            // Codes and classes must each stay unique in the list.
            reverseTypes[pa.packetClass] = pa
            simpleTypes[pa.packetTypeCode] = pa
        }
    }

    fun getPacketType(packet: Packet): Byte {
        // The lookup uses the exact runtime class, so a subclass of a registered packet is not
        // found and gets -1.
        val pa = reverseTypes[packet.javaClass]
        // -1 marks a class with no registered code. No registered code is negative, so -1 never
        // collides with a real type.
        return pa?.packetTypeCode ?: (-1).toByte()
    }

    @Throws(IOException::class)
    fun readPacket(in_: DataInputStream): Packet {
        // If the stream ends or fails while the header is read, the IOException reaches the caller
        // before any lookup, and nothing is skipped.
        val header = PacketHeader.of(in_)
        val pa = simpleTypes[header.packettype]
        if (pa != null) {
            // The header is already consumed here, so each factory reads only the body. Its
            // packetsize is not checked, so a factory must read exactly as many bytes as the
            // sender wrote, or every later packet on the stream is read out of step.
            return pa.getInstance(in_)
        }
        // The body of an unregistered type is discarded by its declared size, so the next
        // readPacket call starts at the following header instead of reading body bytes as one.
        in_.skipBytes(header.packetsize)
        // readPacket never returns null. An unregistered code still yields a packet that carries
        // that code, so the caller can tell what was skipped.
        return PacketUnknown(header.packettype)
    }
}
