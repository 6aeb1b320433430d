package org.pelviria.roastingintelligence.stub.server;

import java.io.File;
import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Test code alone: the stand-in server with every account paid (contract ACTIVE), so that the
 * program gets past its account-hold check and downloads the machine's data.
 */
public final class PaidAccounts {
    private PaidAccounts() {
    }

    public static ServerData load(File file) throws IOException {
        return new ServerData((ObjectNode) new ObjectMapper().readTree(file)) {
            @Override
            protected String contractStatus(String groupCode) {
                return "ACTIVE";
            }
        };
    }
}
