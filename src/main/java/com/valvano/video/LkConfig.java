package com.valvano.video;

public class LkConfig {
	public final static boolean debug =false;
	public final static boolean ipO1 =false;
	public final static boolean dhcp =false;
	public final static boolean keyTest =false;
	public final static boolean udp =true;
	public static boolean isPad = true;
	public static boolean networkConnect = false;
	public static int windowWidth = 2800;
	public static int windowHeight = 1080;
	public static int orientationI = 2;
	public static int crc = 0;
	public static int accountVersion = 0;
	// Where broadcasts and the code's other fixed unit addresses go: the units' network by default;
	// runs and tests point it at this machine with -Dimms.broadcast=127.0.0.1.
	public static String broadcastIp = System.getProperty("imms.broadcast", "255.255.255.255");

	public static void setAccountVersion(int version) {
		if (LkConfig.accountVersion < version) {
			LkConfig.accountVersion = version;
		}
	}
	public static boolean checkAccount(int accountCrc, int version) {
		return LkConfig.crc == accountCrc && (LkConfig.crc == 0 || version <= LkConfig.accountVersion);
	}

}
