/*
 * Checks the body layout that ReceptionMessage and SendMessage accept, parsing only the body with
 * null passed as the first argument. Reception bodies yield the date, number, send date and id
 * wherever the kind and blank lines stand. Bodies that differ in any single field are rejected.
 */
package jp.norvemex.mb.dmb;

import static jp.norvemex.mb.dmb.SmsSettingsTest.RECEPTION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The layout of the service's SMS bodies (SmsMessageBase), as the receiver hands them over. */
public class SmsRulesTest {

    @Test
    public void theFieldsAreReadWhereverTheKindAndBlankLinesStand() {
        for (String body : new String[] {RECEPTION,
                "災害用音声お届け 受信\n\n 2026/12/16 10:30 \n09012345678\n\n20261216103012\nA0001\n"}) {
            ReceptionMessage message = new ReceptionMessage(null, body);
            assertTrue(message.isValid());
            assertEquals("2026/12/16T10:30 09012345678 20261216103012 A0001", message.getReceptionDate() + " "
                    + message.getPhoneNumber() + " " + message.getSendDate() + " " + message.getMessageId());
        }
        // Heading and kind run together here, and for this kind the message id is the send-date
        // field.
        SendMessage deleted = new SendMessage(null, "災害用音声お届け削除\n09012345678\n20261216103012");
        assertTrue(deleted.isValid());
        assertEquals("09012345678 20261216103012", deleted.getPhoneNumber() + " " + deleted.getMessageId());
    }

    @Test
    public void aBodyOfAnotherShapeIsNotValid() {
        // Each body alters one thing: an extra line, no id, hyphens in the number, a 13-digit send
        // date, another time format, another kind, the heading cut off, or a space inside the id.
        String[] receptions = {RECEPTION + "\nA0002", RECEPTION.replace("\nA0001", ""), RECEPTION.replace("09012345678", "090-1234-5678"),
                RECEPTION.replace("20261216103012", "2026121610301"), RECEPTION.replace("10:30", "10時30分"),
                RECEPTION.replace("受信", "確認"), RECEPTION.substring(8), RECEPTION.replace("A0001", "A 0001")};
        for (String body : receptions) {
            assertFalse(body, new ReceptionMessage(null, body).isValid());
        }
        // A notice with no send date, one with extra date and id lines, one with the reception
        // kind, and one with an id where the send date stands.
        String[] sends = {"災害用音声お届け\n確認\n09012345678", "災害用音声お届け\n確認\n09012345678\n20261216103012\nA0001",
                "災害用音声お届け\n受信\n09012345678\n20261216103012", "災害用音声お届け\n確認\n09012345678\nA0001"};
        for (String body : sends) {
            assertFalse(body, new SendMessage(null, body).isValid());
        }
    }
}
