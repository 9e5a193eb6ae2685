package biz.welvatra.connectivity.sender;

/**
 * Sender type values are reused across protocols (1 means Windows, iPhone or Windows again), so a
 * sender type only has meaning together with the sender protocol.
 */
public final class Constants {
    /** Constants.PACKET_SIZE means packet size 128byte */
    public static final int PACKET_SIZE = 128;

    /** Constants.CONNECTION_TYPE_CONTROL means there is control connection */
    public static final int CONNECTION_TYPE_CONTROL = 0;

    /** Constants.CONNECTION_TYPE_VIDEO means there is video connection */
    public static final int CONNECTION_TYPE_VIDEO = 1;

    /** Constants.CONNECTION_TYPE_AUDIO means there is audio connection */
    public static final int CONNECTION_TYPE_AUDIO = 2;

    /** Constants.CONNECTION_TYPE_BACKCHANNEL means there is backchannel connection */
    public static final int CONNECTION_TYPE_BACKCHANNEL = 3;

    /** Constants.CONNECTION_TYPE_TRANSFER means there is transfer connection */
    public static final int CONNECTION_TYPE_TRANSFER = 4;

    /**
     * Constants.SENDER_PROTOCOL means what protocol sender use
     */
    /** Constants.SENDER_PROTOCOL_CONNECTIVITY means sender is using Connectivity */
    public static final int SENDER_PROTOCOL_CONNECTIVITY = 0;

    /** Constants.SENDER_PROTOCOL_AIRPLAY means sender is using AIRPLAY */
    public static final int SENDER_PROTOCOL_AIRPLAY = 1;

    /** Constants.SENDER_PROTOCOL_MIRACAST means sender is using Miracast */
    public static final int SENDER_PROTOCOL_MIRACAST = 2;


    /**
     * Constants.SENDER_TYPE means what is connected
     */
    public static final int SENDER_TYPE_UNKNOWN = 0;
    // Miracast
    /** Constants.SENDER_MIRACAST_WIN means sender is Windows */
    public static final int SENDER_MIRACAST_WIN = 1;
    /** Constants.SENDER_MIRACAST_ANDROID means sender is Android */
    public static final int SENDER_MIRACAST_ANDROID = 2;
    /** Constants.SENDER_MIRACAST_IOS means sender is iOS */
    public static final int SENDER_MIRACAST_IOS = 3;
    // AirPlay
    /** Constants.SENDER_AIRPLAY_IPHONE means sender is iPhone */
    public static final int SENDER_AIRPLAY_IPHONE = 1;
    /** Constants.SENDER_AIRPLAY_IPAD means sender is iPad */
    public static final int SENDER_AIRPLAY_IPAD = 2;
    /** Constants.SENDER_AIRPLAY_MAC means sender is Mac Book */
    public static final int SENDER_AIRPLAY_MAC = 3;
    // Connectivity
    /** Constants.SENDER_CONNECTIVITY_WIN means sender is Windows */
    public static final int SENDER_CONNECTIVITY_WIN = 1;
    /** Constants.SENDER_CONNECTIVITY_ANDROID means sender is Android */
    public static final int SENDER_CONNECTIVITY_ANDROID = 2;

    /** RECEIVER_TYPE Windows receiver */
    public static final int RECEIVER_TYPE_WINDOWS = 0;
    /** RECEIVER_TYPE Android receiver */
    public static final int RECEIVER_TYPE_ANDROID = 0x1000;

