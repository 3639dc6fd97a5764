package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import bd4.jdbc.Procedure;

/**
 * The cursor that TicketBAI's sending queue keeps for a session (a QueryCursor run on the session's
 * connection), and the text of the TicketBAI QR code of a ticket or invoice.
 */
class QueryCursor2 extends QueryCursor {

    QueryCursor2(Procedure session) {
	attach(session);
    }

    /**
     * The QR text: the address of the tax agency's check page (url) with the document's TicketBAI
     * identifier, series, number and total, closed by the CRC-8 of all that as three digits.
     */
    static String buildQrText(String url, String id, String series, Integer number, BigDecimal total) {
	String text = url + "?id=" + encode(id) + "&s=" + encode(series) + "&nf=" + number + "&i="
		+ total.setScale(2, RoundingMode.HALF_UP).toPlainString();
	return text + "&cr=" + String.format("%03d", crc8(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String encode(String value) {
	return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** CRC-8 with polynomial x^8+x^2+x+1, no initial value. */
    static int crc8(byte[] data) {
	int crc = 0;
	for (byte b : data) {
	    crc ^= b & 0xFF;
	    for (int i = 0; i < 8; i++) crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
	}
	return crc;
    }
}
