/*
 * Stand-in media of the local music server (stubs/musicserver), written for this project: the files it serves are
 * made by code, a short silent WAV for each song file, a plain one-colour PNG for each picture, and some bytes for
 * the update APK.
 */
package musicserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

class Media {

	/** Picture colours: a name always gets the same one, different names mostly differ. */
	private static final int[] COLOURS = { 0x3F7FBF, 0xBF5F3F, 0x4F9F5F, 0x8F5FAF, 0xCF9F2F, 0x2F8F8F, 0xAF3F6F,
			0x6F6F6F };

	/** Three seconds of 16-bit mono silence at the given sample rate. */
	static byte[] wav(int sampleRate) {
		int dataSize = sampleRate * 2 * 3;
		byte[] wav = new byte[44 + dataSize];
		put(wav, 0, "RIFF");
		le(wav, 4, 36 + dataSize, 4);
		put(wav, 8, "WAVEfmt ");
		le(wav, 16, 16, 4);
		le(wav, 20, 1, 2); // PCM
		le(wav, 22, 1, 2); // mono
		le(wav, 24, sampleRate, 4);
		le(wav, 28, sampleRate * 2, 4);
		le(wav, 32, 2, 2);
		le(wav, 34, 16, 2);
		put(wav, 36, "data");
		le(wav, 40, dataSize, 4);
		return wav;
	}

	/**
	 * The picture for a name such as "singer/3_400": square, the size after the last "_" (80 to 480, 120 when
	 * absent), one colour chosen by the name.
	 */
	static byte[] picture(String name) {
		String key = name.endsWith(".png") ? name.substring(0, name.length() - 4) : name;
		int size = 120;
		int cut = key.lastIndexOf('_');
		if (cut > 0) {
			try {
				size = Math.max(80, Math.min(480, Integer.parseInt(key.substring(cut + 1))));
				key = key.substring(0, cut);
			} catch (NumberFormatException e) {
				// no size in the name
			}
		}
		return png(size, size, COLOURS[Math.abs(key.hashCode() % COLOURS.length)]);
	}

	static byte[] png(int width, int height, int rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			DeflaterOutputStream deflater = new DeflaterOutputStream(raw);
			byte[] row = new byte[1 + width * 3];
			for (int x = 0; x < width; x++) {
				row[1 + x * 3] = (byte) (rgb >> 16);
				row[2 + x * 3] = (byte) (rgb >> 8);
				row[3 + x * 3] = (byte) rgb;
			}
			for (int y = 0; y < height; y++) {
				deflater.write(row);
			}
			deflater.close();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			DataOutputStream h = new DataOutputStream(header);
			h.writeInt(width);
			h.writeInt(height);
			h.write(new byte[] { 8, 2, 0, 0, 0 }); // 8-bit RGB
			chunk(png, "IHDR", header.toByteArray());
			chunk(png, "IDAT", raw.toByteArray());
			chunk(png, "IEND", new byte[0]);
			return png.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The update package: 64 KB of bytes that stand for the APK. */
	static byte[] apk() {
		byte[] apk = new byte[64 * 1024];
		put(apk, 0, "PK");
		for (int i = 2; i < apk.length; i++) {
			apk[i] = (byte) (i * 31);
		}
		return apk;
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(data.length);
		byte[] name = type.getBytes("US-ASCII");
		d.write(name);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}

	private static void put(byte[] to, int at, String ascii) {
		for (int i = 0; i < ascii.length(); i++) {
			to[at + i] = (byte) ascii.charAt(i);
		}
	}

	private static void le(byte[] to, int at, int value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			to[at + i] = (byte) (value >> (8 * i));
		}
	}
}