    ///////////////////////////////////////////////////////////////////////////////////
    //                                VALUE   SizeOf(byte)                  TYPE     //
    ///////////////////////////////////////////////////////////////////////////////////
    public static final int PACKET_VIDEO_DATA          = 0x0001f002;//   4       USER           | CONTROL packets
    /**
     * Media packet types share a low half of 0xf00x, where f001 is codec, f002 is data, f003 is
     * cursor image and f004 is cursor position. The upper half is 0x0001 for video and 0x0002 for
     * audio, so 0x0002f001 is the audio codec packet.
     */
    public static final int PACKET_VIDEO_CODEC         = 0x0001f001;//   4       USER
    public static final int PACKET_AUDIO_DATA          = 0x0002f002;//   4       USER
    public static final int PACKET_AUDIO_CODEC         = 0x0002f001;//   4       USER
    public static final int PACKET_CURSOR_IMAGE        = 0x0001f003;//   4       USER
    public static final int PACKET_CURSOR_POS          = 0x0001f004;//   4       USER
    /**
     * Backchannel uses low half 0xd001 and transfer uses 0xb001. For transfer, the upper half is
     * 0x0001 for info and 0x0002 for data.
     */
    public static final int PACKET_BACKCHANNEL         = 0x0001d001;//   4       USER
    public static final int PACKET_TRANSFER_INFO       = 0x0001b001;//   4       USER
    public static final int PACKET_TRANSFER_DATA       = 0x0002b001;//   4       USER
    /**
     * Every control command ends in 0xc001 and carries its own number in the upper half. Numbers
     * 0x0001 to 0x0013 are all taken, though not listed in order, so a new command needs 0x0014 or
     * above.
     */
    public static final int PACKET_CMD_CONNECT         = 0x0001c001;//   4       CONTROL
    public static final int PACKET_CMD_DISCONNECT      = 0x0002c001;//   4       CONTROL
    public static final int PACKET_CMD_PAUSE           = 0x0003c001;//   4       CONTROL
    public static final int PACKET_CMD_RESUME          = 0x0004c001;//   4       CONTROL
    public static final int PACKET_CMD_WAKEUP          = 0x0006c001;//   4       CONTROL
    public static final int PACKET_CMD_SLEEP           = 0x0005c001;//   4       CONTROL
    public static final int PACKET_CMD_BCENABLE        = 0x0008c001;//   4       CONTROL
    public static final int PACKET_CMD_WINSTATE        = 0x000dc001;//   4       CONTROL
    public static final int PACKET_CMD_TIMESYNC        = 0x0009c001;//   4       CONTROL
    public static final int PACKET_CMD_MACHINENAME     = 0x000bc001;//   4       CONTROL
    public static final int PACKET_CMD_CHECKCONN       = 0x000cc001;//   4       CONTROL
    public static final int PACKET_CMD_DISPMODE        = 0x0007c001;//   4       CONTROL
    public static final int PACKET_CMD_TRANSFER        = 0x0010c001;//   4       CONTROL
    public static final int PACKET_CMD_WIN_NOTIFY      = 0x000ec001;//   4       CONTROL
    public static final int PACKET_CMD_SUR_NOTIFY      = 0x0012c001;//   4       CONTROL
    public static final int PACKET_CMD_SENDPIN         = 0x0013c001;//   4       CONTROL
    public static final int PACKET_CMD_FILE_NOTIFY     = 0x0011c001;//   4       CONTROL
    public static final int PACKET_CMD_AVRESET         = 0x000ac001;//   4       CONTROL
    public static final int PACKET_CMD_SENDERTYPE      = 0x000fc001;//   4       CONTROL
    /**
     * A response is its request with 0xa0000000 set, e.g. 0x0001c001 becomes 0xa001c001. The top
     * bit makes every response negative as a Java int, so test these by equality, not by range,
     * and cast a value read as an unsigned long back to int before comparing.
     */
    public static final int PACKET_CMD_CONNECT_RESP        = 0xa001c001;//   4       CONTROL | RSP
    public static final int PACKET_CMD_DISCONNECT_RESP     = 0xa002c001;//   4       CONTROL | RSP
    public static final int PACKET_CMD_PAUSE_RESP          = 0xa003c001;//   4       CONTROL | RSP
    public static final int PACKET_CMD_RESUME_RESP         = 0xa004c001;//   4       CONTROL | RSP
    public static final int PACKET_CMD_SLEEP_RESP          = 0xa005c001;//   4       CONTROL | RSP
    public static final int PACKET_CMD_WAKEUP_RESP         = 0xa006c001;//   4       CONTROL | RSP
    public static final int PACKET_CMD_DISPMODE_RESP       = 0xa007c001;//   4       CONTROL | RSP
    public static final int PACKET_CMD_BCENABLE_RESP       = 0xa008c001;//   4       CONTROL | RSP
    public static final int PACKET_CMD_TIMESYNC_RESP       = 0xa009c001;//   4       CONTROL | RSP
    public static final int PACKET_CMD_AVRESET_RESP        = 0xa00ac001;//   4       CONTROL | RSP
    public static final int PACKET_CMD_MACHINENAME_RESP    = 0xa00bc001;//   4       CONTROL | RSP
    public static final int PACKET_CMD_CHECKCONN_RESP      = 0xa00cc001;//   4       CONTROL | RSP
    public static final int PACKET_CMD_WINSTATE_RESP       = 0xa00dc001;//   4       CONTROL | RSP
    public static final int PACKET_CMD_WIN_NOTIFY_RESP     = 0xa00ec001;//   4       CONTROL | RSP
    public static final int PACKET_CMD_TRANSFER_RESP       = 0xa010c001;//   4       CONTROL | RSP
    public static final int PACKET_CMD_SUR_NOTIFY_RESP     = 0xa012c001;//   4       CONTROL | RSP
    public static final int PACKET_CMD_SENDPIN_RESP        = 0xa013c001;//   4       CONTROL | RSP
    public static final int PACKET_CMD_FILE_NOTIFY_RESP    = 0xa011c001;//   4       CONTROL | RSP
    public static final int PACKET_CMD_SENDERTYPE_RESP     = 0xa00fc001;//   4       CONTROL | RSP
    /**
     * These responses follow the same 0xa0000000 rule applied to the transfer info and data types.
     */
    public static final int PACKET_TRANSFER_INFO_RESP      = 0xa001b001;//   4       CONTROL | RSP
    public static final int PACKET_TRANSFER_DATA_RESP      = 0xa002b001;//   4       CONTROL | RSP
    /**
     * A forward type is the data type with 0x00100000 set, e.g. 0x0001f002 becomes 0x0011f002.
     */
    public static final int PACKET_VIDEO_PACKET_FWD    = 0x0011f002;//   4       FWD
    public static final int PACKET_AUDIO_PACKET_FWD    = 0x0012f002;//   4       FWD
    /**
     * These three values equal PACKET_VIDEO_DATA, PACKET_AUDIO_DATA and PACKET_CURSOR_IMAGE. A
     * switch cannot list both names of a pair as case labels, because Java rejects duplicate case
     * values.
     */
    public static final int PACKET_VIDEO_PACKET        = 0x0001f002;//   4       XX
    public static final int PACKET_AUDIO_PACKET        = 0x0002f002;//   4       XX
    public static final int PACKET_CURSOR              = 0x0001f003;//   4       XX

