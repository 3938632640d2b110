import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** The SMS stand-in, reached as SmsForm reaches it: a text sent to a number lands in the outbox file. */
public class DevicesTest {
    @Test
    public void anSmsFromTheSmsFormLandsInTheOutbox() throws Exception {
        File outbox = new File(MidletRunner.freshHome(), ".microemulator/sms-outbox.txt");
        outbox.delete();
        SmsForm.sendSms("+79001234567", "Слушаю: Band - Song\nttpod");
        assertEquals("sms://+79001234567\tСлушаю: Band - Song\\nttpod\n",
                new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8));

        // no number: the send fails inside SmsForm, nothing is written
        outbox.delete();
        SmsForm.sendSms("", "text");
        assertFalse(outbox.exists());
    }
}
