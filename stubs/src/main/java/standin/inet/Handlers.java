package standin.inet;

/*
 * Stand-in IM server: the table of request cmdids (the ones SocketChannel, InetPush and
 * CloudTcpChannelSocket send) and the service answering each. A handler returns the packed
 * response packet, or throws ImServer.Fail for a responseFail.
 */

final class Handlers {

    private Handlers() {
    }

    static byte[] handle(ImServer.Request r) {
        switch (r.cmdId) {
        // messages
        case 16777249:
            return MessageService.send(r);
        case 16777344:
            return MessageService.multiSend(r);
        case 16777245:
            return MessageService.offline(r);
        case 16777746:
            return MessageService.messageRead(r);
        case 16777745:
            return MessageService.readTimes(r);
        // contacts
        case 33554433:
            return ContactService.contactList(r);
        case 33554434:
            return ContactService.addContact(r);
        case 33554435:
            return ContactService.changeContact(r);
        case 33554436:
            return ContactService.deleteContact(r);
        case 33554437:
            return ContactService.ackAddContact(r);
        case 33554438:
            return ContactService.groupList(r);
        case 33554440:
            return ContactService.blackList(r);
        case 33554441:
            return ContactService.addBlack(r);
        case 33554442:
            return ContactService.deleteBlack(r);
        case 16777299:
            return ContactService.contactFlags(r);
        case 16777313:
            return ContactService.searchLatent(r);
        // tribes
        case 16777473:
            return TribeService.tribe(r);
        // rooms
        case 218103809:
            return RoomService.create(r);
        case 218103811:
            return RoomService.exit(r);
        case 218103812:
            return RoomService.info(r);
        case 218103813:
            return RoomService.send(r);
        case 218103815:
            return RoomService.invite(r);
        case 218103816:
            return RoomService.list(r);
        // account and others
        case 16777222:
            return MiscService.appToken(r);
        case 16777244:
            return MiscService.changeStatus(r);
        case 67108865:
            return MiscService.logonInfo(r);
        case 16777345:
            return MiscService.eserviceGet(r);
        case 16777332:
            return MiscService.eserviceChange(r);
        case 301991425:
            return MiscService.autoReply(r);
        case 50331649:
            return MiscService.misc(r);
        case 16778240:
            return CloudService.commonCmd(r);
        default:
            throw new ImServer.Fail(ImServer.ERR_UNKNOWN_CMD);
        }
    }

    /** Decodes a request body into its packer class, or fails the request. */
    static <T> T decode(Class<T> cls, byte[] body) {
        T req = Codec.decode(cls, body);
        if (req == null) {
            throw new ImServer.Fail(ImServer.ERR_BAD_REQUEST);
        }
        return req;
    }

    /** Checks the result of a request packer that unpacks itself in Java (PackData format). */
    static void unpacked(int result) {
        if (result != 0) {
            throw new ImServer.Fail(ImServer.ERR_BAD_REQUEST);
        }
    }
}
