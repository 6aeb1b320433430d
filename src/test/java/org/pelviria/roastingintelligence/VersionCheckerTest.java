package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.listener.MessageListener.MessageType;
import org.pelviria.roastingintelligence.remote.StandIn;
import org.pelviria.roastingintelligence.remote.Version;

/**
 * The version check against version.txt of the stand-in (latest 1.0.0, recommended 1.0.0,
 * required 0.1.0) under webstart.codebase.
 */
class VersionCheckerTest {

    private static List<MessageType> check(String version) {
        List<MessageType> messages = new ArrayList<>();
        new VersionChecker((type, message) -> messages.add(type), new Version(version)).run();
        return messages;
    }

    @Test
    void warnsOfAnOldVersion() throws Exception {
        try (StandIn standIn = StandIn.start()) {
            assertEquals(List.of(MessageType.CRITICAL), check("0.0.9"));
            assertEquals(List.of(MessageType.WARN), check("0.5"));
            assertTrue(check("1.0.0").isEmpty());
        }
        // a snapshot build is as new as the same snapshot on offer
        try (StandIn standIn = StandIn.start(data -> ((com.fasterxml.jackson.databind.node.ObjectNode) data.get("versions"))
                .put("latest", "1.0.0-SNAPSHOT").put("recommended", "1.0.0-SNAPSHOT"))) {
            assertTrue(check("1.0.0-SNAPSHOT").isEmpty());
        }
        // without a codebase there is no check
        System.clearProperty("webstart.codebase");
        assertTrue(check("0.0.9").isEmpty());
    }
}
