package ZaldeBex;

public class TripleDesEngine extends CipherBase2
{

	// Methods:

	/**
	 * Triple-DES encrypt an 8-byte block.
	 * @param rgbBuff Data to be encrypted on input, and encrypted data on
	 *   output.
	 * @param rgbKey1 Subkey schedule for the first DES pass.
	 * @param rgbKey2 Subkey schedule for the second DES pass.
	 * @param rgbKey3 Subkey schedule for the third DES pass.
	 */
	static void encryptBlock(byte[] rgbBuff, int[] rgbKey1, int[] rgbKey2, int[] rgbKey3)
	{
		int ndxBuff = 0;
		int[] dwBuffer = new int[2];

		int ndxBlock = 0;
		for (int i = 0; i < 2; ++i)
		{
			dwBuffer[i] = (rgbBuff[ndxBlock++] & 0x000000FF) |
						((rgbBuff[ndxBlock++] << 8) & 0x0000FF00) |
						((rgbBuff[ndxBlock++] << 16) & 0x00FF0000) |
						((rgbBuff[ndxBlock++] << 24) & 0xFF000000);
		}
		DesAlgorithm.encrypt(dwBuffer, rgbKey1);
		DesAlgorithm.decrypt(dwBuffer, rgbKey2);
		DesAlgorithm.encrypt(dwBuffer, rgbKey3);
		for (int i = 0; i < 2; ++i)
		{
			rgbBuff[ndxBuff++] = (byte)dwBuffer[i];
			rgbBuff[ndxBuff++] = (byte)(dwBuffer[i] >>> 8);
			rgbBuff[ndxBuff++] = (byte)(dwBuffer[i] >>> 16);
			rgbBuff[ndxBuff++] = (byte)(dwBuffer[i] >>> 24);
		}
	}

	/**
	 * Triple-DES decrypt an 8-byte block.
	 * @param rgbBuff Data to be decrypted on input, and decrypted data on
	 *   output.
	 * @param rgbKey1 Subkey schedule used in the last DES pass.
	 * @param rgbKey2 Subkey schedule used in the second DES pass.
	 * @param rgbKey3 Subkey schedule used in the first DES pass.
	 */
	static void decryptBlock(byte[] rgbBuff, int[] rgbKey1, int[] rgbKey2, int[] rgbKey3)
	{
		int ndxBuff = 0;
		int[] dwBuffer = new int[2];

		int ndxBlock = 0;
		for (int i = 0; i < 2; ++i)
		{
			dwBuffer[i] = (rgbBuff[ndxBlock++] & 0x000000FF) |
						((rgbBuff[ndxBlock++] << 8) & 0x0000FF00) |
						((rgbBuff[ndxBlock++] << 16) & 0x00FF0000) |
						((rgbBuff[ndxBlock++] << 24) & 0xFF000000);
		}
		DesAlgorithm.decrypt(dwBuffer, rgbKey3);
		DesAlgorithm.encrypt(dwBuffer, rgbKey2);
		DesAlgorithm.decrypt(dwBuffer, rgbKey1);
		for (int i = 0; i < 2; ++i)
		{
			rgbBuff[ndxBuff++] = (byte)dwBuffer[i];
			rgbBuff[ndxBuff++] = (byte)(dwBuffer[i] >>> 8);
			rgbBuff[ndxBuff++] = (byte)(dwBuffer[i] >>> 16);
			rgbBuff[ndxBuff++] = (byte)(dwBuffer[i] >>> 24);
		}
	}

}
