package com.valbetia.onedoortrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestServerTest extends AppTestCase {

    private static final String CHECKPOINT = "{\"number\":%d,\"name\":\"\",\"next\":\"\",\"lat\":0,\"lon\":0,\"datetime\":\"%s\"}";

    @Test
    public void answersFromItsDataFile() throws Exception {
        JsonObject wrong = post("login", "{\"username\":\"elek@example.com\",\"password\":\"rossz\"}");
        assertFalse(wrong.get("success").getAsBoolean());
        assertEquals("Hibás e-mail cím vagy jelszó!", wrong.get("message").getAsString());

        String first = post("login", "{\"username\":\"elek@example.com\",\"password\":\"titok\"}")
                .getAsJsonObject("data").get("auth_token").getAsString();
        JsonObject data = post("login", "{\"username\":\"elek@example.com\",\"password\":\"titok\"}").getAsJsonObject("data");
        String account = "\"id\":1,\"authToken\":\"" + data.get("auth_token").getAsString() + "\"";
        assertEquals("1", data.get("id").getAsString());
        assertEquals("re_auth", post("events", "{\"id\":1,\"authToken\":\"" + first + "\"}").get("action").getAsString());

        String coordinate = "{" + account + ",\"eventId\":12,\"checkpoints\":[" + CHECKPOINT + "]}";
        assertEquals("00:00:00", post("coordinate", String.format(coordinate, 1, "2027-01-10T08:30:00"))
                .getAsJsonObject("data").get("time").getAsString());
        assertEquals(2, post("events", "{" + account + "}").getAsJsonObject("data").getAsJsonArray("events").size());
        assertEquals("00:45:30", post("coordinate", String.format(coordinate, 2, "2027-01-10T09:15:30"))
                .getAsJsonObject("data").get("time").getAsString());
        assertEquals(1, post("events", "{" + account + "}").getAsJsonObject("data").getAsJsonArray("events").size());

        post("cancel", "{" + account + ",\"eventId\":11}");
        assertEquals("[]", post("events", "{" + account + "}").getAsJsonObject("data").get("events").toString());
    }
}
