package com.valvano.matrix.util;

public class StringUtil {

    /**
     * Expects space-separated pairs like "0a 1b ff", three characters per byte. Eight characters
     * give (8+2)/3 = 3 bytes. A lone last digit becomes its own byte. The result is null for null,
     * empty or a non-hex digit.
     */
    public static byte[] hexStringToByteArray(String s) {
        if (s == null || s.length() == 0) {
            return null;
        }

        char[] sc = s.trim().toCharArray();
        byte[] bs = new byte[(sc.length + 2) / 3];

        int len = sc.length;
        for (int i = 0; i < len; i += 3) {
            int index = i / 3;
            if (index >= bs.length) {
                break;
            }
            if (!isHex(sc[i])) {
                return null;
            }
            if ((i + 1) < len) {
                if (!isHex(sc[i + 1])) {
                    return null;
                }
                bs[index] = (byte) ((Character.digit(sc[i], 16) << 4)
                        + Character.digit(sc[i + 1], 16));
            } else {
                bs[index] = (byte) (Character.digit(sc[i], 16));
            }
        }
        return bs;
    }

    /**
     * Output is lower-case pairs each followed by a space, so {10, 27} gives "0a 1b ".
     */
    public static String bytesToHexString(byte[] bArray) {
        StringBuilder sb = new StringBuilder(bArray.length);
        String sTemp;
        for (int i = 0; i < bArray.length; i++) {
            sTemp = Integer.toHexString(0xFF & bArray[i]);
            if (sTemp.length() < 2)
                sb.append(0);
            sb.append(sTemp);
            sb.append(" ");
        }
        return sb.toString();
    }

    private static boolean isHex(int ch) {
        if (('0' <= ch && '9' >= ch) || ('a' <= ch && 'f' >= ch)
                || ('A' <= ch && 'F' >= ch)) {
            return true;
        } else {
            return false;
        }
    }

}
