/*
 * Holds lookup tables that turn numeric indices into codec type strings, input resolutions and
 * audio sample rates. The enums pair each index with its values. The companion resolves indices
 * either by scanning enum entries or by fixed when and array lookups with fallbacks. sampleRateArr
 * follows SampleRate order position by position, so the two must be edited together.
 */
package com.valvano.video

class FrameConfig {
    /**
     * index and type are plain constructor parameters, not properties, so they cannot be read from
     * entries; getCodecType keeps its own copy of the strings.
     */
    enum class CODEC_TYPE_TAG(index:Int,type:String) {
    LK_CODEC_TYPE_PCM(0, "pcm"),
    /* 音频 */
    LK_CODEC_TYPE_AAC(1,"audio/mp4a-latm"),
    LK_CODEC_TYPE_MP2(2,"video/mpeg2"),

    LK_CODEC_TYPE_G711A(3,"audio/g711-alaw"),
    LK_CODEC_TYPE_G711U(4,"audio/g711-mlaw"),
    LK_CODEC_TYPE_G726(5,"audio/g711-alaw"),


    /* 视频 */
    LK_CODEC_TYPE_H264(7,"video/avc"),
    LK_CODEC_TYPE_H265(8,"video/hevc"),
    LK_CODEC_TYPE_JPEG(9,"JPEG"),
    LK_CODEC_TYPE_MJPEG(10,"MJPEG"),

    LK_CODEC_TYPE_INVALID(15,"audio/mp4a-latm");
    }

    /**
     * Index values skip ranges, 24 to 35 and 41 to 50, so an entry's ordinal differs from its
     * index; look entries up through getVideoSize.
     */
    enum class INPUT_INFO_TAG(val index: Int,val width: Int,val height: Int) {
        VI_640X480(0,640,480),
        VI_720X480I(1, 720, 480),
        VI_720X480(2, 720, 480),
        VI_720X576I(3, 720, 576),
        VI_720X576(4, 720, 576),
        VI_1280X720(5, 1280, 720),
        VI_1920X1080(6, 1920, 1080),
        VI_1920X1080I(7, 1920, 1080),
        VI_800X600(8, 800, 600),
        VI_1024X768(9, 1024, 768),
        VI_1280X768(10, 1280, 768),
        VI_1280X800(11, 1280, 800),
        VI_1280X960(12, 1280, 960),
        VI_1280X1024(13, 1280, 1024),
        VI_1360X768(14, 1360, 768),
        VI_1366X768(15, 1366, 768),
        VI_1440X480I(16, 1440, 480),
        VI_1440X576I(17, 1440, 576),
        VI_1400X900(18, 1400, 900),
        VI_1440X900(19, 1440, 900),
        VI_1400X1050(20,1400, 1050),
        VI_1600X900(21,1600, 900),
        VI_1600X1200(22,1600, 1200),
        VI_1680X1050(23,1680,1050),
        VI_1920X2160(24,1920,2160),
        VI_1920X1200(35,1920,1200),
        VI_1920X1440(36,1920, 1440),
        VI_1920X1600(37,1920, 1600),
        VI_2560X1440(38,2560, 1440),
        VI_2560X1600(39,2560, 1600),
        VI_3440X1440(40,3440, 1440),
        VI_3440X1600(41,3440, 1600),
        VI_3840X2160(50,3840, 2160),
        VI_4096X2160(51,4096, 2160),
        /**
         * Its 640x480 size means an unknown index still resolves to usable dimensions.
         */
        VI_UNKNOWN(255,640,480);
    }

    companion object {

        /**
         * Position n matches SampleRate entry n, for example 4 gives 176400 like LK_AUD_FS_176KHZ.
         */
        private val sampleRateArr = intArrayOf(32000, 44100, 48000, 96000, 176400, 192000, 32000, 32000, 0)

        /**
         * Scans every entry linearly; 35 gives VI_1920X1200, and 25, which no entry carries, gives
         * VI_UNKNOWN.
         */
        fun getVideoSize(index: Int): INPUT_INFO_TAG {
            for (i: INPUT_INFO_TAG in INPUT_INFO_TAG.values()){
                if ( index == i.index)return i
            }
            return INPUT_INFO_TAG.VI_UNKNOWN
        }

        /**
         * Indices without a branch, such as 6 and 15, give an empty string; 8 gives "video/hevc".
         */
        fun getCodecType(index: Int): String{
            return when (index){
                0 ->"pcm"
                1 ->"audio/mp4a-latm"
                2 ->"video/mpeg2"
                3 ->"audio/g711-alaw"
                4 ->"audio/g711-mlaw"
                5 ->"audio/g711-alaw"
                7 ->"video/avc"
                8 ->"video/hevc"
                9 ->"JPEG"
                10 ->"MJPEG"
                else -> ""
            }
        }

        /**
         * Returns the backing array itself, so a caller writing into it changes later
         * getSampleRate results.
         */
        fun getSampleRateArr() = sampleRateArr

        /**
         * Indices outside 0..8 fall back to 44100. For example, 2 gives 48000, 8 gives 0 and 9
         * gives 44100.
         */
        fun getSampleRate(index: Int): Int {
            if(index in getSampleRateArr().indices) return getSampleRateArr()[index]
            return 44100
        }

    }

    /**
     * key is not stored, so entries expose only their ordinal.
     */
    enum class AvFrame(key:Int){
        AV_H26X_P_FRAME(0),
        AV_H26X_I_FRAME(1)
    }

    /**
     * index equals the entry's position in sampleRateArr.
     */
    enum class SampleRate(val index:Int,val rate:Int) {
        LK_AUD_FS_32KHZ(0, 32000),////< sample rate 32K
        LK_AUD_FS_44KHZ(1, 44100),///< sample rate 44.1K
        LK_AUD_FS_48KHZ(2, 48000),///< sample rate 48K
        LK_AUD_FS_96KHZ(3, 96000), ///< sample rate 96K
        LK_AUD_FS_176KHZ(4, 176400), ///< sample rate 176.4K
        LK_AUD_FS_192KHZ(5, 192000), ///< sample rate 192K
        LK_AUD_FS_HBR(6, 32000),   ///< high bit rate audio sample rate 32K
        LK_AUD_FS_FROM_STRM(7, 32000),///< sample rate from stream
        LK_AUD_FS_INVALID(8, 0);
    }
}
