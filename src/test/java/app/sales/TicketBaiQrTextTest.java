package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The text of the TicketBAI QR code that tickets and invoices print: the check page with the
 * document's identifier, series, number and total, closed by the CRC-8 of all that.
 */
class TicketBaiQrTextTest {

    @Test
    void crcIsTheEightBitCheckOfTheText() {
	// 0xF4 is the check value of CRC-8 (polynomial 0x07) for "123456789".
	assertEquals(0xF4, QueryCursor2.crc8("123456789".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void textCarriesTheDocumentAndItsCheck() {
	assertEquals("https://localhost/qr?id=TBAI-00000006Y-251019-btFpwP8dcLGAF-237&s=T-1&nf=15&i=12.50&cr=024",
		QueryCursor2.buildQrText("https://localhost/qr", "TBAI-00000006Y-251019-btFpwP8dcLGAF-237", "T-1", 15,
			new BigDecimal("12.5")));
    }
}
