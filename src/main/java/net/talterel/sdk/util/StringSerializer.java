/*
 * Turns an object into a printable string through Java serialization, keeping printable ASCII
 * bytes as characters and writing every other byte as "[XX]" with two uppercase hex digits;
 * deserialize reverses this into bytes and reads the object back. I/O failures surface as
 * RuntimeException carrying only the message text.
 */
package net.talterel.sdk.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class StringSerializer {
	private static final char S = '[';
	private static final char E = ']';

	public static String serialize(Object object) {
		ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
		try {
			ObjectOutputStream os = new ObjectOutputStream(byteArray);
			try {
				os.writeObject(object);
			} finally {
				os.close();
			}
		} catch (IOException ex) {
			throw new RuntimeException(ex.toString());
		}
		byte[] bytes = byteArray.toByteArray();
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < bytes.length; ++i) {
			int a = bytes[i] & 0xff;
			// The brackets themselves are escaped, so deserialize can treat every '[' as the start
			// of an escape; byte 0x0A becomes "[0A]".
			if (a >= 0x20 && a <= 0x7e && a != S && a != E) {
				buffer.append((char) a);
			} else {
				buffer.append(S);
				buffer.append(toHexString(bytes[i]));
				buffer.append(E);
			}
		}
		return buffer.toString();
	}

	public static Object deserialize(String string) throws ClassNotFoundException {
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			try {	
				for (int i = 0, n = string.length(); i < n; ++i) {
					char c = string.charAt(i);
					if (c == S) {
						String hex = string.substring(i+1, i+3);
						os.write(Integer.parseInt(hex, 16));
						// Together with the loop's ++, this skips four characters: the bracket,
						// two digits and the closing bracket.
						i += 3;
					} else {
						os.write(c);
					}
				}
			} finally {
				os.close();
			}
			ObjectInputStream is =
				new ObjectInputStream(new ByteArrayInputStream(os.toByteArray()));
			try {
				return is.readObject();	
			} finally {
				is.close();	
			}
		} catch (IOException ex) {
			throw new RuntimeException(ex.toString());
		}
	}

	private static String toHexString(byte b) {
		String chars = "0123456789ABCDEF";
		int lo = b & 0x0f;
		// Masking after the shift drops sign extension, so byte -1 gives hi 15 and lo 15, which is
		// "FF".
		int hi = (b >> 4) & 0x0f;
		return new String(new char[] {chars.charAt(hi), chars.charAt(lo)});
	}
}