    /**
    * Video Codecs
    * <br/>
    * <pre>
    * +---------+-----------------------+
    * |  Value  |          Codec        |
    * +---------+-----------------------+
    * |  0      |   H264                |
    * +---------+-----------------------+
    * </pre>
    */
   public static final int VIDEO_CODEC_H264 = 0x00;

   /**
    * Audio Codecs
    * <br/>
    * <pre>
    * +---------+-----------------------------+
    * |  Value  |          Codec              |
    * +---------+-----------------------------+
    * |  0      |   AAC                       |
    * |  1      |   Vorbis                    |
    * |  2      |   AAC Eld                   |
    * |  255    |   Forward Of Audio          |
    * +---------+-----------------------------+
    * </pre>
    */
   public static final int AUDIO_CODEC_AAC = 0x00;
   public static final int AUDIO_CODEC_VORBIS = 0x01;
   public static final int AUDIO_CODEC_AAC_ELD = 0x02;
   /**
    * 0xFF is 255 as an int but -1 if held in a Java byte, so mask a byte with 0xFF before
    * comparing.
    */
   public static final int AUDIO_CODEC_FORWARD = 0xFF;

   /**
    * Transfer command directions
    * <br/>
    * <pre>
    * +---------+-----------------------+
    * |  Value  |     Direction         |
    * +---------+-----------------------+
    * |  1      | Send                  |
    * |  2      | Receive               |
    * +---------+-----------------------+
    * </pre>
    */
   public static final int TRANSFER_DIR_SEND = 0x01;
   /**
    * Directions start at 1, so 0 matches no direction.
    */
   public static final int TRANSFER_DIR_RECEIVE = 0x02;


   /**
    * Transfer types
    * <br/>
    * <pre>
    * +---------+-----------------------+
    * |  Value  |     Type              |
    * +---------+-----------------------+
    * |  1      | File                  |
    * |  2      | ClipBoard             |
    * +---------+-----------------------+
    * </pre>
    */
   public static final int TRANSFER_TYPE_FILE = 0x01;
   /**
    * Types start at 1, so 0 matches no transfer type.
    */
   public static final int TRANSFER_TYPE_CLIPBOARD = 0x02;


   /**
    * Window states: single, multi and hidden
    */
   public static final int WINDOW_STATE_SINGLE = 0x00;
   /**
    * States run from 0 to 2 with no gaps.
    */
   public static final int WINDOW_STATE_MULTI = 0x01;
   public static final int WINDOW_STATE_HIDDEN = 0x02;
}
