package com.apptimize;

import java.net.ProtocolException;

/**
 * A status line made of a protocol prefix, a three-digit status code and an optional reason phrase.
 */
public final class StatusLine {
	private static final String[] literals;

	public final int statusCode;
	public final String reason;

	static {
		String[] encoded = { "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = decode(encoded[i]);
		}
		literals = decoded;
	}

	// XOR-decodes an obfuscated string with a rolling five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int i = 0;
		if (chars.length > 0)
		do {
			int key;
			switch (i % 5) {
				case 0:
					key = 70;
					break;
				case 1:
					key = 101;
					break;
				case 2:
					key = 16;
					break;
				case 3:
					key = 2;
					break;
				default:
					key = 14;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}

	public StatusLine(int statusCode, String reason) {
		this.statusCode = statusCode;
		this.reason = reason;
	}

	public static StatusLine parse(String statusLine) {
		try {
			if(statusLine == null)
				return null;
			// Parse the protocol prefix; the long form must be followed by a space.
			int codeStart;
			if (statusLine.startsWith(literals[6])) {
				if (statusLine.length() < 9 || statusLine.charAt(8) != ' ')
					throw new ProtocolException(literals[1] + statusLine);
				codeStart = 9;
			} else if (statusLine.startsWith(literals[2])) {
				codeStart = 4;
			} else {
				throw new ProtocolException(literals[4] + statusLine);
			}

			// Parse the three-digit response code.
			if (statusLine.length() < codeStart + 3) {
				throw new ProtocolException(literals[0] + statusLine);
			}
			int responseCode;
			try {
				responseCode = Integer.parseInt(statusLine.substring(codeStart, codeStart + 3));
			} catch (NumberFormatException e) {
				throw new ProtocolException(literals[5] + statusLine);
			}

			// Parse an optional response message.
			String responseMessage = "";
			if (statusLine.length() > codeStart + 3) {
				if (statusLine.charAt(codeStart + 3) != ' ') {
					throw new ProtocolException(literals[3] + statusLine);
				}
				responseMessage = statusLine.substring(codeStart + 4);
			}

			return new StatusLine(responseCode, responseMessage);
		} catch (ProtocolException e) {
			throw sneakyThrow(e);
		}
	}

	@Override public String toString() {
		StringBuilder result = new StringBuilder();
		result.append(statusCode);
		if (reason != null) {
			result.append(' ').append(reason);
		}
		return result.toString();
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
