package net.zaldavik.android.protocol;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseRequestTest {

    @Test
    public void answerReadsStatusAndReason() {
        BaseRequest answer = BaseRequest.fromJson("{\"status\":485,\"reason\":\"family not found\"}");
        assertEquals(485, answer.getStatus());
        assertEquals("family not found", answer.getReason());
    }

    @Test
    public void unparsableBodyGivesTheErrorResult() {
        BaseRequest answer = BaseRequest.fromJson("<html>502</html>");
        assertEquals(-1, answer.getStatus());
        assertEquals("Uknown Error", answer.getReason());
    }

    @Test
    public void missingFieldsKeepTheirDefaults() {
        BaseRequest answer = BaseRequest.fromJson("{\"status\":200}");
        assertEquals(200, answer.getStatus());
        assertEquals("", answer.getReason());
    }
}
