/*
 * Static settings shared across the SDK, filled by GDPluginChannelBase from the asset property
 * files; the edition checks compare gameEdition with the enum values 1 and 2.
 */
package com.lanralor.server;

public class GDServerInfo
{
	
	public static final String GOOD_PLAT_ID = "1";
	public static final String LOG_TAG = "Good321";
	
	public static boolean alreadyInit = false;
	
	public static String publicKey = "";
	public static String channel = "";
	public static String childChannel = "";
	public static String payType = "";
	public static String chargeType = "";
	public static String gameId = "";		

	public static int adchannel = -1;
	public static String adsubchannel ="-1";
	public static String gamelogid ="1";	
	/**
	 * -1 until GoodParam.properties loads, so isNetEdition and isStandEdition are both false by
	 * default.
	 */
	public static int gameEdition = -1;
	
	public static String sdkVersion = "";

	public static String platformId = "";
	public static String serverIP = "";
	public static boolean needInitSvr = false;
	/**
	 * Stays true when channel.properties has no usable isDebug entry.
	 */
	public static boolean isDebugMode = true;

	public static final boolean isNetEdition()
	{
		return gameEdition == GameEdition.NETWORK.getValue();
	}
	
	public static final boolean isStandEdition()
	{
		return gameEdition == GameEdition.STAND_ALONE.getValue();
	}
	
	public static final boolean isGoodLib()
	{
		// platformId starts as "", so this is false until channel.properties sets "platID" to "1".
		return platformId.equals(GOOD_PLAT_ID);
	}
	
	private static enum GameEdition 
	{
		STAND_ALONE(1),
		NETWORK(2);
		
		private final int value;
		
		GameEdition(int v)
		{
			this.value = v;
		}
		
		public int getValue()
		{
			return this.value;
		}
	}
	
	/**
	 * Key that GDDES uses when decrypting publicKey and logPublicKey from GoodParam.properties.
	 */
	public static String SECRET_GOODSDK = "YOUR_SECRET_GOODSDK";

	public static String logPublicKey = "";
}
